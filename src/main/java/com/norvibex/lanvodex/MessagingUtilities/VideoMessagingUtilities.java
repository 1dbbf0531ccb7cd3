/*
 * Declares the operations on video messages. A message's video can be downloaded with a listener,
 * and downloads can be cancelled or checked by message ID. A video file can be prepared and sent
 * to a thread with optional reply data. The local copy can be located, checked and deleted. It
 * also fixes the shared naming constants, an upload size cap, and the download error codes grouped
 * by the DownloadErrorCode annotation.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvibex.lanvodex.ImageControl.MediaFile;
import com.norvibex.lanvodex.MessageControl.MessageHeader;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface VideoMessagingUtilities
{

    public static final String VIDEO_MESSAGE_EXTENSION   = ".mp4";
    public static final String VIDEO_THUMBNAIL_EXTENSION = ".thm";
    public static final String VIDEO_FOLDER_NAME         = "LanvodexVideos";
    /**
     * 30 * 1024 * 1024 = 31,457,280 bytes; the product fits in int range before it is widened to
     * long.
     */
    public static final long VIDEO_UPLOAD_MAX_SIZE_BYTES = 30 * 1024 * 1024;

    /**
     * The codes start at 3000 and skip 3003 and 3004, so values checked against DownloadErrorCode
     * are limited to these four.
     */
    int NO_CONNECTIVITY    = 3000;
    int FILE_NOT_CREATED   = 3001;
    int CANCELLED_BY_USER  = 3002;
    int GENERIC_ERROR      = 3005;

    void             downloadVideoMessage(@NonNull MessageHeader messageHeader, @NonNull GenericDownloadListener downloadListener);

    void             cancelDownload(@NonNull String messageID);

    boolean           isVideoFileDownloading(String messageID);

    void             prepareAndSendVideoMessage(@NonNull MediaFile videoFile, @NonNull String threadId, @Nullable Bundle repliedToMessageBundle);

    Uri getLocalVideoFilePath(@NonNull MessageHeader messageHeader);

    void             deleteVideoMessage(@NonNull String messageID);

    boolean           doesVideoFileExist(@NonNull MessageHeader messageHeader);

    /**
     * Source-only retention: lint checks that ints passed where DownloadErrorCode is declared are
     * among the listed codes, and nothing of it remains at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value =
            {
                    NO_CONNECTIVITY,
                    FILE_NOT_CREATED,
                    CANCELLED_BY_USER,
                    GENERIC_ERROR
            })
    @interface DownloadErrorCode
    {
    }

}
