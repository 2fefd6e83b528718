// Stand-in for the Google Mobile Ads SDK's reward.RewardItem: the reward a RewardedVideoAd gives.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    int getAmount();
}
