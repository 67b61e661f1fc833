/*
 * Android live-wallpaper service that runs an ImageWallpaperRenderer under libGDX with
 * accelerometer and touch input on, and passes the picName extra of each start intent to that
 * renderer.
 */
package com.calbetor.intent;

import android.content.Intent;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;

public class LiveWallpaperIntent extends AndroidLiveWallpaperService {
    private ImageWallpaperRenderer renderer;

    private void ensureRenderer() {
        if (renderer == null) {
            renderer = new ImageWallpaperRenderer();
        }
    }

    @Override
    public void onCreateApplication() {
        super.onCreateApplication();

        ensureRenderer();

        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.useCompass = false;
        // The renderer's tilt needs accelerometer readings, and wallpaper touches must be
        // delivered for its gesture detector to get pans and flings.
        config.useAccelerometer = true;
        config.getTouchEventsForLiveWallpaper = true;

        initialize(renderer, config);
    }

    /**
     * Either this or onCreateApplication() may run first; ensureRenderer makes both use the same
     * renderer instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureRenderer();
        if (intent != null) {
            String imagePath = intent.getStringExtra("picName");
            renderer.setImagePath(imagePath);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
