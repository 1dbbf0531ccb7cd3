package com.norvibex.lanvodex.contacts;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.common.util.concurrent.HandlerExecutor;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.UnitTestableUtils;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Contains functions and constants for uploading contacts to server using WorkManager
 */

public class ContactsHandlerImpl implements ContactsHandlerInterface {
    /**
     * Unique work name for forced uploads; REPLACE cancels any pending forced upload under this
     * name before the new one is enqueued.
     */
    private static final String oneTimeJobRequestTag = "oneTimePhoneBookUpload";
    /**
     * Unique work name for the daily upload, kept apart from the forced one so each REPLACE only
     * touches its own chain.
     */
    private static final String periodicJobRequestTag = "periodicPhoneBookUpload";
    private static final RVLog logger = new RVLog(ContactsHandlerImpl.class.getSimpleName());

    @Inject
    public ContactsHandlerImpl() {
    }

    @Override
    public ContactJobResult initPeriodicPhoneBookUpload(Context context) {

        return schedulePeriodicJob(context, new Data.Builder()
                .putString(ContactsHandlerJob.BUNDLE_KEY_TAG, ContactsHandlerJob.TAG)
                .putString(ContactsHandlerJob.BUNDLE_KEY_JOB_TYPE, ContactsHandlerJob.PERIODIC)
                .build());


    }

    @Override
    public void trackJobStatus(ContactJobResult result, String initiator, String jobType) {
        // result must be non-null, since its job id is read at once.
        ListenableFuture<WorkInfo> jobInfo = getJobResult(LanvodexApplication.getContext(), result.getJobId());


        // Both callbacks run on the main thread through the main looper executor, so tracking code
        // must not block.
        Futures.addCallback(jobInfo, new FutureCallback<WorkInfo>() {
            @Override
            public void onSuccess(WorkInfo workInfo) {
                if (workInfo != null)
                    UnitTestableUtils.Companion.trackJobStatus(initiator, jobType, "onSuccess:" + workInfo);
                else
                    UnitTestableUtils.Companion.trackJobStatus(initiator, jobType, "onSuccess: null");
            }

            @Override
            public void onFailure(@NonNull Throwable t) {
                UnitTestableUtils.Companion.trackJobStatus(initiator, jobType, "onFailure:" + t.getMessage());
            }
        }, new HandlerExecutor(Looper.getMainLooper()));
    }

    @Override
    public ContactJobResult forcePhoneBookUpload(Context context) {
        return scheduleOneTimeJob(context, new Data.Builder()
                .putString(ContactsHandlerJob.BUNDLE_KEY_TAG, ContactsHandlerJob.TAG)
                .putString(ContactsHandlerJob.BUNDLE_KEY_JOB_TYPE, ContactsHandlerJob.FORCE)
                .build());
    }

    @Override
    public ListenableFuture<WorkInfo> getJobResult(Context context, UUID jobId) {
        return UnitTestableUtils.Companion.getJobResult(context, jobId);
    }

    /**
     * Calling this again while a forced upload is pending cancels that one; the returned id always
     * refers to the newly enqueued request.
     */
    private ContactJobResult scheduleOneTimeJob(Context context, Data inputData) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ContactsHandlerJob.class)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints).build();
        Operation operation = WorkManager
                .getInstance(context)
                .enqueueUniqueWork(oneTimeJobRequestTag, ExistingWorkPolicy.REPLACE, workRequest);

        return new ContactJobResult(operation, workRequest.getId());
    }


    private ContactJobResult schedulePeriodicJob(Context context, Data inputData) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest workRequest;
        if (BuildConfigUtil.Companion.isSOrGreater()) {

            // Runs at most once a day and only while a network connection is available.
            workRequest = new PeriodicWorkRequest.Builder(ContactsHandlerJob.class, 1, TimeUnit.DAYS)
                    .setInputData(inputData)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60000, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints).build();
        } else {

            workRequest = new PeriodicWorkRequest.Builder(ContactsHandlerJob.class, 1, TimeUnit.DAYS)
                    .setInputData(inputData)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60000, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints).build();
        }
        // REPLACE cancels the existing periodic work and enqueues this request, so the daily
        // period restarts from now on every call.
        Operation operation = WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork(periodicJobRequestTag, ExistingPeriodicWorkPolicy.REPLACE, workRequest);

        return new ContactJobResult(operation, workRequest.getId());

    }


}
