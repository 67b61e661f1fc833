package com.quametor;

import android.content.DialogInterface;

/**
 * Cancelling closes progressDialog, not popupDialog, through dismissSafely.
 */
class DetailsCancelListener implements DialogInterface.OnCancelListener {
    final AppShowManager dialog;

    DetailsCancelListener(AppShowManager dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.dialog.dismissSafely(this.dialog.progressDialog);
    }
}
