// Host stand-in (for runs here, not app code): the Android host's test runner (Robolectric) for libGDX runs.
package host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Loads org.lwjgl.* once, outside every sandbox: a JNI library binds to one class loader, and each sandbox has its own. */
public class GdxTestRunner extends RobolectricTestRunner {
    public GdxTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Unlike the plain Robolectric runner, org.lwjgl classes come from the parent loader,
        // shared by every sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("org.lwjgl.")
            .build();
    }
}
