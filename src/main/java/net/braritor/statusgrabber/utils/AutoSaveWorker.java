package net.braritor.statusgrabber.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.Set;

public class AutoSaveWorker extends Worker {

    public AutoSaveWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.a_2 k() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a());
        if (!prefs.getBoolean("autoSave", false)) {
            return ListenableWorker.a_2.c();
        }

        StatusUtils.logDebug("Worker running");

        boolean hasNewFiles = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(a());
        Set<String> appPackages = sharedPrefs.getStringSet("activatedApps", null);
        if(appPackages != null) {
            for (String packageName : appPackages) {
                try {
                    File directory = StatusUtils.getAppDirectory(a(), packageName);
                    File[] files = directory.listFiles();
                    if (files != null && files.length != 0) {
                        hasNewFiles = true;

                        saveFiles(files, packageName);
                    }else{
                        StatusUtils.logDebug("No files to autosave: " + packageName);
                    }
                }catch (Exception ex){
                    StatusUtils.log("e", "AutoSaveWorker","No files to autosave: " + packageName, ex);
                }
            }
        }

        if(hasNewFiles){
            StatusUtils.logDebug("Some new statuses saved. Notify user");
            StatusUtils.showSavedStatusNotification(a());
        }

        return ListenableWorker.a_2.c();
    }

    private void saveFiles(File[] files, String packageName){
        if(files == null || files.length == 0) return;
        String appName = StatusUtils.getAppName(packageName);

        StatusUtils.copyFiles(a(), files, packageName, appName, false);
    }
}
