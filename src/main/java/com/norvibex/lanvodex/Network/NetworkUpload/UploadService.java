package com.norvibex.lanvodex.Network.NetworkUpload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.RVLog;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs uploads in this process. Uploads of one chat share a lane (SerialUploadExecutor), so they
 * are sent one at a time and in order; lanes of different chats run side by side on a shared
 * pool. While uploads are pending the service is kept started so the process stays alive; when
 * the system ends its run time (onTimeout) the pending uploads are handed to WorkManager.
 */
public class UploadService extends Service
{
    private static final RVLog logger = new RVLog("UploadService");

    static final String BROADCAST_ACTION = "com.norvibex.lanvodex.uploadservice.broadcast.status";
    static final String EXTRA_STATUS = "status";
    static final String EXTRA_INFO = "info";
    static final String EXTRA_RESPONSE = "serverResponse";
    static final String EXTRA_ERROR = "error";
    static final int STATUS_ERROR = 2;
    static final int STATUS_COMPLETED = 3;
    static final int STATUS_CANCELLED = 4;

    private static final String EXTRA_CALLER = "caller";
    private static final int POOL_THREADS = 3;

    /** Upload id to the task that runs it, from startUpload until the task finishes. */
    private static final Map<String, UploadTask> uploadTasks = new ConcurrentHashMap<>();
    /** Lane key to the lane that currently serves it. */
    private static final Map<String, SerialUploadExecutor> lanes = new ConcurrentHashMap<>();
    private static volatile ScheduledExecutorService pool;
    private static volatile UploadService runningService;

    private static final SerialUploadExecutor.PoolProvider poolProvider = new SerialUploadExecutor.PoolProvider() {
        @NonNull
        @Override
        public ScheduledExecutorService get() {
            return getPool();
        }
    };

    private static final SerialUploadExecutor.IdleListener idleListener = new SerialUploadExecutor.IdleListener() {
        @Override
        public void onIdle(@NonNull SerialUploadExecutor executor) {
            lanes.remove(executor.key(), executor);
            stopServiceIfIdle();
        }
    };

    private static synchronized ScheduledExecutorService getPool()
    {
        if (pool == null || pool.isShutdown()) {
            pool = Executors.newScheduledThreadPool(POOL_THREADS);
        }
        return pool;
    }

    /**
     * Starts the service so that the process is kept while uploads run. Callers in the
     * background may not be allowed to start it; the uploads run anyway.
     */
    public static void startUploadService(Context context, String caller)
    {
        try {
            Intent intent = new Intent(context, UploadService.class);
            intent.putExtra(EXTRA_CALLER, caller);
            context.startService(intent);
        } catch (Exception e) {
            logger.warn("startUploadService from " + caller + " not allowed now: " + e.getMessage());
        }
    }

    static void startUpload(Context context, Class<? extends UploadTask> taskClass, UploadTaskParameters params,
                            UploadStatusDelegate delegate)
    {
        final UploadTask task;
        try {
            task = taskClass.newInstance();
        } catch (Exception e) {
            logger.error("cannot create upload task " + taskClass.getName() + ": " + e);
            ErrorReporter.report(e);
            return;
        }
        task.init(context.getApplicationContext() != null ? context.getApplicationContext() : context, params, delegate);
        UploadTask previous = uploadTasks.put(params.id, task);
        if (previous != null) {
            previous.cancel();
        }
        startUploadService(context, "UploadRequest");

        String key = laneKey(params);
        while (true) {
            SerialUploadExecutor lane = lanes.get(key);
            if (lane == null) {
                SerialUploadExecutor created = new SerialUploadExecutor(key, poolProvider, idleListener);
                lane = lanes.putIfAbsent(key, created);
                if (lane == null) {
                    lane = created;
                }
            }
            if (lane.execute(task, 0)) {
                return;
            }
            // The lane went idle and retired meanwhile; a new one takes its place.
            lanes.remove(key, lane);
        }
    }

    /** Uploads of the same chat share a lane; one without a chat gets its own. */
    private static String laneKey(UploadTaskParameters params)
    {
        SessionManagerRequest request = params.getSessionManagerRequest();
        if (request != null && StringUtils.isNotEmpty(request.getThreadId())) {
            return "thread:" + request.getThreadId();
        }
        return "upload:" + params.id;
    }

    static void taskFinished(String uploadId, UploadTask task)
    {
        uploadTasks.remove(uploadId, task);
    }

    /**
     * Ids of the uploads that are queued or running.
     */
    public static List<String> getTaskList()
    {
        return new ArrayList<>(uploadTasks.keySet());
    }

    public static int getPendingUploadTaskCount()
    {
        return uploadTasks.size();
    }

    /**
     * Stops the upload with this id: it ends as cancelled and is not retried.
     */
    public static void stopUpload(String uploadId)
    {
        UploadTask task = uploadTasks.remove(uploadId);
        if (task != null) {
            task.cancel();
        }
    }

    public static void stopAllUploads()
    {
        for (String uploadId : getTaskList()) {
            stopUpload(uploadId);
        }
    }

    /**
     * Stops all uploads and the pool they run on. A later upload starts a new pool.
     */
    public static synchronized void shutdown()
    {
        stopAllUploads();
        lanes.clear();
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
        stopServiceIfIdle();
    }

    private static void stopServiceIfIdle()
    {
        UploadService service = runningService;
        if (service != null && uploadTasks.isEmpty()) {
            service.stopSelf();
        }
    }

    /**
     * Hands the pending uploads to ReIssuePendingUploadsWorker, which sends them straight from the
     * dropbox once there is a network.
     */
    private void rescheduleViaWorkManager(String reason)
    {
        ErrorReporter.log("UploadService: rescheduling " + getPendingUploadTaskCount() + " uploads via WorkManager, reason=" + reason);
        stopAllUploads();
        try {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ReIssuePendingUploadsWorker.class)
                    .addTag(ReIssuePendingUploadsWorker.TAG)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS)
                    .build();
            WorkManager.getInstance(getApplicationContext())
                    .enqueueUniqueWork(ReIssuePendingUploadsWorker.UNIQUE_WORK_NAME, ExistingWorkPolicy.REPLACE, request);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        runningService = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        logger.info("started by " + (intent != null ? intent.getStringExtra(EXTRA_CALLER) : null)
                + ", pending uploads=" + getPendingUploadTaskCount());
        if (uploadTasks.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType)
    {
        rescheduleViaWorkManager("onTimeout");
        stopSelf();
    }

    @Override
    public void onDestroy()
    {
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
