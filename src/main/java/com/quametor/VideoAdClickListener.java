/*
 * Dialog button handler that plays the activity's rewarded video once it has loaded, or shows the
 * no_video_ads message otherwise; it does nothing while AppLog reports the activity finishing.
 */
package com.quametor;

import android.content.DialogInterface;

import com.kklivewallpaper.cat.R;

class VideoAdClickListener implements DialogInterface.OnClickListener {
    final CropImageActivity activity;

    VideoAdClickListener(CropImageActivity cropImageActivity) {
        activity = cropImageActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (AppLog.isActivityFinishing(activity)) {
            return;
        }
        if (activity.rewardedVideoAd.isLoaded()) {
            activity.rewardedVideoAd.show();
        } else {
            AppLog.showMessage(activity.context, activity.context.getString(R.string.no_video_ads));
        }
    }
}
