/*
 * Mutable state for the voice or audio message currently being played: its id, sender, content
 * type and length in milliseconds and bytes. Playback position is held both as a percentage and as
 * a byte offset. setProgress turns a percentage into a byte offset, and updateProgress turns bytes
 * read back into a percentage through AudioCache. Loading flag, click time and millisecond offset
 * are plain values set and read by callers.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import com.norvibex.lanvodex.AudioControl.AudioCache;
import com.norvibex.lanvodex.AudioControl.AudioMessageCache;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.contacts.ProfilesController;

public class PlayingMessage {
  static RVLog logger = new RVLog("PlayingMessage");

  private int durationMs;
  private int durationBytes;
  private int progress;
  private String messageId;
  private String from;
  private boolean loading;
  private int byteOffset;
  private int offsetMs;
  private long clickTime;
  private MessageHeader.CONTENT_TYPES type;

  public PlayingMessage(int durationMs, int dubrationBytes, String messageId, String from, MessageHeader.CONTENT_TYPES type) {
    this.durationMs = durationMs;
    this.durationBytes = dubrationBytes;
    this.messageId = messageId;
    this.from = from;
    this.type = type;
  }

  public MessageHeader.CONTENT_TYPES getType() {
    return type;
  }

  public void updateProgress(int bytesRead) {
    // The result replaces progress directly; byteOffset is not recalculated here, only in
    // setProgress.
    progress = AudioCache.getPercentage(bytesRead, durationBytes, messageId);
  }

  public int getByteOffset() {
    return byteOffset;
  }

  public void setByteOffset(int byteOffset) {
    this.byteOffset = byteOffset;
  }

  public int getDurationMs() {
    return durationMs;
  }

  public void setDurationMs(int durationMs) {
    this.durationMs = durationMs;
  }

  public String getMessageId() {
    return messageId;
  }

  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  public int getProgress() {
    return progress;
  }

  /**
   * Sets progress in percent and derives byteOffset from it. With durationBytes 48000 and progress
   * 25 the offset is (int)(48000 * 0.25) = 12000.
   */
  public void setProgress(int progress) {
    this.progress = progress;
    if (durationBytes > 0) {
      byteOffset = (int)(durationBytes * (progress / 100f));
    }
    else {
      // When durationBytes is 0 the offline cache size is used instead, e.g. 10000 cached bytes at
      // 50 gives 5000. If the cache size is 0 or the lookup throws, byteOffset keeps its previous
      // value.
      try {
        //Live message durationBytes is 0 but cache isnt...
        long cacheSize = AudioMessageCache.offlineSize(messageId);
        if (cacheSize > 0) {
          byteOffset = (int) (cacheSize * (progress / 100f));
        }
      } catch (Throwable t){}
    }
  }

  public int getDurationBytes() {
    return durationBytes;
  }

  public String getName() {
    ProfilesController profileTable = ProfilesController.getInstance();
    // Looks the name up on each call, so it reflects the profile table's current entry for this
    // sender.
    return profileTable.getFirstNameForUser(this.from);
  }

  public String getFrom() {
    return from;
  }

  public boolean isLoading() {
    return loading;
  }

  public void setLoading(boolean loading) {
    this.loading = loading;
  }

  public long getClickTime() {
    return clickTime;
  }

  public void setClickTime(long clickTime) {
    this.clickTime = clickTime;
  }

  public int getOffsetMs() {
    return offsetMs;
  }

  public void setOffsetMs(int offsetMs) {
    this.offsetMs = offsetMs;
  }

  @Override
  public String toString() {
    return "PlayingMessage [durationMs=" + durationMs + ", durationBytes=" + durationBytes + ", progress=" + progress + ", messageId=" + messageId + ", from=" + from + ", loading=" + loading + ", byteOffset=" + byteOffset + ", offsetMs=" + offsetMs + ", clickTime=" + clickTime + ", type=" + type + ", live=]";
  }
}
