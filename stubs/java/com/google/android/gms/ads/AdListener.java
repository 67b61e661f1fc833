// Stand-in for Google Mobile Ads (com.google.android.gms.ads), written for this project. It does only
// what the app calls: the banner callback that the app overrides.
package com.google.android.gms.ads;

public class AdListener {

    /**
     * Called on the main thread once the banner has "loaded" (in this stand-in, always).
     */
    public void onAdLoaded() {
    }
}
