/*
 * Handles the popup's cancel event by ignoring the DialogInterface argument and dismissing the
 * manager's popupDialog field instead.
 */
package com.quametor;

import android.content.DialogInterface;

/**
 * Cancelling the popup dismisses popupDialog through dismissSafely.
 */
class PopupCancelListener implements DialogInterface.OnCancelListener {
    final AppShowManager dialog;

    PopupCancelListener(AppShowManager dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.dialog.dismissSafely(this.dialog.popupDialog);
    }
}
