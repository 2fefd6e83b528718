package net.braritor.statusgrabber.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;

import net.braritor.statusgrabber.R;
import net.braritor.statusgrabber.utils.StatusUtils;

/**
 * This activity shows information about the app
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before every findViewById below, because until then they all
        // return null.
        setContentView(R.layout.activity_about);

        // set up the toolbar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Guarded because findViewById returns null when the layout has no toolbar view.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The navigation icon acts like the system Back key and closes this screen.
            toolbar.setNavigationOnClickListener(view -> onBackPressed());
        }

        // show the back button in the action bar
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // enable the back button
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Each tap starts a new LicenseActivity on top of this one.
        findViewById(R.id.license).setOnClickListener(v -> startActivity(new Intent(AboutActivity.this, LicenseActivity.class)));

        // set the version of the app in the UI
        ((TextView) findViewById(R.id.version)).setText(getString(R.string.app_version, "1.3.0")
        );

        // load the ads in the ad view
        AdView adView = findViewById(R.id.adView);
        StatusUtils.loadAds(AboutActivity.this, adView, null);
    }
}
