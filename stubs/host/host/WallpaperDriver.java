// Host stand-in (for runs here, not app code): stands in for the Android system and the GL thread that run a live wallpaper.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService.AndroidWallpaperEngine;
import com.badlogic.gdx.graphics.GL20;
import java.time.Duration;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts a libGDX live wallpaper service the way the system does (service, engine, surface, visible), then plays the GL
 * thread's part on the caller's thread: frames at about 60 per second, touches (only if the wallpaper asked for touch
 * events), accelerometer, hide and show. The main looper's clock moves along with the frames.
 */
public final class WallpaperDriver {
    public final AndroidLiveWallpaperService service;
    public final AndroidWallpaperEngine engine;
    public final AndroidGraphics graphics;
    public final GL10 gl10;
    public final int width, height;
    private final Sensor accelerometer;
    private boolean visible = true;
    private long downTime;
    public int frames;
    /** Real time a frame takes at least (about 60 frames a second, as on a device); 0 for tests that want speed. */
    public long frameMs = 16;

    private WallpaperDriver(AndroidLiveWallpaperService service, AndroidWallpaperEngine engine, GL10 gl10, int width, int height,
            Sensor accelerometer) {
        this.service = service;
        this.engine = engine;
        this.graphics = (AndroidGraphics) service.getLiveWallpaper().getGraphics();
        this.gl10 = gl10;
        this.width = width;
        this.height = height;
        this.accelerometer = accelerometer;
    }

    /**
     * @param command an intent for onStartCommand (as the app's own startService would send), or null
     * @param gl GL20 to install before the surface is created, or null to keep libGDX's AndroidGL20
     */
    public static WallpaperDriver start(Class<? extends AndroidLiveWallpaperService> cls, Intent command, int width, int height,
            GL20 gl, GL10 gl10) {
        // a device has an accelerometer: libGDX's AndroidInput registers its listener on resume only if one is listed
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        ServiceController<? extends AndroidLiveWallpaperService> controller = Robolectric.buildService(cls, command).create();
        if (command != null) controller.startCommand(0, 1);
        AndroidLiveWallpaperService service = controller.get();
        AndroidWallpaperEngine engine = (AndroidWallpaperEngine) service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder); // first engine: onCreateApplication() -> initialize() -> Gdx.*, GLSurfaceView + GLThread
        WallpaperDriver d = new WallpaperDriver(service, engine, gl10, width, height, accelerometer);
        // GLSurfaceView.setRenderer() started a GLThread; stop it before it has a size, so only this driver renders.
        GLSurfaceView view = ReflectionHelpers.getField(d.graphics, "view");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(view, "mGLThread"), "requestExitAndWait");
        if (gl != null) d.graphics.setGL20(gl); // AndroidGraphics.setupGL() keeps a GL20 that is already set
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        d.reportVisible(true);
        engine.onVisibilityChanged(true); // -> AndroidLiveWallpaper.onResume() (the first resume does not wait for a frame)
        d.graphics.onSurfaceCreated(gl10, javax.microedition.khronos.egl.EGLContext.FAKE_CONFIG);
        d.graphics.onSurfaceChanged(gl10, width, height); // -> listener.create(), listener.resize(w, h)
        return d;
    }

    private void reportVisible(boolean v) {
        visible = v;
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mReportedVisible", v);
    }

    public boolean isVisible() {
        return visible;
    }

    /** Whether the wallpaper asked for touch events (setTouchEventsEnabled): only then the system hands it touches. */
    public boolean touchable() {
        int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
        return (flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    /** One frame as the GL thread runs it (runnables, input events, listener.render()); none while hidden. */
    public void frame() {
        long start = System.nanoTime();
        if (visible) {
            graphics.onDrawFrame(gl10);
            frames++;
        }
        long took = (System.nanoTime() - start) / 1_000_000;
        if (took < frameMs) sleep(frameMs - took);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(frameMs, took)));
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    /** Real time passes with the wallpaper on screen: frames keep coming while it is visible. */
    public void pass(long ms) {
        long end = System.nanoTime() + ms * 1_000_000;
        while (System.nanoTime() < end) frame();
    }

    /** @return false if the touch did not reach the wallpaper (hidden, or it did not ask for touch events) */
    public boolean touch(int action, float x, float y) {
        if (!visible || !touchable()) return false;
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
        engine.onTouchEvent(e); // -> AndroidInput.onTouch(null, e); queued, delivered in the next frame
        e.recycle();
        return true;
    }

    public boolean tap(float x, float y) {
        if (!touch(MotionEvent.ACTION_DOWN, x, y)) return false;
        frame();
        touch(MotionEvent.ACTION_UP, x, y);
        frame();
        return true;
    }

    /** Press at (x0,y0), move in real time to (x1,y1) over ms milliseconds (a frame after each move), release. */
    public boolean swipe(float x0, float y0, float x1, float y1, long ms) {
        if (!touch(MotionEvent.ACTION_DOWN, x0, y0)) return false;
        long t0 = System.nanoTime();
        frame();
        float f;
        do {
            f = Math.min(1f, (System.nanoTime() - t0) / 1e6f / ms);
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f);
            frame();
        } while (f < 1f);
        touch(MotionEvent.ACTION_UP, x1, y1);
        frame();
        return true;
    }

    /** A quick horizontal swipe through the middle of the screen, at vx pixels per second. */
    public boolean fling(float vx) {
        float[] s = flingPath(vx, width, height);
        return swipe(s[0], s[1], s[2], s[3], (long) s[4]);
    }

    /** The quick horizontal swipe through the middle of a width x height screen at vx px/s: x0, y0, x1, y1, milliseconds. */
    public static float[] flingPath(float vx, int width, int height) {
        float dist = Math.min(width * 0.6f, Math.abs(vx) * 0.1f);
        float x0 = (width - Math.signum(vx) * dist) / 2, y = height / 2f;
        return new float[] {x0, y, x0 + Math.signum(vx) * dist, y, Math.max(1, (long) (1000 * dist / Math.abs(vx)))};
    }

    /**
     * Accelerometer values (m/s^2) as the sensor reports them (z makes up the rest of gravity), to the listeners that libGDX's
     * AndroidInput registered on resume. @return false if none listens (hidden, or the wallpaper does not use it)
     */
    public boolean tilt(float ax, float ay) {
        if (!sendTilt(ReflectionHelpers.getField(service.getLiveWallpaper().getInput(), "manager"), accelerometer, ax, ay)) return false;
        frame();
        return true;
    }

    /** Sends the accelerometer reading to the manager's listeners. @return false if none listens */
    public static boolean sendTilt(SensorManager manager, Sensor sensor, float ax, float ay) {
        if (manager == null || shadowOf(manager).getListeners().isEmpty()) return false;
        float az = (float) Math.sqrt(Math.max(0, 9.81 * 9.81 - ax * ax - ay * ay));
        SensorEvent e = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {ax, ay, az})
            .setTimestamp(System.nanoTime()).build();
        shadowOf(manager).sendSensorEventToListeners(e);
        return true;
    }

    /** The wallpaper goes out of sight (another app in front): onVisibilityChanged(false) -> onPause; the GL thread pauses. */
    public void hide() {
        if (!visible) return;
        reportVisible(false);
        engine.onVisibilityChanged(false);
    }

    /**
     * Back in sight: onVisibilityChanged(true) -> onResume, which waits for the GL thread, so it runs on a helper thread
     * while this one plays the GL thread: the EGL surface released on pause is made again (onSurfaceChanged -> resize),
     * then frames until the resume is through.
     */
    public void show() {
        if (visible) return;
        reportVisible(true);
        Throwable[] error = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                engine.onVisibilityChanged(true);
            } catch (Throwable e) {
                error[0] = e;
            }
        }, "wallpaper-show");
        t.start();
        graphics.onSurfaceChanged(gl10, width, height);
        do frame(); while (t.isAlive());
        frame();
        if (error[0] != null) throw new IllegalStateException("onVisibilityChanged(true) failed", error[0]);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
