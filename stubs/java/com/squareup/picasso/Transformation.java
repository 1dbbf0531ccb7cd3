// Stand-in for Picasso's Transformation (the served Picasso versions do not match the app's Downloader calls).
package com.squareup.picasso;

import android.graphics.Bitmap;

public interface Transformation {
    /** Returns the transformed bitmap; the source may be recycled if a new one is returned. */
    Bitmap transform(Bitmap source);

    /** A key unique to this transformation and its settings, for caching. */
    String key();
}
