package com.norvibex.lanvodex.Network.NetworkUpload;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Utils.RVLog;

import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One upload run by UploadService on the lane of its request. Each attempt calls upload(); a
 * failed attempt is retried after a back-off (or the server's Retry-After) until maxRetries
 * retries are used up, without holding a pool thread while it waits. The outcome goes to the
 * request's delegate, or, without one, to the registered UploadServiceBroadcastReceivers.
 */
public abstract class UploadTask implements RetryAwareRunnable
{
    private static final RVLog logger = new RVLog("UploadTask");

    private static final int RETRY_INITIAL_MS = 1000;
    private static final int RETRY_MULTIPLIER = 2;
    private static final int RETRY_MAX_MS = 60 * 1000;

    /** Tasks created and not yet finished, so that shutdown() can stop them. */
    private static final Set<UploadTask> liveTasks = ConcurrentHashMap.newKeySet();

    protected Context context;
    protected UploadTaskParameters params;
    private UploadStatusDelegate delegate;
    private UploadRetryBackoff backoff;
    private int failedAttempts;
    private volatile boolean shouldContinue = true;

    void init(Context context, UploadTaskParameters params, UploadStatusDelegate delegate)
    {
        this.context = context;
        this.params = params;
        this.delegate = delegate;
        this.backoff = new UploadRetryBackoff(RETRY_INITIAL_MS, RETRY_MULTIPLIER, RETRY_MAX_MS, new Random());
        liveTasks.add(this);
    }

    /**
     * Sends the upload. Throws to report a failed attempt; reports completion itself with
     * broadcastCompleted.
     */
    protected abstract void upload() throws Exception;

    /**
     * Runs after an attempt that ended without an exception while the task was not cancelled.
     */
    protected void onSuccessfulUpload()
    {
    }

    @Override
    public final long runAttempt()
    {
        if (!shouldContinue) {
            broadcastCancelled();
            return NO_RETRY;
        }
        try {
            upload();
            if (shouldContinue) {
                onSuccessfulUpload();
            }
            finish();
            return NO_RETRY;
        } catch (Exception exception) {
            SessionManagerRequest request = params.getSessionManagerRequest();
            if (!shouldContinue) {
                broadcastCancelled();
                return NO_RETRY;
            }
            failedAttempts++;
            if (failedAttempts > params.getMaxRetries()) {
                logger.error("upload " + params.id + " failed after " + failedAttempts + " attempts: " + exception.getMessage());
                String body = request.getRejectJSON();
                broadcastError(new ServerResponse(request.getLastFailure(), body != null ? body.getBytes(StandardCharsets.UTF_8) : null, null, request), exception);
                return NO_RETRY;
            }
            long delayMs = backoff.nextDelayMs(request.getRetryAfter());
            logger.warn("upload " + params.id + " attempt " + failedAttempts + " failed (" + exception.getMessage() + "), retrying in " + delayMs + "ms");
            return delayMs;
        }
    }

    /**
     * Runs the attempts on the calling thread, sleeping between them.
     */
    @Override
    public final void run()
    {
        long delayMs;
        while ((delayMs = runAttempt()) != NO_RETRY) {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                cancel();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Stops the task: an attempt in progress ends as cancelled and no further attempt is made.
     */
    protected final void cancel()
    {
        shouldContinue = false;
    }

    protected final void broadcastCompleted(ServerResponse response)
    {
        deliver(UploadService.STATUS_COMPLETED, response, null);
    }

    private void broadcastError(ServerResponse response, Exception exception)
    {
        deliver(UploadService.STATUS_ERROR, response, exception);
        finish();
    }

    private void broadcastCancelled()
    {
        deliver(UploadService.STATUS_CANCELLED, null, null);
        finish();
    }

    private void finish()
    {
        liveTasks.remove(this);
        UploadService.taskFinished(params.id, this);
    }

    private void deliver(int status, ServerResponse response, Exception exception)
    {
        UploadInfo info = new UploadInfo(params.id);
        if (delegate != null) {
            switch (status) {
                case UploadService.STATUS_COMPLETED:
                    delegate.onCompleted(context, info, response);
                    break;
                case UploadService.STATUS_ERROR:
                    delegate.onError(context, info, response, exception);
                    break;
                default:
                    delegate.onCancelled(context, info);
                    break;
            }
            return;
        }
        Intent intent = new Intent(UploadService.BROADCAST_ACTION);
        intent.putExtra(UploadService.EXTRA_STATUS, status);
        intent.putExtra(UploadService.EXTRA_INFO, info);
        if (response != null) {
            intent.putExtra(UploadService.EXTRA_RESPONSE, response);
        }
        if (exception != null) {
            intent.putExtra(UploadService.EXTRA_ERROR, exception);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Stops every task that has not finished yet.
     */
    public static void shutdown()
    {
        for (UploadTask task : liveTasks) {
            task.cancel();
        }
        liveTasks.clear();
    }
}
