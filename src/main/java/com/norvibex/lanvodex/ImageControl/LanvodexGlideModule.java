package com.norvibex.lanvodex.ImageControl;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

import java.io.InputStream;

/**
 * Registers the app's own model loaders with Glide: LanvodexImage (message pictures, GIFs, profile
 * images) and MediaStoreVideoThumbnail. Glide finds it through its manifest meta-data.
 */
@SuppressWarnings("deprecation")
public class LanvodexGlideModule implements com.bumptech.glide.module.GlideModule {

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.prepend(LanvodexImage.class, InputStream.class, new LanvodexImageLoader.Factory<>());
        registry.prepend(MediaStoreVideoThumbnail.class, InputStream.class, new LanvodexMediaStoreStreamLoader.Factory<>());
    }
}
