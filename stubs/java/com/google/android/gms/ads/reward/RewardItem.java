// Stand-in for Google Mobile Ads (com.google.android.gms.ads), written for this project. It does only
// what the app calls: the type of the reward passed to onRewarded (the app reads nothing from it).
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
