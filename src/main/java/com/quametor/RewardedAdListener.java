/*
 * Relays rewarded video events to the crop activity: every callback logs its name under the
 * activity's tag. Only onRewarded changes state, setting rewardWatched and then calling
 * applyReward, so a closed, failed or unfinished video grants nothing.
 */
package com.quametor;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

class RewardedAdListener implements RewardedVideoAdListener {
    final CropImageActivity activity;

    RewardedAdListener(CropImageActivity cropImageActivity) {
        activity = cropImageActivity;
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        AppLog.log(activity.tag, "onRewarded");
        // rewardWatched is already true by the time applyReward runs.
        activity.rewardWatched = true;
        activity.applyReward();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        AppLog.log(activity.tag, "onRewardedVideoAdClosed");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        AppLog.log(activity.tag, "onRewardedVideoAdFailedToLoad");
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        AppLog.log(activity.tag, "onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        AppLog.log(activity.tag, "onRewardedVideoAdLoaded");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        AppLog.log(activity.tag, "onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoCompleted() {
        AppLog.log(activity.tag, "onRewardedVideoCompleted");
    }

    @Override
    public void onRewardedVideoStarted() {
        AppLog.log(activity.tag, "onRewardedVideoStarted");
    }
}
