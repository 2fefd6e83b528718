/*
 * Checks the settings screens reached from MainActivity's drawer, and the older SettingsActivity2.
 * open() builds MainActivity past its first run and clicks the drawer row with the given item id.
 * It then pauses and stops MainActivity, builds SettingsActivity from the intent it started, and
 * returns the preference fragment. checkActions() runs one sequence of preference keys through a
 * caller-supplied click function, so the same expectations hold for both the
 * PreferenceFragmentCompat screen and the framework ListView screen. Other tests cover the pro
 * preference with and without a recorded purchase, the activated-apps list from stored JSON or the
 * built-in list, and the .nomedia toggle.
 */
package net.braritor.statusgrabber;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.model.AppInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import net.braritor.statusgrabber.activities.*;
import net.braritor.statusgrabber.utils.StatusUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    /**
     * Kept so a test can still read MainActivity's drawer after changing settings.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<SettingsActivity> settings;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Starts MainActivity (not a first run), clicks a drawer entry, pauses it and builds the settings screen it starts. */
    private PreferenceFragmentCompat open(int drawerId) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFirstRun", false).commit();
        main = Robolectric.buildActivity(MainActivity.class, Host.launcher(app)).setup();
        Host.idle();
        ListView drawer = main.get().findViewById(R.id.navigationList);
        ListAdapter a = drawer.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItemId(i) == drawerId) drawer.performItemClick(null, i, drawerId);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // MainActivity is paused and stopped but not destroyed, so its drawer stays readable.
        main.pause().stop();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        Host.idle();
        return (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(R.id.prefs);
    }

    private static Intent click(PreferenceFragmentCompat f, String key) {
        f.findPreference(key).performClick();
        Host.idle();
        // Returns null when the preference starts no activity.
        return shadowOf(f.getActivity()).getNextStartedActivity();
    }

    private static void checkActions(Activity a, java.util.function.Function<String, Intent> click) {
        // Without a network, the update check starts nothing and only shows a toast.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(click.apply("updates"));
        assertEquals(a.getString(R.string.no_network_update), ShadowToast.getTextOfLatestToast());
        assertEquals(HelpActivity.class.getName(), click.apply("help_key").getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), click.apply("version").getComponent().getClassName());
        Intent rate = click.apply("rate_key");
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=net.braritor.statusgrabber", rate.getDataString());
        Intent feedback = click.apply("give_us_feedback_key");
        assertEquals(Intent.ACTION_CHOOSER, feedback.getAction());
        Intent sms = feedback.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Feedback is a chooser wrapping an SMS compose intent with the smsto scheme.
        assertEquals("smsto", sms.getData().getScheme());
        // Going pro starts no activity; drawerSettingsPreferencesAct finds the cancelled purchase
        // flow in the BillingManager log.
        assertNull(click.apply("go_pro_key"));
    }

    @Test
    public void drawerSettingsPreferencesAct() {
        PreferenceFragmentCompat f = open(R.id.action_settings);
        assertTrue(f.findPreference("go_pro_key").isEnabled());
        checkActions(f.getActivity(), key -> click(f, key));
        assertTrue(ShadowLog.getLogsForTag("BillingManager").stream().anyMatch(l -> l.msg.contains("user cancelled the purchase flow")));
    }

    @Test
    public void goProDisabledOnceAdsRemoved() throws Exception {
        // Recording a remove_ads purchase before open() makes hasRemovedAds true, and that
        // disables the pro preference.
        BillingClient.addTestPurchase(new Purchase("{\"orderId\":\"1\",\"productId\":\"net.braritor.statusgrabber.remove_ads\"}", "s"));
        PreferenceFragmentCompat f = open(R.id.action_settings);
        assertTrue(StatusUtils.hasRemovedAds());
        assertFalse(f.findPreference("go_pro_key").isEnabled());
    }

    @Test
    public void statusAppsOpensActivatedAppsDialogFromStoredJson() {
        // The second app has paid "1", so its dialog label gains " - PRO".
        StatusUtils.getPrefs(app).edit().putString("supported", "[{\"app_name\":\"Alpha\",\"app_slug\":\"a\",\"paid\":\"0\"},"
                + "{\"app_name\":\"Beta\",\"app_slug\":\"b\",\"paid\":\"1\"}]").commit();
        // Opening through the status_apps entry shows the activated-apps dialog at once.
        PreferenceFragmentCompat f = open(R.id.status_apps);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListAdapter items = dialog.getListView().getAdapter();
        assertEquals(2, items.getCount());
        assertEquals("Alpha", items.getItem(0).toString());
        assertEquals("Beta - PRO", items.getItem(1).toString());
        // The entry values are the app slugs.
        assertArrayEquals(new CharSequence[]{"a", "b"}, ((MultiSelectListPreference) f.findPreference("activatedApps")).getEntryValues());
        ((MultiSelectListPreference) f.findPreference("activatedApps")).setValues(Collections.singleton("b"));
        ListAdapter drawer = ((ListView) main.get().findViewById(R.id.navigationList)).getAdapter();
        // Setting the values to just "b" updates the still-open MainActivity drawer, where row 2
        // becomes Beta.
        assertEquals("Beta", ((AppInfo) drawer.getItem(2)).getAppName());

        // After recreation there is still only one preference fragment, and the dialog shows
        // again.
        settings.recreate();
        Host.idle();
        assertEquals(1, settings.get().getSupportFragmentManager().getFragments().stream().filter(p -> p instanceof PreferenceFragmentCompat).count());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void activatedAppsFallBackToBuiltInList() {
        MultiSelectListPreference apps = open(R.id.action_settings).findPreference("activatedApps");
        // With no stored JSON the preference falls back to six built-in entries, and opening from
        // settings shows no dialog.
        assertEquals(6, apps.getEntries().length);
        assertEquals("whatsapp_business", apps.getEntryValues()[0]);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void hideMediaFromGalleryWritesAndDeletesNomedia() {
        // Marks shadow external storage as mounted before the toggle works under it.
        ShadowEnvironment.setExternalStorageState("mounted");
        PreferenceFragmentCompat f = open(R.id.action_settings);
        File nomedia = new File(Environment.getExternalStorageDirectory(), "Status Grabber/WhatsApp/.nomedia");
        // Each click toggles the preference: the first creates the file, the second deletes it.
        click(f, "hideMediaFromGallery");
        assertTrue(nomedia.exists());
        click(f, "hideMediaFromGallery");
        assertFalse(nomedia.exists());
    }

    @Test
    public void olderSettingsScreenPreferencesAct() {
        Intent intent = new Intent(app, SettingsActivity2.class);
        // Resolving the intent checks that the manifest declares SettingsActivity2.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        SettingsActivity2 a = Robolectric.buildActivity(SettingsActivity2.class, intent).setup().get();
        Host.idle();
        ListView list = a.getListView();
        checkActions(a, key -> {
            int i = 0;
            while (!key.equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey())) i++;
            list.performItemClick(null, i, i);
            Host.idle();
            return shadowOf(a).getNextStartedActivity();
        });
    }
}
