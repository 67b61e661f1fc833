/*
 * The parameter named dialog shadows the field, so this.dialog is needed to reach the manager and
 * its progressDialog.
 */
package com.quametor;

import android.content.DialogInterface;

/**
 * Cancelling closes progressDialog, not popupDialog, through dismissSafely.
 */
class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final AppShowManager dialog;

    ProgressCancelListener(AppShowManager dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.dialog.dismissSafely(this.dialog.progressDialog);
    }
}
