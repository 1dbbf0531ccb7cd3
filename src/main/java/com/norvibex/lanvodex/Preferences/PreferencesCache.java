/*
 * Keeps an in-memory map of preference values, held as strings, in front of a PreferencesManager.
 * Reads try the map first; on a miss they ask the manager and remember any value it finds, but
 * defaults are never stored. Writes put the string into the map before passing it on to the
 * manager, so later reads see it at once. Typed values are kept as their String.valueOf text and
 * parsed back when read.
 */
package com.norvibex.lanvodex.Preferences;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.DB.Batcher;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PreferencesCache implements PreferencesCacheInterface {

    private static final RVLog logger = new RVLog("PreferencesCache");

    /**
     * Each get, put or remove locks the map, so several threads can call them at the same time.
     */
    private final Map<String, String> prefsCache = Collections
            .synchronizedMap(new HashMap<String, String>());
    private PreferencesManager pm = null;

    public PreferencesCache(final PreferencesManager pm) {
        this.pm = pm;
    }

    public void migratePrefsIfNecessary() {
        pm.migratePrefsIfNecessary();
    }

    @Override
    public void remove(@NonNull final String key) {
        // Removed from both layers so that a later read cannot find the old value in memory.
        prefsCache.remove(key);
        pm.remove(key);
    }

    /**
     * Never asks the manager: null means not cached, and any text other than true, in any letter
     * case, reads as false.
     */
    public Boolean readBooleanIfCached(final String key) {
        final String value = prefsCache.get(key);
        if (value == null) {
            return null;
        }
        return Boolean.valueOf(value);
    }

    /**
     * Returns null both when the key is not cached and when its text is not an integer, e.g.
     * "true".
     */
    public Integer readIntIfCached(final String key) {
        final String value = prefsCache.get(key);
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (final NumberFormatException ne) {
            // do nothing
        }
        return null;
    }

    @Override
    public String read(@NonNull final String key, final String defaultval) {
        // An empty cached string counts as a miss, so the manager is asked again.
        if (prefsCache.containsKey(key) && !TextUtils.isEmpty(prefsCache.get(key))) {
            return prefsCache.get(key);
        } else {
            // A value found by the manager is cached; the default is not, so the next miss asks
            // the manager again.
            final String value = pm.read(key);
            if (value != null) {
                prefsCache.put(key, value);
                return value;
            }

            // load default value
            return defaultval;
        }
    }

    @Override
    public boolean readBoolean(@NonNull final String key, final boolean defaultval) {
        if (prefsCache.containsKey(key)) {
            // Unlike read, any cached text counts as a hit, including an empty string, which
            // parses as false.
            return Boolean.valueOf(prefsCache.get(key));
        } else {
            final Boolean flag = pm.readBoolean(key);
            if (flag != null) {
                prefsCache.put(key, String.valueOf(flag));
                return flag;
            } else {
                return defaultval; // return default value
            }
        }
    }

    public int readInt(final String key, final int defaultval) {
        if (prefsCache.containsKey(key)) {
            // Cached text must be an integer; a value written by writeBoolean, such as "true",
            // makes Integer.valueOf throw NumberFormatException.
            return Integer.valueOf(prefsCache.get(key));
        } else {
            final Integer val = pm.readInt(key);
            if (val != null) {
                prefsCache.put(key, String.valueOf(val));
                return val;
            } else {
                return defaultval; // return default value
            }
        }
    }

    public long readLong(final String key, final long defaultval) {
        if (prefsCache.containsKey(key)) {
            // Same rule as readInt: non-numeric cached text throws NumberFormatException.
            return Long.valueOf(prefsCache.get(key));
        } else {
            final Long val = pm.readLong(key);
            if (val != null) {
                prefsCache.put(key, String.valueOf(val));
                return val;
            } else {
                return defaultval; // return default value
            }
        }
    }

    @Override
    public void write(@NonNull final String key, final String val) {
        write(key, val, null);
    }

    public void write(@NonNull final String key, final String val,
                      final Batcher.DBCompletion comp) {
        try {
            // The map is updated before the manager, and exceptions from either are swallowed.
            prefsCache.put(key, val);
            pm.write(key, val, comp);
        } catch (Exception e) {
        }

    }

    @Override
    public void writeBoolean(@NonNull final String key, final boolean val) {
        writeBoolean(key, val, null);
    }

    public void writeBoolean(@NonNull final String key, final boolean val,
                             final Batcher.DBCompletion comp) {
        // Booleans are stored as "true" or "false", which readBoolean parses back.
        write(key, String.valueOf(val), comp);
    }

    public void writeInt(final String key, final int val) {
        writeInt(key, val, null);
    }

    public void writeInt(final String key, final int val, final Batcher.DBCompletion comp) {
        write(key, String.valueOf(val), comp);
    }

    public void writeLong(final String key, final long val) {
        writeLong(key, val, null);
    }

    public void writeLong(final String key, final long val, final Batcher.DBCompletion comp) {
        write(key, String.valueOf(val), comp);
    }

    @Override
    public void writeSync(@NonNull final String key, final String val) {
        try {
            prefsCache.put(key, val);
            // Same order as write, but uses the manager's synchronous writer, which takes no
            // completion callback.
            pm.writeSync(key, val);
        } catch (Exception e) {
        }
    }

    @Override
    public void writeBooleanSync(@NonNull final String key, final boolean val) {
        writeSync(key, String.valueOf(val));
    }

    public void writeIntSync(final String key, final int val) {
        writeSync(key, String.valueOf(val));
    }

    public void writeLongSync(final String key, final long val) {
        writeSync(key, String.valueOf(val));
    }

    public boolean contains(final String key) {
        // Null or empty keys are reported as absent without asking the manager.
        if (key == null || key.length() <= 0) {
            return false;
        } else if (prefsCache.containsKey(key)) {
            return true;
        } else {
            return pm.contains(key);
        }

    }

    public void readCategory(final String category, final String prefix) {
        // Bulk loads merge into the map, replacing cached values for the same keys.
        prefsCache.putAll(pm.readCategory(category, prefix));
    }

    public void readAll() {
        prefsCache.putAll(pm.readAll());
    }

    public void clearAll() {
        prefsCache.clear();
        pm.clearAll();
    }

    public void loadDefaultValues() {
        // Caches the defaults the manager reports adding for missing keys.
        prefsCache.putAll(pm.addMissingKeysDefaultValue());
    }
}
