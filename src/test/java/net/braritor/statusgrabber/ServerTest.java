/*
 * Runs the update check and the supported-apps fetch against HTTP servers on the loopback address.
 * serve() starts StatusServer with a temporary apps JSON file and a newest version, and
 * serveNonJson() answers every path with HTML and counts requests. point() saves the server's base
 * URL under "server" in the app prefs. checkForUpdates() clicks the "updates" preference in
 * SettingsActivity, and awaitTasks() waits for the AsyncTask work to end so its toast or dialog
 * can be checked. Every server started is recorded and stopped in tearDown.
 */
package net.braritor.statusgrabber;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.UpdateDialogFragment;

import com.sun.net.httpserver.HttpServer;

import net.braritor.statusgrabber.activities.MainActivity;
import net.braritor.statusgrabber.activities.SettingsActivity;
import net.braritor.statusgrabber.utils.StatusUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import server.StatusServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * One app entry, used both as the server's reply and as the stored value, which the tests
     * compare by exact string.
     */
    private static final String APPS = "[{\"id\":\"9\",\"app_name\":\"Served App\",\"app_slug\":\"served_app\",\"app_folder\":\"Served/.Statuses\",\"dest_folder\":\"\",\"paid\":\"0\",\"icon_url\":\"\"}]";
    private final List<HttpServer> servers = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    @After
    public void tearDown() {
        for (HttpServer s : servers) s.stop(0);
        Host.stop();
    }

    private void point(HttpServer s) {
        servers.add(s);
        // The URL uses whatever port the server is bound to.
        StatusUtils.getPrefs(app).edit().putString("server", "http://127.0.0.1:" + s.getAddress().getPort()).commit();
    }

    private void serve(int newest) throws Exception {
        Path apps = Files.createTempFile("apps", ".json");
        Files.writeString(apps, APPS);
        point(StatusServer.start(0, apps, newest));
    }

    private AtomicInteger serveNonJson() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            hits.incrementAndGet();
            byte[] out = "<html>busy</html>".getBytes();
            // Returns status 200 with an HTML body, so the failure comes from the content, not the
            // status.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        s.start();
        point(s);
        return hits;
    }

    private static void awaitTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this no-op runs, every task
        // queued before it has ended; the 10 second wait fails the test instead of hanging.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Then idles the main looper so the results posted back are applied.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SettingsActivity checkForUpdates() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView list = ((PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.prefs)).getListView();
        // Scrolling to the preference's adapter position makes its row exist before it is clicked.
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition("updates");
        list.scrollToPosition(pos);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        awaitTasks();
        return a;
    }

    @Test
    public void updateCheckFromSettings() throws Exception {
        // A newest version of 15 counts as not newer and gives the latest-version toast; 16 shows
        // the update dialog.
        serve(15);
        checkForUpdates();
        assertEquals(app.getString(R.string.latest_version), ShadowToast.getTextOfLatestToast());

        serve(16);
        SettingsActivity a = checkForUpdates();
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("");
        assertTrue(f instanceof UpdateDialogFragment);
        assertTrue(((DialogFragment) f).getDialog().isShowing());
        // Only the first check's toast was shown; the second check showed a dialog instead.
        assertEquals(1, ShadowToast.shownToastCount());
        ((AlertDialog) ((DialogFragment) f).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the store page for this package.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void nonJsonAnswerGivesInvalidResponseAndKeepsStoredApps() throws Exception {
        StatusUtils.getPrefs(app).edit().putString("supported", APPS).commit();
        serveNonJson();
        checkForUpdates();
        // Formatting with an empty argument gives the message prefix; the shown text adds more
        // after it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.invalid_response, "")));
        // A failed parse leaves the stored list untouched.
        assertEquals(APPS, StatusUtils.getPrefs(app).getString("supported", null));
    }

    @Test
    public void noNetworkSendsNoRequest() throws Exception {
        // With no active network the check stops before any request, so the counter stays at 0.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AtomicInteger hits = serveNonJson();
        checkForUpdates();
        assertEquals(app.getString(R.string.no_network_update), ShadowToast.getTextOfLatestToast());
        assertEquals(0, hits.get());
    }

    @Test
    public void supportedAppsRefreshAtStart() throws Exception {
        serve(15);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("isFirstRun", false).putStringSet("activatedApps", Collections.singleton("served_app")).commit();
        // Starting MainActivity after the first run fetches the list, shows no toast, stores the
        // reply and parses it into StatusUtils.supportedApps.
        Robolectric.buildActivity(MainActivity.class, Host.launcher(app)).setup();
        awaitTasks();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(APPS, StatusUtils.getPrefs(app).getString("supported", null));
        assertEquals(1, StatusUtils.supportedApps.size());
        assertEquals("Served App", StatusUtils.supportedApps.get(0).getAppName());

        // A MainActivity built after the fetch lists the served app in its drawer.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, Host.launcher(app)).setup().get();
        ListView drawer = a.findViewById(R.id.navigationList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            titles.add(((TextView) row.findViewById(R.id.titleView)).getText().toString());
        }
        assertTrue(titles.contains("Served App"));
        // Lets any task the second MainActivity queued finish before tearDown stops the servers.
        awaitTasks();
    }
}
