// The start's part (runs here, not app code): runs one component under Robolectric and applies the steps like a user.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Run by Start in Robolectric's sandbox; reads the arguments from the system property host.start.args. */
@RunWith(GdxTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-hdpi") // 480x800 pixels, the wallpaper's size
public class StartRun {
    /**
     * 480x800 pixels follows from the qualifiers: 320dp and 533dp at hdpi's factor of 1.5 give 480
     * and about 800.
     */
    static final int W = 480, H = 800;
    /**
     * Step names accepted after the component; data, type and extra are read separately in run and
     * never reach step.
     */
    static final List<String> STEPS = Arrays.asList("click", "menu", "item", "dialog", "back", "pref", "frames", "touch",
        "drag", "fling", "tilt", "hide", "show", "screen", "wait");

    Application app;
    /** The app's own activities, the top one first; another app's activities are reported, not run. */
    final ArrayDeque<Open> stack = new ArrayDeque<>();
    /**
     * Kept in step with the stack by top(); it is null once every activity has finished.
     */
    ActivityController<? extends Activity> controller; // the top one's
    Activity activity;
    /**
     * hidden is true between a hide step and a show step; finished is true when no activity is
     * left, which blocks every step except pref and wait.
     */
    boolean hidden, finished;
    /**
     * Robolectric keeps returning the last permission request, so the one already answered is
     * remembered to keep it from counting as pending again.
     */
    ShadowActivity.PermissionsRequest answered;
    WallpaperDriver wallpaper;
    RealGl gl;
    /**
     * Indexes into the ever-growing toast and log lists, so each report prints only entries added
     * since the one before.
     */
    int toastsSeen, logsSeen;
    int soundsHeard; // sounds already reported
    /**
     * The last system wallpaper bitmap reported; report compares by identity, so setting any new
     * picture is reported once.
     */
    Bitmap systemWallpaper;
    StringBuilder notes = new StringBuilder(); // what a step itself has to say, printed in its block
    /**
     * A snapshot of the default preferences as of the last report, which the next report diffs
     * against.
     */
    Map<String, Object> prefs = new TreeMap<>();

    @Test
    public void run() throws Exception {
        // Splits on the same control character Start joins with; an unset property gives one empty
        // argument.
        String[] args = System.getProperty("host.start.args", "").split("\u001f");
        app = RuntimeEnvironment.getApplication();
        String data = null, type = null;
        List<String[]> extras = new ArrayList<>(), steps = new ArrayList<>();
        // Starts at 1 because args[0] is the component.
        for (int i = 1; i < args.length; i++) {
            // The limit of 2 keeps later equal signs in the value, so extra=k=v gives "extra" and
            // "k=v", which is split once more into key and value.
            String[] kv = args[i].split("=", 2);
            if (kv[0].equals("data")) data = kv[1];
            else if (kv[0].equals("type")) type = kv[1];
            else if (kv[0].equals("extra")) extras.add(kv[1].split("=", 2));
            else if (STEPS.contains(kv[0])) steps.add(kv);
            else throw new IllegalArgumentException("unknown step: " + args[i]);
        }
        // The two short names stand for the app's wallpaper services; any other name is taken as a
        // class name as it stands.
        String name = args[0].equals("LiveWallpaper") ? "com.ixvaro.alpha.LiveWallpaper"
            : args[0].equals("LiveWallpaperIntent") ? "com.calbetor.intent.LiveWallpaperIntent" : args[0];
        Class<?> cls;
        try {
            cls = Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no component " + name);
        }
        // The intent is built first, so shared files and the content provider exist before the
        // component is started.
        Intent intent = intent(name, data, type, extras, AndroidLiveWallpaperService.class.isAssignableFrom(cls));
        systemPicker();
        try {
            // Preferences already present count as the starting state, so the first report shows
            // only what the component changed.
            prefs.putAll(defaultPrefs().getAll());
            if (AndroidLiveWallpaperService.class.isAssignableFrom(cls)) {
                // Every shader compiled through ShaderProgram gets this version line in front of
                // its own source.
                ShaderProgram.prependVertexCode = ShaderProgram.prependFragmentCode = "#version 100\n";
                gl = new RealGl(W, H);
                notes.append("GL: ").append(gl.describe()).append('\n');
                // A wallpaper gets a command intent only when data, type or an extra was given;
                // otherwise it starts with none.
                Intent command = data == null && type == null && extras.isEmpty() ? null : intent;
                wallpaper = WallpaperDriver.start(cls.asSubclass(AndroidLiveWallpaperService.class), command, W, H, gl.gl,
                    GlStubs.gl10(gl.gl));
                // One frame is drawn before the first report, so its frame count and picture
                // reflect a started wallpaper.
                wallpaper.frame();
                afterStep();
            } else if (Activity.class.isAssignableFrom(cls)) {
                open(cls.asSubclass(Activity.class), intent, -1);
                afterStep();
            } else {
                throw new IllegalArgumentException(name + " is neither an activity nor a live wallpaper");
            }
            report("start " + args[0] + " (" + describe(intent) + ")");
            // Each step is followed by its own report, so the output is one block per step in the
            // order given.
            for (String[] step : steps) {
                // Steps without a value, such as back or hide, get an empty string.
                step(step[0], step.length > 1 ? step[1] : "");
                report(String.join("=", step));
            }
        } finally {
            // The GL context is closed even when the start or a step fails.
            if (gl != null) gl.close();
        }
    }

    /** A device has the system's live-wallpaper picker: CHANGE_LIVE_WALLPAPER and LIVE_WALLPAPER_CHOOSER resolve to it. */
    void systemPicker() throws Exception {
        ComponentName picker = new ComponentName("com.android.wallpaper.livepicker", "com.android.wallpaper.livepicker.LiveWallpaperChange");
        IntentFilter filter = new IntentFilter("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
        filter.addAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only added when missing, so a picker the manifest already gives is kept as it is.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
    }

    /** An extra naming an existing file (absolute path) is for an activity a shared content:// URI; for a wallpaper the file
     *  is put into the app's files folder (where the app saves its pictures) and the extra is its name there. */
    Intent intent(String name, String data, String type, List<String[]> extras, boolean service) throws Exception {
        // An explicit component in the app's own package, so the intent names exactly the class
        // being run.
        Intent intent = new Intent().setClassName(app.getPackageName(), name);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // When the component is the app's launcher activity, it is started as the launcher would
        // start it, with MAIN and LAUNCHER.
        if (launch != null && launch.getComponent() != null && launch.getComponent().getClassName().equals(name)) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        if (data != null) { // handed as another app would ("set as"): a content:// URI it serves, readable by the receiver
            intent.setAction(Intent.ACTION_ATTACH_DATA).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A value with "://" is used as a URI as it stands; any other value is a local path,
            // shared through StartFiles with the given type.
            intent.setDataAndType(data.contains("://") ? Uri.parse(data) : StartFiles.share(file(data), type), type);
        } else if (type != null) {
            intent.setType(type);
        }
        for (String[] kv : extras) {
            String v = kv.length > 1 ? kv[1] : "";
            // At most nine digits always fit in an int, so extra=n=42 gives the int 42 while a
            // ten-digit number stays a string.
            if (v.matches("-?\\d{1,9}")) intent.putExtra(kv[0], Integer.parseInt(v));
            else if (!v.startsWith("/") || !new File(v).isFile()) intent.putExtra(kv[0], v);
            else if (!service) intent.putExtra(kv[0], StartFiles.share(new File(v), type));
            else {
                File copy = new File(app.getFilesDir(), new File(v).getName());
                // An existing copy with the same name is replaced, so repeated runs pass the
                // newest file.
                Files.copy(new File(v).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                intent.putExtra(kv[0], copy.getName());
            }
        }
        // The provider is registered only when something was shared, so StartFiles sees its files
        // on first use.
        if (!StartFiles.FILES.isEmpty()) Robolectric.setupContentProvider(StartFiles.class, StartFiles.AUTHORITY);
        return intent;
    }

    static File file(String path) {
        File f = new File(path);
        // A relative path is resolved against the directory in host.start.cwd, or against the
        // current one when that is unset.
        return f.isAbsolute() ? f : new File(System.getProperty("host.start.cwd", "."), path);
    }

    void step(String name, String v) throws Exception {
        // Numeric steps are parsed before anything is done, so a malformed number fails the step
        // before the component is touched.
        float[] n = Arrays.asList("item", "frames", "touch", "drag", "fling", "tilt", "wait").contains(name) ? numbers(name, v) : null;
        if (wallpaper != null) {
            wallpaperStep(name, v, n);
            return;
        }
        // After every activity has finished, only steps that need no window are still allowed.
        if (finished && !name.equals("pref") && !name.equals("wait")) throw new IllegalStateException("no activity is left");
        switch (name) {
            case "click": {
                // Looks the id up in the top dialog's window when one shows, else in the
                // activity's window, so a view behind a dialog cannot be clicked.
                View view = topRoot().findViewById(id(v)); // a dialog on top takes the touches
                if (view == null || !view.isShown()) throw new IllegalArgumentException("no view " + v + " shown in the top window");
                view.performClick();
                break;
            }
            case "menu": {
                int id = id(v);
                Menu menu = shadowOf(activity).getOptionsMenu();
                MenuItem item = menu == null ? null : menu.findItem(id);
                // An item in the options menu is selected as the menu panel would; otherwise
                // Robolectric's shadow clicks the item by id.
                if (item != null) activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                else shadowOf(activity).clickMenuItem(id);
                break;
            }
            case "item": clickItem((int) n[0]); break;
            case "dialog": clickDialog(v); break;
            case "back": back(); break;
            case "pref": pref(v); break;
            // Each frame counts as 16 ms of the looper's clock, so frames=3 advances it 48 ms.
            case "frames": idleFor((long) n[0] * 16); break;
            // A tap is a 60 ms swipe in place: six 10 ms pauses without any move events, since
            // start and end are the same point.
            case "touch": swipe(n[0], n[1], n[0], n[1], 60); break;
            case "drag": swipe(n[0], n[1], n[2], n[3], dragMillis(n)); break;
            case "fling": {
                // The path's first four numbers are start and end points and the fifth its
                // duration in milliseconds.
                float[] s = WallpaperDriver.flingPath(n[0], W, H);
                swipe(s[0], s[1], s[2], s[3], (long) s[4]);
                break;
            }
            case "tilt":
                if (!WallpaperDriver.sendTilt(activity.getSystemService(SensorManager.class),
                        ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), n[0], n[1])) {
                    notes.append("tilt: not delivered (no accelerometer listener)\n");
                }
                break;
            // Hiding a hidden activity does nothing, so repeated hide steps do not pause it twice.
            case "hide": if (!hidden) controller.userLeaving().pause().stop(); hidden = true; break;
            case "show": if (hidden) controller.restart().resume(); hidden = false; break;
            case "screen": screen(v); break;
            case "wait": {
                // Waits real time while also running the looper 10 ms at a time, so wait=100 moves
                // both clocks about 100 ms.
                long end = System.currentTimeMillis() + (long) n[0];
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                    idleFor(10);
                }
                break;
            }
        }
        // Started or finished activities are handled before the report that follows every step.
        afterStep();
    }

    /**
     * The intent and request code stay with each activity so that its result can go to the one
     * below when it finishes; -1 means not started for a result.
     */
    static class Open {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Open(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** Starts one of the app's activities over the top one, as the system does (the one below pauses, then stops). */
    void open(Class<? extends Activity> cls, Intent intent, int requestCode) {
        // A hidden top activity is already stopped, so it is only paused when running.
        if (controller != null && !hidden) controller.pause();
        ActivityController<? extends Activity> below = hidden ? null : controller;
        // setup takes the new activity to resumed before the one below it stops, the order the
        // system uses.
        stack.push(new Open(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode));
        if (below != null) below.stop();
        top();
    }

    void top() {
        controller = stack.isEmpty() ? null : stack.peek().controller;
        activity = controller == null ? null : controller.get();
        // With the stack empty, finished becomes true; otherwise the new top is running, so hidden
        // is cleared.
        finished = controller == null;
        hidden = false;
    }

    /** Idles; runs the app's own activities that were started, and closes the finished ones (a result goes to the one below). */
    void afterStep() {
        // Up to 20 rounds let a chain of starts and finishes settle; an app that keeps starting
        // activities is left after the twentieth.
        for (int round = 0; round < 20; round++) {
            idle();
            boolean changed = false;
            for (ShadowActivity.IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
                // Permission requests are skipped here; pendingPermission and report show them as
                // a window instead.
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction())) continue; // shown as its window
                notes.append("started activity: ").append(describe(r.intent))
                    .append(r.requestCode >= 0 ? " (for result " + r.requestCode + ")" : "").append('\n');
                ComponentName c = r.intent.getComponent();
                // Only the app's own activities are opened, and never over a wallpaper; every
                // other start is reported only.
                if (wallpaper == null && c != null && c.getPackageName().equals(app.getPackageName())) {
                    try {
                        open(Class.forName(c.getClassName()).asSubclass(Activity.class), r.intent, r.requestCode);
                        changed = true;
                    } catch (ClassNotFoundException | ClassCastException e) {
                        // not one of the app's activities: only reported
                    }
                }
            }
            // Empties the queue of started activities, so later rounds and steps see only new
            // starts.
            shadowOf(app).clearNextStartedActivities();
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                notes.append("started service: ").append(describe(i)).append('\n');
            }
            // Iterates over a copy, because finished activities are removed from the stack inside
            // the loop.
            for (Open o : new ArrayList<>(stack)) {
                if (!o.controller.get().isFinishing()) continue;
                // Only a shown top activity still needs pausing; the others were stopped when
                // something opened over them.
                boolean wasTop = o == stack.peek(), running = wasTop && !hidden; // the others are stopped already
                if (running) o.controller.pause();
                stack.remove(o);
                notes.append("finished: ").append(o.controller.get().getClass().getSimpleName()).append('\n');
                if (wasTop && !stack.isEmpty()) {
                    Open under = stack.peek();
                    // A result goes back only for a start that asked for one, with the child's
                    // intent, result code and result data.
                    if (o.requestCode >= 0) {
                        ShadowActivity child = shadowOf(o.controller.get());
                        shadowOf(under.controller.get()).receiveResult(o.intent, child.getResultCode(), child.getResultIntent());
                    }
                    // The one below was stopped when the child opened, so it restarts and resumes
                    // before the finished one stops and is destroyed.
                    under.controller.restart().resume();
                }
                if (running) o.controller.stop();
                o.controller.destroy();
                if (wasTop) top();
                changed = true;
            }
            // A round without any change means the stack is settled.
            if (!changed) return;
        }
    }

    void wallpaperStep(String name, String v, float[] n) throws Exception {
        boolean delivered = true;
        switch (name) {
            case "frames": wallpaper.frames((int) n[0]); break;
            case "touch": delivered = wallpaper.tap(n[0], n[1]); break;
            case "drag": delivered = wallpaper.swipe(n[0], n[1], n[2], n[3], dragMillis(n)); break;
            case "fling": delivered = wallpaper.fling(n[0]); break;
            case "tilt":
                if (!wallpaper.tilt(n[0], n[1])) notes.append("tilt: not delivered (no accelerometer listener: hidden, or not used)\n");
                break;
            case "hide": wallpaper.hide(); break;
            case "show": wallpaper.show(); break;
            // A frame is drawn after the change, so the wallpaper can show the new preference
            // before the report.
            case "pref": pref(v); wallpaper.frame(); break;
            case "screen": {
                // The picture comes from the GL framebuffer, not a view tree, since a wallpaper
                // has no window here.
                File f = new File("target/start/" + v + ".png");
                gl.savePng(f);
                notes.append("screen: ").append(f.getAbsolutePath()).append('\n');
                break;
            }
            case "wait": wallpaper.pass((long) n[0]); break;
            // Steps that need an activity's views, menu or dialogs are rejected as the user's
            // mistake.
            default: throw new IllegalArgumentException(name + "= is for activities, not a wallpaper");
        }
        // An undelivered touch is explained by whether the wallpaper is hidden or never asked for
        // touch events.
        if (!delivered) notes.append(wallpaper.isVisible() ? "touch: not delivered (the wallpaper did not ask for touch events)\n"
            : "touch: not delivered (the wallpaper is hidden)\n");
        afterStep();
    }

    /** A drag at a finger's pace: 0.4 px per ms, at least 250 ms. */
    static long dragMillis(float[] n) {
        // For example, a drag from 0,0 to 300,400 covers 500 px and takes 1250 ms, while a 40 px
        // drag takes the minimum 250 ms.
        return Math.max(250, (long) (Math.hypot(n[2] - n[0], n[3] - n[1]) / 0.4));
    }

    static float[] numbers(String name, String v) {
        // drag wants four numbers, touch and tilt two, the other numeric steps one.
        int want = name.equals("drag") ? 4 : name.equals("touch") || name.equals("tilt") ? 2 : 1;
        String[] p = v.split(",");
        // The pattern allows only digits, signs, dots and commas; a value such as 1..2 passes it
        // but makes parseFloat throw NumberFormatException, which still counts as a wrong value.
        if (p.length != want || !v.matches("[-0-9.,]+")) throw new IllegalArgumentException(name + "= wants " + want + " number(s): " + v);
        float[] f = new float[want];
        for (int i = 0; i < want; i++) f[i] = Float.parseFloat(p[i]);
        return f;
    }

    void pref(String v) {
        String[] kv = v.split("=", 2);
        String value = kv.length > 1 ? kv[1] : "";
        SharedPreferences.Editor e = defaultPrefs().edit();
        // Only the exact texts true and false become booleans; anything else, numbers included, is
        // stored as a string, so pref=speed=5 stores "5".
        if (value.equals("true") || value.equals("false")) e.putBoolean(kv[0], Boolean.parseBoolean(value));
        else e.putString(kv[0], value);
        // commit writes at once, so the report that follows sees the new value.
        e.commit();
    }

    SharedPreferences defaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    static void idle() {
        // Runs the main looper's tasks that are already due, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        // Moves the main looper's clock forward, running delayed tasks as they come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // Falls back to the framework's ids, so names such as button1 from the android package
        // also work.
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id named " + name);
        return id;
    }

    /** The top activity's dialog that was shown last and is still showing. */
    Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Goes from the last dialog shown backwards, so the newest dialog still showing wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Context c = d.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            // A dialog whose context leads to no activity also counts as on top of the current
            // one.
            if (d.isShowing() && (c == activity || !(c instanceof Activity))) return d;
        }
        return null;
    }

    View topRoot() {
        Dialog d = topDialog();
        return d != null ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The permission request that the system would show as a dialog, until it is answered. */
    ShadowActivity.PermissionsRequest pendingPermission() {
        // Nothing is pending once every activity has finished.
        ShadowActivity.PermissionsRequest p = finished ? null : shadowOf(activity).getLastRequestedPermission();
        return p != null && p != answered ? p : null;
    }

    void answerPermission(ShadowActivity.PermissionsRequest p, boolean allow) {
        answered = p;
        int[] results = new int[p.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Permissions are granted before the callback, so a permission check inside it already
        // sees them granted.
        if (allow) shadowOf(app).grantPermissions(p.requestedPermissions);
        activity.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, results);
    }

    void clickItem(int position) {
        // The first visible list in tree order is the one clicked, even when the window holds more
        // than one.
        View list = first(topRoot(), v -> v instanceof RecyclerView || v instanceof AdapterView);
        if (list == null) throw new IllegalArgumentException("no list in the top window");
        if (list instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) list;
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
            if (holder == null) {
                // An item not laid out is scrolled to, and 100 ms of looper time lets the list lay
                // it out.
                rv.scrollToPosition(position);
                idleFor(100);
                holder = rv.findViewHolderForAdapterPosition(position);
            }
            if (holder == null) throw new IllegalArgumentException("no item " + position + " in the list");
            // Clicks the first listening view inside the item, which may be the item view itself.
            View target = first(holder.itemView, View::hasOnClickListeners); // the item, or the first part that listens
            (target != null ? target : holder.itemView).performClick();
        } else {
            AdapterView<?> av = (AdapterView<?>) list;
            if (position >= av.getCount()) throw new IllegalArgumentException("no item " + position + " in the list");
            // The child index is relative to the first visible position, since an AdapterView only
            // holds its shown rows.
            View child = av.getChildAt(position - av.getFirstVisiblePosition());
            av.performItemClick(child, position, av.getItemIdAtPosition(position));
        }
    }

    /** The first shown view, in the order of the tree, that passes the test. */
    static View first(View v, Predicate<View> test) {
        // An invisible or gone view hides its whole subtree from the search.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (test.test(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = first(g.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    void clickDialog(String text) {
        ShadowActivity.PermissionsRequest p = pendingPermission();
        // Allow and deny answer a pending permission request before any dialog is looked at.
        if (p != null && (text.equalsIgnoreCase("allow") || text.equalsIgnoreCase("deny"))) {
            answerPermission(p, text.equalsIgnoreCase("allow"));
            return;
        }
        Dialog d = topDialog();
        if (d == null) throw new IllegalArgumentException("no dialog is shown");
        View b = first(d.getWindow().getDecorView(), v -> v instanceof TextView && (v instanceof Button || v.isClickable())
            && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text));
        if (b == null) throw new IllegalArgumentException("no button \"" + text + "\" in the dialog");
        b.performClick();
    }

    void back() {
        ShadowActivity.PermissionsRequest p = pendingPermission();
        Dialog d = topDialog();
        // Back denies a pending permission request first, then closes the top dialog, and only
        // then goes to the activity.
        if (p != null) answerPermission(p, false);
        else if (d != null) d.onBackPressed();
        else activity.onBackPressed();
    }

    /** Press, move in even steps to (x1,y1) over ms milliseconds of the main looper's clock, release; to the top window. */
    void swipe(float x0, float y0, float x1, float y1, long ms) {
        View root = topRoot();
        // All events of one gesture share this down time, as a real gesture's do.
        long down = SystemClock.uptimeMillis();
        send(root, down, MotionEvent.ACTION_DOWN, x0, y0);
        // One move every 10 ms, at least two: ms=250 gives 25 moves, while ms=15 gives two 7 ms
        // pauses after integer division.
        int steps = (int) Math.max(2, ms / 10);
        for (int i = 1; i <= steps; i++) {
            idleFor(ms / steps);
            // Moves lie evenly on the straight line, and the last one lands exactly on x1,y1.
            if (x0 != x1 || y0 != y1) send(root, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        send(root, down, MotionEvent.ACTION_UP, x1, y1);
    }

    static void send(View root, long down, int action, float x, float y) {
        // Each event carries the current looper time as its event time, which idleFor has moved on
        // between events.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(e);
        // The event is handed back to the pool once dispatched.
        e.recycle();
    }

    void screen(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Draws the activity's window first, with any dialog drawn over it afterwards.
        root.draw(canvas);
        Dialog d = topDialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            canvas.drawColor(0x99000000); // the dim behind a dialog
            // The dialog is centred on the picture.
            canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        File f = new File("target/start/" + name + ".png");
        // Creates target/start when it is missing.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        notes.append("screen: ").append(f.getAbsolutePath()).append('\n');
    }

    // ---- what the user sees ----

    void report(String title) {
        // Runs pending work first, so the report shows the state after everything the step posted.
        idle();
        StringBuilder out = new StringBuilder("== ").append(title).append('\n').append(notes);
        // Notes are cleared, so each one appears only in the block of the step that wrote it.
        notes.setLength(0);
        if (wallpaper != null) {
            out.append("wallpaper: ").append(wallpaper.service.getClass().getSimpleName()).append(' ').append(W).append('x').append(H)
                .append(wallpaper.isVisible() ? ", visible" : ", hidden").append(", ").append(wallpaper.frames).append(" frames drawn")
                .append(wallpaper.touchable() ? ", takes touches" : ", takes no touches");
            com.badlogic.gdx.Input input = wallpaper.service.getLiveWallpaper().getInput();
            // The accelerometer is reported only once a tilt has given it a value other than zero.
            if (input.getAccelerometerX() != 0 || input.getAccelerometerY() != 0) {
                out.append(String.format(", accelerometer %.1f,%.1f", input.getAccelerometerX(), input.getAccelerometerY()));
            }
            out.append('\n');
            // what the user hears: the sounds played through the app's SoundPool since the last step
            Object audio = wallpaper.service.getLiveWallpaper().getAudio();
            if (audio instanceof com.badlogic.gdx.backends.android.DefaultAndroidAudio) {
                List<org.robolectric.shadows.ShadowSoundPool.Playback> played =
                    ReflectionHelpers.getField(Shadow.extract(ReflectionHelpers.getField(audio, "soundPool")), "playedSounds");
                // A playback with a loop value other than zero counts as looping.
                long loops = played.stream().skip(soundsHeard).filter(p -> p.loop != 0).count();
                if (played.size() > soundsHeard) out.append("sound: ").append(played.size() - soundsHeard).append(" played")
                    .append(loops > 0 ? " (" + loops + " looping)" : "").append('\n');
                soundsHeard = played.size();
            }
        } else if (finished) {
            out.append("window: none (all finished)\n");
        } else if (hidden) {
            out.append("window: none (").append(activity.getClass().getSimpleName()).append(" hidden)\n");
        } else {
            ShadowActivity.PermissionsRequest p = pendingPermission();
            Dialog d = topDialog();
            if (p != null) {
                out.append("window: permission request over ").append(activity.getClass().getSimpleName()).append(": allow ")
                    .append(String.join(", ", p.requestedPermissions)).append("?  Button: \"Allow\"  Button: \"Deny\"\n");
            } else if (d != null) {
                out.append("window: dialog ").append(d.getClass().getSimpleName()).append(" over ")
                    .append(activity.getClass().getSimpleName()).append('\n');
                texts(d.getWindow().getDecorView(), out);
            } else {
                out.append("window: ").append(activity.getClass().getSimpleName()).append('\n');
                texts(activity.getWindow().getDecorView(), out);
                Menu menu = shadowOf(activity).getOptionsMenu();
                if (menu != null && menu.size() > 0) {
                    out.append("  menu:");
                    for (int i = 0; i < menu.size(); i++) {
                        MenuItem item = menu.getItem(i);
                        if (item.isVisible()) out.append(" \"").append(item.getTitle()).append("\" (").append(idName(item.getItemId())).append(')');
                    }
                    out.append('\n');
                }
            }
        }
        Bitmap system = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // Compared by identity, so setting any new picture is reported even when its size is the
        // same.
        if (system != systemWallpaper) {
            out.append("system wallpaper: set to a ").append(system.getWidth()).append('x').append(system.getHeight()).append(" picture\n");
            systemWallpaper = system;
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Only toasts shown since the last report are printed.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text");
            out.append("toast: \"").append(text).append("\"\n");
        }
        Map<String, Object> now = new TreeMap<>(defaultPrefs().getAll());
        for (Map.Entry<String, Object> e : now.entrySet()) {
            // Keys that are new or whose values changed are printed, with the old value when there
            // was one.
            if (!Objects.equals(e.getValue(), prefs.get(e.getKey()))) {
                out.append("pref: ").append(e.getKey()).append('=').append(e.getValue())
                    .append(prefs.containsKey(e.getKey()) ? " (was " + prefs.get(e.getKey()) + ")" : "").append('\n');
            }
        }
        // Keys in the last snapshot but missing now are reported as removed.
        for (String key : prefs.keySet()) if (!now.containsKey(key)) out.append("pref: ").append(key).append(" removed\n");
        // The current values become the base for the next report's comparison.
        prefs = now;
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem l = logs.get(logsSeen);
            // Only error and higher log levels are printed; the rest are passed over but still
            // counted.
            if (l.type >= Log.ERROR) {
                out.append("log: E/").append(l.tag).append(": ").append(l.msg)
                    .append(l.throwable != null ? " (" + l.throwable + ")" : "").append('\n');
            }
        }
        System.out.print(out);
        System.out.flush();
    }

    /** The shown TextViews and Buttons, lists and clickable views with an id of the app, top to bottom, left to right. */
    void texts(View root, StringBuilder out) {
        for (String line : lines(root)) out.append("  ").append(line).append('\n');
    }

    List<String> lines(View root) {
        List<Object[]> lines = new ArrayList<>();
        texts(root, lines);
        // Sorted by top edge, then left edge, so lines read as rows from top to bottom and left to
        // right.
        lines.sort((a, b) -> (int) a[0] != (int) b[0] ? Integer.compare((int) a[0], (int) b[0]) : Integer.compare((int) a[1], (int) b[1]));
        List<String> result = new ArrayList<>();
        for (Object[] line : lines) result.add((String) line[2]);
        return result;
    }

    void texts(View v, List<Object[]> lines) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() == View.NO_ID ? null : idName(v.getId());
        // Framework ids are hidden, so only the app's own ids are shown.
        if (id != null && id.startsWith("android:")) id = null;
        String line = null;
        int[] at = new int[2];
        if (v instanceof RecyclerView || v instanceof AdapterView) { // a line for the list, then one for each item laid out
            ViewGroup list = (ViewGroup) v;
            // The item count comes from the adapter, and a RecyclerView without one counts 0, so
            // it can exceed the items printed.
            int count = v instanceof AdapterView ? ((AdapterView<?>) v).getCount()
                : ((RecyclerView) v).getAdapter() == null ? 0 : ((RecyclerView) v).getAdapter().getItemCount();
            v.getLocationOnScreen(at);
            // Only laid-out children get item lines below the list's line.
            lines.add(new Object[] {at[1], at[0], "list " + v.getClass().getSimpleName() + (id != null ? " " + id : "") + ": " + count + " items"});
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child.getVisibility() != View.VISIBLE) continue;
                int position = v instanceof AdapterView ? ((AdapterView<?>) v).getPositionForView(child)
                    : ((RecyclerView) v).getChildAdapterPosition(child);
                child.getLocationOnScreen(at);
                // Each item's own lines are joined with " | " into a single line.
                lines.add(new Object[] {at[1], at[0], "  item " + position + ": " + String.join(" | ", lines(child))});
            }
            // Returns here, so the list's children are not visited a second time.
            return;
        } else if (v instanceof TextView) {
            String text = ((TextView) v).getText().toString().trim().replace("\n", " / ");
            // Checkable is tested first, so a CheckBox, which is also a Button, is reported as
            // Check(on) or Check(off).
            String kind = v instanceof Checkable ? (((Checkable) v).isChecked() ? "Check(on)" : "Check(off)")
                : v instanceof Button ? "Button" : v instanceof EditText ? "EditText" : "Text";
            // A TextView with empty text is left out unless it is a compound button, an edit field
            // or has the app's id.
            if (!text.isEmpty() || v instanceof CompoundButton || v instanceof EditText || id != null) line = kind + (id != null ? " " + id : "") + ": \"" + text + "\"";
        } else if (id != null && v.isClickable()) {
            line = v.getClass().getSimpleName() + " " + id + " (clickable)";
        }
        if (line != null) {
            v.getLocationOnScreen(at);
            lines.add(new Object[] {at[1], at[0], line});
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), lines);
        }
    }

    String idName(int id) {
        try {
            String pkg = app.getResources().getResourcePackageName(id);
            String name = app.getResources().getResourceEntryName(id);
            return pkg.equals("android") ? "android:" + name : name;
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(id);
        }
    }

    static String describe(Intent i) {
        StringBuilder s = new StringBuilder();
        if (i.getAction() != null) s.append("act=").append(i.getAction());
        ComponentName c = i.getComponent();
        // The space goes in only when the action was written before it.
        if (c != null) s.append(s.length() > 0 ? " " : "").append("cmp=").append(c.getClassName());
        if (i.getData() != null) s.append(" dat=").append(i.getData());
        if (i.getType() != null) s.append(" typ=").append(i.getType());
        Bundle extras = i.getExtras();
        if (extras != null && !extras.isEmpty()) {
            s.append(" extras={");
            String sep = "";
            for (String key : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                s.append(sep).append(key).append('=').append(value instanceof Intent ? "(" + describe((Intent) value) + ")"
                    : value instanceof ComponentName ? ((ComponentName) value).getClassName()
                    : value != null && value.getClass().isArray() ? Arrays.deepToString(new Object[] {value}).replaceAll("^\\[|\\]$", "") : value);
                sep = ", ";
            }
            s.append('}');
        }
        return s.toString();
    }
}
