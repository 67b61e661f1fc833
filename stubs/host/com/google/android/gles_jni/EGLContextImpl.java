// Host stand-in (for runs here, not app code): stands in for the device's EGL (android-all's EGLContextImpl).
package com.google.android.gles_jni;

/**
 * EGL10's static initializer (outside Robolectric's sandbox,
 * like every javax.* class) builds EGL_NO_CONTEXT = new EGLContextImpl(0), whose original constructor creates a GLImpl
 * whose static initializer calls a native method that does not exist on a JVM. This one holds no GL.
 */
public class EGLContextImpl extends javax.microedition.khronos.egl.EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    /**
     * Null here, while the device class returns the GL object its constructor made.
     */
    @Override public javax.microedition.khronos.opengles.GL getGL() {
        return null;
    }

    @Override public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
