/*
 * Static helpers shared across the app for locating, copying and describing saved status media,
 * posting notifications, loading ads and logging. loadSupportedApps parses a list from preferences
 * into the static supportedApps field. getAppName, getAppDirectory and setSelectedApp all read
 * that field, so the list must be loaded before any of them runs. copyFiles passes each source
 * file to copyFile, which checks write permission through ensureWritePermission and writes under
 * the folder returned by getStatusDirectory. Ad loading depends on the purchases list:
 * hasRemovedAds scans it for the remove-ads product, and loadAds uses that answer to decide
 * whether to request ads at all.
 */
package net.braritor.statusgrabber.utils;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.messaging.RemoteMessage;

import app.model.AppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.braritor.statusgrabber.R;
import net.braritor.statusgrabber.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, and shared state lives in the static fields below, so every caller sees
 * the same selected app, app list and purchase state.
 */
public class StatusUtils {

    /**
     * After log adds its prefix, every entry written through this class with TAG is tagged "__k".
     */
    private static final String TAG = "k";
    /**
     * Null until loadSupportedApps runs. getAppName and getAppDirectory iterate it without a null
     * check, so it must be loaded first.
     */
    public static List<AppInfo> supportedApps;
    /**
     * Derived from selectedApp by updateSelectedAppName. It goes stale if selectedApp is assigned
     * directly instead of through setSelectedApp.
     */
    public static String selectedAppName;
    /**
     * Slug of the chosen app, resolved against supportedApps. A slug with no match, or a null
     * slug, falls back to the default status folder, because equalsIgnoreCase(null) is false.
     */
    public static String selectedApp;
    /**
     * Cached result of the last hasRemovedAds call, reset to false at the start of each call.
     */
    public static boolean adsRemoved;
    /**
     * Starts empty, so hasRemovedAds reports no removal until purchases are added. If it is set to
     * null, hasRemovedAds treats that as no purchases.
     */
    public static List<Purchase> purchases = new ArrayList<>();

    /**
     * Overload without a throwable; the four-argument log maps the type string to a priority.
     */
    public static void log(String logType, String tag, String message) {
        log(logType, tag, message, null);
    }

    public static void logDebug(String msg) {
        log("d", TAG, msg);
    }

    /**
     * Posts the support prompt as notification id 102, so a repeat call replaces the earlier
     * notification instead of stacking. The data URI also makes this PendingIntent distinct from
     * the other request-code-0 intents aimed at MainActivity, because intent matching compares
     * data but not extras.
     */
    static void showSupportNotification(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://shop.example/statusgrabber/purchase"));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Support");
        builder.setSmallIcon(R.drawable.status_grabber_notif);
        builder.setContentTitle("Support Status Grabber");
        builder.setContentText("Consider supporting us by rating the app or getting a paid version with no ads and more features");
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setWhen(0L);
        builder.setShowWhen(true);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        // Channels only exist from O on, and the "Support" channel must already have been created
        // by createNotificationChannels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("Support");
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        logDebug("Showing promo notification");
        notificationManagerCompat.notify(102, builder.build());
    }

    /**
     * Posts the auto-save notice as id 103, replacing any earlier one. The flags clear the
     * existing task, so MainActivity starts as a fresh root when the notification is tapped.
     */
    static void showSavedStatusNotification(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Support");
        builder.setSmallIcon(R.drawable.status_grabber_notif);
        builder.setContentTitle("New Statuses Saved");
        builder.setContentText("Some statuses were found and automatically saved for you. You can view them.");
        // The big-text style shows the longer message when the notification is expanded; that
        // message adds how to turn auto-saving off.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        String msg = "Some statuses were found and automatically saved for you. You can view them.\n\nYou can disable automatic saving of statuses in your settings";
        style.bigText(msg);
        builder.setStyle(style);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setWhen(0L);
        builder.setShowWhen(true);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        // On O and later this overrides the "Support" channel passed to the builder; older
        // versions ignore channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("Auto save");
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        logDebug("Showing promo notification");
        notificationManagerCompat.notify(103, builder.build());
    }

    /**
     * Resolves the folder of the currently selected app through getAppDirectory, so supportedApps
     * must be loaded.
     */
    public static File getSelectedAppDirectory(Context context) {
        return getAppDirectory(context, selectedApp);
    }

    /**
     * A null context does nothing. With a connection, both background tasks start, each given the
     * context. Without one, only a non-silent call shows the no-network toast, so background
     * refreshes fail quietly.
     */
    public static void refreshData(Context context, boolean silent) {
        if (context != null) {
            if (isNetworkConnected(context)) {
                new UpdateChecker(silent).execute(context);

                new SupportedAppsFetcher().execute(context);
            } else {
                if (!silent) {
                    showToastFromResource(context, R.string.no_network_update);
                }
            }
        }
    }

    /**
     * Returns false when the connectivity service is missing, when there is no active network, or
     * when that network is not connected.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * For each file that copies, its name is appended as one line to .files/<appSlug>.txt under
     * the status directory, and a "DRAG_SAVED" local broadcast is sent when asked. The broadcast
     * goes once per file, not once per batch. A failed copy leaves the list unchanged, and the
     * loop carries on with the next file. Returns whether any file copied.
     */
    static boolean copyFiles(Context context, File[] files, String appSlug, String appName, boolean sendBroadcast) {
        // Overwritten for each file with copyFile's result. copied becomes true after the first
        // success, stays true, and is what the method returns.
        boolean success;
        boolean copied = false;
        PrintWriter writer = null;
        // One list file per app slug; for example, slug "abc" appends to <status
        // dir>/.files/abc.txt. Opening in append mode keeps names recorded by earlier runs.
        File logFile = new File(getStatusDirectory(context), ".files/" + appSlug + ".txt");

        // The array must not be null. An empty array returns false without touching the list file.
        for (File src : files) {
            // appName doubles as the destination subfolder name inside copyFile.
            success = copyFile(context, appName, src);
            if (success) {
                copied = true;
                log("e", TAG, "doInBackground: Copying was successful", null);
                try {
                    // The writer is closed after each entry, so it is reopened for every copied file
                    writer = new PrintWriter(new FileWriter(logFile, true));
                    writer.println(src.getName());
                    writer.flush();
                    writer.close();
                    log("e", TAG, "doInBackground: Writing the file name " + src.getName() + " into the file " + logFile.getAbsolutePath() + " was successfully completed", null);
                    if (sendBroadcast) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("DRAG_SAVED"));
                        log("e", TAG, "doInBackground: Broadcast sent", null);
                    }
                } catch (IOException e) {
                    log("e", TAG, "doInBackground: Writing the file name into the file " + logFile.getAbsolutePath() + " failed", e);
                }
            } else {
                // Nothing is recorded for the failed file. Only the error state of the writer left
                // from the previous successful entry is logged, if there was one.
                if (writer != null) {
                    log("e", TAG, "doInBackground: The file could not be copied: " + writer.checkError(), null);
                    writer.close();
                }
            }
        }
        return copied;
    }

    /**
     * Copies one file to <status dir>/<destDir>/<name>, overwriting any file of that name. Returns
     * false for directories, when write permission is missing (ensureWritePermission then asks for
     * it), and on any exception, which is printed rather than rethrown.
     */
    private static boolean copyFile(Context context, String destDir, File source) {
        if (source.isDirectory()) return false;
        try {
            // Request code 0 is passed on to MainActivity as an extra in the permission intent.
            if (!ensureWritePermission(context, 0)) {
                return false;
            }
            log("e", TAG, "copyFile: " + source.getAbsolutePath(), null);
            File destFile = new File(getStatusDirectory(context), destDir + "/" + source.getName());
            // Creates the per-app subfolder on first use. The mkdirs result is not checked, so a
            // failure shows up as the FileOutputStream exception below, which makes the method
            // return false.
            if (!destFile.getParentFile().exists()) {
                destFile.getParentFile().mkdirs();
            }
            // try-with-resources closes both streams even when a read or write throws.
            try (FileInputStream inputStream = new FileInputStream(source);
                 FileOutputStream outputStream = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the loop. With a 1 KB buffer, a
                // 2560-byte file takes three reads of 1024, 1024 and 512 bytes.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
            }
            // Carries the source timestamp over, so the saved copy keeps the original time, which
            // buildDetailsHtml later shows as the date received.
            destFile.setLastModified(source.lastModified());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Matches only the lower-cased file name suffix, so "Photo.JPG" counts and file content is
     * never inspected. A null file gives false.
     */
    public static boolean isImageFile(File file) {
        if (file == null) return false;
        String fileName = file.getName().toLowerCase();
        return (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")
                || fileName.endsWith(".png") || fileName.endsWith(".webp")
                || fileName.endsWith(".bmp") || fileName.endsWith(".gif"));
    }

    /**
     * Same suffix test as isImageFile, but for video extensions. A file matching neither list
     * returns false from both.
     */
    public static boolean isVideoFile(File file) {
        if (file == null) return false;
        String fileName = file.getName().toLowerCase();
        return (fileName.endsWith(".mp4") || fileName.endsWith(".3gp")
                || fileName.endsWith(".webm") || fileName.endsWith(".mkv"));
    }

    /**
     * Anything not recognised as video gets the image title, including files with unknown
     * extensions. The OK listener only dismisses the dialog.
     */
    public static void showDetailsDialog(AppCompatActivity activity, File file) {
        DetailsDialogFragment dialog = new DetailsDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", isVideoFile(file) ? "Video Properties" : "Image Properties");
        // Stored as a CharSequence rather than a String, so the bold and underline spans reach the
        // dialog message.
        bundle.putCharSequence("message", buildDetailsHtml(file));
        dialog.setArguments(bundle);
        dialog.setOkListener((dialogInterface, which) -> dialogInterface.dismiss());
        dialog.show(activity.getSupportFragmentManager(), "Details");
    }

    /**
     * Builds the dialog body as HTML. The size comes from formatSize and the date from
     * lastModified in the default locale's date format. Readable, writable and hidden appear as
     * true or false.
     */
    private static Spanned buildDetailsHtml(File file) {
        String text = "<p><b><u> File Name:</u></b><br>" + file.getName() + "</p>"
                + "<p><b><u>File Size:</u></b><br>" + formatSize(file.length()) + " </p>"
                + "<p><b><u>Date Received:</u></b><br>" + SimpleDateFormat.getDateInstance().format(new Date(file.lastModified())) + "</p>"
                + "<p><b><u>Readable:</u></b><br>" + file.canRead() + "</p>"
                + "<p><b><u>Writable:</u></b><br>" + file.canWrite() + "</p>"
                + "<p><b><u>Hidden:</u></b><br>" + file.isHidden() + "</p>";
        // The one-argument fromHtml turns the tags into styled spans.
        return Html.fromHtml(text);
    }

    /**
     * resId must name a string resource; getString throws for an unknown id before any toast is
     * attempted.
     */
    public static void showToastFromResource(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    /**
     * Any failure while creating or showing the toast is swallowed, so callers never see an
     * exception from here.
     */
    public static void showToast(Context context, String msg) {
        try {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Thresholds are decimal powers, divisors are binary powers, and DecimalFormat keeps at most
     * two decimals without trailing zeros. For example, 999 gives "999 B"; 1500 gives 1500/1024 =
     * 1.4648, shown as "1.46 KB"; 1000000 gives 0.9537, shown as "0.95 MB"; a negative size gives
     * "unknown".
     */
    public static String formatSize(long size) {
        String suffix = null;
        double value = size;

        if (size < 0) {
            return "unknown";
        }

        if (size < 1000) {
            suffix = "B"; // bytes
        } else if (size < 1000000) {
            suffix = "KB";
            value = size / 1024d; // convert to KB
        } else if (size < 1000000000) {
            suffix = "MB";
            value = size / 1048576d; // convert to MB
        } else {
            suffix = "GB";
            value = size / 1073741824d; // convert to GB
        }

        // Because of the # pattern, zero decimals are dropped: 2048 bytes gives 2.0, shown as "2
        // KB".
        return new DecimalFormat("#.##").format(value) + " " + suffix;
    }

    /**
     * Each request built here marks a fixed list of devices as test devices. The interstitial
     * listener in loadAds builds a fresh one after every close or failure.
     */
    static AdRequest buildAdRequest() {
        AdRequest.Builder request = new AdRequest.Builder();
        request.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        request.addTestDevice("B7CB499933E347B6");
        request.addTestDevice("44D0FEC9135B62BCC4B8BF1B6C2D9A79");
        request.addTestDevice("2bac81ffa8c499a6");
        request.addTestDevice("E9A864E849DEB6BD");
        return request.build();
    }

    /**
     * Prefixes the tag with "__" and matches the type case-insensitively: "v", "d", "i", "w", "e"
     * and "wtf" map to their Log methods. Any other type leaves priority at 0, which the default
     * branch logs at debug level. For example, log("E", "k", "x", null) calls Log.e("__k", "x",
     * null).
     */
    public static void log(String type, String tag, String message, Throwable cause) {

        tag = "__" + tag;
        int priority = 0;
        // toLowerCase throws on a null type, so callers must always pass one.
        switch (type.toLowerCase()) {
            case "v":
                priority = Log.VERBOSE;
                break;
            case "i":
                priority = Log.INFO;
                break;
            case "w":
                priority = Log.WARN;
                break;
            case "e":
                priority = Log.ERROR;
                break;
            case "d":
                priority = Log.DEBUG;
                break;
            case "wtf":
                priority = Log.ASSERT;
                break;
        }

        switch (priority) {
            case Log.ERROR:
                Log.e(tag, message, cause);
                break;
            case Log.DEBUG:
                Log.d(tag, message, cause);
                break;
            case Log.VERBOSE:
                Log.v(tag, message, cause);
                break;
            case Log.WARN:
                Log.w(tag, message, cause);
                break;
            case Log.INFO:
                Log.i(tag, message, cause);
                break;
            case Log.ASSERT:
                Log.wtf(tag, message, cause);
                break;
            default:
                Log.d(tag, message, cause);
                break;
        }
    }

    /**
     * Reads a JSON array stored under "supported" in the "status_apps" preferences, falling back
     * to a built-in array of six entries. Each element becomes an AppInfo built from its
     * JSONObject.
     */
    public static void loadSupportedApps(Context context) {
        List<AppInfo> list = new ArrayList<>();
        String appsString = getPrefs(context).getString("supported", "[{\"id\":\"1\",\"app_slug\":\"whatsapp_business\",\"app_name\":\"WhatsApp\nBusiness\",\"app_folder\":\"WhatsApp Business\\/Media\\/.Statuses\",\"paid\":\"0\",\"created_at\":\"2019-09-18\n15:54:07\",\"updated_at\":\"2019-09-18 15:54:07\"},{\"id\":\"2\",\"app_slug\":\"gb_whatsapp\",\"app_name\":\"GB\nWhatsApp\",\"app_folder\":\"GBWhatsApp\\/Media\\/.Statuses\",\"paid\":\"0\",\"created_at\":\"2019-09-18\n15:54:07\",\"updated_at\":\"2019-09-18 15:54:07\"},{\"id\":\"3\",\"app_slug\":\"parallel_whatsapp\",\"app_name\":\"WhatsApp (Parallel\nSpace)\",\"app_folder\":\"parallel_intl\\/0\\/WhatsApp\\/Media\\/.Statuses\",\"paid\":\"0\",\"created_at\":\"2019-09-18\n15:55:58\",\"updated_at\":\"2019-09-18 15:55:58\"},{\"id\":\"4\",\"app_slug\":\"parallel_whatsapp_business\",\"app_name\":\"WhatsApp\nBusiness (Parallel Space)\",\"app_folder\":\"parallel_intl\\/0\\/WhatsApp\nBusiness\\/Media\\/.Statuses\",\"paid\":\"0\",\"created_at\":\"2019-09-18 15:55:58\",\"updated_at\":\"2019-09-18\n15:55:58\"},{\"id\":\"5\",\"app_slug\":\"dual_messenger_whatsapp\",\"app_name\":\"WhatsApp (Dual\nMessenger)\",\"app_folder\":\"DualApp\\/WhatsApp\\/Media\\/.Statuses\",\"paid\":\"0\",\"created_at\":\"2019-09-18\n15:59:30\",\"updated_at\":\"2019-09-18\n15:59:30\"},{\"id\":\"6\",\"app_slug\":\"dual_messenger_whatsapp_Business\",\"app_name\":\"WhatsApp Business (Dual\nMessenger)\",\"app_folder\":\"DualApp\\/WhatsApp Business\\/Media\\/.Statuses\",\"paid\":\"0\",\"created_at\":\"2019-09-18\n15:59:30\",\"updated_at\":\"2019-09-18 15:59:30\"}]");
        try {
            JSONArray array = new JSONArray(appsString);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                AppInfo appInfo = new AppInfo(object);
                list.add(appInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Assigned only after the loop finishes, so readers see the old list or the finished new
        // one, never one still being filled.
        supportedApps = list;
    }

    /**
     * Call after supportedApps or selectedApp changes, so the display name matches the current
     * slug.
     */
    public static void updateSelectedAppName() {
        selectedAppName = getAppName(selectedApp);
    }

    /**
     * Matches slugs case-insensitively and returns the first match. No match, including a null
     * slug, returns a fixed default name.
     */
    static String getAppName(String slug) {
        for (AppInfo app : supportedApps) {
            if (app.getAppSlug().equalsIgnoreCase(slug)) {
                return app.getAppName();
            }
        }
        return "WhatsApp";
    }

    /**
     * Holds the fetched supported-app list. This is a separate file from the default preferences
     * that setSelectedApp writes to.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("status_apps", Context.MODE_PRIVATE);
    }

    /**
     * Saves the slug under "statusApp" in the default shared preferences with apply, so the disk
     * write is asynchronous. It then refreshes selectedAppName, which needs supportedApps loaded.
     */
    public static void setSelectedApp(String appSlug, Context context) {
        selectedApp = appSlug;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("statusApp", appSlug).apply();
        updateSelectedAppName();
    }

    /**
     * Scans purchases for the remove-ads product id and caches the answer in adsRemoved. The loop
     * stops at the first match, and an empty list returns false.
     */
    public static boolean hasRemovedAds() {
        logDebug("Checking if ads have been removed");
        adsRemoved = false;
        if (purchases == null) {
            logDebug("Ads not removed: No purchases");
            return false;
        }

        for (Purchase purchase : purchases) {
            logDebug("Purchase: " + purchase.getOrderId() + ": " + purchase.getOriginalJson());
            if ("net.braritor.statusgrabber.remove_ads".equals(purchase.getSku())) {
                adsRemoved = true;
                break;
            }
        }
        logDebug("Ads remvoed: " + adsRemoved);
        return adsRemoved;
    }

    /**
     * If ads were removed, the banner is hidden and nothing loads. Otherwise the banner is shown
     * and AdLoadTask delivers a request asynchronously. The catch covers only this setup, not the
     * listener callbacks that run later.
     */
    public static void loadAds(Context context, final AdView adView, final InterstitialAd interstitial) {
        try {
            // Do not init ads if ads have been removed
            if (hasRemovedAds()) {
                logDebug("Ads have been removed. Not initializing ads");
                adView.setVisibility(View.GONE);
                return;
            } else {
                logDebug("Initializing ads");
                adView.setVisibility(View.VISIBLE);
            }

            AdLoadTask.create(new AdLoadTask.AdLoadListener() {
                @Override
                public void onAdLoaded(AdRequest adRequest) {
                    // A null request leaves both the banner and the interstitial without a load.
                    if (adRequest == null) return;
                    if (adView != null) {
                        adView.loadAd(adRequest);
                        // The banner listener hides the view when there is nothing to show: load
                        // failure, leaving the app and closing hide it, while load and open show
                        // it again.
                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int i) {
                                super.onAdFailedToLoad(i);
                                logDebug("Ad load failed");
                                adView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAdLeftApplication() {
                                super.onAdLeftApplication();
                                logDebug("Ad left app");
                                adView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAdLoaded() {
                                adView.setVisibility(View.VISIBLE);
                                super.onAdLoaded();
                            }

                            @Override
                            public void onAdOpened() {
                                adView.setVisibility(View.VISIBLE);
                                super.onAdOpened();
                            }

                            @Override
                            public void onAdClosed() {
                                logDebug("Ad closed");
                                adView.setVisibility(View.GONE);
                                super.onAdClosed();
                            }
                        });
                    }
                    // The interstitial is optional. After it closes or fails to load, a fresh
                    // request is loaded so an ad is ready for the next show.
                    if (interstitial != null) {
                        interstitial.loadAd(adRequest);
                        interstitial.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                interstitial.loadAd(buildAdRequest());
                            }

                            @Override
                            public void onAdFailedToLoad(int i) {
                                super.onAdFailedToLoad(i);
                                super.onAdClosed();
                                interstitial.loadAd(buildAdRequest());
                            }
                        });
                    }
                }
            }).execute(context);
        } catch (Exception e) {
            log("e", TAG, "requestAd: Error requesting for ad", e);
        }
    }

    /**
     * When external storage is mounted, this is a "Status Grabber" folder at the storage root;
     * otherwise it is the app's own external files directory of the same name. copyFile, copyFiles
     * and copyUriToTempFile all build their paths under this folder.
     */
    public static File getStatusDirectory(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                new File(Environment.getExternalStorageDirectory(), "Status Grabber")
                : context.getExternalFilesDir("Status Grabber");
    }

    /**
     * Streams the Uri's content to the fixed path temp/file_to_split under the status directory,
     * overwriting whatever the previous call left there. Returns the absolute path, or null on any
     * failure, including a missing temp folder (not created here) or a null stream from the
     * resolver.
     */
    public static String copyUriToTempFile(Context context, Uri uri) {
        try {
            File destFile = new File(getStatusDirectory(context), "temp/file_to_split");
            try (InputStream inputStream = context.getContentResolver()
                    .openInputStream(uri);
                 FileOutputStream outputStream = new FileOutputStream(destFile)) {
                // Each read fills up to 1,024,000 bytes; the loop ends when read returns -1.
                byte[] buffer = new byte[1024000];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
            }
            return destFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns "" instead of throwing when the key is absent, so callers cannot tell a missing key
     * from an empty value.
     */
    public static String getJsonString(JSONObject object, String key) {
        try {
            return object.getString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Matches the slug case-insensitively against supportedApps and resolves the first match's
     * folder. No match falls back to the default status path.
     */
    static File getAppDirectory(Context context, String slug) {
        for (AppInfo appInfo : supportedApps) {
            if (appInfo.getAppSlug().equalsIgnoreCase(slug)) {
                return getDirectory(context, appInfo.getAppFolder());
            }
        }

        return getDirectory(context, "WhatsApp/Media/.Statuses");
    }

    /**
     * Makes the same mounted-storage choice as getStatusDirectory, but for any relative path, such
     * as an app_folder from the supported list.
     */
    private static File getDirectory(Context context, String baseDir) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                new File(Environment.getExternalStorageDirectory(), baseDir)
                : context.getExternalFilesDir(baseDir);
    }

    /**
     * From API 23, a missing WRITE_EXTERNAL_STORAGE grant makes this ask for it and return false.
     * The request goes straight to MainActivity when it is active, otherwise through a
     * notification that opens it. Below 23 the grant is given at install time, so this returns
     * true. The request code travels as an intent extra.
     */
    private static boolean ensureWritePermission(Context context, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction("write_permissions");
            intent.putExtra("requestCode", requestCode);
            if (MainActivity.isActive) {
                context.startActivity(intent);
            } else {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Auto save");
                builder.setSmallIcon(R.drawable.status_grabber_notif);
                builder.setContentTitle(context.getString(R.string.default_notif_title));
                builder.setContentText(context.getString(R.string.default_notif_text));
                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(sound);
                // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so
                // the latest requestCode is the one delivered.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.setBigContentTitle(context.getString(R.string.default_notif_title_large));
                style.setSummaryText(context.getString(R.string.default_notif_text_summary));
                style.bigText(context.getString(R.string.default_notif_text_large));
                builder.setStyle(style);
                // Creates the channels first, so on O and later the "Auto save" channel exists
                // before the post.
                createNotificationChannels(context);
                // The tag "Observe" with id 5 makes repeated permission prompts replace one
                // another instead of stacking.
                notificationManager.notify("Observe", 5, builder.build());
            }
            return false;
        }
        return true;
    }

    /**
     * Shows a remote message's title and body as id 104, so a newer push replaces the previous
     * one. The body appears both collapsed and expanded, and tapping just opens MainActivity.
     */
    public static void showPushNotification(Context context, RemoteMessage.Notification notification) {
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Support");
        builder.setSmallIcon(R.drawable.status_grabber_notif);
        builder.setContentTitle(notification.getTitle());
        builder.setContentText(notification.getBody());
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(notification.getBody());
        builder.setStyle(style);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setWhen(0L);
        builder.setShowWhen(true);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("Push Notifications");
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        logDebug("Showing promo notification");
        notificationManagerCompat.notify(104, builder.build());
    }

    /**
     * Creates the three channels the notification methods post to, all at default importance with
     * red lights and vibration. Re-creating an existing channel id keeps the settings the user
     * changed, so this can run repeatedly.
     */
    static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);

            NotificationChannel channel = new NotificationChannel("Support", "Support", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Occassionally shows ratings and purchase info");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);

            channel = new NotificationChannel("Auto save", "Auto save", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Notifies the user anytime some statuses have been automatically saved");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);

            channel = new NotificationChannel("Push Notifications", "Push Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Notifies the user about some important changes, releases and promotions");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Only the title and message come from the arguments Bundle set by showDetailsDialog. The OK
     * listener lives in a field set before show.
     */
    public static class DetailsDialogFragment extends DialogFragment {
        AlertDialog.Builder builder;
        DialogInterface.OnClickListener okListener;
        AlertDialog dialog;

        void setOkListener(DialogInterface.OnClickListener listener) {
            this.okListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // getArguments returns null unless setArguments was called first, as showDetailsDialog
            // does.
            Bundle args = getArguments();

            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(args.getString("title"));
            builder.setMessage(args.getCharSequence("message"));
            // The listener may be null; the positive button of an AlertDialog still closes the
            // dialog in that case.
            builder.setPositiveButton("OK", this.okListener);

            dialog = builder.create();
            return dialog;
        }
    }

}
