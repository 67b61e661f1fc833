/*
 * Once a Google banner has loaded, it replaces every view in the activity's container with the
 * activity's ad view; a null container is left alone.
 */
package com.quametor;

import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;

class BannerAdListener extends AdListener {
    final CropImageActivity activity;

    BannerAdListener(CropImageActivity cropImageActivity) {
        activity = cropImageActivity;
    }

    @Override
    public void onAdLoaded() {
        AppLog.log(activity.tag, "showBanner onAdLoaded Google");
        LinearLayout layout = activity.adContainer;
        if (layout != null) {
            layout.removeAllViews();
            activity.adContainer.addView(activity.adView);
        }
    }
}
