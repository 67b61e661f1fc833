// Stand-in for Google Mobile Ads (com.google.android.gms.ads), written for this project. It does only
// what the app calls: a blank grey banner that always "loads" and requests nothing from a network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A solid grey strip as wide as its parent allows and as high as its ad size (50 dp by default).
 * loadAd posts onAdLoaded to the listener on the main thread; the listener is the one set when the
 * post runs, so it may be set after loadAd.
 */
public class AdView extends FrameLayout {
    private static final int BANNER_COLOR = 0xFFBDBDBD;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdSize adSize = AdSize.SMART_BANNER;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(BANNER_COLOR);
    }

    /** Nothing to do: the stand-in asks no network for ads. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        mainHandler.post(() -> {
            if (!destroyed && adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    /**
     * Drops a load still pending; the view no longer reports anything.
     */
    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** Nothing to pause: the stand-in has no refresh or network work. */
    public void pause() {
    }

    /** Nothing to resume: the stand-in has no refresh or network work. */
    public void resume() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getResources().getDisplayMetrics().widthPixels : MeasureSpec.getSize(widthMeasureSpec);
        int height = View.resolveSize(Math.round(adSize.heightDp * getResources().getDisplayMetrics().density), heightMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
