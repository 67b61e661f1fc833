/*
 * Same set-up as AppSetting, but with R.xml.settings_advanced and no click handlers. It reuses the
 * app_setting layout, so adContainer is found under the same id.
 */
package com.quametor;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.kklivewallpaper.cat.R;

/**
 * The look and the picture filters, over the default SharedPreferences.
 */
public class AppSettingAdvanced extends PreferenceActivity {
    String TAG = "AppSettingAdvanced";
    LinearLayout adContainer;
    View bannerAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_setting);
        addPreferencesFromResource(R.xml.settings_advanced);
        adContainer = findViewById(R.id.adContainer);
        bannerAd = AppLog.loadBanner(this, new AppSettingAdvancedBannerListener(this));
    }
}
