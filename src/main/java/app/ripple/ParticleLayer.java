/*
 * Plays pooled copies of one particle effect, loaded from the item folder, at touched points.
 * touch takes an effect from a pool holding 5 to 20 and places it. render draws every live effect
 * with the frame time in one batch and returns finished ones to the pool. dispose releases the
 * batch and the loaded effect.
 */
package app.ripple;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool.PooledEffect;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

public class ParticleLayer implements WallpaperEffect, Disposable {
	SpriteBatch	batch;
	ParticleEffectPool			pool;
	Array<PooledEffect>	effects;
	ParticleEffect	particleEffect;

	public ParticleLayer() {
		particleEffect = new ParticleEffect();
		particleEffect.load(Gdx.files.internal("item/item.p"), Gdx.files.internal("item"));
		this.batch = new SpriteBatch();
		this.pool = new ParticleEffectPool(particleEffect, 5, 20);
		this.effects = new Array<>();
	}

	@Override
	public void resize(int width, int height, Matrix4 projection) {
		// Ignores the given size and projection and uses the screen size, so batch units are
		// pixels with the origin at bottom left.
		this.batch.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}

	@Override
	public void render(float u, float v, float deltaTime) {
		if (this.effects.size != 0) {
			this.batch.begin();
			// Backwards, so removing a finished effect skips none of the others.
			for (int i = this.effects.size - 1; i >= 0; i--) {
				final PooledEffect item = this.effects.get(i);
				item.draw(this.batch, deltaTime);
				if (item.isComplete()) {
					this.effects.removeValue(item, true);
					item.free();
				}
			}
			this.batch.end();
		}
	}

	@Override
	public void touch(float x, float y) {
		final PooledEffect p = this.pool.obtain();
		// Touch y counts down from the top and the batch's y counts up from the bottom, hence the
		// flip.
		p.setPosition(x, Gdx.graphics.getHeight() - y);
		this.effects.add(p);
	}

	@Override
	public void dispose() {
		if (this.batch != null) this.batch.dispose();
		// The pooled copies share the loaded effect's images, so freeing it frees them.
		this.particleEffect.dispose();
	}

}
