/*
 * Shared contract for the wallpaper layers: resize, per-frame render and touch.
 */
package app.ripple;

import com.badlogic.gdx.math.Matrix4;

public interface WallpaperEffect {

	void resize(int width, int height, Matrix4 projection);

	void render(float u, float v, float deltaTime);

	void touch(float x, float y);
}
