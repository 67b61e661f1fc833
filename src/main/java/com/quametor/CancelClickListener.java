/*
 * Dialog button handler that only shows the dialog_cancel string through AppLog in the activity's
 * context; the dialog and button index are ignored.
 */
package com.quametor;

import android.content.DialogInterface;

import com.kklivewallpaper.cat.R;

class CancelClickListener implements DialogInterface.OnClickListener {
    final CropImageActivity activity;

    CancelClickListener(CropImageActivity cropImageActivity) {
        activity = cropImageActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        AppLog.showMessage(activity.context, activity.context.getString(R.string.dialog_cancel));
    }
}
