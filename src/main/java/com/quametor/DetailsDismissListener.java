package com.quametor;

import android.content.DialogInterface;

/**
 * Despite its name, this runs on cancel, and it dismisses popupDialog.
 */
class DetailsDismissListener implements DialogInterface.OnCancelListener {
    final AppShowManager dialog;

    DetailsDismissListener(AppShowManager dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.dialog.dismissSafely(this.dialog.popupDialog);
    }
}
