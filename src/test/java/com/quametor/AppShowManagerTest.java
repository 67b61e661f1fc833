/*
 * Tests AppLauncher's cross-promotion popup against a local HttpServer, which serves the JSON app
 * list at /apps.json and one picture at every other path. The checks cover the app picked, the
 * list and picture caches, country filtering, the twelve-hour life of the cached list, the show
 * counter and failures. serve starts the server on a free port and points the app.list.url
 * property at it. launchUntilPopup launches the activity and polls the main looper until a new
 * popup appears, reporting which picture was downloaded. The server thread reads list and
 * pictureStatus on each request, so tests set them before launching.
 */
package com.quametor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.kklivewallpaper.cat.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/** The cross-promotion popup against an in-process server, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class AppShowManagerTest {
    /**
     * The launcher's own package; lists include it to show that the popup picks another app.
     */
    static final String OWN = "com.kklivewallpaper.cat";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server thread adds request paths while the test thread reads and clears the list, hence
     * a copy-on-write list.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    HttpServer server;
    String list; // the served list; null answers 404
    int pictureStatus = 200;

    @Before
    public void serve() throws Exception {
        byte[] picture = Files.readAllBytes(Paths.get("stubs/server/pic/dog.png"));
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            boolean isList = path.equals("/apps.json");
            // Any path other than the list gets the same picture. With list null the list answers
            // 404, and the -1 length sends no body for any status other than 200.
            byte[] body = isList ? (list == null ? new byte[0] : list.getBytes(UTF_8)) : picture;
            int status = isList ? (list == null ? 404 : 200) : pictureStatus;
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            exchange.getResponseBody().write(status == 200 ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        // The address the launcher fetches its list from, as the failure test's changes to it
        // show; it is set again before every test.
        System.setProperty("app.list.url", url("/apps.json"));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** A list entry; its picture is served under /pic/<pkg>; countries is a JSON array or null (none). */
    String entry(String pkg, String countries) {
        // The country field is left out entirely when countries is null.
        return "{\"pkg\":\"" + pkg + "\"," + (countries == null ? "" : "\"country\":" + countries + ",")
                + "\"url\":\"" + url("/pic/" + pkg) + "\"}";
    }

    static String list(String... entries) {
        // The market prefix is put before the package name to open the install page, giving
        // "store:com.other.dog" in the first test.
        return "{\"market\":\"store:\",\"app\":[" + String.join(",", entries) + "]}";
    }

    static AppLauncher launch() {
        return Robolectric.buildActivity(AppLauncher.class).setup().get();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 600 times, 10 ms apart. The idle after the loop runs what the network
        // threads posted just before the condition became true, and the final assert fails if the
        // condition never held.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle(); // what the network threads posted before it
        assertTrue(done.getAsBoolean());
    }

    static List<Dialog> dialogs() {
        return ShadowDialog.getShownDialogs();
    }

    static Dialog popup() {
        for (Dialog d : dialogs()) {
            // The popup is recognised by its install button; only one that is still showing
            // counts.
            if (d.isShowing() && d.findViewById(R.id.btn_install) != null) {
                return d;
            }
        }
        return null;
    }

    static ProgressDialog progress() {
        ProgressDialog last = null;
        for (Dialog d : dialogs()) {
            // The shadow keeps every dialog ever shown, so this is the latest progress dialog,
            // showing or not.
            last = d instanceof ProgressDialog ? (ProgressDialog) d : last;
        }
        return last;
    }

    static int popups() {
        int n = 0;
        for (Dialog d : dialogs()) {
            // Counts popups in the shadow's whole history, which is why launchUntilPopup compares
            // against the count taken before the launch.
            n += d.findViewById(R.id.btn_install) != null ? 1 : 0;
        }
        return n;
    }

    /** Starts the launcher, waits for its popup; returns the app whose picture was fetched (null: from the cache). */
    String launchUntilPopup() throws InterruptedException {
        int before = popups();
        requests.clear();
        launch();
        waitFor(() -> popups() > before);
        // Strips the five-character "/pic/" prefix; null means no picture was requested during
        // this launch.
        return requests.stream().filter(p -> p.startsWith("/pic/")).map(p -> p.substring(5)).findFirst().orElse(null);
    }

    @Test
    public void popupShowsAnotherAppWithItsPictureAndItsButtonsWork() throws Exception {
        // A country array holding only an empty string marks an entry as worldwide.
        list = list(entry(OWN, "[\"\"]"), entry("com.other.dog", "[\"\"]"));
        assertEquals("com.other.dog", launchUntilPopup());
        Dialog popup = popup();
        assertFalse(progress().isShowing());
        assertNotNull(((BitmapDrawable) ((ImageView) popup.findViewById(R.id.pkg_icon)).getDrawable()).getBitmap());
        popup.findViewById(R.id.btn_install).performClick();
        assertEquals("store:com.other.dog", shadowOf(app).getNextStartedActivity().getDataString());
        waitFor(() -> !popup.isShowing());
        // on the next starts the list and the picture (under "dog") come from the cache; close and cancel dismiss
        for (int button : new int[] {R.id.txt_close, R.id.btn_cancel}) {
            // With both list and picture cached, neither the list nor a picture is fetched again.
            assertNull(launchUntilPopup());
            assertFalse(requests.contains("/apps.json"));
            Dialog next = popup();
            next.findViewById(button).performClick();
            waitFor(() -> !next.isShowing());
        }
        assertTrue(new File(app.getCacheDir(), "dog").exists());
        // the download's and the timer's threads are handed back once the popup is up
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().matches(".*(AppPicCallback|ShowPopupTask)")));
    }

    @Test
    public void countryFilterKeepsTheSimCountryAndWorldwideEntriesElseAnyOtherApp() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("FR");
        File cache = new File(app.getCacheDir(), "apps.json");
        String own = entry(OWN, "[\"\"]"), us = "";
        for (int i = 0; i < 9; i++) { // with a wrong filter the fallback picks one of these, nine times in ten
            us += "," + entry("x.us" + i, "[\"us\"]");
        }
        // Each row is the expected package prefix and the extra entry added for a SIM in France.
        // An entry for "fr", one with no country and one listing an empty country are each kept.
        // With no extra entry the popup falls back to one of the "us" entries.
        String[][] cases = {{"x.fr", entry("x.fr", "[\"fr\"]")}, {"x.none", entry("x.none", null)},
            {"x.blank", entry("x.blank", "[\"de\",\"\"]")}, {"x.us", null}};
        for (String[] c : cases) {
            list = list(own + us + (c[1] == null ? "" : "," + c[1]));
            // Deleting the cache makes every case fetch the list it has just set.
            cache.delete();
            String shown = launchUntilPopup();
            assertTrue(shown, shown.startsWith(c[0]));
            // The list is plain ASCII, so its character length equals the size of the cached file
            // once the write is done.
            waitFor(() -> cache.length() == list.length());
        }
    }

    @Test
    public void cachedListServesForTwelveHoursThenIsFetchedAndCachedAgain() throws Exception {
        File cache = new File(app.getCacheDir(), "apps.json");
        Files.write(cache.toPath(), list(entry("x.cached", null)).getBytes(UTF_8));
        cache.setLastModified(ShadowSystem.currentTimeMillis()); // the clock the app reads here
        list = list(entry("x.fetched", null));
        // One second short of twelve hours the cached list is still used and not fetched; one
        // second later it is fetched again.
        ShadowSystemClock.advanceBy(Duration.ofHours(12).minusSeconds(1));
        assertEquals("x.cached", launchUntilPopup());
        assertFalse(requests.contains("/apps.json"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals("x.fetched", launchUntilPopup());
        waitFor(() -> cache.length() == list.length());
    }

    @Test
    public void showCountGoesOneTwoOneAndTheTimeIsSaved() throws Exception {
        list = list(entry("x.dog", null));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Held in an array so that the lambda can record each saved time, which the next launch
        // must then exceed.
        long[] time = {0};
        // Three launches a minute apart should leave the counter at 1, then 2, then 1 again, with
        // a later saved time after each.
        for (int count : new int[] {1, 2, 1}) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
            long before = time[0];
            launch();
            waitFor(() -> prefs.getInt("show", 0) == count && (time[0] = prefs.getLong("longTime", 0)) > before);
        }
    }

    @Test
    public void failuresCloseTheProgressDialogAndTheAppGoesOn() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (String failure : new String[] {"server down", "list 404", "picture 500"}) {
            // Port 1 on localhost has nothing listening, which makes a transport failure rather
            // than an HTTP error.
            System.setProperty("app.list.url", failure.equals("server down") ? "http://localhost:1/apps.json" : url("/apps.json"));
            list = failure.equals("list 404") ? null : list(entry("x.dog", null));
            // Every picture request fails with 500, so even the case whose list loads shows no
            // popup.
            pictureStatus = 500;
            AppLauncher launcher = launch();
            waitFor(() -> !progress().isShowing());
            assertNull(failure, popup());
            assertFalse(launcher.isFinishing());
        }
        assertEquals(1, prefs.getInt("show", 0)); // only the transport failure counts
        // a cached list cut short by an interrupted write is dropped, and the launcher goes on
        File cache = new File(app.getCacheDir(), "apps.json");
        // The list cut to 30 characters is no longer complete JSON, as if a write had stopped
        // halfway; it is stamped as fresh so that it would otherwise be used.
        Files.write(cache.toPath(), list(entry("x.dog", null)).substring(0, 30).getBytes(UTF_8));
        cache.setLastModified(ShadowSystem.currentTimeMillis());
        AppLauncher launcher = launch();
        waitFor(() -> !progress().isShowing());
        assertFalse(cache.exists());
        assertFalse(launcher.isFinishing());
    }
}
