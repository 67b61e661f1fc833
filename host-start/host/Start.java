// The start's part (runs here, not app code): `./start <Component> [step ...]` runs one of the app's components here.
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Hands the arguments to StartRun (in Robolectric's sandbox) through a system property, runs it, exits non-zero on failure. */
public final class Start {
    /**
     * Printed when no component is given or the first argument is an option, and again when
     * StartRun rejects a step name.
     */
    static final String USAGE = "usage: ./start <Component> [data=<path>] [type=<mime>] [extra=<key>=<value>] [step ...]\n"
        + "  Component: an activity's class name, LiveWallpaper or LiveWallpaperIntent\n"
        + "  steps: click=<view id> menu=<item id> item=<position> dialog=<button text> back pref=<key>=<value>\n"
        + "         frames=<n> touch=<x>,<y> drag=<x0>,<y0>,<x1>,<y1> fling=<vx> tilt=<ax>,<ay> hide show\n"
        + "         screen=<name> wait=<ms>";

    public static void main(String[] args) {
        // Exit status 2 marks a usage error, apart from 1 for a failed run and 0 for success.
        if (args.length == 0 || args[0].startsWith("-")) {
            System.out.println(USAGE);
            System.exit(2);
        }
        // The arguments travel as one string joined with the unit-separator control character,
        // which StartRun splits on, so an argument that itself held that character would arrive
        // split in two.
        System.setProperty("host.start.args", String.join("\u001f", args));
        // Only StartRun's run method is executed, under its own runner, and every failure comes
        // back in the result instead of being thrown.
        Result result = new JUnitCore().run(Request.method(StartRun.class, "run"));
        for (Failure f : result.getFailures()) {
            System.out.println("FAILED: " + f.getMessage());
            // A wrong step, id, position or text is the user's mistake, so only its message is
            // shown, plus the usage for an unknown step name.
            if (f.getException() instanceof IllegalArgumentException) { // a wrong step, id, position or text
                if (f.getMessage().startsWith("unknown step")) System.out.println(USAGE);
            } else { // the trace without the runner's frames
                // Strips whole stack lines for the test runner, Robolectric's internals,
                // reflection, concurrency and Thread frames, leaving mostly the app's own frames.
                System.out.println(f.getTrace().replaceAll("(?m)^\\s+at (org\\.junit|org\\.robolectric\\.(internal|RobolectricTestRunner)"
                    + "|java\\.base/(jdk\\.internal\\.reflect|java\\.lang\\.reflect|java\\.util\\.concurrent|java\\.lang\\.Thread)).*\\R", ""));
            }
        }
        // Output is flushed before exiting, since System.exit does not wait for buffered text.
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
