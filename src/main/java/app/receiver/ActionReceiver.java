/*
 * Reacts to broadcasts by their action. A "copy" action enqueues one AutoSaveWorker run through
 * WorkManager, and any other action, including boot completed, schedules nothing here.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import net.braritor.statusgrabber.utils.AutoSaveWorker;

public class ActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
        String action = intent.getAction();

        if (!"copy".equals(action)) {
            Intent.ACTION_BOOT_COMPLETED.equals(action);
        } else {
            // OneTimeWorkRequest.from builds a request for the worker class with default settings
            // and no input data.
            WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(AutoSaveWorker.class));
        }

    }
}
