/*
 * Holds the string keys and size labels used for file-share data. It also declares how a
 * file-share JSON object is sent to a recipient, either plainly or as a reply that carries a
 * Bundle.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import android.os.Bundle;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public interface FileShareUtilities {
  String FILE_PROVIDER = "provider";
  String FILE_PROVIDER_DROPBOX = "dropbox";
  String FILE_NAME = "file_name";
  String FILE_SIZE = "file_size";
  String FILE_LINK_URI = "file_link_uri";
  String FILE_THUMBNAIL_URI_LIST = "file_thumbnail_uri_list";
  String FILE = "file";
  String FILE_EXTENSION = "file_extension";
  String FILE_ICON_URI = "file_icon_uri";
  String FILE_HEIGHT = "height";
  String FILE_WIDTH = "width";
  String ALT_TEXT = "text";
  String DROPBOX_TOKEN = "YOUR_DROPBOX_APP_KEY";
  /**
   * Dimension labels written in WIDTHxHEIGHT form, for example 64 by 64.
   */
  String SIZE_64 = "64x64";
  String SIZE_200 = "200x200";
  String SIZE_640 = "640x480";

  void sendFileShareMessage(@NonNull JSONObject jsonObject,
                            @NonNull String to);

  /**
   * Reply variant: replyToBundle must be non-null, so plain sends go through sendFileShareMessage
   * instead.
   */
  void sendFileShareMessageWithReplyToBundle(@NonNull JSONObject jsonObject,
                                             @NonNull String to,
                                             @NonNull Bundle replyToBundle);
}
