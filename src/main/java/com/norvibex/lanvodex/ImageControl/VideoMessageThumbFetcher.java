/*
 * Feeds a Glide load with a video thumbnail. loadData builds a bitmap through
 * ImageCache.createThumbnail for the key's video id at the requested size. It compresses the
 * bitmap to JPEG at quality 90 in memory and hands Glide a stream over those bytes. Any exception,
 * including a null bitmap, goes to onLoadFailed. The work is done synchronously inside loadData,
 * so cancel and cleanup have nothing to stop or release, and results are reported as local data.
 */
package com.norvibex.lanvodex.ImageControl;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

final class VideoMessageThumbFetcher implements DataFetcher<InputStream> {
    private final MediaStoreVideoThumbnail thumbnailInfo;
    private final int width;
    private final int height;

    public VideoMessageThumbFetcher(MediaStoreVideoThumbnail thumbnailInfo, int width, int height) {
        this.thumbnailInfo = thumbnailInfo;
        this.width = width;
        this.height = height;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
        try {
            Bitmap thumbnailBitmap = ImageCache.createThumbnail(thumbnailInfo.videoId, true, width, height);
            // The bitmap's raw byte count only presizes the output buffer; the buffer grows if the
            // JPEG needs more.
            ByteArrayOutputStream stream = new ByteArrayOutputStream(thumbnailBitmap.getByteCount());
            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            callback.onDataReady(new ByteArrayInputStream(stream.toByteArray()));
        } catch (Exception e) {
            callback.onLoadFailed(e);
        }
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void cancel() {
    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }
}
