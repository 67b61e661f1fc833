/*
 * A timer task that, when the Timer fires on its own thread, shows the popup for one AppInfo. The
 * manager's context must be an Activity, or the cast throws.
 */
package com.quametor;

import android.app.Activity;

import java.util.TimerTask;

class ShowPopupTask extends TimerTask {
    final AppShowManager dialog;
    final AppInfo appInfo;

    ShowPopupTask(AppShowManager dialog, AppInfo appInfo) {
        this.dialog = dialog;
        this.appInfo = appInfo;
    }

    @Override
    public void run() {
        // showPopup builds dialogs, so it runs on the main thread.
        ((Activity) dialog.context).runOnUiThread(() -> dialog.showPopup(appInfo));
    }
}
