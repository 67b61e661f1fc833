// Stand-in for Google Mobile Ads (com.google.android.gms.ads), written for this project. It does only
// what the app calls: an empty ad request.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
