/*
 * Gives DropboxInterface implementations no-op or empty defaults for eight of its methods, so a
 * concrete subclass must still supply cancelExistingJobs, shutdown, reIssuePendingJobs and
 * getMessageInfo. The batched reissue simply delegates to reIssuePendingJobs, and the resumable-ID
 * list is a new empty ArrayList on every call.
 */
package com.norvibex.lanvodex.MessageControl;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.Network.SessionManagerRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

abstract class AbstractDropboxImpl implements DropboxInterface {
    @Override public void issueDropboxRequest(SessionManagerRequest smrIn) { }
    @Override public void removeFromDropbox(SessionManagerRequest smrIn) { }
    @Override public void removeFromDropbox(@NonNull Collection<String> messageIds) { }
    @Override public void reIssuePendingJobsBatched() { reIssuePendingJobs(); }
    @Override public void updatePostBodyForRowId(long rowId, @NonNull final String hexKey) { }
    @Override public int getUnsentCountForUserMessages() { return 0; }
    @Override public void processOffsets(@NonNull JSONObject jsonObject)  { }
    @Override public List<String> getListOfResumableMessageIDs() { return new ArrayList<>(); }
}
