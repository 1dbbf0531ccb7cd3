package com.norvibex.lanvodex.MessageControl;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-message receipt and recall state held by a MessageHeader: who read, received and liked the
 * message (user id to time in seconds), the read/delivered/hidden/liked flags, the recall JSON and
 * the audio duration.
 */
public class MessageMeta {

    private String messageId;
    private String threadId;
    private boolean read;
    private boolean delivered;
    private boolean hidden;
    private boolean liked;
    private final Map<String, Double> readers = new HashMap<>();
    private final Map<String, Double> deliveries = new HashMap<>();
    private final ConcurrentHashMap<String, Double> likes = new ConcurrentHashMap<>();
    private String recallJSON = "";
    private String recallUserId;
    private int durationMs;
    private int durationBytes;
    private long messageExpiryTimeStamp;

    public MessageMeta() {
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public Map<String, Double> getReaders() {
        return readers;
    }

    public Map<String, Double> getDeliveries() {
        return deliveries;
    }

    public ConcurrentHashMap<String, Double> getLikes() {
        return likes;
    }

    /**
     * Null when no recall JSON is stored or the stored text is not a JSON object.
     */
    public JSONObject getRecallJSON() {
        if (TextUtils.isEmpty(recallJSON)) {
            return null;
        }
        try {
            return new JSONObject(recallJSON);
        } catch (JSONException e) {
            return null;
        }
    }

    public void setRecallJSON(String recallJSON) {
        this.recallJSON = recallJSON;
    }

    public void setRecallJSON(JSONObject recallJSON) {
        this.recallJSON = recallJSON != null ? recallJSON.toString() : "";
    }

    public void setRecallUserId(String recallUserId) {
        this.recallUserId = recallUserId;
    }

    public int getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(int durationMs) {
        this.durationMs = durationMs;
    }

    public int getDurationBytes() {
        return durationBytes;
    }

    public void setDurationBytes(int durationBytes) {
        this.durationBytes = durationBytes;
    }

    public void setMessageExpiryTimeStamp(long messageExpiryTimeStamp) {
        this.messageExpiryTimeStamp = messageExpiryTimeStamp;
    }
}
