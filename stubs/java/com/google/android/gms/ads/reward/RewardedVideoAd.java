// Stand-in for the Google Mobile Ads SDK's RewardedVideoAd: loads at once; show reports opened, a reward of 1, then closed.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        loaded = true;
        if (listener != null) listener.onRewardedVideoAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** A shown ad is used up: isLoaded is false until the next loadAd (which the closed callback may call). */
    public void show() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) {
            listener.onRewardedVideoAdOpened();
            listener.onRewarded(() -> 1);
            listener.onRewardedVideoAdClosed();
        }
    }
}
