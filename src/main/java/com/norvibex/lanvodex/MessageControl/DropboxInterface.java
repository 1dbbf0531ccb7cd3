/*
 * Contract for the dropbox of SessionManagerRequests. It covers issuing and removing requests, by
 * request or by message ID, reissuing pending jobs, rewriting a stored post body by row id, and
 * lookups keyed by message ID. AbstractDropboxImpl supplies defaults for most of these methods.
 */
package com.norvibex.lanvodex.MessageControl;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.Network.SessionManagerRequest;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface DropboxInterface {
    void cancelExistingJobs();
    void shutdown();
    void reIssuePendingJobs();
    void issueDropboxRequest(SessionManagerRequest smrIn);
    void removeFromDropbox(SessionManagerRequest smrIn);
    void removeFromDropbox(@NonNull Collection<String> messageIDsIn);
    void reIssuePendingJobsBatched();
    void updatePostBodyForRowId(long rowId, @NonNull final String hexKey);
    Map<String, SessionManagerRequest> getMessageInfo(@NonNull Collection<String> messageIDsIn);
    int getUnsentCountForUserMessages();
    void processOffsets(@NonNull JSONObject jsonObject);
    List<String> getListOfResumableMessageIDs();
}
