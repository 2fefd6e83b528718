/*
 * Exercises the main screen against a mounted fake external storage: the recent-status strip,
 * drag-to-save, the image browser's actions, the navigation drawer, messaging an unsaved number
 * and the storage-permission flow. Each test writes files under ext with put, which sets their
 * modification times, and launches MainActivity through main, which stores the first-run flag
 * beforehand. Saved copies go to a save folder, and their names are appended to a per-app list
 * file that removes them from the strip. Because saving runs off the main thread, await polls for
 * its results. The dialog, ok and chosen helpers read the dialogs and chooser intents that actions
 * produce.
 */
package net.braritor.statusgrabber;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import net.braritor.statusgrabber.activities.*;
import net.braritor.statusgrabber.utils.StatusUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.adapters.CircularThumbnailAdapter;
import app.adapters.NavigationAdapter;
import app.model.AppInfo;
import app.model.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Status folder path relative to the external storage root, which is where the app looks for
     * statuses.
     */
    private static final String WA = "WhatsApp/Media/.Statuses/";
    private Application app;
    private File ext;
    private ActivityController<MainActivity> ctl;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        // The storage state is set to mounted, and ext becomes the root that every put path is
        // relative to.
        ShadowEnvironment.setExternalStorageState("mounted");
        ext = Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Creates missing parent folders, writes the text as the file body so its length is the file
     * size, and sets the modification time in milliseconds, which decides the strip order.
     */
    private File put(String path, String text, long time) throws Exception {
        File f = new File(ext, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        f.setLastModified(time);
        return f;
    }

    private MainActivity main(boolean firstRun) {
        // commit writes synchronously, so the flag is in place before the activity's onCreate
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFirstRun", firstRun).commit();
        ctl = Robolectric.buildActivity(MainActivity.class, Host.launcher(app)).setup();
        return ctl.get();
    }

    private static List<String> strip(MainActivity m) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's files in display order, keeping names only.
        for (File f : ((CircularThumbnailAdapter) ((RecyclerView) m.findViewById(R.id.recentView)).getAdapter()).files) names.add(f.getName());
        return names;
    }

    private static AlertDialog dialog() {
        // Idles first so that a dialog posted to the looper has been shown before the latest one
        // is fetched.
        Host.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Checks that the intent is a chooser and returns the intent it wraps.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private boolean hidden(MainActivity m) {
        // The empty state: the placeholder is visible and the pending button is disabled.
        return m.findViewById(R.id.noImageContainer).getVisibility() == View.VISIBLE && !m.findViewById(R.id.pendingButton).isEnabled();
    }

    @Test
    public void stripListsUnsavedStatusesNewestFirst() throws Exception {
        put(WA + "a.jpg", "a", 1000);
        put(WA + "b.mp4", "b", 3000);
        put(WA + "c.jpg", "c", 2000);
        put(WA + "d.jpg", "d", 2000);
        put(WA + "old.jpg", "o", 5000);
        // The list file holds one saved name per line; old.jpg is newest at 5000 but is listed, so
        // it is left out.
        put("Status Grabber/.files/whatsapp.txt", "old.jpg\n", 0);
        MainActivity m = main(false);
        // Newest first: b at 3000, then the two at 2000 with d ahead of c, then a at 1000.
        assertEquals(Arrays.asList("b.mp4", "d.jpg", "c.jpg", "a.jpg"), strip(m));
        assertFalse(hidden(m));

        // The list is rewritten while the activity is paused; resume rescans, so naming every file
        // empties the strip.
        ctl.pause();
        put("Status Grabber/.files/whatsapp.txt", "old.jpg\na.jpg\nb.mp4\nc.jpg\nd.jpg\n", 0);
        ctl.resume();
        assertTrue(strip(m).isEmpty());
        assertTrue(hidden(m));
    }

    private static boolean drag(View v, int action, ClipData clip, boolean result) {
        // Builds a drag event carrying the given action, clip and result, and returns whatever the
        // view's listener returns.
        return v.dispatchDragEvent(DragEvent.obtain(action, 0, 0, 0, 0, 0, null, clip.getDescription(), clip, null, null, result));
    }

    @Test
    public void droppedStatusIsSavedAndStripRefreshed() throws Exception {
        File src = put(WA + "a.jpg", "a", 1000);
        MainActivity m = main(false);
        assertEquals(Arrays.asList("a.jpg"), strip(m));
        View save = m.findViewById(R.id.saveImage);
        ClipData clip = ClipData.newPlainText("Dragging", src.getAbsolutePath());
        // A drag whose clip is not plain text is refused at start.
        assertFalse(drag(save, DragEvent.ACTION_DRAG_STARTED, ClipData.newUri(app.getContentResolver(), "x", Uri.parse("content://x/1")), false));
        // a drop another target took, then a drop whose item has no text: nothing to save
        drag(save, DragEvent.ACTION_DRAG_STARTED, clip, false);
        // The drag ends with a true result but no drop on this view, so nothing is saved.
        drag(save, DragEvent.ACTION_DRAG_ENDED, clip, true);
        // The description claims plain text but the single item holds only a URI, so the drop
        // carries no path.
        ClipData noText = new ClipData("Dragging", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(Uri.parse("content://x/1")));
        drag(save, DragEvent.ACTION_DRAG_STARTED, noText, false);
        drag(save, DragEvent.ACTION_DROP, noText, false);
        drag(save, DragEvent.ACTION_DRAG_ENDED, noText, true);
        assertTrue(drag(save, DragEvent.ACTION_DRAG_STARTED, clip, false));
        // Dropping the plain-text path triggers a save that runs in the background.
        drag(save, DragEvent.ACTION_DROP, clip, false);
        drag(save, DragEvent.ACTION_DRAG_ENDED, clip, true);

        Host.await(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        File copy = new File(ext, "Status Grabber/WhatsApp/a.jpg");
        // The copy keeps the source's modification time of 1000.
        assertEquals(1000, copy.lastModified());
        // The saved name is appended to the list file, which in turn removes it from the strip.
        assertEquals("a.jpg\n", new String(Files.readAllBytes(new File(ext, "Status Grabber/.files/whatsapp.txt").toPath())));
        assertTrue(strip(m).isEmpty());
    }

    private ImageBrowserActivity browser(MainActivity m) {
        // The pending button starts the browser, which is then built from that same intent.
        m.findViewById(R.id.pendingButton).performClick();
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(ImageBrowserActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(ImageBrowserActivity.class, i).setup().get();
    }

    @Test
    public void browserSavesEachPendingThenOpensSaved() throws Exception {
        put(WA + "a.jpg", "a", 1000);
        put(WA + "b.jpg", "b", 2000);
        ImageBrowserActivity b = browser(main(false));
        ViewPager pager = b.findViewById(R.id.imagePager);
        Button save = b.findViewById(R.id.saveButton);
        assertEquals(2, pager.getAdapter().getCount());

        // Saving removes the current page, the newest file b, and leaves one page.
        save.performClick();
        assertEquals(1, pager.getAdapter().getCount());
        Host.await(() -> new File(ext, "Status Grabber/WhatsApp/b.jpg").exists());
        save.performClick();
        Host.await(() -> new File(ext, "Status Grabber/WhatsApp/a.jpg").exists());
        assertEquals(0, pager.getAdapter().getCount());
        // Once no pages are left, the save button becomes a link to saved statuses; clicking it
        // starts that screen and finishes the browser.
        assertEquals(b.getString(R.string.view_saved_statuses), save.getText().toString());

        save.performClick();
        assertEquals(SavedStatusesActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        assertTrue(b.isFinishing());
    }

    @Test
    public void browserActionsWorkOnCurrentFile() throws Exception {
        File a = put(WA + "a.jpg", "a", 1000);
        File b = put(WA + "b.jpg", "bb", 2000);
        put(WA + "c.mp4", "c", 3000);
        ImageBrowserActivity br = browser(main(false));
        ShadowActivity sb = shadowOf(br);
        ViewPager pager = br.findViewById(R.id.imagePager);

        sb.clickMenuItem(R.id.share);
        Intent share = chosen(sb.getNextStartedActivity());
        assertEquals("video/*", share.getType());
        assertEquals("net.braritor.statusgrabber", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // Page 1 is b.jpg at 2000.
        pager.setCurrentItem(1);
        sb.clickMenuItem(R.id.useImageAsButton);
        Intent setAs = chosen(sb.getNextStartedActivity());
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("image/*", setAs.getType());
        assertEquals("content", setAs.getData().getScheme());

        sb.clickMenuItem(R.id.details);
        String details = message(dialog());
        // Details lists the name, the formatted size of 2 bytes from "bb", and the modification
        // date in the default date format.
        assertTrue(details.contains("b.jpg") && details.contains(StatusUtils.formatSize(2))
                && details.contains(SimpleDateFormat.getDateInstance().format(new Date(2000))));

        sb.clickMenuItem(R.id.edit);
        AlertDialog rename = dialog();
        // The rename field is the first child of the AppCompat custom panel; it shows the name
        // without its extension, and the typed name keeps .jpg.
        EditText name = (EditText) ((android.view.ViewGroup) rename.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("b", name.getText().toString());
        name.setText("beach");
        ok(rename);
        File beach = new File(b.getParentFile(), "beach.jpg");
        assertTrue(beach.exists() && !b.exists());

        // Deleting beach.jpg leaves c and a, with the current page back at 0.
        sb.clickMenuItem(R.id.delete);
        ok(dialog());
        assertFalse(beach.exists());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(a.exists());

        // Deleting the last two files empties the pager, removes the share action and shows the
        // placeholder.
        for (int i = 0; i < 2; i++) {
            sb.clickMenuItem(R.id.delete);
            ok(dialog());
        }
        assertNull(((Toolbar) br.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share));
        assertEquals(View.VISIBLE, br.findViewById(R.id.noImageContainer).getVisibility());
    }

    private Intent tap(MainActivity m, int id) {
        ListView list = m.findViewById(R.id.navigationList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches rows by item id and clicks them with no view; the next started intent, or
            // null, is returned.
            if (list.getAdapter().getItemId(i) == id) list.performItemClick(null, i, id);
        }
        Host.idle();
        return shadowOf(m).getNextStartedActivity();
    }

    @Test
    public void drawerListsActivatedAppsAndActs() throws Exception {
        // The first-run launch's started activities are drained so they cannot be mistaken for
        // results of the later launch.
        main(true);
        while (shadowOf(ctl.get()).getNextStartedActivity() != null) ;
        MainActivity m = main(false);
        // Written after launch; it appears once the business row is selected, which rescans that
        // app's folder.
        put("WhatsApp Business/Media/.Statuses/p.jpg", "p", 1000);
        ListView list = m.findViewById(R.id.navigationList);
        NavigationAdapter adapter = (NavigationAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        int business = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            MediaItem item = adapter.getItem(i);
            if (item instanceof AppInfo && ((AppInfo) item).getAppSlug().equals("whatsapp_business")) business = i;
            // App rows are recorded by slug and all other rows by their title string.
            rows.add(item instanceof AppInfo ? ((AppInfo) item).getAppSlug() : m.getString(item.getTitleRes()));
        }
        // Expected order: the apps header, the default app, the four other app slugs, then the
        // actions header and its entries.
        assertEquals(Arrays.asList(m.getString(R.string.status_apps), m.getString(R.string.whatsapp),
                "whatsapp_business", "gb_whatsapp", "parallel_whatsapp", "dual_messenger_whatsapp",
                m.getString(R.string.actions), m.getString(R.string.vid_to_status), m.getString(R.string.action_settings),
                m.getString(R.string.share), m.getString(R.string.go_pro), m.getString(R.string.more_apps),
                m.getString(R.string.safs), m.getString(R.string.dzifomor), m.getString(R.string.find_words), m.getString(R.string.dylog)), rows);

        list.performItemClick(null, business, 0);
        // The toolbar title shows the selected app's name split over two lines.
        assertEquals("WhatsApp\nBusiness", ((Toolbar) m.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("p.jpg"), strip(m));
        // Only the selected row draws the active icon; the default row at index 1 no longer does.
        assertNotNull(((ImageView) adapter.getView(business, null, list).findViewById(R.id.activeStatus)).getDrawable());
        assertNull(((ImageView) adapter.getView(1, null, list).findViewById(R.id.activeStatus)).getDrawable());

        Intent settings = tap(m, R.id.status_apps);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The status-apps row opens settings aimed at the activatedApps preference.
        assertEquals("activatedApps", settings.getStringExtra("targetPreference"));
        Intent share = chosen(tap(m, R.id.share));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=net.braritor.statusgrabber"));
        assertEquals(SettingsActivity.class.getName(), tap(m, R.id.action_settings).getComponent().getClassName());
        // go-pro starts no activity and shows no toast.
        assertNull(tap(m, R.id.gopro));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(VideoToStatusActivity.class.getName(), tap(m, R.id.vid_to_status).getComponent().getClassName());

        // With the safs package not installed, the dialog offers install, and confirming opens the
        // store URI.
        tap(m, R.id.safs);
        AlertDialog install = dialog();
        assertEquals(m.getString(R.string.install), install.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ok(install);
        assertEquals(Uri.parse(m.getString(R.string.safs_store)), shadowOf(m).getNextStartedActivity().getData());

        // Installs the package with a MAIN/LAUNCHER activity so the package manager can resolve a
        // launcher for it; the dialog then offers launch and starts that component.
        PackageInfo safs = new PackageInfo();
        safs.packageName = "com.example.safs";
        ComponentName launcher = new ComponentName("com.example.safs", "com.example.safs.Main");
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).installPackage(safs);
        shadowOf(pm).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(launcher, filter);
        tap(m, R.id.safs);
        AlertDialog launch = dialog();
        assertEquals(m.getString(R.string.launch), launch.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ok(launch);
        assertEquals(launcher, shadowOf(m).getNextStartedActivity().getComponent());
    }

    @Test
    public void unsavedNumberOpensWhatsAppChooser() throws Exception {
        MainActivity m = main(false);
        shadowOf(m).clickMenuItem(R.id.whatsAppUnsavedContact);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.phoneNumber)).setText("+15551234567");
        ok(d);
        Intent send = chosen(shadowOf(m).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("smsto:+15551234567", send.getDataString());
        assertEquals("com.whatsapp", send.getPackage());

        shadowOf(m).clickMenuItem(R.id.whatsAppUnsavedContact);
        // Confirming with an empty field shows a toast and starts nothing.
        ok(dialog());
        assertEquals("Nothing entered", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void storagePermissionAskedGrantedAndDenied() throws Exception {
        // Storage is denied here, overriding the grant from Host.start.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        put(WA + "a.jpg", "a", 1000);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFirstRun", false).commit();
        // Only create runs, so the permission request made in onCreate can be read before resume.
        ctl = Robolectric.buildActivity(MainActivity.class, Host.launcher(app)).create();
        MainActivity m = ctl.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(m).getLastRequestedPermission();
        assertEquals(10, asked.requestCode);
        ctl.start().postCreate(null).resume().visible();
        // With permission denied, the strip gets no adapter.
        assertNull(((RecyclerView) m.findViewById(R.id.recentView)).getAdapter());
        // A write_permissions intent re-requests the permission using the requestCode extra it
        // carries, 7 here.
        ctl.newIntent(new Intent("write_permissions").putExtra("requestCode", 7));
        assertEquals(7, shadowOf(m).getLastRequestedPermission().requestCode);
        while (shadowOf(m).getNextStartedActivity() != null) ;
        // The pending button asks again with code 10 instead of opening the browser.
        m.findViewById(R.id.pendingButton).performClick();
        assertEquals(10, shadowOf(m).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(m).getNextStartedActivity());

        // Granting code 10 loads the strip.
        m.onRequestPermissionsResult(10, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("a.jpg"), strip(m));
        PreferenceManager.getDefaultSharedPreferences(m).edit().putBoolean("hideMediaFromGallery", true).commit();
        // Turning on hideMediaFromGallery requests the permission with code 4; granting it creates
        // .nomedia in the save folder.
        assertEquals(4, shadowOf(m).getLastRequestedPermission().requestCode);
        m.onRequestPermissionsResult(4, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(ext, "Status Grabber/WhatsApp/.nomedia").exists());

        ShadowActivity.PermissionsRequest last = shadowOf(m).getLastRequestedPermission();
        // The first denial shows the rationale dialog, sends no new request, sets pdb and keeps
        // the activity open.
        m.onRequestPermissionsResult(10, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(m.getString(R.string.permission_rationale), message(dialog()));
        assertTrue(dialog().isShowing());
        assertSame(last, shadowOf(m).getLastRequestedPermission());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(m).getBoolean("pdb", false));
        assertFalse(m.isFinishing());
        // A second denial shows the exit toast and finishes the activity.
        m.onRequestPermissionsResult(10, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(m.getString(R.string.no_permission_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(m.isFinishing());
    }
}
