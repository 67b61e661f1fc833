package com.quametor;

import android.content.DialogInterface;

/**
 * Cancelling closes progressDialog, not popupDialog, through dismissSafely.
 */
class DetailsCancelListener implements DialogInterface.OnCancelListener {
    final AppDetailsDialog dialog;

    DetailsCancelListener(AppDetailsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        AppDetailsDialog.dismissSafely(this.dialog, this.dialog.progressDialog);
    }
}
