/*
 * When the launcher's banner finishes loading, makes adView the only child of adContainer,
 * replacing any earlier child; a null container is skipped.
 */
package com.quametor;

import com.google.android.gms.ads.AdListener;

class AppLauncherBannerListener extends AdListener {
    final AppLauncher launcher;

    AppLauncherBannerListener(AppLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void onAdLoaded() {
        if (launcher.adContainer != null) {
            launcher.adContainer.removeAllViews();
            launcher.adContainer.addView(launcher.adView);
        }
    }
}
