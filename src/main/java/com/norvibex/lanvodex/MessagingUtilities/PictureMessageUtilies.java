/*
 * Declares picture sending, URL-based file shares with a width and height, and bulk media sending,
 * each with a reply variant that adds a Bundle. It also declares adding a file to the gallery. The
 * two constants give a temporary camera image name and the .jpg extension.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import android.net.Uri;
import android.os.Bundle;

import com.norvibex.lanvodex.ImageControl.MediaFile;

import java.util.Set;

public interface PictureMessageUtilies {
  String tempCamImageFileName = "tmp_picture_message";
  String ImageExtension = ".jpg";

  void sendPictureMessage(Uri uri, String threadId, String msgId, String source);

  void sendPictureMessageWithReplyToBundle(Uri uri, String threadId, String msgId, Bundle repliedToMessageBundle, String source);

  void sendGiphyFileShareMessage(String url, int width, int height, String threadId, String fromSource);

  void sendGiphyFileShareMessageWithReplyToBundle(String url, int width, int height, String threadId, Bundle repliedToMessageBundle, String fromSource);

  /**
   * The result is reported only as a boolean.
   */
  boolean addFileToGallery(String filePath, String imageFileName);

  /**
   * Taking a Set means MediaFile entries that are equal under MediaFile's equals are collapsed
   * before any send.
   */
  void sendBulkMediaMessages(Set<MediaFile> paths, String to);

  void sendBulkMediaMessagesWithReplyToBundle(Set<MediaFile> paths, String to, Bundle extras);
}
