/*
 * Opens the launcher before each test and waits until its progress dialog has closed. Each test
 * then checks where a button leads by reading the intent its click started, or that the banner
 * sits in its container.
 */
package com.quametor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ixvaro.alpha.LiveWallpaper;
import com.kklivewallpaper.cat.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's buttons and its banner; the popup is in AppShowManagerTest. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    AppLauncher launcher;

    @Before
    public void open() throws InterruptedException {
        // Set before the activity is built, because setup() is what starts the app list request.
        System.setProperty("app.list.url", "http://localhost:1/apps.json"); // no server: the popup gives up
        launcher = Robolectric.buildActivity(AppLauncher.class).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Dialog dismissal from another thread is posted to the main looper, so each of up to 500
        // passes sleeps and then idles to let it run.
        for (int i = 0; i < 500 && progress.isShowing(); i++) { // closed from the request's thread
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
    }

    Intent click(int id) {
        launcher.findViewById(id).performClick();
        // Pops the next intent started since the last read; it is null when the click started
        // nothing.
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void useOpensThePreviewOfThisLiveWallpaper() {
        Intent intent = click(R.id.main_use_btn);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        assertEquals(new ComponentName(launcher, LiveWallpaper.class),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    @Test
    public void setWallpaperOpensAppSetWallpaper() {
        assertEquals(AppSetWallpaper.class.getName(), click(R.id.set_wp).getComponent().getClassName());
    }

    @Test
    public void settingsOpensAppSetting() {
        assertEquals(AppSetting.class.getName(), click(R.id.main_setting_btn).getComponent().getClassName());
    }

    @Test
    public void moreAppsOpensTheDeveloperPage() {
        Intent intent = click(R.id.app_devid);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The developer page opens through the store's market scheme as a publisher search.
        assertEquals("market://search?q=pub:kklivewallpaper", intent.getDataString());
    }

    @Test
    public void theBannerIsPlacedOnceLoaded() {
        assertEquals(1, launcher.adContainer.getChildCount());
        // The banner must be the container's only child, so it was added exactly once.
        assertSame(launcher.adView, launcher.adContainer.getChildAt(0));
    }
}
