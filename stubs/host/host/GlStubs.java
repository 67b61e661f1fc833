// Host stand-in (for runs here, not app code): stands in for the device's OpenGL ES (GL20 and the GL10 given to the Renderer).
package host;

import com.badlogic.gdx.graphics.GL20;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.microedition.khronos.opengles.GL10;

/** GL stand-ins built with java.lang.reflect.Proxy, for runs without a display (tests). */
public final class GlStubs {
    private GlStubs() {}

    /** Counts calls by method name. */
    public static final Map<String, AtomicInteger> CALLS = new ConcurrentHashMap<>();

    /** A GL20 that hands out ids and reports compile/link/framebuffer success; everything else is a no-op. */
    public static GL20 fakeGL20() {
        AtomicInteger ids = new AtomicInteger();
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, (p, m, a) -> {
            String n = m.getName();
            CALLS.computeIfAbsent(n, k -> new AtomicInteger()).incrementAndGet();
            switch (n) {
                case "glGenTexture": case "glGenBuffer": case "glGenFramebuffer": case "glGenRenderbuffer":
                case "glCreateShader": case "glCreateProgram": case "glGetUniformLocation": case "glGetAttribLocation":
                    // One counter serves every kind, unlike GL's separate names per kind; a
                    // location is never -1, so every uniform and attribute seems present.
                    return ids.incrementAndGet();
                case "glGetShaderiv": case "glGetProgramiv": {
                    // Any other query, such as an info log length, reads 0 here, where a driver
                    // gives the real value.
                    int pname = (Integer) a[1];
                    ((IntBuffer) a[2]).put(0, pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
                    return null;
                }
                case "glGetIntegerv": {
                    int pname = (Integer) a[0];
                    ((IntBuffer) a[1]).put(0, pname == GL20.GL_MAX_TEXTURE_SIZE ? 4096 : 0);
                    return null;
                }
                case "glCheckFramebufferStatus": return GL20.GL_FRAMEBUFFER_COMPLETE;
                case "glGetString": return "OpenGL ES 2.0 (proxy stand-in)";
                case "glGetShaderInfoLog": case "glGetProgramInfoLog": return "";
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                case "toString": return "FakeGL20";
            }
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            if (r == long.class) return 0L;
            return null;
        });
    }

    /** The GL10 that GLSurfaceView.Renderer methods receive; AndroidGraphics only calls glGetString and glViewport on it. */
    public static GL10 gl10(java.util.function.IntFunction<String> getString) {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "glGetString": return getString.apply((Integer) a[0]);
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                case "toString": return "GL10 stand-in";
            }
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            return null;
        });
    }

    public static GL10 gl10() {
        return gl10(name -> name == GL10.GL_VERSION ? "OpenGL ES 2.0 (stand-in)" : "stand-in");
    }

    /** A GL10 for a real GL20: glViewport goes through to it; glGetString still says "OpenGL ES 2.0" for libGDX. */
    public static GL10 gl10(GL20 real) {
        GL10 plain = gl10();
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> {
            if (m.getName().equals("glViewport")) {
                real.glViewport((Integer) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3]);
                return null;
            }
            return m.invoke(plain, a);
        });
    }
}
