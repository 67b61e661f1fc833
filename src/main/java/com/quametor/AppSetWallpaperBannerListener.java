/*
 * Logs the load and moves the loaded bannerAd into topAdContainer, clearing what the container
 * held before; with no container the banner is left unattached.
 */
package com.quametor;

import com.google.android.gms.ads.AdListener;

class AppSetWallpaperBannerListener extends AdListener {
    final AppSetWallpaper wallpaper;

    AppSetWallpaperBannerListener(AppSetWallpaper wallpaper) {
        this.wallpaper = wallpaper;
    }

    @Override
    public void onAdLoaded() {
        AppLog.logDebug(wallpaper.TAG, "showBanner onAdLoaded Google");
        if (wallpaper.topAdContainer != null) {
            wallpaper.topAdContainer.removeAllViews();
            wallpaper.topAdContainer.addView(wallpaper.bannerAd);
        }
    }
}
