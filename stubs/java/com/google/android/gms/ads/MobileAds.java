// Stand-in for the Google Mobile Ads SDK's MobileAds: initialising does nothing; hands out rewarded video ads.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, String appId) {}

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
