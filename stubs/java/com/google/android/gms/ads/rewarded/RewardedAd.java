// Stand-in for the Google Mobile Ads SDK's RewardedAd: loads at once; show reports opened, a reward of 1, then closed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {}

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        loaded = true;
        if (callback != null) callback.onRewardedAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** A shown ad is used up: isLoaded is false afterwards. */
    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) return;
        loaded = false;
        if (callback != null) {
            callback.onRewardedAdOpened();
            callback.onUserEarnedReward(() -> 1);
            callback.onRewardedAdClosed();
        }
    }
}
