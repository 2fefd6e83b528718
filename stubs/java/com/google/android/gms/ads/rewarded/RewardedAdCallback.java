// Stand-in for the Google Mobile Ads SDK's RewardedAdCallback: events of a shown RewardedAd.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() {}

    public void onRewardedAdClosed() {}

    public void onRewardedAdFailedToShow(int errorCode) {}

    public abstract void onUserEarnedReward(RewardItem reward);
}
