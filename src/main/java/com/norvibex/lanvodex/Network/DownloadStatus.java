package com.norvibex.lanvodex.Network;

import com.norvibex.lanvodex.AudioControl.AudioMessageCache;

/**
 * Progress of one message body download: the status code (0 downloading, 1 complete, 1005/1009
 * in progress, negative or HTTP codes for failures), how far it got, and the cache the bytes are
 * written to. Posted to MessageBroker as a "download update".
 */
public class DownloadStatus {
    private final String messageId;
    private final String threadId;
    private final int code;
    private int percentage;
    private final int duration;
    private final String from;
    private AudioMessageCache cache;

    public DownloadStatus(String messageId, String threadId, int code, int percentage, String from) {
        this(messageId, threadId, code, percentage, 0, from);
    }

    public DownloadStatus(String messageId, String threadId, int code, int percentage, int duration, String from) {
        this.messageId = messageId;
        this.threadId = threadId;
        this.code = code;
        this.percentage = percentage;
        this.duration = duration;
        this.from = from;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getCode() {
        return code;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public int getDuration() {
        return duration;
    }

    public AudioMessageCache getCache() {
        return cache;
    }

    public void setCache(AudioMessageCache cache) {
        this.cache = cache;
    }
}
