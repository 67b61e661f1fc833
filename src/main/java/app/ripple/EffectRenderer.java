/*
 * Draws one texture over the whole screen as a scene2d Image, through a SpriteBatch that this
 * renderer owns. setTexture must run before resize or render, since both use the Image it creates.
 * resize fits the image to the screen's short and long sides and turns it in landscape. dispose
 * frees only the batch.
 */
package app.ripple;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Disposable;

public class EffectRenderer implements WallpaperEffect, Disposable {

    Image effect;
    SpriteBatch batch;

    public EffectRenderer()
    {
        batch = new SpriteBatch();
    }

    public void setTexture(Texture texture) {
        effect = new Image(texture);
    }

    @Override
    public void resize(int width, int height, Matrix4 mat) {
        float w = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        float h = Math.max(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        effect.setWidth(w);
        effect.setHeight(h);
        // landscape: rotate the portrait-sized image so it fills the screen
        if (Gdx.graphics.getHeight() > Gdx.graphics.getWidth()) {
            effect.setPosition(0, 0);
            effect.setRotation(0);
        } else {
            // In landscape w is the screen height and h its width. Placed at the top-left corner
            // and turned -90 degrees about its bottom-left origin, the image swings down to cover
            // the full width and height.
            effect.setPosition(0, Gdx.graphics.getHeight());
            effect.setRotation(-90.f);
        }
        batch.getProjectionMatrix().setToOrtho2D(0,0,Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    @Override
    public void render(float u, float v, float deltaTime) {
        batch.begin();
        effect.draw(batch, 1);
        batch.end();
    }

    @Override
    public void touch(float x, float y) {
        // touch input is not used here
    }

    @Override
    public void dispose() {
        if (batch != null) {
            batch.dispose();
        }
    }
}
