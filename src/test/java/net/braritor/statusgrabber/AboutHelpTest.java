/*
 * Drives the about, licence and help screens under Robolectric, with the test host started in each
 * test and stopped after it. One test follows the about screen's licence click into the licence
 * screen, and the other checks which page the help screen's web view loaded.
 */
package net.braritor.statusgrabber;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import net.braritor.statusgrabber.activities.AboutActivity;
import net.braritor.statusgrabber.activities.HelpActivity;
import net.braritor.statusgrabber.activities.LicenseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {
    /**
     * Clears the WorkManager delegate that Host.start installed, so the next test begins without
     * one.
     */
    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void aboutShowsVersionAndOpensLicences() throws Exception {
        Host.start();
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.3.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        about.findViewById(R.id.license).performClick();
        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), started.getComponent().getClassName());
        // The licence screen is built from the intent the about screen actually started, not from
        // a fresh one.
        Activity licences = Robolectric.buildActivity(LicenseActivity.class, started).setup().get();
        String text = ((TextView) licences.findViewById(R.id.licenses)).getText().toString();
        // The licence text is HTML rendered to styled text, so toString keeps only the visible
        // words; each assertion's message is the library name that was missing.
        for (String lib : new String[]{"AndroidX", "Glide", "ShowcaseView", "Apache License 2.0"}) assertTrue(lib, text.contains(lib));
    }

    @Test
    public void helpLoadsHelpPage() throws Exception {
        Host.start();
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        String url = shadowOf((WebView) help.findViewById(R.id.helpBrowser)).getLastLoadedUrl();
        // Only the scheme and the final path segment are fixed, so any https host serving help.php
        // passes.
        assertTrue(url, url.startsWith("https://") && url.endsWith("/help.php"));
    }
}
