/*
 * Records whether each service is marked running, in a process-wide map from a key to a mutable
 * flag. The Class overloads reduce a class to its fully qualified name and delegate to the String
 * overloads, so a class and its name string share one entry. Entries appear on the first
 * markRunning and are never removed; markStopped only clears the flag.
 */
package com.norvibex.lanvodex.Utils;

import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ForegroundServiceInstanceTracker {

    private static final ConcurrentHashMap<String, AtomicBoolean> runningByKey = new ConcurrentHashMap<>();

    private ForegroundServiceInstanceTracker() {
    }

    public static void markRunning(@Nullable Class<?> serviceClassName) {
        if (serviceClassName == null) {
            return;
        }
        markRunning(serviceClassName.getName());
    }

    public static void markStopped(@Nullable Class<?> serviceClassName) {
        if (serviceClassName == null) {
            return;
        }
        markStopped(serviceClassName.getName());
    }

    public static boolean isRunning(@Nullable Class<?> serviceClassName) {
        if (serviceClassName == null) {
            return false;
        }
        return isRunning(serviceClassName.getName());
    }

    public static void markRunning(@Nullable String key) {
        if (key == null || key.isEmpty()) {
            return;
        }
        AtomicBoolean running = runningByKey.get(key);
        if (running == null) {
            AtomicBoolean created = new AtomicBoolean(true);
            // Another thread may insert between get and putIfAbsent; in that case its flag is set
            // to true instead, so the call still leaves the key marked running.
            AtomicBoolean existing = runningByKey.putIfAbsent(key, created);
            if (existing != null) {
                existing.set(true);
            }
            return;
        }
        running.set(true);
    }

    public static void markStopped(@Nullable String key) {
        if (key == null || key.isEmpty()) {
            return;
        }
        // A key never marked running has no entry, and stopping it adds none, so isRunning then
        // reports false just as for a stopped key.
        AtomicBoolean running = runningByKey.get(key);
        if (running != null) {
            running.set(false);
        }
    }

    public static boolean isRunning(@Nullable String key) {
        if (key == null || key.isEmpty()) {
            return false;
        }
        AtomicBoolean running = runningByKey.get(key);
        return running != null && running.get();
    }
}
