/*
 * Declares the key-value preference operations PreferencesCache implements: reads with a fallback
 * default, plain and synchronous writes of strings and booleans, and removal.
 */
package com.norvibex.lanvodex.Preferences;

import androidx.annotation.NonNull;

public interface PreferencesCacheInterface {

    String read(@NonNull String key, String defaultval);

    boolean readBoolean(@NonNull String key, boolean defaultval);

    void write(@NonNull String key, String val);

    void writeBoolean(@NonNull String key, boolean val);

    void remove(@NonNull String key);

    void writeSync(@NonNull String key, String val);

    void writeBooleanSync(@NonNull String key, boolean val);
}
