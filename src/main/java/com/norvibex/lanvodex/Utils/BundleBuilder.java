package com.norvibex.lanvodex.Utils;

import android.os.Bundle;

/**
 * Fluent builder for loader and fragment argument bundles.
 */
public class BundleBuilder {
    private final Bundle bundle = new Bundle();

    public BundleBuilder putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public BundleBuilder putInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    /**
     * Returns a copy, so the builder can go on being used without changing bundles already handed
     * out.
     */
    public Bundle build() {
        return new Bundle(bundle);
    }
}
