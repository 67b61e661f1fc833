/*
 * Sets up the launcher screen. One click listener instance is shared by all four buttons, a banner
 * starts loading at once, and the cross-promotion manager is created with the stored show count.
 * The banner made in onCreate is destroyed in onDestroy, so the two must stay paired.
 */
package com.quametor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.kklivewallpaper.cat.R;

/**
 * The launcher: four buttons, a banner, and the cross-promotion popup on each start.
 */
public class AppLauncher extends AppCompatActivity {
    String packageName;
    LinearLayout adContainer;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_launcher);
        packageName = getPackageName();

        View.OnClickListener clickListener = new AppLauncherClickListener(this);
        findViewById(R.id.main_use_btn).setOnClickListener(clickListener);
        findViewById(R.id.set_wp).setOnClickListener(clickListener);
        findViewById(R.id.main_setting_btn).setOnClickListener(clickListener);
        findViewById(R.id.app_devid).setOnClickListener(clickListener);

        adContainer = findViewById(R.id.adContainer);
        adView = AppLog.loadBanner(this, new AppLauncherBannerListener(this));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The count saved under "show" is 0 on a first start. The manager is not kept in a field
        // here.
        new AppShowManager(this, new AdShowCountSaver(this, prefs.getInt("show", 0), prefs));
    }

    @Override
    protected void onDestroy() {
        // adView is always assigned in onCreate, so it is not null here. It is destroyed before
        // super.onDestroy while the activity still exists.
        adView.destroy();
        super.onDestroy();
    }
}
