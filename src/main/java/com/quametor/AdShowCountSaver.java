/*
 * Records each popup outcome, shown or failed alike, in the given preferences: the "show" counter
 * advances from the count it was built with and wraps, and "longTime" gets the current time in
 * milliseconds.
 */
package com.quametor;

import android.content.SharedPreferences;

class AdShowCountSaver implements AppShowManager.PopupListener {
    final int showCount;
    final AppLauncher launcher;
    final SharedPreferences preferences;

    AdShowCountSaver(AppLauncher launcher, int showCount, SharedPreferences preferences) {
        this.launcher = launcher;
        this.showCount = showCount;
        this.preferences = preferences;
    }

    @Override
    public void onShown() {
        // The counter runs 1, 2, 1, 2: a count of 0 becomes 1, 1 becomes 2, and 2 or more resets
        // to 1.
        if (showCount < 2) {
            AppLog.saveValue(preferences, "show", showCount + 1);
        } else {
            AppLog.saveValue(preferences, "show", 1);
        }
        AppLog.saveValue(preferences, "longTime", System.currentTimeMillis());
    }

    @Override
    public void onError() {
        if (showCount < 2) {
            AppLog.saveValue(preferences, "show", showCount + 1);
        } else {
            AppLog.saveValue(preferences, "show", 1);
        }
        AppLog.saveValue(preferences, "longTime", System.currentTimeMillis());
    }
}
