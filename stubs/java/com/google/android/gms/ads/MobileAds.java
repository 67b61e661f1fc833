// Stand-in for Google Mobile Ads (com.google.android.gms.ads), written for this project. It does only
// what the app calls: it hands out a rewarded video that never loads, so no reward can be earned
// through it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {
    /** The "no ad to show" error code passed to onRewardedVideoAdFailedToLoad. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private MobileAds() {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new NoFillRewardedVideoAd();
    }

    /**
     * Every load fails (posted to the listener on the main thread), isLoaded stays false and show
     * does nothing.
     */
    private static class NoFillRewardedVideoAd implements RewardedVideoAd {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private RewardedVideoAdListener listener;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadAd(String adUnitId, AdRequest adRequest) {
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            });
        }

        @Override
        public boolean isLoaded() {
            return false;
        }

        @Override
        public void show() {
        }

        @Override
        public void destroy(Context context) {
            listener = null;
            mainHandler.removeCallbacksAndMessages(null);
        }

        @Override
        public void pause(Context context) {
        }

        @Override
        public void resume(Context context) {
        }
    }
}
