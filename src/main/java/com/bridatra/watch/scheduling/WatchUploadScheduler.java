/*
 * Schedules the background upload for each account as WorkManager unique work named by
 * UploadWorkNameFactory, so each account maps to one named work chain. enqueue starts a fresh run
 * with no delay, enqueueContinuation appends a run after the current chain with a possible delay,
 * and cancel removes the chain. Both enqueue paths share the request built by
 * createUploadWorkRequest, which hands the four ids to WatchUploadWorker as input data.
 */
package com.bridatra.watch.scheduling;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class WatchUploadScheduler {
    public void enqueue(
            Context applicationContext,
            String accountId,
            String wearerSubjectId,
            String deviceId,
            String memberId
    ) {
        String workName = UploadWorkNameFactory.forAccount(accountId);
        WorkManager.getInstance(applicationContext.getApplicationContext())
                .enqueueUniqueWork(
                        workName,
                        ExistingWorkPolicy.REPLACE,
                        createUploadWorkRequest(
                                accountId,
                                wearerSubjectId,
                                deviceId,
                                memberId,
                                0L
                        )
                );
    }

    /**
     * Exposes the same name used for enqueueing so callers can observe or query this account's
     * chain.
     */
    public static String workNameForAccount(String accountId) {
        return UploadWorkNameFactory.forAccount(accountId);
    }

    /**
     * 将延迟续传追加到同一账号的唯一任务链之后，不替换正在运行的任务。
     */
    public void enqueueContinuation(
            Context applicationContext,
            String accountId,
            String wearerSubjectId,
            String deviceId,
            String memberId,
            long delayMillis
    ) {
        WorkManager.getInstance(applicationContext.getApplicationContext())
                .enqueueUniqueWork(
                        UploadWorkNameFactory.forAccount(accountId),
                        ExistingWorkPolicy.APPEND_OR_REPLACE,
                        createUploadWorkRequest(
                                accountId,
                                wearerSubjectId,
                                deviceId,
                                memberId,
                                delayMillis
                        )
                );
    }

    public void cancel(Context applicationContext, String accountId) {
        WorkManager.getInstance(applicationContext.getApplicationContext()).cancelUniqueWork(
                UploadWorkNameFactory.forAccount(accountId)
        );
    }

    private static OneTimeWorkRequest createUploadWorkRequest(
            String accountId,
            String wearerSubjectId,
            String deviceId,
            String memberId,
            long delayMillis
    ) {
        Data input = new Data.Builder()
                .putString(WatchUploadWorker.INPUT_ACCOUNT_ID, accountId)
                .putString(WatchUploadWorker.INPUT_WEARER_SUBJECT_ID, wearerSubjectId)
                .putString(WatchUploadWorker.INPUT_DEVICE_ID, deviceId)
                .putString(WatchUploadWorker.INPUT_MEMBER_ID, memberId)
                .build();
        // The run waits until some network connection is available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(WatchUploadWorker.class)
                        .setInputData(input)
                        .setConstraints(constraints)
                        .setBackoffCriteria(
                                BackoffPolicy.EXPONENTIAL,
                                30,
                                TimeUnit.SECONDS
                        );
        // A zero or negative delay skips setInitialDelay, so the request is eligible at once;
        // enqueue always passes 0L.
        if (delayMillis > 0L) {
            builder.setInitialDelay(delayMillis, TimeUnit.MILLISECONDS);
        }
        return builder.build();
    }
}
