/*
 * Shows the preferences from R.xml.settings inside the app_setting layout, which also holds the
 * banner container. Only the reset entry gets code here: its click opens a confirm dialog whose OK
 * and Cancel go to ResetConfirmListener and ResetCancelListener, both given this activity.
 */
package com.quametor;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.kklivewallpaper.cat.R;

/**
 * The wallpaper's settings over the default SharedPreferences, with an entry for the advanced
 * screen and a reset that asks first.
 */
public class AppSetting extends PreferenceActivity {
    String TAG = "AppSetting";
    LinearLayout adContainer;
    View bannerAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_setting);
        addPreferencesFromResource(R.xml.settings);
        // findPreference returns null when the XML has no "settings_reset" key, so that key must
        // stay in settings.xml or onCreate throws.
        findPreference("settings_reset").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(AppSetting.this)
                        .setMessage(R.string.reset_message)
                        .setPositiveButton(android.R.string.ok, new ResetConfirmListener(AppSetting.this))
                        .setNegativeButton(android.R.string.cancel, new ResetCancelListener(AppSetting.this))
                        .show();
                // Returning true marks the click as handled, so the preference does nothing
                // further with it.
                return true;
            }
        });
        adContainer = findViewById(R.id.adContainer);
        bannerAd = AppLog.loadBanner(this, new AppSettingBannerListener(this));
    }

    /**
     * Records a settings event, as the other event trackers do.
     */
    void applySetting(String category, String action) {
    }
}
