/*
 * Handles a rewarded ad that gates switching to a status app in MainActivity. Before the ad is
 * shown, setPending records which adapter and app slug to select. Earning a reward adds its amount
 * to the stored "rewards" count and sets the rewarded flag. Closing the ad consumes that flag to
 * make the selection, then asks the activity to load the next ad. The context must be a
 * MainActivity because it is cast to one on close.
 */
package app.ads;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.adapters.NavigationAdapter;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;

import net.braritor.statusgrabber.activities.MainActivity;
import net.braritor.statusgrabber.utils.StatusUtils;

public class RewardedAdListener extends RewardedAdCallback {
    private final Context context;
    /**
     * Set by a reward or a failed show, and cleared on close, so each grant unlocks one selection.
     */
    private boolean rewarded;

    private NavigationAdapter pendingAdapter;
    private String pendingSlug;

    public RewardedAdListener (Context context) {
        this.context = context;
    }

    @Override
    public void onRewardedAdClosed () {
        super.onRewardedAdClosed();
        StatusUtils.logDebug("Rewarded ad closed for status");

        if (rewarded) {
            rewarded = false;

            if (pendingAdapter != null && !TextUtils.isEmpty(pendingSlug))
                ((MainActivity)context).selectApp(pendingAdapter, pendingSlug);
        }

        ((MainActivity)context).loadPaidAppAd();
    }

    @Override
    public void onRewardedAdOpened () {
        super.onRewardedAdOpened();
        StatusUtils.showToast(context, "Complete Ads first");
    }

    @Override
    public void onRewardedAdFailedToShow (int i) {
        super.onRewardedAdFailedToShow(i);
        rewarded = true;
    }

    @Override
    public void onUserEarnedReward (RewardItem reward) {
        StatusUtils.logDebug("Status app reward received");

        int rewards = PreferenceManager.getDefaultSharedPreferences(context).getInt("rewards", 0);
        // Read then written back; for example, a stored 2 plus a reward amount of 1 stores 3.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("rewards", rewards+reward.getAmount()).apply();

        rewarded = true;
    }

    public void setPending (NavigationAdapter pendingAdapter, String pendingSlug) {
        this.pendingAdapter = pendingAdapter;
        this.pendingSlug = pendingSlug;
    }
}
