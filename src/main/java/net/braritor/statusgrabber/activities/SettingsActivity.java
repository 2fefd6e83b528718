package net.braritor.statusgrabber.activities;

import android.os.Bundle;

import androidx.appcompat.app.e_2;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.o;

import com.google.android.gms.ads.AdView;

import app.ui.SettingsFragment;

import net.braritor.statusgrabber.R;
import net.braritor.statusgrabber.utils.StatusUtils;

public class SettingsActivity extends e_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);
        if (toolbar != null) {
            a(toolbar);
            toolbar.setNavigationOnClickListener(view -> onBackPressed());
        }

        if (o() != null) {
            o().d(true);
        }

        StatusUtils.loadAds(this, (AdView) findViewById(R.id.adView), null);

        String title = "";
        Bundle bundle = getIntent().getExtras();

        // With no "targetPreference" extra, the fragment gets an empty title.
        if (bundle != null && bundle.getString("targetPreference") != null) {
            title = bundle.getString("targetPreference", "");
        }

        // The fragment is created and added again on every onCreate, including recreation.
        SettingsFragment prefsFrag = SettingsFragment.newInstance(title);

        o ft = k().a();
        ft.a(R.id.prefs, prefsFrag);
        ft.a();
    }
}
