/*
 * Background task that copies the given files for the app name set at construction, using
 * StatusUtils.selectedApp as the slug as it is when the task runs. The short constructor does not
 * overwrite. It returns the context after copying, or null when the context, the files or the app
 * name is missing.
 */
package net.braritor.statusgrabber.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

public class FileSaveTask extends AsyncTask<Context, Context, Context> {
    private final String appName;
    private final File[] files;
    private final boolean overwrite;

    public FileSaveTask(String appName, File... files) {
       this(appName, false, files);
    }

    public FileSaveTask(String appName, boolean overwrite, File... files) {
        this.appName = appName;
        this.files = files;
        this.overwrite = overwrite;
    }

    @Override
    protected Context doInBackground(Context... contexts) {

       if(contexts == null || contexts[0] == null ||
                files == null || appName == null){
           return null;
       }else{
           // copyFiles's boolean result is dropped, so the returned context only shows that a copy
           // was attempted.
           StatusUtils.copyFiles(contexts[0], files, StatusUtils.selectedApp, appName, overwrite);
           return contexts[0];
       }
    }
}
