/*
 * Schedules a one-shot WorkManager check that the ack-timeline request has finished.
 * acknowledgeTimelineAtleastOnce builds the work request and prunes finished work. It then cancels
 * queued work carrying CHECK_ACK_TIMLINE_TAG. Only when that cancel operation's result future
 * completes does it enqueue the new request, so the new check is not cancelled along with the old
 * ones. The listener runs on a static executor that is recreated on demand. Any exception thrown
 * while scheduling goes to ErrorReporter rather than to the caller.
 */
package com.norvibex.lanvodex.Notification;

import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.Utils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AckTimelineWorkManager {

    /**
     * The tag that ties each scheduled check together, so that cancelAllWorkByTag can remove
     * earlier checks.
     */
    public static final String CHECK_ACK_TIMLINE_TAG= "checkAckTimelineCompletedAtleastOnce";


    private static volatile ScheduledExecutorService threadPool = Utils.createExecutor("AckTimelineWorkManager");

    /**
     * Recreates the executor when it is null, shut down or terminated, so the cancel-result
     * listener always gets an executor that can run it.
     */
    private static ScheduledExecutorService getThreadPool() {
        if (threadPool == null  || threadPool.isShutdown() || threadPool.isTerminated()) {
            threadPool = Utils.createExecutor("AckTimelineWorkManager");
        }
        return threadPool;
    }

    public static void acknowledgeTimelineAtleastOnce() {
        final OneTimeWorkRequest checkIfAckTimelineCallMadeAtleastOnce = createWorkerToDismissForegroundNotification();
        try {
            final WorkManager wm = WorkManager.getInstance();
            // pruneWork removes the stored records of finished, failed or cancelled work from
            // WorkManager's database.
            wm.pruneWork();
            // getResult gives a future for the cancel operation; the listener enqueues the new
            // check on getThreadPool() only after that cancel completes.
            wm.cancelAllWorkByTag(CHECK_ACK_TIMLINE_TAG)
                    .getResult()
                    .addListener(
                            new Runnable() {
                                @Override
                                public void run() {
                                    wm.enqueue(checkIfAckTimelineCallMadeAtleastOnce);
                                }
                            }, getThreadPool()
                    );
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    private static OneTimeWorkRequest createWorkerToDismissForegroundNotification() {
        Constraints constraints;
        // setRequiresDeviceIdle is only available from API 23 (M), so older devices get a builder
        // with only the charging and network settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Constraints.Builder builder = new Constraints.Builder();
            builder.setRequiresDeviceIdle(false);
            builder.setRequiresCharging(false);
            builder.setRequiredNetworkType(NetworkType.NOT_REQUIRED);
            constraints = builder.build();
        } else {
            Constraints.Builder builder = new Constraints.Builder();
            builder.setRequiresCharging(false);
            builder.setRequiredNetworkType(NetworkType.NOT_REQUIRED);
            constraints = builder.build();

        }

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(CheckIfAckTimelineCallMadeAtleastOnce.class);
        // The first run waits DELAY_IN_SEC seconds (5) after enqueue, which gives the ack request
        // time to finish before it is first checked.
        builder.setInitialDelay(CheckIfAckTimelineCallMadeAtleastOnce.DELAY_IN_SEC, TimeUnit.SECONDS);
        // LINEAR backoff of 10000 ms grows the delay with the attempt count: roughly 10 s before
        // the first retry, 20 s before the second, 30 s before the third.
        return builder.setConstraints(constraints)
                .addTag(CHECK_ACK_TIMLINE_TAG)
                .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        10000,
                        TimeUnit.MILLISECONDS
                )
                .build();


    }
}
