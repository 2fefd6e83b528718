/*
 * Checks the remove-ads purchase, the ad banner, the launch counter's purchase dialog, exit ads
 * and rewarded ads on the main screen. host() must run first in each test, because it sets up app
 * and prefs, drops the network and makes AsyncTask work run inline. The row, tap and click helpers
 * then drive the drawer and dialogs, and idle the main looper after each action so that posted
 * work has finished before the assertions run. Billing flows are counted through BillingManager
 * log lines, and preferences written by one host() call are still present after a second call
 * within the same test.
 */
package net.braritor.statusgrabber;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import net.braritor.statusgrabber.activities.MainActivity;
import net.braritor.statusgrabber.activities.SettingsActivity;
import net.braritor.statusgrabber.activities.VideoToStatusActivity;
import net.braritor.statusgrabber.applications.StatusGrabber;
import net.braritor.statusgrabber.utils.StatusUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsBillingTest {
    /**
     * Product id of the remove-ads purchase, used both to check the SKU found at start and to fake
     * purchases of it.
     */
    static final String SKU = "net.braritor.statusgrabber.remove_ads";
    /**
     * Action of the broadcast that the first launch sends and that advances the launchCount
     * preference.
     */
    static final String ADS = "ADS_REMOVED_STATUS_CHANGED";
    /**
     * Supported-apps JSON with a single entry whose paid flag is "1", used to put a paid app row
     * into the drawer.
     */
    static final String PAID = "[{\"app_name\":\"GB WhatsApp\",\"app_slug\":\"gb_whatsapp\",\"paid\":\"1\"}]";
    Application app;
    SharedPreferences prefs;

    @After
    public void tearDown() {
        Host.stop();
    }

    void host() throws Exception {
        app = Host.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The device reports no active network for the whole test.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // AsyncTask bodies run synchronously on the calling thread, so their results are in place
        // once the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    MainActivity main() {
        return home().get();
    }

    ActivityController<MainActivity> home() {
        // setup runs the activity through create, start and resume, and idle then lets the posted
        // billing and broadcast work complete.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, Host.launcher(app)).setup();
        Host.idle();
        return home;
    }

    /**
     * Builds each row's view and compares its title text, returning -1 when no row matches; tests
     * use -1 to mean the go-pro row is hidden.
     */
    static int row(MainActivity a, String title) {
        ListView l = a.findViewById(R.id.navigationList);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            View v = l.getAdapter().getView(i, null, l);
            if (title.equals(((TextView) v.findViewById(R.id.titleView)).getText().toString())) return i;
        }
        return -1;
    }

    static void tap(MainActivity a, String title) {
        ListView l = a.findViewById(R.id.navigationList);
        int i = row(a, title);
        // Passes the row's built view, position and adapter id so the list's item listener sees a
        // real tap.
        l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getAdapter().getItemId(i));
        Host.idle();
    }

    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        Host.idle();
    }

    /**
     * Counts the billing flows that were launched and ended by cancel, using the BillingManager
     * log tag.
     */
    int cancelledFlows() {
        return (int) ShadowLog.getLogsForTag("BillingManager").stream().filter(l -> l.msg.contains("user cancelled")).count();
    }

    @Test
    public void billingAtStartFindsSkuAndNoPurchase() throws Exception {
        host();
        main();
        assertEquals(SKU, ((StatusGrabber) app).removeAdsSku.getSku());
        assertFalse(StatusUtils.hasRemovedAds());
        assertEquals(ADS, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void goProLaunchesBillingFlowFromDrawerSettingsAndDialog() throws Exception {
        host();
        // Startup counts as one launch, so a stored 5 becomes the sixth launch and the purchase
        // dialog opens straight away.
        prefs.edit().putInt("launchCount", 5).apply();
        MainActivity a = main();
        click(ShadowDialog.getLatestDialog(), R.id.purchaseBtn);
        tap(a, app.getString(R.string.go_pro));
        tap(a, app.getString(R.string.action_settings));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ((PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(R.id.prefs))
                .findPreference(app.getString(R.string.go_pro_key)).performClick();
        Host.idle();
        // One cancelled flow each from the dialog button, the drawer row and the settings
        // preference, which makes three; ads stay on and the row stays visible.
        assertEquals(3, cancelledFlows());
        assertFalse(StatusUtils.hasRemovedAds());
        assertTrue(row(a, app.getString(R.string.go_pro)) >= 0);

        ((StatusGrabber) app).removeAdsSku = null;
        tap(a, app.getString(R.string.go_pro));
        assertEquals("Could not initiate purchase. Please try again later", ShadowToast.getTextOfLatestToast());
        assertEquals(3, cancelledFlows());
    }

    @Test
    public void removeAdsPurchaseHidesAdsAndGoPro() throws Exception {
        host();
        // A test purchase of the remove-ads product makes the app treat ads as removed during
        // startup.
        BillingClient.addTestPurchase(new Purchase("{\"orderId\":\"1\",\"productId\":\"" + SKU + "\"}", "sig"));
        ActivityController<MainActivity> ctl = home();
        assertTrue(StatusUtils.hasRemovedAds());
        assertEquals(-1, row(ctl.get(), app.getString(R.string.go_pro)));
        assertEquals(View.GONE, ctl.get().findViewById(R.id.adView).getVisibility());
        // Checks that the hidden go-pro row stays hidden after an activity recreate and after a
        // change to the activatedApps preference.
        ctl.recreate();
        Host.idle();
        assertEquals(-1, row(ctl.get(), app.getString(R.string.go_pro)));
        prefs.edit().putStringSet("activatedApps", Collections.singleton("gb_whatsapp")).commit();
        Host.idle();
        assertEquals(-1, row(ctl.get(), app.getString(R.string.go_pro)));
    }

    @Test
    public void bannerAndSixthAdsBroadcastOpensPurchaseDialog() throws Exception {
        host();
        MainActivity a = main();
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
        // Startup already counted launch 1, so broadcasts 2 to 5 leave launchCount at 5 and show
        // no dialog.
        for (int i = 2; i <= 5; i++) app.sendBroadcast(new Intent(ADS));
        Host.idle();
        assertEquals(5, prefs.getInt("launchCount", 0));
        assertNull(ShadowDialog.getLatestDialog());
        // The sixth broadcast resets launchCount to 0 and opens the purchase dialog.
        app.sendBroadcast(new Intent(ADS));
        Host.idle();
        assertEquals(0, prefs.getInt("launchCount", -1));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        View dismiss = d.findViewById(R.id.dismissBtn);
        // Dismiss stays disabled until the progress bar fills; idling five seconds of looper time
        // fills the bar to its max and enables the button.
        assertFalse(dismiss.isEnabled());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ProgressBar bar = d.findViewById(R.id.dismissBtnProgress);
        assertEquals(bar.getMax(), bar.getProgress());
        assertTrue(dismiss.isEnabled());
        click(d, R.id.dismissBtn);
        assertFalse(d.isShowing());
    }
    /**
     * Reads a private MainActivity field by name and calls its isLoaded by reflection; renaming
     * the field makes this throw.
     */
    static boolean loaded(MainActivity a, String field) throws Exception {
        Field f = MainActivity.class.getDeclaredField(field);
        f.setAccessible(true);
        Object ad = f.get(a);
        return (boolean) ad.getClass().getMethod("isLoaded").invoke(ad);
    }

    @Test
    public void everySecondExitShowsAnAdAndFinishes() throws Exception {
        host();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, Host.launcher(app)).setup();
        MainActivity a = first.get();
        // On the first launch a back press loads both the interstitial and the rewarded ad instead
        // of finishing.
        a.onBackPressed();
        assertTrue(loaded(a, "mInterstitialAd") && loaded(a, "mRewardedVideoAd"));
        // The first screen is fully destroyed before host() runs again; preferences survive, so
        // the exit counter carries over.
        first.pause().stop().destroy();
        host();
        a = main();
        a.onBackPressed();
        Host.idle();
        assertTrue(a.isFinishing());
        assertFalse(loaded(a, "mInterstitialAd") && loaded(a, "mRewardedVideoAd"));
        // After two launches and two back presses on the same preferences, the exit-ad counter
        // reads 3.
        assertEquals(3, prefs.getInt("showEntryExitAd", 0));
    }

    @Test
    public void videoToStatusPlaysRewardedAdFirst() throws Exception {
        host();
        MainActivity a = main();
        // Clears earlier started intents so the next read returns the one this tap started.
        shadowOf(a).clearNextStartedActivities();
        tap(a, app.getString(R.string.vid_to_status));
        assertEquals("Complete Ads first to split videos", ShadowToast.getTextOfLatestToast());
        // A rewarded ad is counted in the rewards preference, and video-to-status still starts
        // afterwards.
        assertEquals(1, prefs.getInt("rewards", 0));
        assertEquals(VideoToStatusActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paidAppMaybeLaterPlaysAdThenSelectsApp() throws Exception {
        host();
        // Writes the supported list through StatusUtils.getPrefs so the drawer shows the paid
        // entry.
        StatusUtils.getPrefs(app).edit().putString("supported", PAID).apply();
        MainActivity a = main();
        tap(a, "GB WhatsApp");
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Maybe Later", ((TextView) d.findViewById(R.id.rateBtn)).getText().toString());
        // While the paid dialog is open, the selected app is still the default one; statusApp
        // changes only after Maybe Later.
        assertEquals("whatsapp", StatusUtils.selectedApp);
        click(d, R.id.rateBtn);
        assertFalse(d.isShowing());
        assertEquals("Complete Ads first", ShadowToast.getTextOfLatestToast());
        assertEquals("gb_whatsapp", prefs.getString("statusApp", ""));
        assertEquals(1, prefs.getInt("rewards", 0));
    }

    @Test
    public void otherProductKeepsAds() throws Exception {
        host();
        // A purchase of any other product id leaves ads in place.
        BillingClient.addTestPurchase(new Purchase("{\"productId\":\"other\"}", "sig"));
        MainActivity a = main();
        assertFalse(StatusUtils.hasRemovedAds());
        assertTrue(row(a, app.getString(R.string.go_pro)) >= 0);
    }

    @Test
    public void adsRemovedSkipsRewardedAdsAndPurchaseDialog() throws Exception {
        host();
        BillingClient.addTestPurchase(new Purchase("{\"productId\":\"" + SKU + "\"}", "sig"));
        StatusUtils.getPrefs(app).edit().putString("supported", PAID).apply();
        prefs.edit().putInt("launchCount", 5).apply();
        MainActivity a = main();
        // With ads removed, even a sixth launch opens no purchase dialog.
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(a).clearNextStartedActivities();
        tap(a, app.getString(R.string.vid_to_status));
        assertEquals(VideoToStatusActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(a, "GB WhatsApp");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("gb_whatsapp", prefs.getString("statusApp", ""));
        // The paid row is selected directly, with no dialog and no rewarded ad counted.
        assertEquals(0, prefs.getInt("rewards", 0));
    }
}
