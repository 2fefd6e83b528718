package net.braritor.statusgrabber.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;

import net.braritor.statusgrabber.R;
import net.braritor.statusgrabber.utils.StatusUtils;

/**
 * This activity shows the help page of the app
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups below, because until then findViewById returns
        // null.
        setContentView(R.layout.activity_help);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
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

        AdView adView = findViewById(R.id.adView);
        StatusUtils.loadAds(this, adView, null);

        // load the contents of the help page in a web view
        WebView helpBrowser = (WebView) findViewById(R.id.helpBrowser);
        // The page is fetched over the network every time this screen is created, including after
        // a rotation.
        helpBrowser.loadUrl("https://help.example/app_scripts/status_grabber/help.php");
    }

}
