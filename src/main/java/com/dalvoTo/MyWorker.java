package com.dalvoTo;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.manager.Logger;

/**
 * The long-running part of handling a data message, which MyFirebaseMessagingService enqueues
 * through WorkManager so it runs off the main thread.
 */
public class MyWorker extends Worker {

    private static final String TAG = "MyWorker";

    public MyWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.d(TAG, "Performing long running task in scheduled job");
        return Result.success();
    }
}
