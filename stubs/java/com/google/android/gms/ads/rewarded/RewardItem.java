/*
 * Stand-in for Google Mobile Ads' RewardItem. No rewarded ad ever loads in the stand-in SDK, so
 * nothing implements it.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
