/*
 * WorkManager worker that, when the autoSave preference is on, copies new statuses from each
 * activated app's directory into the saved area. For each app slug it reads a per-app list of
 * names saved before and keeps only directory entries missing from it. It then passes them to
 * StatusUtils.copyFiles without overwrite, and one notification follows if any app reported a
 * copy. Both return paths report success, so a run with errors is not retried.
 */
package net.braritor.statusgrabber.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

public class AutoSaveWorker extends Worker {

    public AutoSaveWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With auto-save off the run still ends as a success, so WorkManager does not count it as
        // failed.
        if (!prefs.getBoolean("autoSave", false)) {
            return ListenableWorker.Result.success();
        }

        StatusUtils.logDebug("Worker running");

        boolean hasNewFiles = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A null set means no app was ever activated; the loop is skipped and no notification is
        // shown.
        Set<String> activatedApps = sharedPrefs.getStringSet("activatedApps", null);
        if(activatedApps != null) {
            for (String appSlug : activatedApps) {
                try {
                    File directory = StatusUtils.getAppDirectory(getApplicationContext(), appSlug);
                    // Files whose names are in the saved list were saved before, as on the home screen
                    List<String> saved = new ArrayList<>();
                    // The list is .files/<slug>.txt in the status directory, one file name per
                    // line; if it is missing nothing counts as saved, so every entry is a
                    // candidate.
                    File savedList = new File(StatusUtils.getStatusDirectory(getApplicationContext()), ".files/" + appSlug + ".txt");
                    if (savedList.exists()) {
                        try (Scanner scanner = new Scanner(savedList)) {
                            while (scanner.hasNextLine()) saved.add(scanner.nextLine());
                        }
                    }
                    // Matching is by exact name only, so a new file that reuses a saved name is
                    // skipped; listFiles gives null for an unreadable directory, which lands in
                    // the else branch.
                    File[] files = directory.listFiles(file -> !saved.contains(file.getName()));
                    if (files != null && files.length != 0) {
                        if (saveFiles(files, appSlug)) hasNewFiles = true;
                    }else{
                        StatusUtils.logDebug("No files to autosave: " + appSlug);
                    }
                }catch (Exception ex){
                    StatusUtils.log("e", "AutoSaveWorker","No files to autosave: " + appSlug, ex);
                }
            }
        }

        if(hasNewFiles){
            StatusUtils.logDebug("Some new statuses saved. Notify user");
            StatusUtils.showSavedStatusNotification(getApplicationContext());
        }

        return ListenableWorker.Result.success();
    }

    /**
     * Returns copyFiles's result, or false for null or empty input.
     */
    private boolean saveFiles(File[] files, String appSlug){
        if(files == null || files.length == 0) return false;
        String appName = StatusUtils.getAppName(appSlug);

        return StatusUtils.copyFiles(getApplicationContext(), files, appSlug, appName, false);
    }
}
