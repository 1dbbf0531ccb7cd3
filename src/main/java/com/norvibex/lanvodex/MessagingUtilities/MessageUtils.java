/*
 * Static helpers: one picks the heard-by, seen-by or read-by string resource for a content type,
 * and two test for and strip a .thm suffix on message IDs.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import androidx.annotation.Nullable;

import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.R;

import org.apache.commons.lang3.StringUtils;

public class MessageUtils {
  /**
   * IMAGE and VIDEO share seen-by, and every type not listed falls to read-by. A null type throws
   * from the switch.
   */
  public static int getConsumedStringResourceId(MessageHeader.CONTENT_TYPES type) {
    switch (type) {
      case AUDIO:
        return R.string.vox_detail_heard_by;
      case IMAGE:
        return R.string.vox_detail_seen_by;
      case VIDEO:
        return R.string.vox_detail_seen_by;
      default:
        return R.string.vox_detail_read_by;
    }
  }

  public static boolean isVideoThumbnailId(@Nullable final String messageId) {
    return StringUtils.endsWith(messageId, ".thm");
  }

  /**
   * Null-tolerant: "abc.thm" becomes "abc", an ID without the suffix comes back unchanged, and
   * null stays null.
   */
  public static String getOriginalVideoMessageId(@Nullable final String messageId) {
    return StringUtils.removeEnd(messageId, ".thm");
  }

}
