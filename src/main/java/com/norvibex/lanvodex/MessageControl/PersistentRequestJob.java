/*
 * Runs a persisted network request that was scheduled as a background job and turns its outcome
 * into the job library's SUCCESS, FAILURE or RESCHEDULE. onRunJob rebuilds a SessionManagerRequest
 * from the job's extras, and handleDefaultJob marks it as a synced, persisted request. The
 * scheduler interface then decides whether it is re-enqueued or dispatched at once, and the
 * request's status and reschedule flag afterwards pick the result. When the extras carry a start
 * timestamp, the elapsed time, job counts and failure count are also sent to PerfUtils. The bundle
 * keys are shared with JobDropboxImpl, which writes them, so createRequestFromBundle must stay in
 * step with that writer.
 */
package com.norvibex.lanvodex.MessageControl;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.norvibex.lanvodex.Network.RVNetClient;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerJobSchedulerInterface;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.PerfUtils;
import com.norvibex.lanvodex.Utils.RVLog;

import org.apache.commons.lang3.StringUtils;

public class PersistentRequestJob extends Job
{

    /**
     * Used both as the job tag for the JobRequest builder and as the value stored under
     * BUNDLE_KEY_TAG.
     */
    public static final String TAG = "persistent_request_job_tag";
    static final String JOB_TYPE = "job_type";
    static final String BUNDLE_KEY_TAG = "job_tag";
    static final String BUNDLE_KEY_MESSAGE_ID = "message_id";
    public static final String BUNDLE_KEY_ENDPOINT = "endpoint";
    public static final String BUNDLE_KEY_JSON = "json";
    public static final String BUNDLE_KEY_CONTENT_TYPE = "content_type";
    public static final String BUNDLE_KEY_STREAMING_FILE_PATH = "streaming_file_path";
    /**
     * Once the library's failure count reaches this value, a request that is still not completed
     * ends as FAILURE instead of being rescheduled again.
     */
    private static final int MAX_NUMBER_OF_RETRIES = 5;
    private static final RVLog logger = new RVLog(PersistentRequestJob.class.getSimpleName());

    private SessionManagerJobSchedulerInterface sessionManagerJobSchedulerInterface;

    public PersistentRequestJob()
    {
        // The SessionManager singleton supplies the shouldEnqueueRequest decision used in
        // handleDefaultJob.
        sessionManagerJobSchedulerInterface = SessionManager.getInstance();
    }

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params)
    {
        // Starts as RESCHEDULE and is replaced by handleDefaultJob's result, or by FAILURE if
        // anything throws.
        Result jobResult = Result.RESCHEDULE;
        String time = "";
        try
        {
            PersistableBundleCompat bundle = params.getExtras();
            // Holds the elapsedRealtime value written as a string when the job was scheduled; an
            // empty string skips the timing block below.
            time = bundle.getString("time_taken_complete_job", "");
            String job_type = bundle.getString(JOB_TYPE, "");
            SessionManagerRequest sessionManagerRequest = createRequestFromBundle(bundle);
            jobResult = handleDefaultJob(sessionManagerRequest);
        }
        catch (Exception e)
        {
            ErrorReporter.report(e);
            // Any exception while rebuilding or sending the request ends the job as FAILURE, so
            // the library does not retry it.
            jobResult = Result.FAILURE;
        }

        // Timing is reported after both the normal and the failure path, whenever a timestamp was
        // stored.
        if (StringUtils.isNotEmpty(time))
        {
            try
            {
                Long current = SystemClock.elapsedRealtime();
                // elapsedRealtime counts milliseconds since boot; for example, a stored "1000" and
                // a current 4500 give a difference of 3500 ms.
                Long difference = current - (Long.valueOf(time));
                PerfUtils.startTrace();
                PerfUtils.addTimerAttribute(String.valueOf(difference));
                PerfUtils.addNumOfJobCounter(JobManager.instance().getAllJobRequests().size(), JobManager.instance().getAllJobs().size());
                PerfUtils.addFailureCount(String.valueOf(getParams().getFailureCount()));
                PerfUtils.stopTrace();
            }
            catch (NumberFormatException e)
            {
                // A non-numeric timestamp throws in Long.valueOf before startTrace is reached, so
                // no trace is begun.
                ErrorReporter.report(e);
            }
        }

        return jobResult;
    }


    /**
     * Sends or re-enqueues the request, then reads the request's own state to choose the job
     * result.
     */
    private Result handleDefaultJob(SessionManagerRequest sessionManagerRequest)
    {
        Result jobResult = Result.RESCHEDULE;
        sessionManagerRequest.setMeAsSyncRequest(true);
        sessionManagerRequest.setPersisted(true);
        PostMessageDropbox.addFileDeletionDelegateIfNeeded(sessionManagerRequest);
        SessionManager.addSessionedQueryArgsToRequest(sessionManagerRequest);
        boolean shouldEnqueueRequest = sessionManagerJobSchedulerInterface.shouldEnqueueRequest(sessionManagerRequest);
        if (shouldEnqueueRequest)
        {
            sessionManagerRequest.rescheduleJob();
        }
        else
        {
            // The returned Future is not awaited; the status read below is whatever the request
            // holds when this call returns.
            RVNetClient.getInstance().dispatchNetworkRequest(sessionManagerRequest);
        }
        int failureCount = getParams().getFailureCount();
        // Results: reschedule flag set gives RESCHEDULE; COMPLETED gives SUCCESS; not completed
        // with failureCount at least 5 gives FAILURE; otherwise RESCHEDULE. Inside the else-if the
        // flag is already false, so the ternary reduces to status not COMPLETED; for example,
        // failureCount 5 and not completed gives FAILURE, while failureCount 2 and not completed
        // falls to the final else.
        if(sessionManagerRequest.isSetToBeRescheduled()){
            jobResult = Result.RESCHEDULE;
        } else if(sessionManagerRequest.getStatus() == SessionManagerRequest.STATUS_COMPLETED || failureCount >= MAX_NUMBER_OF_RETRIES){
            jobResult = ((sessionManagerRequest.getStatus() != SessionManagerRequest.STATUS_COMPLETED && failureCount >= MAX_NUMBER_OF_RETRIES)
                    || ( !sessionManagerRequest.isSetToBeRescheduled() && sessionManagerRequest.getStatus() != SessionManagerRequest.STATUS_COMPLETED))
                    ? Result.FAILURE : Result.SUCCESS;
        } else {
            jobResult = Result.RESCHEDULE;
        }
        return jobResult;
    }

    /**
     * No extra work is done when the library reschedules the job under a new id or cancels it.
     */
    @Override
    protected void onReschedule(int newJobId)
    {
    }

    @Override
    protected void onCancel()
    {
    }

    /**
     * Missing keys become empty strings. Only the streaming file path is restored, not inline
     * binary data. JobDropboxImpl also calls this method to inspect pending jobs.
     */
    public static SessionManagerRequest createRequestFromBundle(@NonNull PersistableBundleCompat bundle)
    {
        SessionManagerRequest sessionManagerRequest = new SessionManagerRequest();
        sessionManagerRequest.setMessageId(bundle.getString(BUNDLE_KEY_MESSAGE_ID, ""));
        sessionManagerRequest.setEndpoint(bundle.getString(BUNDLE_KEY_ENDPOINT, ""));
        sessionManagerRequest.setPostBody(bundle.getString(BUNDLE_KEY_JSON, ""));
        sessionManagerRequest.setContentType(MessageHeader.getContentTypeFromString(bundle.getString(BUNDLE_KEY_CONTENT_TYPE, "")));
        sessionManagerRequest.setStreamingFilePath(bundle.getString(BUNDLE_KEY_STREAMING_FILE_PATH, ""));
        return sessionManagerRequest;
    }


}
