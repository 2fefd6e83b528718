/*
 * Logs the outcome of loading a rewarded ad. Each debug line is tagged with the ad name given at
 * construction, so several loaders can share this class.
 */
package app.ads;

import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import net.braritor.statusgrabber.utils.StatusUtils;

public class AdLoadListener extends RewardedAdLoadCallback {
    private final String adName;

    public AdLoadListener (String adName) {
        this.adName = adName;
    }

    /**
     * Called when an ad is loaded.
     */
    @Override
    public void onRewardedAdLoaded () {
        super.onRewardedAdLoaded();
        StatusUtils.logDebug(adName+" loaded");
    }

    /**
     * Called when an ad request failed.
     */
    @Override
    public void onRewardedAdFailedToLoad (int errorCode) {
        super.onRewardedAdFailedToLoad(errorCode);
        // The error code is appended as a raw number; for example, adName "A" with code 3 logs "A
        // failed to load: 3".
        StatusUtils.logDebug(adName+" failed to load: "+errorCode);
    }
}
