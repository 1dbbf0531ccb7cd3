package com.norvibex.lanvodex.ImageControl;

import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.IntDef;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A picked or MediaStore-listed image or video. Equality and hashCode use only id, so two files
 * with the same id are equal even if their path or URI differ.
 */
public class MediaFile {
    /**
     * These match MediaStore MEDIA_TYPE_IMAGE (1) and MEDIA_TYPE_VIDEO (3). MediaStoreHelper
     * passes the cursor MEDIA_TYPE value straight in as type.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 3;

    @Retention(RetentionPolicy.CLASS)
    @IntDef({TYPE_IMAGE, TYPE_VIDEO})
    @interface MediaType {
    }

    private final int id;
    private final String path;
    private String thumbnailPath;
    @MediaType
    private final int type;
    private final long size;
    private final long dateAdded;
    private final Uri uri;
    private long duration;
    private int width;
    private int height;
    private String mimeType;
    private String parentFolderName;

    /**
     * id is -1 and there is no path, so parentFolderName is "".
     */
    public MediaFile(Uri uri, int type) {
        this(-1, null, uri, type, 0, 0, "");
    }

    /**
     * size is unboxed, so it must not be null.
     */
    public MediaFile(int id, Uri uri, int type, Long size) {
        this(id, null, uri, type, size, 0, "");
    }

    public MediaFile(String path, int type) {
        this(-1, path, type, 0, 0);
    }

    public MediaFile(int id, String path, int type, long size, long dateAdded) {
        this(id, path, getUri(id, path, type), type, size, dateAdded);
    }

    /**
     * parentFolderName is the name of the path's parent folder. For example
     * "/sdcard/DCIM/Camera/a.jpg" gives "Camera". It is "" when there is no path or no parent.
     */
    public MediaFile(int id, String path, Uri uri, int type, long size, long dateAdded) {
        this.id = id;
        this.path = path;
        this.type = type;
        this.size = size;
        this.dateAdded = dateAdded;
        this.uri = uri;
        File file = getParentFile();
        parentFolderName = file != null ? file.getName() : "";
    }

    /**
     * Takes parentFolderName as given and does not look at path.
     */
    private MediaFile(int id, String path, Uri uri, int type, long size, long dateAdded, String parentFolderName) {
        this.id = id;
        this.path = path;
        this.type = type;
        this.size = size;
        this.dateAdded = dateAdded;
        this.uri = uri;
        this.parentFolderName = parentFolderName;
    }

    /**
     * For id -1, the result is a file URI from path. Otherwise it is a MediaStore content URI
     * ending in the id. For example, video id 42 gives the external video content URI plus "/42".
     */
    private static Uri getUri(int id, String path, int type) {
        if (id == -1) {
            return Uri.fromFile(new File(path));
        }
        final Uri contentUri;
        if (type == TYPE_VIDEO) {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (type == TYPE_IMAGE) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            contentUri = MediaStore.Files.getContentUri("external");
        }
        return Uri.withAppendedPath(contentUri, Integer.toString(id));
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MediaFile)) {
            return false;
        }
        MediaFile that = (MediaFile) obj;
        return this.id == that.id;
    }

    /**
     * @return File id.
     */
    public int getId() {
        return this.id;
    }

    /**
     * @return File URI.
     */
    public Uri getUri() {
        return this.uri;
    }

    /**
     * @return File path.
     */
    public String getPath() {
        return this.path;
    }

    /**
     * @return File type.
     */
    public int getType() {
        return this.type;
    }

    /**
     * @return File size.
     */
    public long getSize() {
        return this.size;
    }

    /**
     * @return Time when the file was added to MediaStore.
     */
    public long getDateAdded() {
        return this.dateAdded;
    }

    /**
     * @return The width of the file, if it's an image or a video,
     * zero otherwise or if the operation fails.
     */
    public int getWidth() {
        return this.width;
    }

    /**
     * Sets the width of the file in pixels.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * @return The height of the file, if it's an image or a video,
     * zero otherwise or if the operation fails.
     */
    public int getHeight() {
        return this.height;
    }

    /**
     * Sets the height of the file, in pixels.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @return The mime type of the file.
     * You may need to check with {@code startsWith("image/")} or {@code startsWith("video/")}
     * to know the exact type of the file before attempting to obtain information relying
     * on the mime type (like the dimensions of the file).
     */
    public String getMimeType() {
        return this.mimeType;
    }

    /**
     * Sets the mime type of the file.
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Only applicable for video's.
     *
     * @return the filepath of the thumbnail, null otherwise.
     */
    public String getThumbnailPath() {
        return this.thumbnailPath;
    }

    /**
     * Only applicable for video's.
     * Sets the path of the thumbnail of the file.
     */
    public void setThumbnailPath(String path) {
        this.thumbnailPath = path;
    }

    /**
     * Only applicable for video's.
     *
     * @return the duration of the file, zero if it was never set.
     */
    public long getDuration() {
        return this.duration;
    }

    /**
     * Only applicable for video's.
     * Sets the duration of the file.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * @return the parent folder name.
     */
    public String getParentFolderName() {
        return parentFolderName;
    }

    /**
     * @return the file's parent, as an abstract pathname or null if this pathname does not name a parent
     */
    public File getParentFile() {
        final File file = getFile();
        if (file != null) return file.getParentFile();
        return null;
    }

    /**
     * @return the file itself, as an abstract pathname or null if there is no path.
     */
    public File getFile() {
        if (getPath() != null)
            return new File(getPath());
        else
            return null;
    }
}
