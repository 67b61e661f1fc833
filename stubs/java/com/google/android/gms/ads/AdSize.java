// Stand-in for Google Mobile Ads (com.google.android.gms.ads), written for this project. It does only
// what the app calls: the banner size the app asks for.
package com.google.android.gms.ads;

public class AdSize {
    /** The full width of the screen, 50 dp high. */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
