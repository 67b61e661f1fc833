/*
 * Live-wallpaper service that turns on accelerometer and touch input and starts a
 * RippleWallpaperRenderer only when the package name, from its 21st character on, is "cat".
 */
package com.ixvaro.alpha;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;

public class LiveWallpaper extends AndroidLiveWallpaperService {
    @Override
    public void onCreateApplication() {
        super.onCreateApplication();

        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.useCompass = false;
        config.useAccelerometer = true;
        config.getTouchEventsForLiveWallpaper = true;

        // substring(20) throws for a package name shorter than 20 characters; any other suffix
        // initializes with a null listener.
        if(getPackageName().substring(20).equals("cat")) {
            initialize(new RippleWallpaperRenderer(this), config);
        } else {
            initialize(null, config);
        }
    }
}
