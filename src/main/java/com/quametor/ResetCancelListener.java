/*
 * Cancel button of the settings reset dialog: it only reports reset_cancel through applySetting
 * and leaves the preferences untouched.
 */
package com.quametor;

import android.content.DialogInterface;

class ResetCancelListener implements DialogInterface.OnClickListener {
    final AppSetting setting;

    ResetCancelListener(AppSetting setting) {
        this.setting = setting;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.setting.applySetting("settings", "reset_cancel");
    }
}
