/*
 * Routes clicks on the launcher screen by view id to an activity: the live wallpaper picker,
 * AppSetWallpaper, AppSetting, or the developer page through a VIEW intent. Any exception while
 * starting an activity is swallowed, so a failed launch leaves the screen unchanged.
 */
package com.quametor;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.kklivewallpaper.cat.R;
import com.ixvaro.alpha.LiveWallpaper;

class AppLauncherClickListener implements View.OnClickListener {
    final AppLauncher launcher;

    AppLauncherClickListener(AppLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_use_btn:
                try {
                    // From Jelly Bean on, the picker opens preselected on this app's LiveWallpaper
                    // service; older versions get the generic live wallpaper chooser.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        Intent intent = new Intent();
                        ComponentName componentName = new ComponentName(launcher, LiveWallpaper.class);
                        intent.setAction("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
                        intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", componentName);
                        launcher.startActivity(intent);
                    } else {
                        launcher.startActivity(new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"));
                    }
                } catch (Exception e) {
                    return;
                }
                return;
            case R.id.set_wp:
                try {
                    launcher.startActivity(new Intent(launcher, AppSetWallpaper.class));
                } catch (Exception e) {
                    return;
                }
                return;
            case R.id.main_setting_btn:
                try {
                    launcher.startActivity(new Intent(launcher, AppSetting.class));
                } catch (Exception e) {
                    return;
                }
                return;
            case R.id.app_devid:
                try {
                    // The URL comes from AppConfig for the launcher's package name.
                    launcher.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(AppConfig.getDeveloperUrl(launcher.packageName))));
                    return;
                } catch (Exception e) {
                    return;
                }
            // Clicks on any other view do nothing.
            default:
                return;
        }
    }
}
