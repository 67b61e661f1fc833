package com.quametor;

import android.view.View;

/**
 * The close button dismisses popupDialog through dismissSafely.
 */
class DetailsCloseClickListener implements View.OnClickListener {
    final AppShowManager dialog;

    DetailsCloseClickListener(AppShowManager dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismissSafely(this.dialog.popupDialog);
    }
}
