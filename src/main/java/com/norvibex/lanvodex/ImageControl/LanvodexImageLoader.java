/*
 * Registers LanvodexImage models with Glide. The factory creates loaders, handles turns away
 * models that have nothing to load, and buildLoadData pairs a cache key with a
 * LanvodexImageStreamFetcher that does the actual reading.
 */
package com.norvibex.lanvodex.ImageControl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

/**
 * Specific loader for LanvodexImage objects. Hands loading off to a LanvodexImageStreamFetcher.
 */
public class LanvodexImageLoader<T extends LanvodexImage> implements ModelLoader<T, InputStream> {

    LanvodexImageLoader() {}

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull LanvodexImage lanvodexImage, int width, int height, @NonNull Options options) {
        // ObjectKey relies on LanvodexImage equals and hashCode, which compare only imageId, so
        // two images with the same id but different file paths share one cache key.
        return new LoadData<>(new ObjectKey(lanvodexImage), new LanvodexImageStreamFetcher(lanvodexImage));
    }

    @Override
    public boolean handles(@NonNull T lanvodexImage) {
        // A model is rejected only when both imageId and filePath are null or empty: id "" with
        // path "/a.jpg" is handled, but id "" with path null is not.
        return !((lanvodexImage.imageId == null || lanvodexImage.imageId.isEmpty()) && (lanvodexImage.filePath == null || lanvodexImage.filePath.isEmpty()));
    }

    static final class Factory<T extends LanvodexImage> implements ModelLoaderFactory<T, InputStream> {

        @NonNull
        @Override
        public ModelLoader<T, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new LanvodexImageLoader<>();
        }

        @Override public void teardown() { }
    }
}
