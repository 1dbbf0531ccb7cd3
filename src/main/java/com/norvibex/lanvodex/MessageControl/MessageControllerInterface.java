/*
 * Contract for the message controller: storing incoming or user-created messages from JSON,
 * tracking a high-water mark and timeline progress, marking uploads complete, and saving auth
 * parameters. hasAudioRecordingCompleted is marked @WorkerThread, so callers must keep it off the
 * main thread.
 */
package com.norvibex.lanvodex.MessageControl;

import androidx.annotation.WorkerThread;

import java.util.Collection;

import org.json.JSONObject;

public interface MessageControllerInterface {
    void updateConversationObjects();
    void storeHighWaterMark(long highWaterMark);
    long retrieveHighWaterMark() ;
    void clearHighWaterMark() ;
    void markUploadComplete(String messageId);
    void markUploadComplete(Collection<String> messageIds);
    void setTimelineComplete(boolean isComplete);
    void updateTimelineProgress(long timelineid);
    @WorkerThread boolean hasAudioRecordingCompleted(String messageId);
    MessageHeader putMessage(JSONObject inputObject, boolean isUserCreated, int selector, boolean performNotification);
    void updateWithResultFromPostMessage(JSONObject inputObject);
    void saveAuthParamsInDB(String params, boolean shouldUpdateParams);
}
