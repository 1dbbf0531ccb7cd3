/*
 * Registers MediaStoreVideoThumbnail models with Glide. Each load is keyed by the model through
 * ObjectKey and delegated to a VideoMessageThumbFetcher, which receives the requested width and
 * height. The nested factory creates a fresh loader for each build and holds no state, so teardown
 * has nothing to release.
 */
package com.norvibex.lanvodex.ImageControl;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

class LanvodexMediaStoreStreamLoader<T extends MediaStoreVideoThumbnail> implements ModelLoader<T, InputStream> {

    public LanvodexMediaStoreStreamLoader() {}

    @Override
    public LoadData<InputStream> buildLoadData(MediaStoreVideoThumbnail model, int width, int height, Options options) {
        final ObjectKey objectKey = new ObjectKey(model);
        // The target width and height are passed on, so the fetcher can produce a thumbnail sized
        // for the request.
        return new LoadData<>(objectKey, new VideoMessageThumbFetcher(model, width, height));
    }

    @Override
    public boolean handles(@NonNull T model) {
        // Every model of this type is accepted, with no check on its contents.
        return true;
    }

    static final class Factory<T extends MediaStoreVideoThumbnail> implements ModelLoaderFactory<T, InputStream> {

        @Override
        public ModelLoader<T, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new LanvodexMediaStoreStreamLoader();
        }

        @Override
        public void teardown() {
            //Do nothing on teardown
        }

    }
}
