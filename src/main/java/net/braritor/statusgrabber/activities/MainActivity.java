/*
 * Shows the selected app's statuses whose names are not yet listed in that app's record file,
 * newest first, and lets the user open them, drag them onto the save target, or page through all
 * of them in ImageBrowserActivity. Picking an app in the drawer changes the StatusUtils selection
 * and reloads the list. onCreate wires the views, schedules the auto-save and promotion workers
 * and loads ads. Each onResume reloads the rewarded ads, refreshes the list and registers the
 * receivers for a finished drag save and for a change in ad removal. The list is only built once
 * storage permission is held.
 */
package net.braritor.statusgrabber.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;


import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.material.navigation.NavigationView;

import app.ads.AdLoadListener;
import app.ads.RewardedAdListener;
import app.ads.VideoSplitRewardListener;
import app.adapters.CircularThumbnailAdapter;
import app.adapters.NavigationAdapter;
import app.model.AppInfo;
import app.model.MediaItem;
import app.receiver.ActionReceiver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.braritor.statusgrabber.R;
import net.braritor.statusgrabber.applications.StatusGrabber;
import net.braritor.statusgrabber.utils.AutoSaveWorker;
import net.braritor.statusgrabber.utils.BillingManager;
import net.braritor.statusgrabber.utils.PromotionalWorker;
import net.braritor.statusgrabber.utils.StatusUtils;
import net.braritor.statusgrabber.views.DragDropListener;
import net.braritor.statusgrabber.views.DrawableShadowBuilder;

/**
 * Home screen. It lists the selected app's statuses that have not been saved yet, hosts the drawer
 * that switches between status apps, and runs the ad, purchase and storage-permission flows.
 * Receivers are registered in onResume and unregistered in onPause; the preference listeners,
 * registered in onResume, stay until onDestroy so that changes made in Settings reach them.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Static flag set true in onCreate and cleared in onDestroy, readable by other classes.
     */
    public static boolean isActive;
    private AdView adView;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private BroadcastReceiver dragReceiver;
    private View emptyView;
    /**
     * Exit ad: its listener, set in initAds, finishes the activity when the ad is closed, and
     * onBackPressed picks it for most ad-showing exits.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Rewarded exit ad, shown instead of the interstitial on the remaining share of ad-showing
     * exits.
     */
    private RewardedAd mRewardedVideoAd;
    /**
     * Replaced with a fresh load on every onResume; the video-splitting drawer entry shows it when
     * it is loaded.
     */
    private RewardedAd videoToStatusAd;
    /**
     * Rewarded ad offered from the purchase dialog for paid status apps; it is also replaced on
     * every onResume.
     */
    private RewardedAd paidAppAd;
    private VideoSplitRewardListener videoHelper;
    /**
     * Reward callback for paidAppAd; it receives the adapter and the app slug through setPending
     * before the paid-mode purchase dialog opens.
     */
    private RewardedAdListener paidAppHelper;
    private BroadcastReceiver adsReceiver;
    /**
     * Both listeners are created and registered once, in the first onResume, and removed only in
     * onDestroy, so they keep reacting while another activity such as Settings is in front.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private SharedPreferences.OnSharedPreferenceChangeListener activatedAppsListener;
    private final String logTag = MainActivity.class.getSimpleName();
    private ImageView saveDropImage;
    private Button pendingButton;
    /**
     * Null until setupRecentList runs, which needs storage permission; refreshPendingList and the
     * pending button both check for this.
     */
    private CircularThumbnailAdapter recentAdapter;
    private RecyclerView recentList;
    private ListView navigationList;

    /**
     * Reloads the pending files into the existing adapter and toggles the empty view and the
     * pending button; before the adapter exists only those views and the title change. The title
     * is reset because the selected app may have changed since the last call.
     */
    private void refreshPendingList() {
        ArrayList<File> files = loadPendingFiles();
        if (files == null || files.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            pendingButton.setEnabled(false);
        } else {
            emptyView.setVisibility(View.GONE);
            pendingButton.setEnabled(true);
        }

        if (recentAdapter != null) {
            // The adapter's list is swapped in place rather than rebuilt, so the RecyclerView
            // keeps its adapter and its click listeners.
            recentAdapter.files = files;
            recentAdapter.notifyDataSetChanged();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(StatusUtils.selectedAppName);
        }
    }

    /**
     * Builds the pending list: every file in the selected app's directory whose name is not a
     * whole line of .files/<selectedApp>.txt in the status directory. Example: a directory holding
     * a.jpg and b.mp4 and a record file with the single line a.jpg yields [b.mp4].
     */
    private ArrayList<File> loadPendingFiles() {
        File defaultPath = new File(StatusUtils.getStatusDirectory(this), ".files/" + StatusUtils.selectedApp + ".txt");
        ArrayList<File> filesToShow = new ArrayList<>();

        ArrayList<String> alreadyDownloaded = new ArrayList<>();
        try {
            Scanner scanner = new Scanner(defaultPath);
            while (scanner.hasNextLine()) {
                alreadyDownloaded.add(scanner.nextLine());
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            StatusUtils.log("e", logTag, "Could not find list of already downloaded files", e);

            defaultPath.getParentFile().mkdirs();
        }

        try {
            //get all current files
            File[] files = StatusUtils.getSelectedAppDirectory(this).listFiles();
            // listFiles returns null when the directory does not exist or cannot be read, which
            // gives an empty pending list.
            if (files == null) {
                return new ArrayList<>();
            }
            for (File file : files) {
                if (!alreadyDownloaded.contains(file.getName())) {
                    filesToShow.add(file);
                }
            }

            //sort newest first, ties by name in descending order
            Collections.sort(filesToShow, (o1, o2) -> {
                // Example: two files with equal times, a.jpg and b.jpg, sort as b.jpg then a.jpg;
                // otherwise the file with the later lastModified comes first.
                if (o1.lastModified() == o2.lastModified()) {
                    return o2.getName().compareTo(o1.getName());
                }

                return o1.lastModified() > o2.lastModified() ? -1 : 1;
            });
        } catch (Exception e) {
            // Any failure while listing or sorting yields an empty list, so this method never
            // returns null.
            e.printStackTrace();
            return new ArrayList<>();
        }

        return filesToShow;
    }

    /**
     * Opens the purchase dialog when the activity was started with a VIEW intent whose URI has
     * "purchase" as its second path segment; a path /a/purchase splits into [a, purchase] and
     * matches. It runs from onCreate before the content view is set.
     */
    private void handlePurchaseIntent() {
        Intent purchaseIntent = getIntent();
        if (purchaseIntent == null)
            return;

        if (Intent.ACTION_VIEW.equals(purchaseIntent.getAction())) {
            Uri data = purchaseIntent.getData();
            if (data == null)
                return;

            List<String> segments = data.getPathSegments();
            if (segments.size() >= 2 && "purchase".equals(segments.get(1))) {
                openPurchaseDialog();
            }
        }
    }

    /**
     * Creates the interstitial, the exit rewarded ad and the two reward callbacks, replacing any
     * earlier ones. It runs at the end of onCreate and again each time the ad-removal broadcast
     * reports that ads are still present.
     */
    private void initAds() {
        StatusUtils.logDebug("Starting interstitial and rewarded videos");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Closing the interstitial ends the activity, because it is only shown from
                // onBackPressed in place of the normal back action.
                finish();
            }
        });

        mRewardedVideoAd = new RewardedAd(this, "YOUR_EXIT_REWARDED_AD_UNIT_ID");
        // Loaded without a load callback; onBackPressed checks isLoaded before showing it.
        mRewardedVideoAd.loadAd(new AdRequest.Builder().build(), null);

        videoHelper = new VideoSplitRewardListener(this);

        paidAppHelper = new RewardedAdListener(this);
    }

    /**
     * Builds the horizontal thumbnail list and its handlers. It is called from onCreate when
     * permission is already held, or from onRequestPermissionsResult with code 10; each call makes
     * a new adapter.
     */
    private void setupRecentList() {
        ArrayList<File> files = loadPendingFiles();

        if (files == null || files.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            pendingButton.setEnabled(false);
        } else {
            emptyView.setVisibility(View.GONE);
            pendingButton.setEnabled(true);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        linearLayoutManager.setReverseLayout(false);
        recentList.setLayoutManager(linearLayoutManager);
        recentAdapter = new CircularThumbnailAdapter(this, files);
        recentList.setAdapter(recentAdapter);

        // A tap opens an image in ImageBrowserActivity at the tapped position among all pending
        // files, unless openImagesExternally is on; videos always go to an external viewer. Files
        // that are neither image nor video get no action.
        recentAdapter.setOnItemClickListener((view, position) -> {
            File file = recentAdapter.getItem(position);

            ArrayList<String> fileNames = new ArrayList<>();

            Bundle data = new Bundle();

            for (File f : recentAdapter.files) {
                fileNames.add(f.getAbsolutePath());
            }

            data.putStringArrayList("files", fileNames);
            data.putBoolean("pending", true);
            data.putInt("startIndex", position);
            Intent browserIntent = new Intent(this, ImageBrowserActivity.class);
            browserIntent.putExtras(data);

            Intent viewIntent = new Intent();
            viewIntent.setAction(Intent.ACTION_VIEW);
            Uri uri = FileProvider.getUriForFile(this, "net.braritor.statusgrabber", file);
            // The read grant lets the receiving app open the content URI that the app's
            // FileProvider built for this file.
            viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (StatusUtils.isImageFile(file)) {
                if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("openImagesExternally", false)) {
                    startActivity(browserIntent);
                } else {
                    viewIntent.setDataAndType(uri, "image/*");
                    startActivity(viewIntent);
                }
            } else if (StatusUtils.isVideoFile(file)) {
                viewIntent.setDataAndType(uri, "video/*");
                startActivity(viewIntent);
            }

        });

        // A long press starts a drag whose ClipData carries the file's absolute path as plain
        // text; saveDropImage carries the DragDropListener that receives the drop. Returning true
        // consumes the long press, so no tap follows it.
        recentAdapter.setOnItemLongClickListener((view, position) -> {

            try {
                ClipData.Item item = new ClipData.Item(recentAdapter.getItem(position).getAbsolutePath());
                // The dragged item carries the file path as plain text
                String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                ClipData dragData = new ClipData("Dragging", clipDescription, item);

                ImageView imageThumbnailView = view.findViewById(R.id.imageThumbnail);

                // Instantiates the drag shadow builder.
                DrawableShadowBuilder myShadow = new DrawableShadowBuilder(view, imageThumbnailView.getDrawable());
                view.startDrag(dragData, myShadow, null, 0);
            } catch (Exception e) {
                // Drag failures are logged and sent to Crashlytics instead of crashing the list.
                Crashlytics.log(Log.ERROR, "Caught crash while dragging", e.getMessage());
                StatusUtils.log("e", logTag, "onLongClick: Dragging Error: ", e);
                Crashlytics.logException(e);
            }
            return true;
        });
    }


    /**
     * Shows the purchase dialog in its plain form, without the paid-app ad option.
     */
    private void openPurchaseDialog() {
        showPurchaseDialog(false);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise, when ads are not removed and this is the
        // task's root activity, the showEntryExitAd counter decides whether this exit shows an ad:
        // the stored value is read, then stored again plus one.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START, true);
            drawerToggle.syncState();
            return;
        }

        if (!StatusUtils.hasRemovedAds() && isTaskRoot()) {
            int showCount = PreferenceManager.getDefaultSharedPreferences(this).getInt("showEntryExitAd", 1);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("showEntryExitAd", showCount + 1).apply();

            // Every second exit shows an ad, mostly the interstitial
            if (showCount % 2 == 0) {
                // About 80 percent of ad exits try the interstitial and the rest try the rewarded
                // ad; if the chosen ad is not loaded, the activity simply finishes. Either ad
                // finishes the activity when it is closed.
                if (Math.random() < 0.8) {
                    if ((mInterstitialAd != null && mInterstitialAd.isLoaded())) {
                        mInterstitialAd.show();
                    } else {
                        finish();
                    }
                } else {
                    if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
                        mRewardedVideoAd.show(this, new RewardedAdCallback() {
                            @Override
                            public void onRewardedAdClosed() {
                                finish();
                            }

                            @Override
                            public void onUserEarnedReward(RewardItem reward) {
                            }
                        });
                    } else {
                        finish();
                    }
                }

                // Returning here skips super.onBackPressed, because finishing is left to the ad
                // callbacks or to the finish calls above.
                return;
            }
        }
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        isActive = true;

        // The selection is restored before anything reads StatusUtils.selectedApp, such as the
        // title and the pending list.
        StatusUtils.selectedApp = PreferenceManager.getDefaultSharedPreferences(this).getString("statusApp", "whatsapp");
        StatusUtils.updateSelectedAppName();

        handlePurchaseIntent();

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(StatusUtils.selectedAppName);
        }

        TextView badgeView = this.findViewById(R.id.badge);
        badgeView.setVisibility(View.GONE);

        // These views are looked up before requestStoragePermission, because setupRecentList uses
        // them when permission is already held.
        recentList = findViewById(R.id.recentView);
        emptyView = findViewById(R.id.noImageContainer);
        pendingButton = findViewById(R.id.pendingButton);

        //check permissions
        if (requestStoragePermission(10)) {
            // Without permission, the list is built later by onRequestPermissionsResult with code
            // 10.
            setupRecentList();
        }

        Button savedButton = findViewById(R.id.savedButton);
        Button usageButton = findViewById(R.id.usageButton);

        saveDropImage = findViewById(R.id.saveImage);

        saveDropImage.setOnDragListener(new DragDropListener(this));


        // Registered with LocalBroadcastManager for DRAG_SAVED in onResume. On receipt it reloads
        // the pending list, which drops any file now named in the record file, and shows a toast.
        dragReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StatusUtils.log("e", logTag, "onReceive: DRAG done refreshing", null);
                //refresh the list of pending files
                runOnUiThread(() -> {
                    refreshPendingList();
                    StatusUtils.showToast(MainActivity.this, "Saved");
                });
            }
        };

        StatusGrabber application = (StatusGrabber) getApplication();
        // The billing manager is kept on the application object, where startPurchase reads it.
        application.billingManager = BillingManager.getInstance(this, application);

        pendingButton.setOnClickListener(v -> {
            if (recentAdapter == null || recentAdapter.files == null) {
                // Before permission is granted the adapter does not exist, so a tap asks for
                // permission again instead of opening the browser.
                requestStoragePermission(10);

                return;
            }

            ArrayList<String> fileNames = new ArrayList<>();

            Bundle data = new Bundle();

            for (File f : recentAdapter.files) {
                fileNames.add(f.getAbsolutePath());
            }

            data.putStringArrayList("files", fileNames);
            data.putBoolean("pending", true);
            data.putInt("startIndex", 0);
            Intent browserIntent = new Intent(this, ImageBrowserActivity.class);
            browserIntent.putExtras(data);

            startActivity(browserIntent);
        });

        savedButton.setOnClickListener(v -> startActivity(new Intent(this, SavedStatusesActivity.class)));

        usageButton.setOnClickListener(v -> startActivity(new Intent(this, HelpActivity.class)));


        // A launch carrying the write_permissions action asks for storage permission with the
        // request code from its extras.
        if ("write_permissions".equals(getIntent().getAction())) {
            handleWritePermissionIntent(getIntent());
        }

        mDrawerLayout = findViewById(R.id.drawer_layout);

        drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);

        // syncState draws the toggle icon to match the drawer's current state, and the listener
        // keeps it in step afterwards.
        drawerToggle.syncState();
        mDrawerLayout.addDrawerListener(drawerToggle);

        NavigationView navigationView = findViewById(R.id.navigation);

        LinearLayout header = navigationView.findViewById(R.id.header);
        header.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.braritor.statusgrabber"))));

        navigationList = navigationView.findViewById(R.id.navigationList);


        // The adapter is stored on the application, so onItemClick and the activatedApps listener
        // use and replace the same instance.
        application.navigationAdapter = new NavigationAdapter(MainActivity.this);

        navigationList.setAdapter(application.navigationAdapter);

        navigationList.setOnItemClickListener(this);


        // Unique periodic work with KEEP leaves an already scheduled job of the same name
        // untouched, so creating this activity again does not restart the 20-minute or 3-day
        // timers.
        PeriodicWorkRequest mWorkRequest = new PeriodicWorkRequest.Builder(AutoSaveWorker.class, 20, TimeUnit.MINUTES)
                .build();

        WorkManager.getInstance(this).enqueueUniquePeriodicWork("autoSaver",
                ExistingPeriodicWorkPolicy.KEEP,
                mWorkRequest);

        mWorkRequest = new PeriodicWorkRequest.Builder(PromotionalWorker.class, 3, TimeUnit.DAYS)
                .build();


        WorkManager.getInstance(this).enqueueUniquePeriodicWork("promotionBuy",
                ExistingPeriodicWorkPolicy.KEEP,
                mWorkRequest);

        // On the first run only: open the intro, seed activatedApps with five default app slugs,
        // and run the tutorial over this screen.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isFirstRun", true)) {
            startActivity(new Intent(this, IntroActivity.class));
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("isFirstRun", false);

            Set<String> activatedApps = new HashSet<>();

            activatedApps.add("whatsapp");
            activatedApps.add("gb_whatsapp");
            activatedApps.add("whatsapp_business");
            activatedApps.add("parallel_whatsapp");
            activatedApps.add("dual_messenger_whatsapp");

            editor.putStringSet("activatedApps", activatedApps);
            editor.apply();

            showTutorial(savedButton, usageButton);
        }

        StatusUtils.refreshData(this, true);

        adView = findViewById(R.id.adView);

        // Runs whenever ADS_REMOVED_STATUS_CHANGED arrives while this activity is resumed. With
        // ads present it counts in launchCount; when the stored count is 5 or more, it shows the
        // purchase dialog and resets the count to 0. Starting from 0, the first five broadcasts
        // raise the count to 5 and the sixth shows the dialog.
        adsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final boolean removeAds = StatusUtils.hasRemovedAds();
                StatusUtils.logDebug("Ads removal status updated: " + removeAds);

                runOnUiThread(() -> {

                    int launchCount = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getInt("launchCount", 0);


                    if (!removeAds) {
                        if (launchCount >= 5) {
                            openPurchaseDialog();
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putInt("launchCount", 0).apply();
                        } else {
                            launchCount++;
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putInt("launchCount", launchCount).apply();
                            StatusUtils.logDebug("Setting launch count to " + launchCount);

                            for (AppInfo supportedApp : StatusUtils.supportedApps) {
                                // If the selected app is a paid one, the paid-app purchase dialog
                                // is shown at most once per calendar day.
                                if (supportedApp.getAppSlug().equalsIgnoreCase(StatusUtils.selectedApp) && supportedApp.isPaid()) {
                                    //show the paid app dialog at most once a day
                                    long paidAppAdShownDay = androidx.preference.PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getLong("paidAppAdShownDay", 0);

                                    Calendar now = Calendar.getInstance();

                                    // now becomes today's midnight, and the dialog shows when the
                                    // last shown time is before it. Example: shown yesterday at
                                    // 22:00, midnight today is after that, so it shows; shown
                                    // today at 08:00, it is not, so it is skipped. The default of
                                    // 0 lies before any midnight, so the first check shows it.
                                    now.set(Calendar.HOUR_OF_DAY, 0);
                                    now.set(Calendar.MINUTE, 0);
                                    now.set(Calendar.SECOND, 0);

                                    Calendar paidAppAdShownDayCalendar = Calendar.getInstance();
                                    paidAppAdShownDayCalendar.setTimeInMillis(paidAppAdShownDay);

                                    if (now.after(paidAppAdShownDayCalendar)) {
                                        showPurchaseDialog(true);
                                        androidx.preference.PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putLong("paidAppAdShownDay", System.currentTimeMillis()).apply();
                                    } else {
                                        StatusUtils.logDebug("Ad already shown today");
                                    }
                                }
                            }
                        }
                    }

                    if (!removeAds) {
                        StatusUtils.logDebug("Ads have not been removed");
                        // A fresh set of ads is loaded each time ads are reported as still
                        // present.
                        initAds();
                    } else {
                        StatusUtils.logDebug("Ads have been removed");
                    }
                    // This runs for both outcomes. The interstitial is not passed on, so its
                    // listener stays the one from initAds that finishes the activity.
                    StatusUtils.loadAds(MainActivity.this, adView, null);
                    adView.setVisibility((removeAds) ? View.GONE : View.VISIBLE);
                });
            }
        };

        // initAds runs here whether or not ads are removed, so the exit interstitial exists before
        // any ad-status broadcast; onBackPressed still checks hasRemovedAds before showing it.
        initAds();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.whatsapp_number, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Clears isActive and the preference listeners and destroys the banner. When autoSave is
        // on, it also sends the explicit copy action to ActionReceiver.
        super.onDestroy();
        StatusUtils.logDebug("Destroying");
        isActive = false;
        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).unregisterOnSharedPreferenceChangeListener(activatedAppsListener);
        if (adView != null) {
            adView.destroy();
        }
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autoSave", false)) {
            return;
        }

        Intent alarmIntent = new Intent("copy");
        alarmIntent.setClass(this, ActionReceiver.class);
        sendBroadcast(alarmIntent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Drawer taps are routed by item id. Ids matching the listed resource ids run fixed
        // actions, and any other id falls to the default branch, which treats the row as a status
        // app. The drawer closes after every case.
        StatusUtils.logDebug("Item clicked: " + id);
        StatusGrabber app = (StatusGrabber) getApplication();
        NavigationAdapter adapter = app.navigationAdapter;

        switch ((int) id) {
            case R.id.whatsapp:
                selectApp(adapter, "whatsapp");
                break;
            case R.id.status_apps:

                Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
                settings.putExtra("targetPreference", "activatedApps");
                startActivity(settings);
                break;
            case R.id.rate:
                try {
                    // The store app's market link is tried first; if no app can handle it, the web
                    // page opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.braritor.statusgrabber")));
                } catch (ActivityNotFoundException a) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.braritor.statusgrabber")));
                }
                break;
            case R.id.share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_string, getString(R.string.app_name), "https://play.google.com/store/apps/details?id=net.braritor.statusgrabber"));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject, getString(R.string.app_name)));
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_app, getString(R.string.app_name))));
                break;
            case R.id.about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.gopro:
                startPurchase(app);
                break;
            case R.id.vid_to_status:
                // Each tap on this entry is counted in vidToStatus. Without removed ads and with
                // the rewarded ad loaded, the ad is shown with videoHelper as its callback;
                // otherwise VideoToStatusActivity opens directly.
                int clicks = PreferenceManager.getDefaultSharedPreferences(this).getInt("vidToStatus", 0);
                clicks++;
                StatusUtils.log("e", logTag, "onItemClick: Clicks on badged item" + clicks, null);
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("vidToStatus", clicks).apply();

                if (!StatusUtils.hasRemovedAds() && videoToStatusAd != null && videoToStatusAd.isLoaded()) {
                    videoToStatusAd.show(this, videoHelper);
                } else {
                    startActivity(new Intent(this, VideoToStatusActivity.class));
                }
                break;
            case R.id.findWords:

                showInstallDialog(R.drawable.ic_android_black_24dp, R.string.find_words, R.string.find_words_message, R.string.find_words_store);
                break;
            case R.id.dzifomor:

                showInstallDialog(R.drawable.dzifomor, R.string.dzifomor, R.string.dzifomor_message, R.string.dzifomor_store);
                break;
            case R.id.safs:

                showInstallDialog(R.drawable.safs, R.string.safs, R.string.safs_message, R.string.safs_store);
                break;
            case R.id.dylog:

                showInstallDialog(R.drawable.ic_android_black_24dp, R.string.dylog, R.string.dylog_message, R.string.dylog_store);
                break;
            case R.id.contact:

                Intent localIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms" + "to:+15555550100"));
                startActivity(Intent.createChooser(localIntent, getString(R.string.msg_or_call)));
                break;
            default:

                // Only AppInfo entries act. Any other MediaItem just closes the drawer.
                MediaItem selectedObject = (MediaItem) parent.getItemAtPosition(position);

                // A paid app with a loaded ad and no ad removal stores the pending choice in
                // paidAppHelper and offers the paid-mode purchase dialog instead of switching. In
                // every other case, including a paid app whose ad has not loaded, the app is
                // selected at once.
                if (selectedObject instanceof AppInfo) {
                    //show dialog asking to purchase
                    if (!StatusUtils.hasRemovedAds() && ((AppInfo) selectedObject).isPaid() && paidAppAd != null && paidAppAd.isLoaded() && paidAppHelper != null) {
                        paidAppHelper.setPending(adapter, ((AppInfo) selectedObject).getAppSlug());
                        showPurchaseDialog(true);
                    } else {
                        //change app
                        selectApp(adapter, ((AppInfo) selectedObject).getAppSlug());
                    }
                }
        }

        mDrawerLayout.closeDrawer(GravityCompat.START, true);
        drawerToggle.syncState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Handles a write_permissions intent delivered to the running instance;
        // handleWritePermissionIntent ignores intents with other actions.
        handleWritePermissionIntent(intent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The unsaved-contact item opens a dialog that builds an smsto: URI from the typed number
        // and sends it through a chooser limited to the com.whatsapp package, so a chat can start
        // without saving the contact. Empty input shows a toast. The call still goes on to super
        // for every item.
        if (menuItem.getItemId() == R.id.whatsAppUnsavedContact) {
            View v = LayoutInflater.from(this).inflate(R.layout.direct_message_unsaved_contact, null, false);
            AlertDialog.Builder dialogA = new AlertDialog.Builder(this);
            dialogA.setView(v);
            dialogA.setPositiveButton("Send Message", (dialog, which) -> {
                final EditText phone = v.findViewById(R.id.phoneNumber);

                if (TextUtils.isEmpty(phone.getText().toString())) {
                    StatusUtils.showToast(MainActivity.this, "Nothing entered");
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone.getText().toString()));
                intent.setPackage("com.whatsapp");

                startActivity(Intent.createChooser(intent, "Send Message Using..."));

            });

            dialogA.setNegativeButton("Cancel", null);
            dialogA.show();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        try {
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered, so each call is guarded and onPause still reaches super.
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(dragReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.unregisterReceiver(adsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }


        super.onPause();
    }

    /**
     * Once granted, code 10 builds the pending list and code 4 applies hideMediaFromGallery. The
     * first denial sets "pdb" and shows the rationale again, and any later denial shows a toast and
     * finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults, as when the request is interrupted, matches neither branch and
        // nothing happens.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (requestCode == 10) {
                setupRecentList();
            } else if (requestCode == 4) {
                updateMediaVisibility(PreferenceManager.getDefaultSharedPreferences(this), "hideMediaFromGallery");
            }

        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // pdb stays set once stored, so after the first denial every later denial, even in a
            // later session, shows a toast and exits.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pdb", false)) {

                StatusUtils.showToastFromResource(this, R.string.no_permission_exit);

                finish();
                return;
            }
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pdb", true).apply();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder.setTitle("Permission needed");
            dialogBuilder.setMessage(R.string.permission_rationale);
            dialogBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> finish());
            dialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                // Without a rationale to show, the permission can only be granted from the app settings
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    // The same request code is reused, so the result comes back to the matching
                    // branch above.
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                }


            });


            AlertDialog perDialog = dialogBuilder.create();

            perDialog.show();

        }

    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen: it reloads both rewarded ads, refreshes the pending
        // list so new or newly saved files show correctly, and registers the receivers that
        // onPause removed.
        super.onResume();

        loadPaidAppAd();
        loadVideoToStatusAd();

        StatusGrabber app = (StatusGrabber) getApplication();

        refreshPendingList();

        // The null checks register each preference listener only once per instance, because
        // onPause does not remove them.
        if (preferenceListener == null) {
            preferenceListener = (sharedPreferences, key) -> {

                // The gallery preference is applied at once only if permission is held. Otherwise
                // the request uses code 4, and onRequestPermissionsResult applies the preference
                // after the grant.
                if ("hideMediaFromGallery".equals(key) && requestStoragePermission(4)) {
                    updateMediaVisibility(sharedPreferences, key);
                }
            };
            PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceListener);
        }

        if (activatedAppsListener == null) {
            activatedAppsListener = (sharedPreferences, key) -> {
                StatusUtils.logDebug("Preference changed: " + key);

                // A change to activatedApps rebuilds the drawer adapter and replaces the shared
                // one on the application, so the drawer lists the newly activated apps when the
                // user returns from Settings.
                if (key.equals("activatedApps")) {
                    StatusUtils.logDebug("Changed: true");
                    if (app.navigationAdapter != null && navigationList != null) {
                        StatusUtils.logDebug("Updating");

                        app.navigationAdapter = new NavigationAdapter(MainActivity.this);

                        navigationList.setAdapter(app.navigationAdapter);

                    }
                }
            };
            PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(activatedAppsListener);
        }

        IntentFilter intentFilter = new IntentFilter("DRAG_SAVED");
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(dragReceiver, intentFilter);

        IntentFilter intentFilterAds = new IntentFilter("ADS_REMOVED_STATUS_CHANGED");
        this.registerReceiver(adsReceiver, intentFilterAds);

        // The banner resumes only while ads are present.
        if (adView != null && !StatusUtils.hasRemovedAds()) {
            adView.resume();
        }


    }

    /**
     * Each call creates a new RewardedAd and starts loading it, so the isLoaded checks in
     * onItemClick and showPurchaseDialog refer to the latest load.
     */
    public void loadPaidAppAd() {
        paidAppAd = new RewardedAd(this, "YOUR_PAID_APP_REWARDED_AD_UNIT_ID");
        paidAppAd.loadAd(new AdRequest.Builder().build(), new AdLoadListener("StatusPaidApp"));
    }

    /**
     * Each call replaces videoToStatusAd with a new load, and onItemClick checks isLoaded on this
     * latest one.
     */
    public void loadVideoToStatusAd() {
        videoToStatusAd = new RewardedAd(this, "YOUR_VIDEO_TO_STATUS_REWARDED_AD_UNIT_ID");
        videoToStatusAd.loadAd(new AdRequest.Builder().build(), new AdLoadListener("VideoSplitter"));
    }

    /**
     * Builds the non-cancelable purchase dialog. In paid mode with paidAppAd loaded, the rate
     * button becomes Maybe Later and shows that rewarded ad through paidAppHelper; otherwise it
     * opens the store page. The purchase button starts billing and closes the dialog.
     */
    private void showPurchaseDialog(boolean isPaidApp) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
        dialogBuilder.setCancelable(false);
        final AlertDialog dialog = dialogBuilder.create();
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);

        final View view = inflater.inflate(R.layout.purchase_view, null, false);

        TextView message = view.findViewById(R.id.message);

        dialog.setView(view);

        dialog.show();

        final ProgressBar dismissProgress = view.findViewById(R.id.dismissBtnProgress);

        final Button dismissBtn = view.findViewById(R.id.dismissBtn);
        final Button purchaseBtn = view.findViewById(R.id.purchaseBtn);
        final Button rateBtn = view.findViewById(R.id.rateBtn);

        if (isPaidApp && paidAppAd != null && paidAppAd.isLoaded()) {
            rateBtn.setText("Maybe Later");
            message.setText("Statuses for selected app is only available to the paid version.");
        }

        rateBtn.setOnClickListener(v -> {
            if (isPaidApp && paidAppAd != null && paidAppAd.isLoaded()) {

                paidAppAd.show(MainActivity.this, paidAppHelper);
                dialog.dismiss();
                return;
            }

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.braritor.statusgrabber")));
        });

        dismissBtn.setOnClickListener(v -> dialog.dismiss());

        purchaseBtn.setOnClickListener(v -> {

            //initiate purchase flow
            StatusGrabber application = (StatusGrabber) getApplication();
            startPurchase(application);

            dialog.dismiss();
        });

        // The dismiss button stays disabled until the progress bar fills, so the dialog cannot be
        // closed at once.
        dismissBtn.setEnabled(false);

        // The dismiss button is enabled once the progress has filled up, one fifth per second
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: with a max of 100 and a start of 0, the bar reads 20, 40, 60, 80 and
                // 100 after seconds one to five, and the button is enabled at the fifth tick.
                dismissProgress.setProgress(dismissProgress.getProgress() + dismissProgress.getMax() / 5);

                if (dismissProgress.getProgress() < dismissProgress.getMax()) {
                    handler.postDelayed(this, 1000);
                } else {
                    dismissBtn.setEnabled(true);
                }
            }
        }, 1000);
    }

    /**
     * Requests storage permission with the requestCode extra of a write_permissions intent. A
     * missing extra gives 0, which onRequestPermissionsResult acts on only when the permission is
     * denied.
     */
    private void handleWritePermissionIntent(Intent data) {
        if (data == null) return;

        if (!"write_permissions".equals(data.getAction())) return;

        int requestCode = data.getIntExtra("requestCode", 0);

        requestStoragePermission(requestCode);
    }

    /**
     * Returns true when the permission is usable: below Android M it is granted at install, and
     * from M on it must be granted at runtime. Otherwise it starts the request, with a rationale
     * dialog first when Android asks for one, and returns false; the outcome reaches
     * onRequestPermissionsResult with the same code.
     */
    private boolean requestStoragePermission(int requestCode) {
        //if android M or over

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                dialogBuilder.setTitle("Permission needed");
                dialogBuilder.setMessage(R.string.permission_rationale);
                // Cancel in the rationale dialog only closes it, so no request is made.
                dialogBuilder.setNegativeButton(R.string.cancel, null);
                dialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode));


                AlertDialog perDialog = dialogBuilder.create();

                perDialog.show();


            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            return false;
        }

        return true;
    }

    /**
     * Shows five steps in order: pending list, pending button, saved button, drop image and usage
     * button. count is a one-element array because the lambda can only capture effectively final
     * locals. The builder's setters act on the showcase it has built, so calling them from the
     * click listener changes the visible step.
     */
    private void showTutorial(Button savedButton, Button usageButton) {

        final int[] count = {1};
        final ShowcaseView.Builder sequence = new ShowcaseView.Builder(this);

        sequence.withMaterialShowcase();

        sequence.blockAllTouches();

        sequence.setTarget(new ViewTarget(recentList));

        sequence.setStyle(R.style.AppTheme_Showcase);

        sequence.setContentTitle("Unsaved (Pending) statuses");
        sequence.setContentText("These statuses are not yet saved. They'll disappear as usual. Save them by clicking on them and tap 'Save this status'");
        sequence.hideOnTouchOutside();


        // With no pending files, the first step explains how statuses appear rather than how to
        // save them.
        if (emptyView.getVisibility() == View.VISIBLE) {
            sequence.setContentText("Go to whatsapp and view some statuses. They'll then appear in this area. \nYou can click on them to save, or drag them to the bottom of the screen to save them.");
        }

        // Each click moves the showcase on to the next step
        sequence.setOnClickListener(v -> {
            // Each case sets up the next step and moves count on; the last case removes the click
            // listener.
            switch (count[0]) {

                case 1:
                    sequence.setContentTitle("Unsaved (Pending) statuses");

                    if (pendingButton.isEnabled()) {
                        sequence.setContentText("Tap this button to access the statuses that you have not yet saved");
                    } else {
                        sequence.setContentText("After viewing some statuses on whatsapp, this button will be enabled.\nTap it to view and save all unsaved (pending) statuses.");
                    }
                    sequence.withNewStyleShowcase();
                    sequence.setTarget(new ViewTarget(pendingButton));

                    count[0] = 2;
                    break;
                case 2:
                    sequence.setContentTitle("Saved statuses");
                    sequence.setContentText("You can access the images and video statuses you saved by pressing this button");
                    sequence.setTarget(new ViewTarget(savedButton));

                    count[0] = 3;
                    break;
                case 3:
                    sequence.setContentTitle("Drop location");
                    sequence.setContentText("You can also save statuses by dragging any status from the top onto this image.");
                    sequence.withMaterialShowcase();
                    sequence.setTarget(new ViewTarget(saveDropImage));

                    count[0] = 4;
                    break;
                case 4:
                    sequence.setContentTitle("How to use");
                    sequence.setContentText("For further help. Please press this button");
                    sequence.withNewStyleShowcase();
                    sequence.setStyle(R.style.AppTheme_Showcase2);
                    sequence.setTarget(new ViewTarget(usageButton));
                    sequence.setOnClickListener(null);
                    break;


            }
        });

        sequence.build();
    }

    /**
     * Creates or deletes a .nomedia file in the folder named after the selected app's display name
     * inside the status directory; media scanners skip folders that hold such a file. It then
     * broadcasts a scan request for the status directory, and any failure is printed and ignored.
     */
    private void updateMediaVisibility(SharedPreferences sharedPreferences, String key) {
        try {
            if (key.equalsIgnoreCase("hideMediaFromGallery")) {
                boolean hideMediaFromGallery = sharedPreferences.getBoolean("hideMediaFromGallery", false);

                File nomedia = new File(StatusUtils.getStatusDirectory(MainActivity.this), "/" + StatusUtils.selectedAppName + "/.nomedia");

                if (hideMediaFromGallery) {
                    try {

                        nomedia.getParentFile().mkdirs();
                        nomedia.createNewFile();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // delete on a missing file just returns false, so turning the option off twice
                    // is harmless.
                    nomedia.delete();
                }

                Uri uri = FileProvider.getUriForFile(
                        this,
                        "net.braritor.statusgrabber",
                        StatusUtils.getStatusDirectory(MainActivity.this));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    mediaScanIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendBroadcast(mediaScanIntent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, uri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the dialog's resources as ids in the fragment arguments, which the fragment manager
     * keeps when it recreates the fragment.
     */
    private void showInstallDialog(int icon, int title, int message, int market) {
        Bundle data = new Bundle();

        data.putInt("icon", icon);
        data.putInt("title", title);
        data.putInt("message", message);
        data.putInt("store", market);

        InstallDialogFragment dialogFragment = new InstallDialogFragment();
        dialogFragment.setArguments(data);

        dialogFragment.setClickListener((dialog, which) -> dialog.dismiss());

        dialogFragment.show(getSupportFragmentManager(), "Install app");
    }

    /**
     * Ignores a null or empty slug. Otherwise it stores the new selection, redraws the drawer and
     * reloads the pending list from the new app's directory and record file.
     */
    public void selectApp(NavigationAdapter adapter, String pkg) {
        if (TextUtils.isEmpty(pkg)) return;

        StatusUtils.setSelectedApp(pkg, MainActivity.this);

        adapter.notifyDataSetChanged();

        //Update the pending statuses
        refreshPendingList();
    }

    /**
     * Starts the remove-ads purchase only when the SKU has been loaded onto the application and
     * billing is available; otherwise the user gets a toast.
     */
    private void startPurchase(StatusGrabber app) {
        try {
            if (app.removeAdsSku == null || app.billingManager == null || !app.billingManager.isBillingSupported()) {
                StatusUtils.logDebug("Could not initiate purchase flow: " + app.removeAdsSku + ": " + app.billingManager);
                StatusUtils.showToast(MainActivity.this, "Could not initiate purchase. Please try again later");
                return;
            }

            StatusUtils.logDebug("Initiating purchase flow");

            app.billingManager.launchPurchaseFlow(MainActivity.this, app.removeAdsSku);
        } catch (Exception e) {
            // Purchase errors are ignored
        }
    }

    /**
     * Offers to launch the app named by the arguments when it is installed, or to open its store
     * link when it is not, using the title, message, icon and store string ids.
     */
    public static class InstallDialogFragment extends DialogFragment {
        AlertDialog dialog;
        AlertDialog.Builder dialogBuilder;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle data = getArguments();

            // Without arguments no dialog is built, and null is returned.
            if (data == null) return null;

            dialogBuilder = new AlertDialog.Builder(getActivity());

            dialogBuilder.setTitle(getString(data.getInt("title")));


            dialogBuilder.setMessage(getString(data.getInt("message")));

            dialogBuilder.setIcon(data.getInt("icon"));

            final PackageManager packageManager = getActivity().getPackageManager();

            String packageUri = getString(data.getInt("store"));

            // The package name follows the last '=' of the store link
            final String packageName = packageUri.substring(packageUri.lastIndexOf('=') + 1);

            try {
                // getPackageInfo throws NameNotFoundException when the package is not installed,
                // which selects the Install button that opens the store link.
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                //package exists, Launch
                dialogBuilder.setPositiveButton(R.string.launch, (dialog, which) -> {
                    Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);

                    startActivity(new Intent(launchIntent));
                });
            } catch (PackageManager.NameNotFoundException e) {
                dialogBuilder.setPositiveButton(R.string.install, (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(data.getInt("store"))))));
            }


            dialogBuilder.setNegativeButton(R.string.cancel, null);

            dialog = dialogBuilder.create();
            return dialog;
        }

        // The given listener is not used; the cancel button only dismisses the dialog
        void setClickListener(DialogInterface.OnClickListener listener) {
        }
    }
}
