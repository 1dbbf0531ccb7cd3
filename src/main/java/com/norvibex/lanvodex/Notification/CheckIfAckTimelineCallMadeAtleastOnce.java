/*
 * A WorkManager worker that polls the ack-timeline delegate held by the SessionManager singleton
 * and turns its state into a work result. While the request is pending it asks to retry without
 * using up a retry. On success it reports success. On a cancelled failure it logs the failed
 * request, passes it to SessionManager.persistentRequest and reports failure. Any other failure
 * uses up one retry from a static counter and reports failure once the counter reaches zero. Every
 * terminal result sets the counter back to MAX_NUM_OF_RETRIES.
 */
package com.norvibex.lanvodex.Notification;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.concurrent.atomic.AtomicInteger;

public class CheckIfAckTimelineCallMadeAtleastOnce extends Worker {

    private static final int MAX_NUM_OF_RETRIES = 4;
    private static final RVLog logger = new RVLog("CheckIfAckTimelineCallMadeAtleastOnce");
    /**
     * Package-private because AckTimelineWorkManager reads it as the initial delay of the work
     * request.
     */
    static int DELAY_IN_SEC = 5;
    /**
     * Static, so every worker instance in the process shares this count; it is reset to
     * MAX_NUM_OF_RETRIES on each success or failure result.
     */
    private static final AtomicInteger RESET_NUM_OF_RETRIES = new AtomicInteger(MAX_NUM_OF_RETRIES);

    public CheckIfAckTimelineCallMadeAtleastOnce(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // A pending request returns retry before the counter is touched, so waiting on an
        // in-flight request never uses up a retry.
        if (SessionManager.getInstance().getAckTimelineResponseDelegate().isAckTimelinePending()) {
            return ListenableWorker.Result.retry();
        }

        boolean ackTimeLineSuccess = SessionManager.getInstance().getAckTimelineResponseDelegate().hasAckTimelineSucceeded();
        boolean cancelled  = SessionManager.getInstance().getAckTimelineResponseDelegate().isCancelled();
        if (ackTimeLineSuccess) {
            // successfully ack'd at least once
            RESET_NUM_OF_RETRIES.set(MAX_NUM_OF_RETRIES);
            return ListenableWorker.Result.success();
        } else {
            if (cancelled) {
                SessionManagerRequest failedReq = SessionManager.getInstance().getAckTimelineResponseDelegate().getFailedReq();
                ErrorReporter.log("Failed to ack timeline ");
                if (failedReq != null) {
                    // Exceptions from logging or persisting the failed request are swallowed, so
                    // the worker still returns failure.
                    try {
                        ErrorReporter.log(failedReq.toString());
                        SessionManager.getInstance().persistentRequest(failedReq);
                    } catch (Exception ex) {
                    }
                }
                RESET_NUM_OF_RETRIES.set(MAX_NUM_OF_RETRIES);
                return ListenableWorker.Result.failure();
            } else {
                // Trace from 4: failed runs see 4, 3, 2 and 1, decrement, and retry; the fifth
                // failed run sees 0 and returns failure, which gives four retries.
                if (RESET_NUM_OF_RETRIES.get() == 0) {
                    RESET_NUM_OF_RETRIES.set(MAX_NUM_OF_RETRIES); // reset
                    return ListenableWorker.Result.failure();
                } else {
                    RESET_NUM_OF_RETRIES.decrementAndGet();
                    return ListenableWorker.Result.retry();
                }
            }
        }
    }

}
