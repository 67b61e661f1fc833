package com.quametor;

import android.content.DialogInterface;

/**
 * Despite its name, this runs on cancel, and it dismisses popupDialog.
 */
class DetailsDismissListener implements DialogInterface.OnCancelListener {
    final AppDetailsDialog dialog;

    DetailsDismissListener(AppDetailsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        AppDetailsDialog.dismissSafely(this.dialog, this.dialog.popupDialog);
    }
}
