package net.braritor.statusgrabber.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

public class FileSaveTask extends AsyncTask<Context, Context, Context> {
    private final String packageName;
    private final File[] files;
    private final boolean overwrite;

    public FileSaveTask(String packageName, File... files) {
       this(packageName, false, files);
    }

    public FileSaveTask(String packageName, boolean overwrite, File... files) {
        this.packageName = packageName;
        this.files = files;
        this.overwrite = overwrite;
    }

    @Override
    protected Context doInBackground(Context... contexts) {

       if(contexts == null || contexts[0] == null ||
                files == null || packageName == null){
           return null;
       }else{
           StatusUtils.copyFiles(contexts[0], files, StatusUtils.selectedApp, packageName, overwrite);
           return contexts[0];
       }
    }
}
