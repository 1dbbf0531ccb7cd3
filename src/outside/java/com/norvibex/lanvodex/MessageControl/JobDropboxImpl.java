/*
 * Keeps outgoing requests as persisted jobs in the job library and answers questions about them.
 * issueDropboxRequest first moves any inline binary data to a file. It then writes the request
 * fields and a start timestamp into a job extras bundle and schedules a PersistentRequestJob that
 * needs a connected network. The pending job requests themselves serve as the store:
 * getMessageInfo and getListOfResumableMessageIDs scan them and decode their extras.
 * getMessageInfo rebuilds full requests through PersistentRequestJob.createRequestFromBundle.
 * processOffsets compares server-reported lengths with local file sizes and passes the matching
 * message ids to MessageController as uploaded.
 */
package com.norvibex.lanvodex.MessageControl;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.collection.ArrayMap;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.norvibex.lanvodex.AudioControl.AudioCache;
import com.norvibex.lanvodex.MessagingUtilities.DaggerMessagingUtilitiesComponent;
import com.norvibex.lanvodex.MessagingUtilities.DefaultMessageUtilities;
import com.norvibex.lanvodex.Network.RVNetClient;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerJobSchedulerInterface;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

@Singleton
public class JobDropboxImpl implements DropboxInterface
{
    /**
     * These three 1 ms values feed setBackoffCriteria and setExecutionWindow in
     * issuePersistentRequest. The window therefore opens and closes one millisecond after
     * scheduling, and the exponential backoff grows from a 1 ms base.
     */
    public static final int BACKOFF_MS = 1;
    public static final int JOB_MAX_DELAY_IN_MS = 1;
    public static final int JOB_START_DELAY_IN_MS = 1;
    private static final RVLog logger = new RVLog(JobDropboxImpl.class.getSimpleName());
    private static ScheduledExecutorService executor = Utils.createExecutor("JobDropboxImpl");
    private SessionManagerJobSchedulerInterface sessionManagerJobSchedulerInterface;
    private final DefaultMessageUtilities defaultMessageUtilities;

    @SuppressWarnings("WeakerAccess")
    @Inject
    public JobDropboxImpl() {
        // This is the same SessionManager singleton that PersistentRequestJob uses.
        sessionManagerJobSchedulerInterface = SessionManager.getInstance();
        // This supplies getOutgoingMessageFilesDir, where inline binary data is written before
        // scheduling.
        defaultMessageUtilities = DaggerMessagingUtilitiesComponent.create().getDefaultMessagingImpl();
    }

    @Override
    public void removeFromDropbox(@NonNull Collection<String> messageIds)
    {

    }

    @Override
    public void removeFromDropbox(SessionManagerRequest sessionManagerRequest)
    {

    }

    /**
     * Any error while reading the offsets is reported and swallowed, and then no message is marked
     * complete.
     */
    @Override
    public void processOffsets(@NonNull JSONObject offsetInfoJson)
    {
        try
        {
            Collection<String> completeAndIcompleteMessages = getCompleteAndIcompleteMessages(offsetInfoJson);
            if (CollectionUtils.isNotEmpty(completeAndIcompleteMessages))
            {
                MessageController.getInstance().markUploadComplete(completeAndIcompleteMessages);
            }
        }
        catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    @NonNull
    private Collection<String> getCompleteAndIcompleteMessages(@NonNull JSONObject offsetInfoJson)
    {
        // Each key of the offset JSON is taken as a message id, with an object value holding a
        // "length".
        Iterator<String> messageIdsinOffsetItr = offsetInfoJson.keys();
        Collection<String> messageIdsInOffsetJson = new ArrayList<>();
        CollectionUtils.addAll(messageIdsInOffsetJson, messageIdsinOffsetItr);
        if (CollectionUtils.isNotEmpty(messageIdsInOffsetJson))
        {
            Map<String, SessionManagerRequest> messageVsRequestMap = getMessageInfo(messageIdsInOffsetJson);
            // If no pending job matches any id, nothing is filtered, so every id in the JSON is
            // returned and marked complete.
            if (MapUtils.isNotEmpty(messageVsRequestMap))
            {
                // filter keeps the ids for which the predicate is true and removes the rest from
                // the list in place.
                CollectionUtils.filter(messageIdsInOffsetJson,
                        new LengthComparisonPredicate(offsetInfoJson, messageVsRequestMap));
            }
        }
        return messageIdsInOffsetJson;
    }

    @Override
    public Map<String, SessionManagerRequest> getMessageInfo(@NonNull Collection<String> messageIds)
    {
        // Keyed by message id; if two jobs carry the same id, the one iterated later overwrites
        // the earlier.
        Map<String, SessionManagerRequest> messageRequestInfo = new ArrayMap<>();

        Set<JobRequest> allRequestJobs = JobManager.instance().getAllJobRequests();
        Collection<JobRequest> jobRequestCollection = new ArrayList<>();
        CollectionUtils.addAll(jobRequestCollection, allRequestJobs);
        PersistableBundleCompat bundle;

        for (JobRequest jobRequest : jobRequestCollection)
        {
            bundle = jobRequest.getExtras();
            // A job without a message id compares as an empty string and matches only if the
            // caller passed one.
            if (messageIds.contains(bundle.getString(PersistentRequestJob.BUNDLE_KEY_MESSAGE_ID, "")))
            {
                SessionManagerRequest sessionManagerRequest;
                sessionManagerRequest = PersistentRequestJob.createRequestFromBundle(bundle);
                messageRequestInfo.put(bundle.getString(PersistentRequestJob.BUNDLE_KEY_MESSAGE_ID, ""), sessionManagerRequest);
            }
        }

        return messageRequestInfo;
    }

    @Override
    public List<String> getListOfResumableMessageIDs()
    {
        List<String> messageIds = new ArrayList<>();
        Set<JobRequest> allRequestJobsSet = JobManager.instance().getAllJobRequests();

        Collection<JobRequest> allRequestJobs = new ArrayList<>();
        allRequestJobs.addAll(allRequestJobsSet);

        if (allRequestJobs.isEmpty())
        {
            // This path returns an immutable empty list, while the normal path returns a mutable
            // ArrayList.
            return Collections.emptyList();
        }

        for (JobRequest jobRequest : allRequestJobs)
        {
            PersistableBundleCompat bundle = jobRequest.getExtras();
            String contentType = bundle.getString(PersistentRequestJob.BUNDLE_KEY_CONTENT_TYPE, "");
            if (MessageHeader.getContentTypeFromString(contentType) == MessageHeader.CONTENT_TYPES.AUDIO)
            {
                String messageId = bundle.getString(PersistentRequestJob.BUNDLE_KEY_MESSAGE_ID, "");
                messageIds.add(messageId);
            }
        }
        return messageIds;
    }


    /**
     * Decides whether a message's local data is no longer than the length the server reports,
     * meaning the upload counts as complete.
     */
    private static class LengthComparisonPredicate implements Predicate<String>
    {
        private final JSONObject json;
        private final Map<String, SessionManagerRequest> messageInfoMap;

        public LengthComparisonPredicate(JSONObject json, Map<String, SessionManagerRequest> messageInfoMap)
        {
            this.json = json;
            this.messageInfoMap = messageInfoMap;
        }

        @Override
        public boolean evaluate(String messageId)
        {
            // If the value for an id isn't a JSON object, this yields null and the next line
            // throws; processOffsets then reports the error and marks nothing. A missing "length"
            // reads as 0.
            JSONObject messageDetails = json.optJSONObject(messageId);
            long offsetInServerFileLength = messageDetails.optLong("length");
            SessionManagerRequest request = messageInfoMap.get(messageId);
            long localFileLength = request == null ? 0 : getLocalFileLength(request);
            // For example, a server length of 2048 with a local length of 2048 keeps the id, while
            // a local length of 4096 drops it. An id without a pending request uses 0, so it is
            // always kept.
            return localFileLength <= offsetInServerFileLength;
        }

        private long getLocalFileLength(SessionManagerRequest request)
        {
            // Audio is measured from the cache file for its message id. Video and image are
            // measured from the streaming file if one is set, else from the in-memory bytes. Other
            // types count as 0.
            switch (request.getContentType())
            {
                case AUDIO:
                    return getFileSize(AudioCache.getMessagePath(request.getMessageId()));
                case VIDEO:
                case IMAGE:
                    return StringUtils.isNotEmpty(request.getStreamingFilePath())
                            ? getFileSize(request.getStreamingFilePath())
                            : ArrayUtils.getLength(request.getBinaryData())
                    ;
                default:
                    return 0;
            }
        }

        private long getFileSize(String path)
        {
            long size = 0;
            try
            {
                File file = new File(path);
                // sizeOf throws for a missing file; the size then stays 0, so that message counts
                // as fully uploaded.
                size = FileUtils.sizeOf(file);
            }
            catch (Exception e)
            {
                //do nothing
            }
            return size;
        }
    }

    @Override
    public int getUnsentCountForUserMessages()
    {
        return 0;
    }

    @Override
    public void issueDropboxRequest(SessionManagerRequest sessionManagerRequest) throws Exception
    {
        // Every dropbox request goes through the persistent job path.
        issuePersistentRequest(sessionManagerRequest);
    }

    @SuppressWarnings("WeakerAccess")
    private Future handleAsyncInMemory(SessionManagerRequest sessionManagerRequest)
    {
        PostMessageDropbox.addFileDeletionDelegateIfNeeded(sessionManagerRequest);
        SessionManager.addSessionedQueryArgsToRequest(sessionManagerRequest);
        return RVNetClient.getInstance().dispatchNetworkRequest(sessionManagerRequest);
    }


    @SuppressWarnings("UnusedReturnValue")
    private int issuePersistentRequest(SessionManagerRequest sessionManagerRequest) throws Exception
    {
        PersistableBundleCompat bundle = new PersistableBundleCompat();
        bundle.putString(PersistentRequestJob.BUNDLE_KEY_TAG, PersistentRequestJob.TAG);
        // This must run before addRequestDetailsToBundle so the bundle stores the new file path;
        // inline bytes are never put in the bundle.
        handleRequestWithBinaryData(sessionManagerRequest);
        addRequestDetailsToBundle(sessionManagerRequest, bundle);
        // PersistentRequestJob reads this timestamp back to measure how long the job took to run.
        addInitJobStartTime(bundle);
        JobRequest.Builder builder = new JobRequest.Builder(PersistentRequestJob.TAG);
        builder.setBackoffCriteria(BACKOFF_MS, JobRequest.BackoffPolicy.EXPONENTIAL);
        builder.setExecutionWindow(JOB_START_DELAY_IN_MS, JOB_MAX_DELAY_IN_MS);
        builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
        // With requirements enforced, the job waits until a connected network is available.
        builder.setRequirementsEnforced(true);
        // With updateCurrent false, scheduling does not cancel earlier jobs with the same tag, so
        // each request becomes its own job.
        builder.setUpdateCurrent(false);
        builder.addExtras(bundle);
        JobRequest normalRequest = builder.build();
        // The library returns the new job id.
        return normalRequest.schedule();
    }

    private void addInitJobStartTime(PersistableBundleCompat bundle)
    {
        try
        {
            Long currentTme = SystemClock.elapsedRealtime();
            // The value is stored as a string under the key that onRunJob parses with
            // Long.valueOf.
            bundle.putString("time_taken_complete_job", String.valueOf(currentTme));
        }
        catch (NumberFormatException e)
        {
            ErrorReporter.report(e);
        }
    }

    /**
     * It writes a file, so it is meant to run off the main thread.
     */
    @WorkerThread
    private void handleRequestWithBinaryData(SessionManagerRequest sessionManagerRequest) throws IOException
    {
        //Some requests directly include binary data in the request itself
        //Store it in a file and keep only the file path in the request
        byte[] binaryData = sessionManagerRequest.getBinaryData();
        if (binaryData != null)
        {
            // The file is named after the message id in the outgoing files directory, so a second
            // request with the same id overwrites it.
            File requestTempPath = new File(defaultMessageUtilities.getOutgoingMessageFilesDir(), sessionManagerRequest.getMessageId());
            FileUtils.writeByteArrayToFile(requestTempPath, binaryData);
            sessionManagerRequest.setStreamingFilePath(requestTempPath.getAbsolutePath());
            // Clearing the bytes leaves only the path, which later length checks read through
            // getStreamingFilePath.
            sessionManagerRequest.setBinaryData(null);
        }
    }

    @Override
    public void reIssuePendingJobs()
    {
        //no op
    }

    @Override
    public void shutdown()
    {

    }

    private static void addRequestDetailsToBundle(SessionManagerRequest sessionManagerRequest, @NonNull PersistableBundleCompat bundle)
    {
        bundle.putString(PersistentRequestJob.BUNDLE_KEY_ENDPOINT, sessionManagerRequest.getEndpoint());
        bundle.putString(PersistentRequestJob.BUNDLE_KEY_MESSAGE_ID, sessionManagerRequest.getMessageId());
        bundle.putString(PersistentRequestJob.BUNDLE_KEY_JSON, sessionManagerRequest.getPostBody());
        // The stored string is parsed back with MessageHeader.getContentTypeFromString, so both
        // must agree on the format.
        bundle.putString(PersistentRequestJob.BUNDLE_KEY_CONTENT_TYPE, sessionManagerRequest.getContentType().toString());
        bundle.putString(PersistentRequestJob.BUNDLE_KEY_STREAMING_FILE_PATH, sessionManagerRequest.getStreamingFilePath());
    }
}
