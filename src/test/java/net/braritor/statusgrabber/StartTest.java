/*
 * Boots the application through Host, resolves the activity its launcher intent names and builds
 * it with Robolectric, then checks the home screen's toolbar title and the entries of its
 * navigation drawer.
 */
package net.braritor.statusgrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.braritor.statusgrabber.activities.MainActivity;
import net.braritor.statusgrabber.applications.StatusGrabber;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as its host does: the launcher activity of the manifest, in StatusGrabber. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        // Runs after every test so the application Host started does not carry into the next test.
        Host.stop();
    }

    @Test
    public void launcherShowsSelectedAppAndDrawer() throws Exception {
        Application app = Host.start();
        Intent launch = Host.launcher(app);
        assertTrue(app instanceof StatusGrabber);
        // The class comes from the launcher intent's component by reflection, so the test follows
        // whichever activity the intent names instead of naming MainActivity itself.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(activity instanceof MainActivity);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("WhatsApp", toolbar.getTitle().toString());
        ListView drawer = activity.findViewById(R.id.navigationList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Each row is inflated afresh with a null recycled view, so every position gets its
            // title view even though the list was never laid out.
            View row = drawer.getAdapter().getView(i, null, drawer);
            titles.add(((TextView) row.findViewById(R.id.titleView)).getText().toString());
        }
        // Only membership is checked: the drawer may order these seven titles freely and hold
        // further rows.
        for (int id : new int[]{R.string.status_apps, R.string.whatsapp, R.string.actions, R.string.action_settings,
                R.string.share, R.string.go_pro, R.string.more_apps}) {
            assertTrue(titles.contains(app.getString(id)));
        }
    }

}
