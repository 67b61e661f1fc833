package com.quametor;

import android.view.View;

/**
 * The close button dismisses popupDialog through dismissSafely.
 */
class DetailsCloseClickListener implements View.OnClickListener {
    final AppDetailsDialog dialog;

    DetailsCloseClickListener(AppDetailsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AppDetailsDialog.dismissSafely(this.dialog, this.dialog.popupDialog);
    }
}
