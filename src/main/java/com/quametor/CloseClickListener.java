/*
 * Behaves like CancelButtonListener for the close button; the dialog is read from the manager at
 * click time, not when the listener is built.
 */
package com.quametor;

import android.view.View;

/**
 * The close button dismisses popupDialog through dismissSafely.
 */
class CloseClickListener implements View.OnClickListener {
    final AppShowManager dialog;

    CloseClickListener(AppShowManager dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismissSafely(this.dialog.popupDialog);
    }
}
