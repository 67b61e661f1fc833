/*
 * On a loaded banner, logs under AppSetting's tag and swaps adContainer's children for bannerAd,
 * leaving the layout alone when adContainer is null.
 */
package com.quametor;

import com.google.android.gms.ads.AdListener;

class AppSettingBannerListener extends AdListener {
    final AppSetting setting;

    AppSettingBannerListener(AppSetting setting) {
        this.setting = setting;
    }

    @Override
    public void onAdLoaded() {
        AppLog.logDebug(setting.TAG, "showBanner onAdLoaded Google");
        if (setting.adContainer != null) {
            setting.adContainer.removeAllViews();
            setting.adContainer.addView(setting.bannerAd);
        }
    }
}
