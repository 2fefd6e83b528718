/*
 * Exercises the saved-statuses screen against real files in shadow external storage. setUp writes
 * three images and one video with distinct modification times and sizes, and stores prefs that
 * skip the first run and fix a sort order. open() reaches the screen as a user would: it clicks
 * the saved button in MainActivity and builds SavedStatusesActivity from the intent that click
 * starts. The helpers then find each tab's ImagesFragment by the pager's fragment tag and read its
 * grid, adapter and buttons. This lets the tests check tab titles, sort orders, selection state,
 * dialogs, chooser intents and the slideshow timer.
 */
package net.braritor.statusgrabber;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.adapters.MediaActionsAdapter;
import app.ui.ImagesFragment;
import net.braritor.statusgrabber.activities.ImageBrowserActivity;
import net.braritor.statusgrabber.activities.MainActivity;
import net.braritor.statusgrabber.activities.SavedStatusesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SavedStatusesTest {
    private Application app;
    private File dir;
    private SharedPreferences prefs;
    private SavedStatusesActivity activity;
    /**
     * Kept so a test can drive the screen through pause, stop and destroy.
     */
    private ActivityController<SavedStatusesActivity> screen;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(Environment.getExternalStorageDirectory(), "Status Grabber/WhatsApp");
        dir.mkdirs();
        // Times 3, 1, 2, 4 and sizes 20, 10, 30, 5 give each image a different rank by time, by
        // name and by size.
        file("a.jpg", 3, 20);
        file("b.png", 1, 10);
        file("c.jpg", 2, 30);
        file("v.mp4", 4, 5);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The refresh test's expected lists show that order "3" sorts by name ascending, giving
        // a.jpg, b.png, c.jpg.
        prefs.edit().putBoolean("isFirstRun", false).putString("sortOrder", "3").commit();
    }

    @After
    public void tearDown() {
        // The tab(0) check skips the close click when no fragment exists at position 0.
        if (activity != null && tab(0) != null) view(0, R.id.closeButton).performClick();
        Host.stop();
    }

    private void file(String name, long time, int size) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[size]);
        // Scales time to milliseconds, e.g. 3 becomes 300000000, so a larger time means a newer
        // file.
        f.setLastModified(time * 100000000L);
    }

    private void idle() {
        // idleFor advances the looper clock by 100 ms, so posts delayed by up to that long also
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    private void open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Host.launcher(app)).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        main.findViewById(R.id.savedButton).performClick();
        Intent saved = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(SavedStatusesActivity.class, saved).setup();
        activity = screen.get();
        idle();
    }

    private ImagesFragment tab(int pos) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; the result
        // is null for a page that has not been created yet.
        return (ImagesFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos);
    }

    private View view(int pos, int id) {
        return tab(pos).getView().findViewById(id);
    }

    private View item(int pos, int i) {
        RecyclerView grid = (RecyclerView) view(pos, R.id.whatsappGrid);
        // Scrolling first lays out position i, because findViewHolderForAdapterPosition returns
        // null for a row that is not attached.
        grid.scrollToPosition(i);
        idle();
        return grid.findViewHolderForAdapterPosition(i).itemView;
    }

    private String names(int pos) {
        StringBuilder s = new StringBuilder();
        // Reads the adapter's files list, so the names come out space-separated in the order the
        // adapter holds them.
        for (File f : ((MediaActionsAdapter) ((RecyclerView) view(pos, R.id.whatsappGrid)).getAdapter()).files) s.append(f.getName()).append(' ');
        return s.toString().trim();
    }

    private String tabText(int pos) {
        return ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(pos).getText().toString();
    }

    private String enabled() {
        String s = "";
        int[] ids = {R.id.selectAllButton, R.id.detailsButton, R.id.renameButton, R.id.shareButton, R.id.useImageAsButton, R.id.deleteButton};
        // Builds one digit per button in the order listed above; e.g. "100101" means select all,
        // share and delete are enabled.
        for (int id : ids) s += view(0, id).isEnabled() ? "1" : "0";
        return s;
    }

    private Intent chosen(String action) {
        // Expects the next started activity to be a chooser, and returns the intent it wraps.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, target.getAction());
        return target;
    }

    private void assertUri(Uri uri, String name) {
        // Files are shared through URIs whose authority is the package name and whose path ends in
        // the file name.
        assertEquals("net.braritor.statusgrabber", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/" + name));
    }

    private void longPress(int... items) {
        for (int i : items) item(0, i).performLongClick();
        idle();
    }

    private void click(int id) {
        view(0, id).performClick();
        idle();
    }

    @Test
    public void tabsListSortedFilesInColumnsAndRefresh() throws Exception {
        prefs.edit().putString("spanCount", "2").commit();
        open();
        assertEquals("Images (3)", tabText(0));
        assertEquals("Videos (1)", tabText(1));
        assertEquals("v.mp4", names(1));
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) view(0, R.id.whatsappGrid)).getLayoutManager()).getSpanCount());
        // Here the animation container shows; listRowsHaveTheirOwnActions sets activateSlideshow
        // false and sees it gone.
        assertEquals(View.VISIBLE, view(0, R.id.animationContainer).getVisibility());
        assertEquals(View.GONE, view(1, R.id.appBar).getVisibility());

        // d.gif (time 5, size 1) is added after open(), so it appears only after a refresh; it is
        // both the newest and the smallest file.
        file("d.gif", 5, 1);
        // Times are a 3, b 1, c 2, d 5 and sizes are a 20, b 10, c 30, d 1. So orders 1 to 6 are
        // newest first, oldest first, name ascending, name descending, largest first and smallest
        // first.
        String[] orders = {"d.gif a.jpg c.jpg b.png", "b.png c.jpg a.jpg d.gif", "a.jpg b.png c.jpg d.gif",
                "d.gif c.jpg b.png a.jpg", "c.jpg a.jpg b.png d.gif", "d.gif b.png a.jpg c.jpg"};
        for (int i = 0; i < 6; i++) {
            prefs.edit().putString("sortOrder", "" + (i + 1)).commit();
            // Each refresh must pick up the sortOrder that was just committed.
            shadowOf(activity).clickMenuItem(R.id.action_refresh);
            assertEquals(orders[i], names(0));
        }
        assertEquals("Images (4)", tabText(0));
        assertEquals(app.getString(R.string.refresh_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectionTogglesButtonsAndBackClearsIt() {
        open();
        assertEquals(View.GONE, view(0, R.id.actionsPanel).getVisibility());
        longPress(0);
        assertEquals(View.VISIBLE, view(0, R.id.actionsPanel).getVisibility());
        assertEquals(View.VISIBLE, item(0, 0).findViewById(R.id.selectionView).getVisibility());
        // With one item selected, all six buttons are enabled.
        assertEquals("111111", enabled());
        item(0, 2).performClick();
        // Tapping item 2 during a selection adds it; with two items selected, details, rename and
        // set-as turn off.
        assertEquals("100101", enabled());
        // With part of the list selected, select all selects all three; pressing it again clears
        // the selection and hides each overlay.
        click(R.id.selectAllButton);
        assertEquals(3, tab(0).selections.size());
        click(R.id.selectAllButton);
        assertEquals("100000", enabled());
        assertEquals(View.GONE, item(0, 0).findViewById(R.id.selectionView).getVisibility());

        longPress(1);
        // The first back press only ends the selection; the second one finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(tab(0).isSelectionInProgress());
        assertEquals(View.GONE, view(0, R.id.actionsPanel).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteAsksThenDeletesAndRenameKeepsExtension() {
        open();
        // Under name order, positions 0 and 1 are a.jpg and b.png.
        longPress(0, 1);
        click(R.id.deleteButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getResources().getQuantityString(R.plurals.delete_message, 2, 2), message(dialog));
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        assertFalse(new File(dir, "a.jpg").exists());
        assertFalse(new File(dir, "b.png").exists());
        assertEquals("Images (1)", tabText(0));

        // Only c.jpg remains, at position 0.
        longPress(0);
        click(R.id.renameButton);
        dialog = ShadowDialog.getLatestDialog();
        EditText name = findEditText(dialog.getWindow().getDecorView());
        // The rename field shows the name without its extension, and the saved name gets ".jpg"
        // back.
        assertEquals("c", name.getText().toString());
        name.setText("new");
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(new File(dir, "new.jpg").exists());
        assertEquals("new.jpg", names(0));
    }

    @Test
    public void slideshowStopsWithItsScreenAndSkipsAnEmptyList() throws Exception {
        open();
        // Reads the fragment's private timer to see whether destroying the screen cancelled it.
        Field field = ImagesFragment.class.getDeclaredField("slideshowTimer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(tab(0));
        screen.pause().stop().destroy();
        // java.util.Timer.schedule throws IllegalStateException once the timer has been cancelled.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {}
        }, 1000));

        open();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Timer tasks run on their own thread, so an exception there reaches the default handler
        // rather than the test.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
        longPress(0);
        click(R.id.selectAllButton);
        click(R.id.deleteButton);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Deleting every image leaves the slideshow with an empty list.
        idle();
        assertEquals("Images (0)", tabText(0));
        // Real time must pass here, because idling the looper does not drive the timer thread.
        Thread.sleep(5500);
        // Restored before the assert, so a failure does not leave the handler replaced.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertNull(crash.get());
    }

    private String message(Dialog d) {
        return ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Depth-first search of the view tree; returns the first EditText found, or null.
     */
    private EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    @Test
    public void shareDetailsAndSetAsActOnSelection() {
        open();
        longPress(1);
        click(R.id.shareButton);
        Intent send = chosen(Intent.ACTION_SEND);
        // A single selection shares with ACTION_SEND and one stream URI.
        assertEquals("image/*", send.getType());
        assertUri(send.getParcelableExtra(Intent.EXTRA_STREAM), "b.png");

        click(R.id.useImageAsButton);
        assertUri(chosen(Intent.ACTION_ATTACH_DATA).getData(), "b.png");

        click(R.id.detailsButton);
        // Details shows as a DialogFragment tagged "Details", and its message names the file.
        DialogFragment details = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Details");
        assertTrue(details.getDialog().isShowing());
        assertTrue(message(details.getDialog()).contains("b.png"));

        // Adding c.jpg makes two selections, so sharing switches to ACTION_SEND_MULTIPLE.
        longPress(2);
        click(R.id.shareButton);
        ArrayList<Uri> uris = chosen(Intent.ACTION_SEND_MULTIPLE).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());

        // Puts all four files, the video included, into the images tab.
        tab(0).setFiles(dir.listFiles());
        click(R.id.selectAllButton);
        click(R.id.shareButton);
        Intent images = chosen(Intent.ACTION_SEND_MULTIPLE);
        assertEquals("image/*", images.getType());
        assertEquals(3, images.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals("video/*", chosen(Intent.ACTION_SEND_MULTIPLE).getType());
    }

    @Test
    public void listRowsHaveTheirOwnActions() {
        // spanCount "1" shows rows that have their own share, set-as, repost and delete buttons.
        prefs.edit().putString("spanCount", "1").putBoolean("activateSlideshow", false).commit();
        open();
        assertEquals(View.GONE, view(0, R.id.animationContainer).getVisibility());
        item(0, 1).findViewById(R.id.share).performClick();
        assertUri(chosen(Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM), "b.png");
        item(0, 1).findViewById(R.id.useImageAs).performClick();
        assertUri(chosen(Intent.ACTION_ATTACH_DATA).getData(), "b.png");
        item(0, 1).findViewById(R.id.repost).performClick();
        Intent repost = chosen(Intent.ACTION_SEND);
        // Repost aims the send intent at a fixed package.
        assertEquals("com.whatsapp", repost.getPackage());
        assertUri(repost.getParcelableExtra(Intent.EXTRA_STREAM), "b.png");

        // The row delete is checked with no dialog clicked, and both the tab count and the list
        // drop b.png.
        item(0, 1).findViewById(R.id.delete).performClick();
        idle();
        assertFalse(new File(dir, "b.png").exists());
        assertEquals("Images (2)", tabText(0));
        assertEquals("a.jpg c.jpg", names(0));
    }

    @Test
    public void tapOpensBrowserAtIndexOrExternalViewers() {
        open();
        item(0, 2).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageBrowserActivity.class.getName(), browse.getComponent().getClassName());
        ImageBrowserActivity browser = Robolectric.buildActivity(ImageBrowserActivity.class, browse).setup().get();
        // Tapping position 2 opens the browser at index 2, with three entries in its files list.
        assertEquals(2, ((ViewPager) browser.findViewById(R.id.imagePager)).getCurrentItem());
        assertEquals(3, browse.getStringArrayListExtra("files").size());

        // With openImagesExternally set, taps start ACTION_VIEW instead, typed by the tab they
        // come from.
        prefs.edit().putBoolean("openImagesExternally", true).commit();
        item(0, 0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertUri(view.getData(), "a.jpg");

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        item(1, 0).performClick();
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", view.getType());
        assertUri(view.getData(), "v.mp4");
    }
}
