/*
 * Confirms the settings reset: it reports the choice, wipes the default preferences except
 * "externals", raises the renderer's reload flag and closes the settings screen.
 */
package com.quametor;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixvaro.alpha.RippleWallpaperRenderer;

class ResetConfirmListener implements DialogInterface.OnClickListener {
    final AppSetting setting;

    ResetConfirmListener(AppSetting setting) {
        this.setting = setting;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            this.setting.applySetting("settings", "reset_ok");
        } catch (Exception ignored) {
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(setting);
        SharedPreferences.Editor editor = sp.edit();
        // Read before the clear so it can be written back; the editor applies clear before any put
        // in the same commit, so the value survives.
        String str = sp.getString("externals", null);
        editor.clear();
        editor.putString("externals", str);
        editor.apply();

        // Raised after the reset is applied, so the reset values are the ones loaded next.
        RippleWallpaperRenderer.needsPrefsLoad = true;

        this.setting.finish();
    }
}
