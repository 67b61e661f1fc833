package com.quametor;

import android.view.View;

/**
 * The back button dismisses popupDialog through dismissSafely.
 */
class DetailsBackClickListener implements View.OnClickListener {
    final AppDetailsDialog dialog;

    DetailsBackClickListener(AppDetailsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AppDetailsDialog.dismissSafely(this.dialog, this.dialog.popupDialog);
    }
}
