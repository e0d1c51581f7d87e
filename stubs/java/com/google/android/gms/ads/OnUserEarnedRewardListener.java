/*
 * Stand-in for Google Mobile Ads' OnUserEarnedRewardListener. No rewarded ad ever loads in the
 * stand-in SDK, so nothing calls it.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
