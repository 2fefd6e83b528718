/*
 * Lists the saved image and video files of the selected app's folder in two tabs, each backed by
 * an ImagesFragment in a view pager. Files come from a subfolder named by
 * StatusUtils.selectedAppName inside StatusUtils.getStatusDirectory. They are filtered by type,
 * sorted by the "sortOrder" preference and kept in static arrays that the pager adapter and
 * fragments read. updateTabTitles reloads both arrays, and onFilesDeleted then pushes them into
 * the fragments captured by instantiateItem, so a reload must come before a push. Loading waits
 * for the storage permission, and onRequestPermissionsResult resumes it for request codes 2 and 5,
 * while startTime limits how often the interstitial ad shows.
 */
package net.braritor.statusgrabber.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.tabs.TabLayout;

import app.ui.ImagesFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.braritor.statusgrabber.R;
import net.braritor.statusgrabber.utils.StatusUtils;

public class SavedStatusesActivity extends AppCompatActivity implements ImagesFragment.ImagesListener {

    /**
     * Shared between instances and read by the pager adapter when it creates pages; they stay null
     * until the first load runs.
     */
    private static File[] videoFiles, imageFiles;
    /**
     * Only written and read through the saved instance state here.
     */
    private static ArrayList<Integer> selectedIds;
    /**
     * Reference time for the interstitial: it starts at 0, so the first result after creation
     * passes the ten-minute check, and Long.MAX_VALUE means an ad was shown and the timer waits
     * for onImageBrowserRequested.
     */
    private long startTime;
    private InterstitialAd interstitialAd;
    private AdView adView;
    private boolean selectionInProgress;
    private String source, destination;
    /**
     * Keeps at most one permission request outstanding; cleared when the result arrives.
     */
    private boolean permissionRequested;
    private TabLayout tabs;
    private ViewPager pager;
    /**
     * Set by StatusPagerAdapter.instantiateItem and null until the pager builds that page.
     */
    private ImagesFragment imageFragment;
    private ImagesFragment videoFragment;

    /**
     * Returns an empty array when listFiles gives null, for example when the folder is missing; if
     * an exception is thrown, whatever list holds at that point is returned.
     */
    private File[] loadImageFiles() {
        File[] list = new File[]{};
        try {
            File savedFilesDirectory = StatusUtils.getStatusDirectory(this);
            File appDirectory = new File(savedFilesDirectory, StatusUtils.selectedAppName);

            list = appDirectory.listFiles(file -> file.isFile() && StatusUtils.isImageFile(file));

            if (list == null)
                return new File[]{};
            // Sorts the array in place using the saved sort preference.
            sortFiles(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same as loadImageFiles, but keeps video files instead.
     */
    private File[] loadVideoFiles() {
        File[] list = new File[]{};
        try {
            File savedFilesDirectory = StatusUtils.getStatusDirectory(this);
            File appDirectory = new File(savedFilesDirectory, StatusUtils.selectedAppName);

            list = appDirectory.listFiles(file -> file.isFile() && StatusUtils.isVideoFile(file));

            if (list == null)
                return new File[]{};
            sortFiles(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reloads both static arrays, then labels the tabs with their counts. Both tabs first get a
     * count of 0, and the real lengths replace it only when at least one type has files; for
     * example, 3 images and no videos give the image tab 3 and the video tab 0.
     */
    private void updateTabTitles() {
        imageFiles = loadImageFiles();
        videoFiles = loadVideoFiles();

        int imageFilesLength = 0;
        int videoFilesLength = 0;

        // Tab positions match the adapter: 0 is images, 1 is videos.
        TabLayout.Tab imageTab = tabs.getTabAt(0);
        TabLayout.Tab videoTab = tabs.getTabAt(1);

        if (imageTab != null)
            imageTab.setText(getString(R.string.images2, imageFilesLength));

        if (videoTab != null)
            videoTab.setText(getString(R.string.videos2, videoFilesLength));

        if ((imageFiles != null && imageFiles.length != 0) || (videoFiles != null && videoFiles.length != 0)) {
            if (imageFiles != null && imageTab != null) {
                imageFilesLength = imageFiles.length;
                imageTab.setText(getString(R.string.images2, imageFilesLength));
            }

            if (videoFiles != null && videoTab != null) {
                videoFilesLength = videoFiles.length;
                videoTab.setText(getString(R.string.videos2, videoFilesLength));
            }
        }
    }

    /**
     * Used as the general refresh: called by fragments after a deletion and also from onCreate,
     * onResume, the refresh menu item and the permission result. Errors from setFiles are ignored,
     * so one fragment failing does not stop the call.
     */
    @Override
    public void onFilesDeleted() {
        updateTabTitles();
        try {
            if (imageFragment != null)
                imageFragment.setFiles(imageFiles);
            if (videoFragment != null)
                videoFragment.setFiles(videoFiles);
        } catch (Exception e) {
        }
    }

    @Override
    public File[] getFiles() {
        // Returns the image array whichever fragment asks.
        return imageFiles;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads counts on return from another activity, since files may have changed there.
        updateTabTitles();
        // Show a loaded interstitial only if 10 minutes have passed since the last one
        if (System.currentTimeMillis() - startTime > 600000L) {
            if (interstitialAd != null) {
                if (interstitialAd.isLoaded()) {
                    // Set before show so later results skip the ad until onImageBrowserRequested
                    // restarts the timer.
                    startTime = Long.MAX_VALUE;
                    interstitialAd.show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // ImageBrowse fragment's selection must be cleared
        try {
            if (pager.getCurrentItem() == 0 && imageFragment != null && imageFragment.isSelectionInProgress()) {
                imageFragment.clearSelection();
                // The assignment resets the flag, and onSelectionChanged then refreshes the
                // options menu.
                onSelectionChanged(selectionInProgress = false);
                return;
            }
        } catch (Exception e) {

        }

        try {
            if (pager.getCurrentItem() == 1 && videoFragment != null && videoFragment.isSelectionInProgress()) {
                videoFragment.clearSelection();
                onSelectionChanged(selectionInProgress = false);
                return;
            }
        } catch (Exception e) {
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_statuses);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(StatusUtils.selectedAppName);
        }

        if (toolbar != null)
            toolbar.setNavigationOnClickListener(view -> onBackPressed());

        tabs = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);
        StatusPagerAdapter statusPagerAdapter = new StatusPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(statusPagerAdapter);
        // The adapter must be set before setupWithViewPager so that tabs exist when
        // updateTabTitles looks them up.
        tabs.setupWithViewPager(pager);

        // Request code 2; if the permission is not yet granted, loading is deferred to
        // onRequestPermissionsResult.
        if (ensureStoragePermission(2)) {
            updateTabTitles();
            // Also reloads the arrays and hands them to any fragments already created.
            onFilesDeleted();
        }

        adView = findViewById(R.id.adView);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // StatusUtils.loadAds loads both the banner and the interstitial created above.
        StatusUtils.loadAds(this, adView, interstitialAd);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null)
            adView.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // Request code 5; returning true below consumes the item even when the permission is
            // still pending.
            if (ensureStoragePermission(5)) {
                onFilesDeleted();
                StatusUtils.showToastFromResource(this, R.string.refresh_complete);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null)
            adView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared on every outcome so a later check can ask again; a denial leaves the arrays as
        // they were.
        permissionRequested = false;
        if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 2) {
                updateTabTitles();
                onFilesDeleted();
            } else if (requestCode == 5) {
                onFilesDeleted();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        startTime = savedInstanceState.getLong("startTime");
        selectionInProgress = savedInstanceState.getBoolean("selectionInProgress");
        selectedIds = savedInstanceState.getIntegerArrayList("selections");
        source = savedInstanceState.getString("source");
        destination = savedInstanceState.getString("destination");

        if (imageFragment != null) {
            imageFiles = loadImageFiles();
            imageFragment.setFiles(imageFiles);
        }
        if (videoFragment != null) {
            videoFiles = loadVideoFiles();
            videoFragment.setFiles(videoFiles);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();

        // Refreshes on every resume without a permission check; the loaders fall back to empty
        // arrays when the folder cannot be listed.
        onFilesDeleted();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("startTime", startTime);
        outState.putBoolean("selectionInProgress", selectionInProgress);
        outState.putIntegerArrayList("selections", selectedIds);
        outState.putString("source", source);
        outState.putString("destination", destination);
    }

    /**
     * Maps the preference string to a sort type: "1" gives 5, and "2" to "6" give 0 to 4. An
     * unknown value leaves -1, which takes the default branch, the same as "1". For example, "4"
     * maps to 2, which sorts names in descending order.
     */
    private void sortFiles(File[] files) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String sortOrder = prefs.getString("sortOrder", "1");

        int selectedsortType = -1;

        switch (sortOrder) {
            case "1":
                selectedsortType = 5;
                break;
            case "2":
                selectedsortType = 0;
                break;
            case "3":
                selectedsortType = 1;
                break;
            case "4":
                selectedsortType = 2;
                break;
            case "5":
                selectedsortType = 3;
                break;
            case "6":
                selectedsortType = 4;
                break;
        }

        switch (selectedsortType) {
            case 0:
                // Oldest first; equal times fall back to descending name order.
                Arrays.sort(files, (file1, file2) -> {
                    if (file1.lastModified() == file2.lastModified())
                        return file2.getName().compareTo(file1.getName());

                    return file1.lastModified() < file2.lastModified() ? -1 : 1;
                });
                break;
            case 1:
                Arrays.sort(files, (file1, file2) -> file1.getName().compareTo(file2.getName()));
                break;
            case 2:
                Arrays.sort(files, (file1, file2) -> file2.getName().compareTo(file1.getName()));
                break;
            case 3:
                // Largest first; equal sizes fall back to descending name order.
                Arrays.sort(files, (file1, file2) -> {
                    if (file1.length() == file2.length())
                        return file2.getName().compareTo(file1.getName());

                    return file1.length() > file2.length() ? -1 : 1;
                });
                break;
            case 4:
                // Smallest first; equal sizes fall back to descending name order.
                Arrays.sort(files, (file1, file2) -> {
                    if (file1.length() == file2.length())
                        return file2.getName().compareTo(file1.getName());

                    return file1.length() < file2.length() ? -1 : 1;
                });
                break;
            default:
                // Newest first; equal times fall back to descending name order.
                Arrays.sort(files, (file1, file2) -> {
                    if (file1.lastModified() == file2.lastModified())
                        return file2.getName().compareTo(file1.getName());

                    return file1.lastModified() > file2.lastModified() ? -1 : 1;
                });
                break;
        }
    }

    /**
     * Returns true below API 23 or when the permission is granted. Otherwise it asks once and
     * returns false, and the answer comes back to onRequestPermissionsResult with the same code. A
     * call while a request is pending returns false without asking again.
     */
    private boolean ensureStoragePermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (permissionRequested) return false;
                else {
                    StatusUtils.log("e", "Permission", "Permission requested: " + requestCode, null);
                    permissionRequested = true;
                    requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    return false;
                }
            }
        }
        return true;
    }


    @Override
    public void onImageBrowserRequested() {
        // Restarts the ten-minute wait only after an ad was shown, so the next ad can appear ten
        // minutes after the browser opens.
        if (startTime == Long.MAX_VALUE)
            startTime = System.currentTimeMillis();
    }

    @Override
    public void startChooser(Intent shareIntent, String title) {
        startActivity(Intent.createChooser(shareIntent, title));
    }

    @Override
    public void onSelectionChanged(boolean inProgress) {
        selectionInProgress = inProgress;
        // Rebuilds the options menu so it matches the new selection state.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void openFile(File file) {
        StatusUtils.showDetailsDialog(this,file);
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment exists for a position, and reuses
     * existing fragments after recreation, so instantiateItem is where the activity captures its
     * fragment references.
     */
    private class StatusPagerAdapter extends FragmentPagerAdapter {

        StatusPagerAdapter(FragmentManager fm) {
            // Only the visible page is moved to the resumed state.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either the existing fragment or a new one from getItem; every page is
            // an ImagesFragment.
            ImagesFragment fragment = (ImagesFragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    imageFragment = fragment;
                    break;
                case 1:
                    videoFragment = fragment;
                    break;
            }

            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                // Any position other than 1 falls through to the image page; the arrays passed in
                // may still be null if no load has run yet.
                default:
                case 0:
                    return ImagesFragment.newInstance(imageFiles, true);
                case 1:
                    return ImagesFragment.newInstance(videoFiles, false);
            }
        }

        @Override
        public int getCount() {
            return // Show 2 total pages.
                    2;
        }

    }

}
