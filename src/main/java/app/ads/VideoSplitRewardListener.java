/*
 * Gates opening VideoToStatusActivity behind a rewarded ad. Earning a reward adds its amount to
 * the shared "rewards" preference and sets the rewarded flag, and a failed show sets the flag too.
 * On close, the listener first asks MainActivity to load the next video ad. Then, if the flag is
 * set, it clears the flag and starts the video activity; the context must be a MainActivity for
 * that cast.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;

import net.braritor.statusgrabber.activities.MainActivity;
import net.braritor.statusgrabber.activities.VideoToStatusActivity;
import net.braritor.statusgrabber.utils.StatusUtils;

public class VideoSplitRewardListener extends RewardedAdCallback {
    private final Context context;
    private boolean rewarded;

    public VideoSplitRewardListener (Context context) {
        StatusUtils.logDebug("Video splitter listener initialized");
        this.context = context;
    }

    @Override
    public void onUserEarnedReward (RewardItem reward) {
        StatusUtils.logDebug("Video splitter earned reward");

        int rewards = PreferenceManager.getDefaultSharedPreferences(context).getInt("rewards", 0);
        // Uses the same key as the status-app listener, so both ads add to one running total.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("rewards", rewards+reward.getAmount()).apply();

        rewarded = true;
    }

    @Override
    public void onRewardedAdOpened () {
        super.onRewardedAdOpened();
        StatusUtils.showToast(context, "Complete Ads first to split videos");
    }

    @Override
    public void onRewardedAdClosed () {
        super.onRewardedAdClosed();
        StatusUtils.logDebug("Video splitter ad closed. Rewarded: "+rewarded);

        ((MainActivity)context).loadVideoToStatusAd();

        // Clearing the flag before starting the activity means one reward opens the splitter only
        // once.
        if (rewarded){
            rewarded = false;

            context.startActivity(new Intent(context, VideoToStatusActivity.class));
        }
    }

    @Override
    public void onRewardedAdFailedToShow (int i) {
        super.onRewardedAdFailedToShow(i);
        rewarded = true;
    }
}
