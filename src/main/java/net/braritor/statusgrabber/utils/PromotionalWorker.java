/*
 * WorkManager worker that creates the notification channels before posting the support
 * notification, since on Android 8 and later a notification needs its channel, and then reports
 * success.
 */
package net.braritor.statusgrabber.utils;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PromotionalWorker extends Worker {

    public PromotionalWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        StatusUtils.createNotificationChannels(getApplicationContext());
        StatusUtils.showSupportNotification(getApplicationContext());
        return ListenableWorker.Result.success();
    }
}
