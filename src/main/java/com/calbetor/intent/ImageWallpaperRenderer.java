/*
 * Renders a live-wallpaper image with libGDX: the texture is handed to a WaterRipple sprite, a
 * ParticleLayer is drawn over it, and the view pans sideways by drag, by fling onto snap points
 * and by accelerometer tilt. create loads the texture and sends gestures back to this object, and
 * resize reloads the texture when the static path flag is set and rebuilds the layout when the
 * image or the size changed. render caps the frame rate, advances the scroller Actor's move
 * actions, smooths the tilt and passes the combined offset to the sprite. The horizontal scroll
 * position is the scroller's x, which touchDown, pan and fling write and render reads.
 */
package com.calbetor.intent;

import app.ripple.ParticleLayer;
import app.ripple.WaterRipple;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.input.GestureDetector.GestureListener;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.GdxRuntimeException;

public class ImageWallpaperRenderer implements ApplicationListener, GestureListener {
    /**
     * Static, so a path set through any instance is seen by all; the flag is cleared once resize(width,
     * height) reloads the texture.
     */
    public static String imagePath = "";
    public static boolean imageChanged = false;
    /**
     * Wall-clock time in milliseconds at the end of the last limitFrameRate call; starting at 0
     * makes the first frame skip the sleep.
     */
    private long lastFrameTime;
    /**
     * Set to 30 by setupLayout and passed to the sprite as a one-element array.
     */
    float cellSize;
    /**
     * Last frame time in seconds; render refreshes it and snapDuration scales animation lengths by
     * it.
     */
    float deltaTime;
    /**
     * Touch-down x from which pan measures the drag distance.
     */
    float touchStartX;
    /**
     * Scroller x at touch-down, so a drag continues from where the previous scroll or snap
     * stopped.
     */
    float scrollOriginX;
    /**
     * Image size after scaling to cover the whole screen, before zoom.
     */
    float scaledWidth;
    float scaledHeight;
    /**
     * Half of the extra width that zoom adds to the scaled image; tilt shifts the view by up to
     * about this much.
     */
    float horizontalMargin;
    float verticalMargin;
    int viewWidth;
    int viewHeight;
    boolean scrollEnabled;
    Texture texture;
    WaterRipple sprite;
    ParticleLayer effect;
    Matrix4 transform;
    /**
     * Holds the scroll position as its x; its moveTo actions animate the snaps when render calls
     * act.
     */
    Actor scroller;
    /**
     * Set by resize when the image or the view size changed, so setupLayout runs at most once per
     * resize call.
     */
    boolean needsLayout;
    /**
     * Scroll positions that flings settle on, symmetric around 0 and bounded by the pan limit.
     */
    int[] snapPoints;
    /**
     * Accelerometer readings after the low-pass filtering in updateTilt.
     */
    float tiltX;
    float tiltY;
    /**
     * Tilt-driven shift added to the scroll position before it is normalised for the sprite.
     */
    float offsetX;
    float offsetY;
    boolean tiltEnabled;
    float zoom;
    boolean effectEnabled;



    /**
     * Only marks the change; the texture is reloaded on the next resize(width, height) call.
     */
    public void setImagePath(String path) {
        imagePath = path;
        imageChanged = true;
    }

    /**
     * Scrolling starts disabled, so the three zero snap points go unused until setupLayout enables
     * it; the zoom of 1 is replaced there.
     */
    public ImageWallpaperRenderer() {
        transform = new Matrix4();
        scroller = new Actor();
        snapPoints = new int[3];
        needsLayout = false;
        deltaTime = 0.02F;
        scrollOriginX = 0.0F;
        tiltX = 0.0F;
        tiltY = 0.0F;
        offsetX = 0.0F;
        offsetY = 0.0F;
        zoom = 1.0F;
    }

    @Override
    public void create() {
        // Loading first gives resize a texture to dispose and to measure.
        loadTexture();

        Gdx.gl.glEnable(GL20.GL_TEXTURE_2D);

        Gdx.gl.glEnable(GL20.GL_CULL_FACE);
        Gdx.gl.glCullFace(GL20.GL_FRONT);

        // Every tap, pan and fling that is detected goes to this object's GestureListener methods.
        Gdx.input.setInputProcessor(new GestureDetector(this));
    }

    @Override
    public void resize(int width, int height) {
        Gdx.gl.glViewport(0, 0, width, height);
        // A path set since the last resize swaps the texture here; the old one is disposed first,
        // so create must already have loaded one.
        if (imageChanged) {
            needsLayout = true;
            texture.dispose();
            loadTexture();
            imageChanged = false;
        }
        // On the first call both stored sizes are 0, so any non-zero size forces a layout.
        if (viewWidth != width || viewHeight != height) {
            needsLayout = true;
            viewWidth = width;
            viewHeight = height;
        }
        if (needsLayout) {
            setupLayout(width, height);
            needsLayout = false;
        }
    }

    /**
     * An empty path gives a blank 256x256 texture, and so does any load failure, so layout still
     * has a size to work with.
     */
    private void loadTexture() {
        if (imagePath.equals(""))
            texture = new Texture(new Pixmap(256, 256, Pixmap.Format.RGB565));
        else
            try {
                // Gdx.files.local resolves the path against the application's local storage.
                texture = new Texture(Gdx.files.local(imagePath));
            } catch (GdxRuntimeException e) {
                texture = new Texture(new Pixmap(256, 256, Pixmap.Format.RGB565));
            }
    }

    public void setupLayout(int screenWidth, int screenHeight) {
        // Cancelling pending snaps and resetting x to 0 recentres the view, because the old snap
        // points no longer fit the new size.
        scroller.clearActions();
        scroller.setPosition(0.0F, 0.0F);
        scrollEnabled = true;
        tiltEnabled = true;
        effectEnabled = true;
        zoom = 1.15F;
        // Scales x and y by zoom, sets the z scale to 0 and has no translation; only the sprite's
        // resize receives it.
        transform.set(new float[]{zoom, 0, 0, 0, 0, zoom, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1});

        cellSize = 30.0F;

        // Example: screen 1080x1920 and image 2000x1000 give ratios 0.54 and 1.92, so the image
        // becomes 3840x1920 and the margins become 288 and 144.
        scaledWidth = computeScaledWidth(texture.getWidth(), texture.getHeight());
        scaledHeight = computeScaledHeight(texture.getWidth(), texture.getHeight());
        horizontalMargin = (scaledWidth * (zoom - 1.0F) * 0.5F);
        verticalMargin = (scaledHeight * (zoom - 1.0F) * 0.5F);

        // Scrolling needs the scaled width less one margin to exceed the screen; a 1080x1920 image
        // on that screen stays 1080 wide, 999 after the margin, so it stays fixed.
        if (scaledWidth - horizontalMargin <= screenWidth) scrollEnabled = false;

        if (this.scrollEnabled) {
            // Snap points are spread symmetrically around the centre of the scrollable width
            int screenCount = (int) ((scaledWidth - horizontalMargin - screenWidth) / screenWidth);
            // Continuing the example: (3552-1080)/1080 truncates to 2, becomes 3 and then 6
            // intervals of 412, so seven points run from -1236 to 1236.
            screenCount++;
            screenCount *= 2;
            float distance = (scaledWidth - horizontalMargin - screenWidth) / screenCount;
            // screenCount is doubled, so the length is odd and (length-1)/2 is the exact middle
            // index, which gets 0.
            snapPoints = new int[screenCount + 1];
            for (int i = snapPoints.length - 1; i >= 0; i--) {
                snapPoints[i] = (int) ((i - (snapPoints.length - 1) / 2) * distance);
            }
        }
        // The old sprite goes without the texture, which this renderer keeps.
        if (sprite != null) { sprite.setTexture(null); sprite.dispose(); }
        // A fresh sprite for each layout picks up the current texture and transform.
        sprite = new WaterRipple();
        sprite.setTexture(texture);
        sprite.setCellSize(new float[]{cellSize});

        // The sprite is sized in texture pixels, while the effect below gets the screen size and
        // no transform.
        sprite.resize(texture.getWidth(), texture.getHeight(), this.transform);

        // effectEnabled is set true above, so the previous effect is disposed and a new one is
        // built on each layout.
        if (effect != null) effect.dispose();
        if (effectEnabled) {
            effect = new ParticleLayer();
            effect.resize(screenWidth, screenHeight, null);
        } else {
            effect = null;
        }
    }

    private void updateTilt() {
        // Each frame keeps 90% of the old value and adds 10% of the reading, so a steady reading
        // of 5 gives 0.5 after one frame and then approaches 5.
        tiltX = 0.1F * Gdx.input.getAccelerometerX() + 0.9F * tiltX;
        tiltY = 0.1F * Gdx.input.getAccelerometerY() + 0.9F * tiltY;
        // Portrait uses x for the horizontal shift and y for the vertical one, and landscape swaps
        // them; a reading near 10 gives about a full margin of shift, and an axis reading near 10
        // gives almost no vertical shift.
        if (Gdx.graphics.getWidth() < Gdx.graphics.getHeight()) {
            offsetX = (tiltX * horizontalMargin * 0.1F);
            offsetY = ((10.0F - Math.abs(tiltY)) * verticalMargin * 0.1F);
        } else {
            offsetX = (tiltY * horizontalMargin * 0.1F);
            offsetY = ((10.0F - Math.abs(tiltX)) * verticalMargin * 0.1F);
        }
    }

    private float computeScaledWidth(int imageWidth, int imageHeight) {
        float horizontalRatio = (float) Gdx.graphics.getWidth() / imageWidth;
        float verticalRatio = (float) Gdx.graphics.getHeight() / imageHeight;
        // Taking the larger ratio makes the image cover the screen in both directions and crops
        // the other; computeScaledHeight picks the same ratio.
        return horizontalRatio > verticalRatio ? horizontalRatio * imageWidth : verticalRatio * imageWidth;
    }

    private float computeScaledHeight(int imageWidth, int imageHeight) {
        float horizontalRatio = (float) Gdx.graphics.getWidth() / imageWidth;
        float verticalRatio = (float) Gdx.graphics.getHeight() / imageHeight;
        return horizontalRatio > verticalRatio ? horizontalRatio * imageHeight : verticalRatio * imageHeight;
    }

    private void limitFrameRate(long millisPerFrame) {
        // Example: with 20 ms per frame and 8 ms since the last call it sleeps 12 ms;
        // lastFrameTime is taken after the sleep, so the drawing time counts toward the next
        // frame.
        long timeSinceLastFrame = System.currentTimeMillis() - lastFrameTime;
        if (millisPerFrame > timeSinceLastFrame) {
            try {
                Thread.sleep(millisPerFrame - timeSinceLastFrame);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        lastFrameTime = System.currentTimeMillis();
    }

    @Override
    public void render() {
        Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // 20 ms per frame caps drawing at about 50 frames per second.
        limitFrameRate(20);

        // Read after the sleep, so the value includes the time spent waiting.
        deltaTime = Gdx.graphics.getDeltaTime();
        if (scrollEnabled)
            scroller.act(deltaTime);
        if (tiltEnabled)
            updateTilt();

        if (sprite != null) {
            // The position is passed as a fraction of the scaled size: x 412 on a 3840-wide image
            // gives about 0.107.
            sprite.render((scroller.getX() + offsetX) / scaledWidth, (scroller.getY() + offsetY) / scaledHeight, deltaTime);
        }
        if (effect != null)
            effect.render(0, 0, deltaTime);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public boolean touchDown(float x, float y, int pointer, int button) {
        touchStartX = x;
        if (scrollEnabled) {
            // Cancelling the running snap freezes the scroller where it is, and the drag continues
            // from that x.
            scrollOriginX = scroller.getX();
            scroller.clearActions();
        }

        // Pulls the touch toward the centre by 1/zoom to reach the zoomed image's coordinates: x
        // 1080 on a 1080-wide screen at zoom 1.15 gives about 1009.6.
        float touchX = Gdx.graphics.getWidth() * ((x / Gdx.graphics.getWidth() - 0.5F) / zoom + 0.5F);
        float touchY = Gdx.graphics.getHeight() * ((y / Gdx.graphics.getHeight() - 0.5F) / zoom + 0.5F);
        if (sprite != null) {
            sprite.touch(touchX, touchY);
        }
        return false;
    }

    @Override
    public boolean tap(float x, float y, int count, int button) {
        return false;
    }

    @Override
    public boolean longPress(float x, float y) {
        return false;
    }

    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        if (!scrollEnabled) return false;
        int prevSnapPoint = 0;
        int nextSnapPoint;
        // prevSnapPoint ends as the highest index whose point lies below x, or 0 if none does; at
        // x 500 with the example points it is 4 (412) and next is 5 (824).
        for (int i = 0; i < snapPoints.length; i++)
            if (scroller.getX() > snapPoints[i]) prevSnapPoint = i;
        nextSnapPoint = prevSnapPoint + 1;
        // At the last point, next stays equal to prev, so no index runs past the array.
        if (nextSnapPoint >= snapPoints.length) nextSnapPoint = prevSnapPoint;
        // A fast rightward fling (over 1200) goes to the next point and a fast leftward one to the
        // previous point; slower flings settle on the nearer of the two.
        if (velocityX > 1200) {
            scroller.addAction(Actions.moveTo(snapPoints[nextSnapPoint], 0, snapDuration(scroller.getX(), snapPoints[nextSnapPoint], snapPoints[1] - snapPoints[0]), Interpolation.pow3OutInverse));
            return false;
        } else if (velocityX < -1200) {
            scroller.addAction(Actions.moveTo(snapPoints[prevSnapPoint], 0, snapDuration(scroller.getX(), snapPoints[prevSnapPoint], snapPoints[1] - snapPoints[0]), Interpolation.pow3OutInverse));
            return false;
        }
        int targetSnapPos;
        if (Math.abs(scroller.getX() - snapPoints[prevSnapPoint]) < Math.abs(scroller.getX() - snapPoints[nextSnapPoint]))
            targetSnapPos = snapPoints[prevSnapPoint];
        else
            targetSnapPos = snapPoints[nextSnapPoint];
        scroller.addAction(Actions.moveTo(targetSnapPos, 0, snapDuration(scroller.getX(), targetSnapPos, snapPoints[1] - snapPoints[0]), Interpolation.pow3OutInverse));
        return false;
    }

    @Override
    public boolean pan(float x, float y, float deltaX, float deltaY) {
        if (scrollEnabled) {
            // The image moves half as far as the finger: a 200-pixel drag shifts it 100.
            float newScrollPosition = scrollOriginX + (x - touchStartX) / 2;
            // A move past either outer snap point (±1236 in the example) is dropped, so the view
            // stays inside the image.
            if (Math.abs(newScrollPosition) <= (scaledWidth - horizontalMargin - Gdx.graphics.getWidth()) / 2)
                scroller.setPosition(newScrollPosition, 0);
        }

        float touchX = Gdx.graphics.getWidth() * ((x / Gdx.graphics.getWidth() - 0.5F) / zoom + 0.5F);
        float touchY = Gdx.graphics.getHeight() * ((y / Gdx.graphics.getHeight() - 0.5F) / zoom + 0.5F);

        if (this.sprite != null) sprite.touch(touchX, touchY);
        // The effect gets raw screen coordinates, unlike the sprite.
        if (this.effect != null) effect.touch(x, y);
        return false;
    }

    @Override
    public boolean zoom(float initialDistance, float distance) {
        return false;
    }

    @Override
    public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
        return false;
    }

    @Override
    public void pinchStop() {
    }

    /**
     * The duration grows with the distance in snap spacings; a zero spacing returns 0 instead of
     * dividing by zero.
     */
    private float snapDuration(float startPos, int endPos, int snapSpacing) {
        if (snapSpacing == 0)
            return 0;
        // With a 0.02 s frame, one spacing takes 0.6 s, so 88 pixels at a spacing of 412 take
        // about 0.128 s.
        float secondsPerSpacing = deltaTime * 30.0F;
        return secondsPerSpacing * Math.abs(startPos - endPos) / snapSpacing;
    }

    @Override
    public boolean panStop(float x, float y, int pointer, int button) {
        return false;
    }

    @Override
    public void dispose() {
        if (texture != null)
            texture.dispose();
    }
}
