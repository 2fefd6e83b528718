/*
 * Builds the settings screen from the preferences XML and wires up its entries. Most items start
 * an intent on click: refreshing data, opening the help or about screens, rating the app in the
 * store, or sending an SMS through a chooser. The pro item starts a billing purchase only for
 * users who have not removed ads, and is disabled otherwise. The activated-apps list is filled
 * from a JSON array of supported apps kept in preferences, with an embedded fallback. A preference
 * named by the newInstance key has its dialog opened once the view exists.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.crashlytics.android.Crashlytics;

import net.braritor.statusgrabber.R;
import net.braritor.statusgrabber.activities.AboutActivity;
import net.braritor.statusgrabber.activities.HelpActivity;
import net.braritor.statusgrabber.applications.StatusGrabber;
import net.braritor.statusgrabber.utils.StatusUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Filled in onViewCreated from the arguments. The loop in setupPreferences declares its own
     * local key, which hides this field.
     */
    private String key;

    public SettingsFragment () {}

    /**
     * The key goes into the fragment arguments, so a recreated instance reads it back.
     */
    public static SettingsFragment newInstance (String key) {
        SettingsFragment settingsFragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString("key", key);
        settingsFragment.setArguments(args);

        return settingsFragment;
    }

    @Override
    public void onCreatePreferences (Bundle savedInstanceState, String rootKey) {
        // Preferences must be loaded before setupPreferences looks them up. The listener lookups
        // assume their keys exist in the XML, while activatedApps is null-checked.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        setupPreferences();
    }

    private void setupPreferences () {

        // Each click listener returns false, which reports the click as not consumed and leaves
        // any further handling to the preference.
        findPreference(getString(R.string.updates))
                .setOnPreferenceClickListener(preference -> {
                    StatusUtils.refreshData(getActivity(), false);
                    return false;
                });

        findPreference(getString(R.string.help_key))
                .setOnPreferenceClickListener(preference -> {
                    FragmentActivity activity = getActivity();

                    // getActivity() returns null once the fragment is detached; the click is then
                    // ignored.
                    if (activity == null) return false;

                    Intent intent = new Intent(activity, HelpActivity.class);
                    intent.putExtra("action", "help");

                    startActivity(intent);

                    return false;
                });

        findPreference(getString(R.string.version))
                .setOnPreferenceClickListener(preference -> {
                    FragmentActivity activity = getActivity();

                    if (activity == null) return false;

                    Intent intent = new Intent(activity, AboutActivity.class);
                    intent.putExtra("action", "about");

                    startActivity(intent);

                    return false;
                });

        findPreference(getString(R.string.rate_key))
                .setOnPreferenceClickListener(preference -> {
                    // Opens the store listing for this package id with ACTION_VIEW.
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=net.braritor.statusgrabber");

                    startActivity(new Intent(Intent.ACTION_VIEW, uri));

                    return false;
                });

        // The purchase listener is attached only for non-pro users. For pro users, setEnabled(false) is
        // called on this preference instead.
        final Preference proPreference = findPreference(getString(R.string.go_pro_key));

        // hasRemovedAds is read once, when the screen is built, so a purchase made here only
        // changes this item the next time the screen is built.
        if (!StatusUtils.hasRemovedAds()) {
            proPreference.setOnPreferenceClickListener(preference -> {
                // Any exception is sent to Crashlytics instead of crashing the screen. This
                // includes a failed cast to StatusGrabber or getActivity() returning null.
                try {
                    //start IAB billing
                    StatusGrabber application = (StatusGrabber)getActivity().getApplication();

                    // Three checks must pass: a known SKU, a billing manager, and billing support.
                    // Otherwise the SKU and manager values are only logged.
                    if (application.removeAdsSku != null && application.billingManager != null && application.billingManager.isBillingSupported()) {
                        StatusUtils.logDebug("Initiating purchase flow");

                        application.billingManager.launchPurchaseFlow(getActivity(), application.removeAdsSku);
                    } else StatusUtils.logDebug("Could not initiate purchase flow: "+application.removeAdsSku+": "+application.billingManager);

                } catch (Exception e) {
                    // Logging the exception keeps the settings screen open, and the click still
                    // returns false.
                    Crashlytics.logException(e);
                }

                return false;
            });
        } else
            proPreference.setEnabled(false);

        findPreference(getString(R.string.give_us_feedback_key))
                .setOnPreferenceClickListener(preference -> {
                    // The chooser, titled by msg_or_call, lets the user pick which messaging app
                    // receives the SMS intent.
                    Uri uri = Uri.parse("smsto:+15555550100");

                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, uri), getString(R.string.msg_or_call)));

                    return false;
                });

        final MultiSelectListPreference activatedApps = findPreference("activatedApps");

        // Skipped when the fragment is detached or the XML lacks "activatedApps"; the list then
        // keeps whatever entries the XML defines.
        if (getActivity() != null && activatedApps != null) {
            SharedPreferences preferences = StatusUtils.getPrefs(getActivity());

            // The stored "supported" value is used when present; the embedded applications string
            // is used only when that key is absent.
            String apps = preferences.getString("supported", applications);

            try {
                JSONArray appsArr = new JSONArray(apps);
                // vals holds the display names and keys holds the slugs, index for index, because
                // the list preference pairs entries with values by position.
                String[] vals = new String[appsArr.length()];
                String[] keys = new String[appsArr.length()];

                for (int c = 0; c < appsArr.length(); c++) {
                    JSONObject object = appsArr.getJSONObject(c);

                    String name = StatusUtils.getJsonString(object, "app_name");
                    String key = StatusUtils.getJsonString(object, "app_slug");

                    // For example, app_name "Foo" with paid "1" gives "Foo - PRO", and any other
                    // paid value gives plain "Foo".
                    vals[c] = name + ("1".equals(StatusUtils.getJsonString(object, "paid")) ? " - PRO" : "");
                    keys[c] = key;
                }

                activatedApps.setEntries(vals);
                activatedApps.setEntryValues(keys);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Open the preference requested through newInstance, if it exists
        key = getArguments().getString("key");
        Preference preference = findPreference(key);
        if(preference != null) {
            StatusUtils.logDebug("CLicking on "+key);
            // Posting runs showDialog on a later pass of the view's message queue, after
            // onViewCreated has returned.
            view.post(() -> preference.getPreferenceManager().showDialog(preference));
        } else StatusUtils.logDebug("Not clicking on "+key);
    }

    /**
     * Fallback for "supported". Of each object, only app_name, app_slug and paid are read here.
     */
    private final static String applications = "[{\"id\":\"1\",\"app_slug\":\"whatsapp_business\",\"app_name\":\"WhatsApp\nBusiness\",\"app_folder\":\"GBWhatsApp\\/Media\\/.Statuses\",\"paid\":\"0\",\"created_at\":\"2019-09-18\n15:54:07\",\"updated_at\":\"2019-09-18 15:54:07\"},{\"id\":\"2\",\"app_slug\":\"gb_whatsapp\",\"app_name\":\"GB\nWhatsApp\",\"app_folder\":\"WhatsApp Business\\/Media\\/.Statuses\",\"paid\":\"0\",\"created_at\":\"2019-09-18\n15:54:07\",\"updated_at\":\"2019-09-18 15:54:07\"},{\"id\":\"3\",\"app_slug\":\"parallel_whatsapp\",\"app_name\":\"WhatsApp (Parallel\nSpace)\",\"app_folder\":\"parallel_intl\\/0\\/WhatsApp\\/Media\\/.Statuses\",\"paid\":\"0\",\"created_at\":\"2019-09-18\n15:55:58\",\"updated_at\":\"2019-09-18 15:55:58\"},{\"id\":\"4\",\"app_slug\":\"parallel_whatsapp_business\",\"app_name\":\"WhatsApp\nBusiness (Parallel Space)\",\"app_folder\":\"parallel_intl\\/0\\/WhatsApp\nBusiness\\/Media\\/.Statuses\",\"paid\":\"0\",\"created_at\":\"2019-09-18 15:55:58\",\"updated_at\":\"2019-09-18\n15:55:58\"},{\"id\":\"5\",\"app_slug\":\"dual_messenger_whatsapp\",\"app_name\":\"WhatsApp (Dual\nMessenger)\",\"app_folder\":\"DualApp\\/WhatsApp\\/Media\\/.Statuses\",\"paid\":\"0\",\"created_at\":\"2019-09-18\n15:59:30\",\"updated_at\":\"2019-09-18\n15:59:30\"},{\"id\":\"6\",\"app_slug\":\"dual_messenger_whatsapp_Business\",\"app_name\":\"WhatsApp Business (Dual\nMessenger)\",\"app_folder\":\"DualApp\\/WhatsApp Business\\/Media\\/.Statuses\",\"paid\":\"0\",\"created_at\":\"2019-09-18\n15:59:30\",\"updated_at\":\"2019-09-18 15:59:30\"}]";
}
