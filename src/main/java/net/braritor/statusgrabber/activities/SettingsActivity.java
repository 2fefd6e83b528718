/*
 * Hosts a SettingsFragment under a toolbar with back navigation and a banner ad. The optional
 * "targetPreference" extra is passed to the fragment, and it becomes an empty string when the
 * extra is absent.
 */
package net.braritor.statusgrabber.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdView;

import app.ui.SettingsFragment;

import net.braritor.statusgrabber.R;
import net.braritor.statusgrabber.utils.StatusUtils;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(view -> onBackPressed());
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // No interstitial is passed, so only the banner loads.
        StatusUtils.loadAds(this, (AdView) findViewById(R.id.adView), null);

        String title = "";
        Bundle bundle = getIntent().getExtras();

        if (bundle != null && bundle.getString("targetPreference") != null) {
            title = bundle.getString("targetPreference", "");
        }

        // On recreation the fragment manager restores the fragment added the first time.
        if (savedInstanceState != null) return;
        // Reached only on first creation; without the early return above, a second fragment would
        // be stacked on the restored one.
        SettingsFragment prefsFrag = SettingsFragment.newInstance(title);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.prefs, prefsFrag);
        ft.commit();
    }
}
