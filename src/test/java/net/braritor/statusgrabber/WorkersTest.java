/*
 * Checks the app's background jobs: the periodic auto-save and promotion work the home screen
 * enqueues, what each worker does when run once through WorkManager, and the notifications the
 * push service posts. Each test arranges preferences and files on emulated external storage, then
 * starts or tears down MainActivity or runs a worker with run(), and reads the outcome from
 * WorkManager, the shadow notification manager or the files. Auto-save copies statuses from
 * WhatsApp/Media/.Statuses into Status Grabber/WhatsApp and lists the copied names in Status
 * Grabber/.files/whatsapp.txt, so a second run over the same files adds no names and posts no
 * notification.
 */
package net.braritor.statusgrabber;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;

import net.braritor.statusgrabber.activities.MainActivity;
import net.braritor.statusgrabber.services.FCMService;
import net.braritor.statusgrabber.utils.AutoSaveWorker;
import net.braritor.statusgrabber.utils.PromotionalWorker;
import net.braritor.statusgrabber.utils.StatusUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    private Application app;
    private SharedPreferences prefs;
    private ShadowNotificationManager notes;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        ShadowEnvironment.setExternalStorageState("mounted");
        StatusUtils.getPrefs(app).edit().putString("server", "http://127.0.0.1:1").commit();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("isFirstRun", false).commit();
        // Shadow of the notification manager: size() counts the notifications posted, and channels
        // and notifications can be looked up by id or by tag and id.
        notes = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, Host.launcher(app)).setup();
        Host.idle();
        return home;
    }

    private WorkInfo work(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        // Exactly one entry per unique name, so a second enqueue under the same name would fail
        // here.
        assertEquals(1, infos.size());
        return infos.get(0);
    }

    private void run(Class<? extends ListenableWorker> worker) throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(worker);
        WorkManager.getInstance(app).enqueue(request);
        // The state is read right after the main looper idles, so the work must have finished by
        // then; any other end state fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState());
    }

    @Test
    public void periodicWorksEnqueuedOnceWithKeep() throws Exception {
        startMain();
        WorkInfo saver = work("autoSaver"), promo = work("promotionBuy");
        // Starting the home screen again keeps both existing requests, since their ids do not
        // change.
        startMain();
        assertEquals(saver.getId(), work("autoSaver").getId());
        assertEquals(promo.getId(), work("promotionBuy").getId());
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        // Intervals in milliseconds: 20 minutes is 1,200,000 and 3 days is 259,200,000.
        assertEquals(TimeUnit.MINUTES.toMillis(20), wm.getWorkDatabase().workSpecDao().getWorkSpec(saver.getId().toString()).intervalDuration);
        assertEquals(TimeUnit.DAYS.toMillis(3), wm.getWorkDatabase().workSpecDao().getWorkSpec(promo.getId().toString()).intervalDuration);
        assertEquals(0, notes.size());
    }

    @Test
    public void autoSaveCopiesActivatedAppsStatusesAndNotifies() throws Exception {
        // Two apps are activated, but only WhatsApp's status folder is created below.
        prefs.edit().putStringSet("activatedApps", new HashSet<>(Arrays.asList("whatsapp", "dual_messenger_whatsapp"))).commit();
        startMain();
        File root = Environment.getExternalStorageDirectory();
        File statuses = new File(root, "WhatsApp/Media/.Statuses");
        statuses.mkdirs();
        Files.write(new File(statuses, "a.jpg").toPath(), new byte[]{1, 2});
        Files.write(new File(statuses, "b.mp4").toPath(), new byte[]{3});

        // With autoSave off, the worker succeeds without copying or notifying.
        run(AutoSaveWorker.class);
        assertEquals(0, notes.size());
        assertFalse(new File(root, "Status Grabber/WhatsApp").exists());

        prefs.edit().putBoolean("autoSave", true).commit();
        run(AutoSaveWorker.class);
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(new File(root, "Status Grabber/WhatsApp/a.jpg").toPath()));
        assertTrue(new File(root, "Status Grabber/WhatsApp/b.mp4").exists());
        // Both names are listed once each, while the dual-messenger app, whose folder is absent,
        // gets no list file.
        assertEquals(new HashSet<>(Arrays.asList("a.jpg", "b.mp4")),
                new HashSet<>(Files.readAllLines(new File(root, "Status Grabber/.files/whatsapp.txt").toPath())));
        assertFalse(new File(root, "Status Grabber/.files/dual_messenger_whatsapp.txt").exists());
        // Saved statuses raise notification 103 on the "Auto save" channel.
        Notification n = notes.getNotification(103);
        assertEquals("New Statuses Saved", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Auto save", n.getChannelId());

        app.getSystemService(NotificationManager.class).cancelAll();
        run(AutoSaveWorker.class);
        assertEquals(0, notes.size());
        // Over the same two files, a rerun posts no new notification and the list keeps its two
        // lines, so names are not added twice.
        assertEquals(2, Files.readAllLines(new File(root, "Status Grabber/.files/whatsapp.txt").toPath()).size());
        prefs.edit().putStringSet("activatedApps", new HashSet<>(Arrays.asList("dual_messenger_whatsapp"))).commit();
        run(AutoSaveWorker.class);
        // With only the app lacking a status folder activated, nothing is saved and nothing is
        // posted.
        assertEquals(0, notes.size());
    }

    @Test
    public void autoSaveWithoutWritePermissionPostsPermissionNotificationOnly() throws Exception {
        prefs.edit().putBoolean("autoSave", true).putStringSet("activatedApps", Collections.singleton("whatsapp")).commit();
        ActivityController<MainActivity> home = startMain();
        File statuses = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        statuses.mkdirs();
        Files.write(new File(statuses, "a.jpg").toPath(), new byte[]{1});
        // Write access is withdrawn before the home screen goes away, so the save that leaving
        // triggers cannot copy.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.pause().stop().destroy();
        Host.idle();
        // Instead of the save notification, a permission notification posts under tag "Observe"
        // and id 5, with an icon and a channel that exists.
        Notification n = notes.getNotification("Observe", 5);
        assertNotNull(n.getSmallIcon());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));
        assertNull(notes.getNotification(103));
    }

    @Test
    public void leavingHomeScreenWithAutoSaveCopiesNewStatuses() throws Exception {
        prefs.edit().putBoolean("autoSave", true).putStringSet("activatedApps", Collections.singleton("whatsapp")).commit();
        ActivityController<MainActivity> home = startMain();
        File root = Environment.getExternalStorageDirectory();
        File statuses = new File(root, "WhatsApp/Media/.Statuses");
        statuses.mkdirs();
        Files.write(new File(statuses, "c.jpg").toPath(), new byte[]{4});
        // Tearing down the home screen with autoSave on saves statuses without the periodic
        // schedule having to fire.
        home.pause().stop().destroy();
        Host.idle();
        assertArrayEquals(new byte[]{4}, Files.readAllBytes(new File(root, "Status Grabber/WhatsApp/c.jpg").toPath()));
        assertEquals(Arrays.asList("c.jpg"), Files.readAllLines(new File(root, "Status Grabber/.files/whatsapp.txt").toPath()));
    }

    @Test
    public void promotionCreatesChannelsAndPostsSupportNotification() throws Exception {
        run(PromotionalWorker.class);
        Set<String> channels = new HashSet<>();
        for (NotificationChannel c : notes.getNotificationChannels()) channels.add(c.getId());
        // The promotion worker creates all three channels, not only the one it posts on.
        assertEquals(new HashSet<>(Arrays.asList("Support", "Auto save", "Push Notifications")), channels);
        Notification n = notes.getNotification(102);
        assertEquals("Support", n.getChannelId());
        // Sending the content intent starts MainActivity with ACTION_VIEW.
        n.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        // Opened with that intent, the home screen shows the purchase dialog.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.purchaseBtn));
    }

    @Test
    public void pushMessageWithNotificationIsShown() throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The Firebase messaging event resolves to FCMService in the app's manifest.
        assertEquals(FCMService.class.getName(), app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        Bundle data = new Bundle();
        data.putString("from", "12345");
        data.putString("offer", "1");
        service.onMessageReceived(new RemoteMessage(data));
        // A data-only message, without notification keys, posts nothing.
        assertEquals(0, notes.size());

        // The gcm.n. keys give the RemoteMessage a notification payload with this title and body.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "New version");
        data.putString("gcm.n.body", "Statuses load faster");
        service.onMessageReceived(new RemoteMessage(data));
        // The payload appears as notification 104 on the "Push Notifications" channel.
        Notification n = notes.getNotification(104);
        assertEquals("New version", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Statuses load faster", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Push Notifications", n.getChannelId());
    }
}
