/*
 * Opens the store page built from the app's market prefix and package, logs an Install event keyed
 * by the package's last segment, and closes the popup even when the launch throws.
 */
package com.quametor;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class InstallClickListener implements View.OnClickListener {
    final AppShowManager dialog;
    final AppInfo appInfo;

    InstallClickListener(AppShowManager dialog, AppInfo appInfo) {
        this.dialog = dialog;
        this.appInfo = appInfo;
    }

    @Override
    public void onClick(View v) {
        try {
            dialog.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(appInfo.market + appInfo.pkg)));
            dialog.trackEvent("Install", dialog.lastSegment(appInfo.pkg));
        } catch (Exception ignored) {
        }

        dialog.dismissSafely(dialog.popupDialog);
    }
}
