/*
 * Builds an in-memory catalogue of the device's images and videos from MediaStore. loadMediaFiles
 * queries all image and video rows newest first and keys them by MediaStore id in that order. It
 * then merges in thumbnail paths and durations from two more queries joined on the id. Last, it
 * reads dimensions straight from the file for videos still missing them. The finished map is
 * stored on the singleton and returned, so getLoadedMediaFiles hands back that same map until the
 * next load, or null before the first.
 */
package com.norvibex.lanvodex.ImageControl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import androidx.annotation.Nullable;

import com.norvibex.lanvodex.Utils.RVLog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreHelper {
    private static final RVLog logger = new RVLog("MediaStoreHelper");
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one object.
     */
    private static MediaStoreHelper instance;

    /**
     * Replaced whole at the end of each loadMediaFiles call.
     */
    private Map<Integer, MediaFile> loadedMediaFiles;

    private MediaStoreHelper() {
    }

    public static synchronized MediaStoreHelper getInstance() {
        if (instance == null) {
            instance = new MediaStoreHelper();
        }
        return instance;
    }

    /**
     * @return already loaded medias, or null if none.
     */
    public Map<Integer, MediaFile> getLoadedMediaFiles() {
        return loadedMediaFiles;
    }

    /**
     * Each cursor is closed in a finally even if its processing throws. A null files cursor leaves
     * an empty map, and the later joins then have nothing to update.
     */
    public Map<Integer, MediaFile> loadMediaFiles(Context context) {
        Map<Integer, MediaFile> mediaBucketMap = new HashMap<>();
        Cursor files = queryFiles(context);
        if (files != null) {
            try {
                mediaBucketMap = createBuckets(files);
            } finally {
                files.close();
            }
        }

        Cursor thumbnails = queryThumbnails(context);
        if (thumbnails != null) {
            try {
                populateBucketThumbnails(thumbnails, mediaBucketMap);
            } finally {
                thumbnails.close();
            }
        }

        Cursor videos = queryVideos(context);
        if (videos != null) {
            try {
                populateVideoMetaData(videos, mediaBucketMap);
            } finally {
                videos.close();
            }
        }

        // One retriever serves every video that needs probing and is released once at the end; a
        // failure on one file is ignored and leaves that file as it was.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        for (MediaFile mediaFile : mediaBucketMap.values()) {
            // Only videos with a zero width or height are probed, e.g. a row whose WIDTH column is
            // absent or 0.
            if (mediaFile.getType() == MediaFile.TYPE_VIDEO && (mediaFile.getWidth() == 0 || mediaFile.getHeight() == 0)) {
                try {
                    retrieveMetaData(context, retriever, mediaFile);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        try {
            // release is in its own try because it is declared to throw IOException.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        loadedMediaFiles = mediaBucketMap;
        return mediaBucketMap;
    }

    @SuppressLint("NewApi")
    @Nullable
    private Cursor queryFiles(Context context) {
        String[] projection = { //
                MediaStore.Files.FileColumns._ID, //
                MediaStore.Files.FileColumns.DATA, //
                MediaStore.Files.FileColumns.MEDIA_TYPE, //
                MediaStore.Files.FileColumns.SIZE, //
                MediaStore.Files.FileColumns.DATE_ADDED, //
                MediaStore.Files.FileColumns.WIDTH, //
                MediaStore.Files.FileColumns.HEIGHT, //
                MediaStore.Files.FileColumns.MIME_TYPE //
        };
        // Two placeholders bound to the image and video media type codes, so audio and other files
        // are excluded.
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "= ? OR " //
                + MediaStore.Files.FileColumns.MEDIA_TYPE + "= ?";
        String[] selectionArgs = { //
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE), //
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
        };
        // Newest first; createBuckets keeps this order through its LinkedHashMap.
        String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        return context.getContentResolver().query(MediaStore.Files.getContentUri("external"), //
                projection, //
                selection, //
                selectionArgs, //
                sortOrder);
    }

    /**
     * Column indexes are looked up once before the loop. DATE_ADDED is in seconds and is scaled to
     * milliseconds, e.g. 5 becomes 5000. MediaStore's image and video type codes are 1 and 3, the
     * same as MediaFile.TYPE_IMAGE and TYPE_VIDEO, so the raw code serves as the type. A real id
     * makes MediaFile build a content URI under the matching collection.
     */
    @SuppressLint("NewApi")
    private Map<Integer, MediaFile> createBuckets(Cursor cursor) {
        Map<Integer, MediaFile> mediaBucketMap = new LinkedHashMap<>();

        int idIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
        int bucketIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
        int mediaTypeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
        int fileSizeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
        int dateAddedIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
        int widthIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.WIDTH);
        int heightIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.HEIGHT);
        int mimeTypeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);

        while (cursor.moveToNext()) {
            MediaFile mediaFile = new MediaFile( //
                    cursor.getInt(idIndex), //
                    cursor.getString(bucketIndex), //
                    cursor.getInt(mediaTypeIndex), //
                    cursor.getLong(fileSizeIndex), //
                    cursor.getLong(dateAddedIndex) * 1000
            );
            // We can have -1 when the column of the parameter is not in the table.
            if (widthIndex != -1) {
                mediaFile.setWidth(cursor.getInt(widthIndex));
            }
            if (heightIndex != -1) {
                mediaFile.setHeight(cursor.getInt(heightIndex));
            }
            if (mimeTypeIndex != -1) {
                mediaFile.setMimeType(cursor.getString(mimeTypeIndex));
            }
            // A repeated id replaces the earlier entry but keeps its original position.
            mediaBucketMap.put(mediaFile.getId(), mediaFile);
        }

        return mediaBucketMap;
    }

    /**
     * Reads every stored video thumbnail without a filter; rows are matched to files by VIDEO_ID.
     */
    private Cursor queryThumbnails(Context context) {
        String[] projection = { //
                MediaStore.Video.Thumbnails._ID, //
                MediaStore.Video.Thumbnails.VIDEO_ID,//
                MediaStore.Video.Thumbnails.DATA
        };
        return context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, //
                projection, //
                null, //
                null, //
                null);
    }

    private void populateBucketThumbnails(Cursor cursor, Map<Integer, MediaFile> buckets) {
        int videoIdIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID);
        int thumbnailDataIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(videoIdIndex);
            MediaFile mediaFile = buckets.get(id);
            // Thumbnail rows for videos not in the map are skipped, and a path is kept only if the
            // file still exists on disk.
            if (mediaFile != null) {
                String thumbnailPath = cursor.getString(thumbnailDataIndex);
                if (thumbnailPath != null && new File(thumbnailPath).exists()) {
                    mediaFile.setThumbnailPath(cursor.getString(thumbnailDataIndex));
                }
            }
        }
    }

    /**
     * Only id and duration are needed for the join on MediaStore id.
     */
    private Cursor queryVideos(Context context) {
        String[] projection = { //
                MediaStore.Video.Media._ID, //
                MediaStore.Video.Media.DURATION //
        };
        return context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, //
                projection, //
                null, //
                null, //
                null); //Use null for default sort order.
    }

    private void populateVideoMetaData(Cursor cursor, Map<Integer, MediaFile> buckets) {
        int idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
        int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(idIndex);
            MediaFile mediaFile = buckets.get(id);
            if (mediaFile != null) {
                // Read as an int and widened; MediaStore stores duration in milliseconds.
                long duration = cursor.getInt(durationIndex);
                mediaFile.setDuration(duration);
            }
        }
    }

    /**
     * Fills width, height and duration from the file's own metadata, overwriting MediaStore's
     * values; each field is parsed separately, so one missing value doesn't block the others.
     */
    private void retrieveMetaData(Context context, MediaMetadataRetriever retriever, MediaFile mediaFile) {
        retriever.setDataSource(context, mediaFile.getUri());
        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

        // rotation / 90 is odd only for quarter turns: 90 gives 1 and 270 gives 3, both swapped,
        // while 180 gives 2 and stays. A missing rotation makes parseInt throw, so no swap
        // happens.
        try {
            // Swap width and height if the video is rotated 90 or 270 degrees
            int rotationInt = Integer.parseInt(rotation) / 90;
            if (rotationInt % 2 != 0) {
                String aux = width;
                width = height;
                height = aux;
            }
        } catch (Exception e) {
            //ignore
        }

        try {
            mediaFile.setWidth(Integer.parseInt(width));
        } catch (Exception e) {
            // ignore
        }
        try {
            mediaFile.setHeight(Integer.parseInt(height));
        } catch (Exception e) {
            // ignore
        }
        try {
            mediaFile.setDuration(Long.parseLong(duration));
        } catch (Exception e) {
            // ignore
        }
    }
}
