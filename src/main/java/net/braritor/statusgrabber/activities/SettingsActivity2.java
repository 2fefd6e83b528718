/*
 * Shows a preference screen loaded from preferences2 under a banner ad and attaches click handlers
 * to six preferences found by key. They refresh data through StatusUtils, open the help and about
 * screens, open the store page, send feedback through a messaging chooser, or do nothing for the
 * pro entry. Each handler returns false.
 */
package net.braritor.statusgrabber.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.google.android.gms.ads.AdView;

import net.braritor.statusgrabber.R;
import net.braritor.statusgrabber.utils.StatusUtils;

public class SettingsActivity2 extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        addPreferencesFromResource(R.xml.preferences2);

        StatusUtils.loadAds(this, (AdView) findViewById(R.id.adView), null);

        // Each key must exist in preferences2, because the result of findPreference is used
        // without a null check.
        Preference prefs = findPreference(getString(R.string.updates));
        prefs.setOnPreferenceClickListener(preference -> {
            StatusUtils.refreshData(this, false);
            // Returning false lets the preference's default click handling still run.
            return false;
        });

        prefs = findPreference(getString(R.string.help_key));
        prefs.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(SettingsActivity2.this, HelpActivity.class);
            // The "action" extra is the only data sent to the help and about screens.
            intent.putExtra("action", "help");
            startActivity(intent);
            return false;
        });

        prefs = findPreference(getString(R.string.version));
        prefs.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(SettingsActivity2.this, AboutActivity.class);
            intent.putExtra("action", "about");
            startActivity(intent);
            return false;
        });

        prefs = findPreference(getString(R.string.rate_key));
        prefs.setOnPreferenceClickListener(preference -> {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.braritor.statusgrabber"));
            startActivity(i);
            return false;
        });

        prefs = findPreference(getString(R.string.go_pro_key));
        // Clicking the pro entry does nothing beyond the default handling.
        prefs.setOnPreferenceClickListener(preference -> false);

        prefs = findPreference(getString(R.string.give_us_feedback_key));
        prefs.setOnPreferenceClickListener(preference -> {
            Uri uri = Uri.parse("smsto:+15550100000");
            // An smsto URI with ACTION_SENDTO targets messaging apps, and the chooser lets the
            // user pick one under the msg_or_call title.
            Intent i = new Intent(Intent.ACTION_SENDTO, uri);
            startActivity(Intent.createChooser(i, getString(R.string.msg_or_call)));
            return false;
        });
    }
}
