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
    public ListenableWorker.a_2 k() {
        StatusUtils.createNotificationChannels(a());
        StatusUtils.showSupportNotification(a());
        return ListenableWorker.a_2.c();
    }
}
