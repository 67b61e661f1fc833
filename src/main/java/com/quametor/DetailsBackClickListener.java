package com.quametor;

import android.view.View;

/**
 * The back button dismisses popupDialog through dismissSafely.
 */
class DetailsBackClickListener implements View.OnClickListener {
    final AppShowManager dialog;

    DetailsBackClickListener(AppShowManager dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismissSafely(this.dialog.popupDialog);
    }
}
