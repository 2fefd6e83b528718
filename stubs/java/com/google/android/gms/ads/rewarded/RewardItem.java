// Stand-in for the Google Mobile Ads SDK's rewarded.RewardItem: the reward a RewardedAd gives.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();
}
