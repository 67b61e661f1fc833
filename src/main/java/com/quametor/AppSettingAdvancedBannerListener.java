/*
 * Once the advanced settings banner has loaded, logs it and makes bannerAd the only child of
 * adContainer; if adContainer is null, the ad loads but is never shown.
 */
package com.quametor;

import com.google.android.gms.ads.AdListener;

class AppSettingAdvancedBannerListener extends AdListener {
    final AppSettingAdvanced settingAdvanced;

    AppSettingAdvancedBannerListener(AppSettingAdvanced settingAdvanced) {
        this.settingAdvanced = settingAdvanced;
    }

    @Override
    public void onAdLoaded() {
        AppLog.logDebug(settingAdvanced.TAG, "showBanner onAdLoaded Google");
        if (settingAdvanced.adContainer != null) {
            settingAdvanced.adContainer.removeAllViews();
            settingAdvanced.adContainer.addView(settingAdvanced.bannerAd);
        }
    }
}
