// Host stand-in (for runs here, not app code): stands in for the device's EGL (android-all's EGLContext).
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

/**
 * Robolectric never loads javax.* classes in its sandbox, so libGDX's and GLSurfaceView's EGLContext.getEGL() reach the
 * copy from android-all on the plain class path, whose static initializer creates com.google.android.gles_jni.EGLImpl
 * outside the sandbox, uninstrumented: UnsatisfiedLinkError in _nativeClassInit. Because test classes come first on
 * surefire's class path, this class is loaded instead; getEGL() returns a small fake EGL10 that reports one config.
 */
public abstract class EGLContext {
    /** Replaceable by a driver. */
    public static volatile EGL egl = fakeEgl();
    /** What getGL() of contexts made by the fake EGL returns (GLSurfaceView's GLThread passes it to the Renderer). */
    public static volatile Object contextGl;

    public static EGL getEGL() {
        return egl;
    }

    public abstract javax.microedition.khronos.opengles.GL getGL();

    public static final EGLDisplay FAKE_DISPLAY = new EGLDisplay() {};
    public static final EGLConfig FAKE_CONFIG = new EGLConfig() {};
    public static final EGLSurface FAKE_SURFACE = new EGLSurface() {};

    public static EGL10 fakeEgl() {
        return (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "eglGetDisplay": return FAKE_DISPLAY;
                case "eglInitialize": if (a[1] != null) { ((int[]) a[1])[0] = 1; ((int[]) a[1])[1] = 4; } return true;
                case "eglChooseConfig": {
                    EGLConfig[] configs = (EGLConfig[]) a[2];
                    int[] num = (int[]) a[4];
                    if (num != null) num[0] = 1;
                    if (configs != null && configs.length > 0) configs[0] = FAKE_CONFIG;
                    return true;
                }
                case "eglGetConfigAttrib": {
                    int attr = (Integer) a[2];
                    int v = 0;
                    if (attr == EGL10.EGL_RED_SIZE || attr == EGL10.EGL_GREEN_SIZE || attr == EGL10.EGL_BLUE_SIZE) v = 8; // alpha 0: libGDX's default r,g,b,a = 8,8,8,0
                    else if (attr == EGL10.EGL_DEPTH_SIZE) v = 16;
                    ((int[]) a[3])[0] = v;
                    return true;
                }
                case "eglGetCurrentContext": return EGL10.EGL_NO_CONTEXT;
                case "eglGetCurrentDisplay": return FAKE_DISPLAY;
                case "eglGetCurrentSurface": return FAKE_SURFACE;
                case "eglCreateWindowSurface": case "eglCreatePbufferSurface": case "eglCreatePixmapSurface": return FAKE_SURFACE;
                case "eglCreateContext": return new EGLContext() {
                    @Override public javax.microedition.khronos.opengles.GL getGL() { return (javax.microedition.khronos.opengles.GL) contextGl; }
                };
                case "eglGetError": return EGL10.EGL_SUCCESS;
                case "eglQueryString": return "";
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                case "toString": return "FakeEGL10";
            }
            return m.getReturnType() == boolean.class ? Boolean.TRUE : null; // eglMakeCurrent, eglSwapBuffers, eglDestroy*, eglTerminate...
        });
    }
}
