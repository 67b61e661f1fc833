/*
 * Tests the two preference screens against what the wallpaper renderer expects: the defaults
 * stored on showing them, the reset dialog, the link to the advanced screen, the banner, and that
 * a change reaches a running wallpaper. Screens and renderer share the application's default
 * SharedPreferences, so each test reads them through prefs() after acting. Rows are clicked
 * through the list view, as a user taps them, so the click handlers on the preferences really run.
 */
package com.quametor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.ixvaro.alpha.LiveWallpaper;
import com.ixvaro.alpha.RippleWallpaperRenderer;

import host.GlStubs;
import host.WallpaperDriver;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static <T extends PreferenceActivity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Clicks the entry with that key, as a tap on its row does. */
    static void click(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        // Matches by identity between findPreference's result and each adapter item, so only the
        // row bound to that preference is clicked; a key missing from this screen ends in the
        // AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (activity.findPreference(key) == list.getAdapter().getItem(i)) {
                // performItemClick with a null view still reaches the list's item-click listener,
                // through which the screen handles the tap.
                list.performItemClick(null, i, 0);
                // Idling lets any dialog or activity the click started appear before the caller
                // looks for it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + key);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
    }

    @Test
    public void bothScreensHoldEveryKeyTheRendererReadsWithItsDefault() {
        // Both screens are shown so the entries of each get their defaults stored.
        open(AppSetting.class);
        open(AppSettingAdvanced.class);
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("settings_scroll_key", true);
        defaults.put("settings_parallax_key", true);
        defaults.put("settings_ripple_key", true);
        defaults.put("settings_ripple_size_key", "30");
        defaults.put("settings_ripple_sound_select", "0");
        defaults.put("settings_items_key", true);
        defaults.put("settings_items_type", "light");
        defaults.put("settings_items_quantity", "200");
        defaults.put("settings_items_size", "1.0");
        defaults.put("settings_items_speed", "1.0");
        defaults.put("settings_particle_key", true);
        defaults.put("settings_sound_key", false);
        defaults.put("settings_fg_key", false);
        defaults.put("settings_ice_frame_key", false);
        defaults.put("settings_invert_color_key", false);
        defaults.put("settings_color_select_key", "0");
        defaults.put("settings_sound_select", "mute");
        defaults.put("settings_slideshow_select", "fade");
        defaults.put("settings_filter_hd_select", "low");
        defaults.put("settings_filters_select", "none");
        defaults.put("settings_bg_iconselect_key", "");
        // Showing a screen stores each entry's default, so what the renderer reads afterwards is
        // what it would assume without the screens.
        for (Map.Entry<String, Object> e : defaults.entrySet()) {
            // The key is the assertion message, so a failure names the preference; a key never
            // stored reads as null and fails too.
            assertEquals(e.getKey(), e.getValue(), prefs().getAll().get(e.getKey()));
        }
    }

    @Test
    public void resetConfirmedKeepsOnlyExternalsAndAsksTheWallpaperToReload() {
        // Stored before the screen opens so the reset has one key to keep and one to remove.
        prefs().edit().putString("externals", "x").putBoolean("settings_fg_key", true).commit();
        AppSetting setting = open(AppSetting.class);
        // Cleared first so the assertion below proves the reset set it.
        RippleWallpaperRenderer.needsPrefsLoad = false;
        click(setting, "settings_reset");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A count of 1 with externals still x means every other key, including the defaults the
        // screen just stored, was removed.
        assertEquals(1, prefs().getAll().size());
        assertEquals("x", prefs().getString("externals", null));
        assertTrue(RippleWallpaperRenderer.needsPrefsLoad);
        // A confirmed reset closes the screen.
        assertTrue(setting.isFinishing());
    }

    @Test
    public void resetCancelledChangesNothing() {
        AppSetting setting = open(AppSetting.class);
        // Written after opening, so the snapshot holds the stored defaults plus this change.
        prefs().edit().putBoolean("settings_fg_key", true).commit();
        // Snapshot taken before the dialog; cancelling must leave all values equal to it and the
        // screen open.
        Map<String, ?> before = new HashMap<>(prefs().getAll());
        click(setting, "settings_reset");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, prefs().getAll());
        assertFalse(setting.isFinishing());
    }

    @Test
    public void theWallpapersOwnSettingsEntryIsThisScreen() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Resolves the wallpaper service by its action with GET_META_DATA, because WallpaperInfo
        // reads the settings activity from that meta-data.
        Intent intent = new Intent("android.service.wallpaper.WallpaperService").setClass(app, LiveWallpaper.class);
        // get(0) throws if the manifest declares no service matching this action.
        ResolveInfo service = app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).get(0);
        assertEquals(AppSetting.class.getName(), new WallpaperInfo(app, service).getSettingsActivity());
    }

    @Test
    public void advancedEntryOpensTheAdvancedScreen() {
        AppSetting setting = open(AppSetting.class);
        click(setting, "settings_advanced");
        assertEquals(AppSettingAdvanced.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerIsPlacedOnceLoaded() {
        AppSetting setting = open(AppSetting.class);
        // Each screen places its own banner as the first child of its container.
        assertEquals(setting.bannerAd, setting.adContainer.getChildAt(0));
        AppSettingAdvanced advanced = open(AppSettingAdvanced.class);
        assertEquals(advanced.bannerAd, advanced.adContainer.getChildAt(0));
    }

    @Test
    public void aChangeOnTheScreenRebuildsARunningWallpaperOnItsNextResize() {
        // Runs LiveWallpaper on a 480x800 surface with GL answered by GlStubs, so the renderer
        // works without a display.
        WallpaperDriver driver = WallpaperDriver.start(LiveWallpaper.class, null, 480, 800, GlStubs.fakeGL20(), GlStubs.gl10());
        driver.frameMs = 0;
        // Two frames so the renderer exists and has read the preferences before iceLayer is
        // checked.
        driver.frames(2);
        Object renderer = driver.service.getLiveWallpaper().getApplicationListener();
        // iceLayer is null while settings_ice_frame_key holds its default false.
        assertNull(ReflectionHelpers.getField(renderer, "iceLayer"));
        // Tapping the checkbox row flips the stored value from false to true.
        click(open(AppSetting.class), "settings_ice_frame_key");
        assertEquals(true, prefs().getBoolean("settings_ice_frame_key", false));
        // Hiding and showing again brings the resize on which the renderer rebuilds from changed
        // preferences; only after it does iceLayer exist.
        driver.hide();
        driver.show();
        assertNotNull(ReflectionHelpers.getField(renderer, "iceLayer"));
    }
}
