/*
 * Reads the manager's popupDialog when the button is clicked, so it closes whichever popup is
 * current at that moment.
 */
package com.quametor;

import android.view.View;

/**
 * The cancel button dismisses popupDialog through dismissSafely.
 */
class CancelButtonListener implements View.OnClickListener {
    final AppShowManager dialog;

    CancelButtonListener(AppShowManager dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismissSafely(this.dialog.popupDialog);
    }
}
