package com.quametor;

import android.os.Looper;

import java.util.TimerTask;

class AppInfoLoadTask extends TimerTask {
    final AppShowManager dialog;
    final AppInfo appInfo;

    AppInfoLoadTask(AppShowManager dialog, AppInfo appInfo) {
        this.dialog = dialog;
        this.appInfo = appInfo;
    }

    @Override
    public void run() {
        // Gives the timer thread a Looper for showPopup. loop() does not return until the looper
        // quits, so this timer runs no other task meanwhile.
        Looper.prepare();
        dialog.showPopup(appInfo);
        Looper.loop();
    }
}
