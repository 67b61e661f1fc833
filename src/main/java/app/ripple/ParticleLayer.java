package app.ripple;

import engine.core.AppContext;

import com.badlogic.gdx.math.Matrix4;

/**
 * Draws pooled particle effects at touch points. The pool starts with 5 effects and holds at most
 * 20.
 */
public class ParticleLayer implements WallpaperEffect, com.badlogic.gdx.utils.Disposable {
	com.badlogic.gdx.graphics.g2d.l	batch;
	com.badlogic.gdx.graphics.g2d.ParticleEffectPool			pool;
	com.badlogic.gdx.utils.a_2<com.badlogic.gdx.graphics.g2d.ParticleEffectPool.PooledEffect>	effects;

	public ParticleLayer() {
		final com.badlogic.gdx.graphics.g2d.ParticleEffect particleEffect = new com.badlogic.gdx.graphics.g2d.ParticleEffect();
		particleEffect.a(AppContext.files.resolve("item/item.p"), AppContext.files.resolve("item"));
		this.batch = new com.badlogic.gdx.graphics.g2d.l();
		this.pool = new com.badlogic.gdx.graphics.g2d.ParticleEffectPool(particleEffect, 5, 20);
		this.effects = new com.badlogic.gdx.utils.a_2<>();
	}

	@Override
	public void resize(int width, int height, Matrix4 projection) {
		// Ignores the given size and projection and uses the full screen size instead.
		this.batch.f().a(0, 0, AppContext.graphics.getWidth(), AppContext.graphics.getHeight());
	}

	@Override
	public void render(float u, float v, float deltaTime) {
		if (this.effects.b != 0) {
			this.batch.b();
			for (final com.badlogic.gdx.graphics.g2d.ParticleEffectPool.PooledEffect item : this.effects) {
				item.draw(this.batch, deltaTime);
				if (item.k()) {
					this.effects.c(item, true);
					item.m();
				}
			}
			this.batch.d();
		}
	}

	@Override
	public void touch(float x, float y) {
		final com.badlogic.gdx.graphics.g2d.ParticleEffect p = this.pool.b();
		// The touch y is measured from the top, while drawing uses a bottom-left origin, so y is
		// flipped against the screen height.
		p.a(x, AppContext.graphics.getHeight() - y);
		((com.badlogic.gdx.utils.a_2) this.effects).add(p);
	}

	@Override
	public void dispose() {
		if (this.batch != null) this.batch.a();
	}

}
