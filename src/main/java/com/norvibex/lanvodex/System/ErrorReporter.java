/*
 * Thin static wrappers over Firebase Crashlytics that attach a user id, custom keys, breadcrumb
 * log lines or caught exceptions to crash reports. Every method swallows any exception thrown by
 * Crashlytics, so reporting never interrupts the caller, and a failed call simply records nothing.
 * Custom keys keep only their latest value, so each call overwrites whatever an earlier call of
 * the same method set.
 */
package com.norvibex.lanvodex.System;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class ErrorReporter {

    public static void setUserId(@NonNull String userId) {
        try {
            FirebaseCrashlytics.getInstance().setUserId(userId);
        } catch (Exception ignored) {
        }
    }

    public static void timelineCompleted(String name) {
        try {
            // No method here sets the flag back to false, so it stays true for the rest of the
            // process and later calls only change the source name.
            FirebaseCrashlytics.getInstance().setCustomKey("timeline_completed", true);
            FirebaseCrashlytics.getInstance().setCustomKey("timeline_completed_from", name);
        } catch (Exception ignored) {
        }
    }

    public static void lastKnownDeprioritizedFcmMsg(int priority, String msgId) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("last_known_low_priority_fcm_msg_priority", priority);
            FirebaseCrashlytics.getInstance().setCustomKey("last_known_low_priority_fcm_msg_id", msgId);
        } catch (Exception ignored) {
        }
    }

    public static void ageGateCheck(@NonNull String id, @NonNull String status,
                                    @NonNull String accessStatus, @NonNull String error,
                                    @NonNull String decision) {
        try {
            FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
            fc.setCustomKey("age_gate_check_id", id);
            fc.setCustomKey("age_gate_status", status);
            fc.setCustomKey("age_gate_access_status", accessStatus);
            fc.setCustomKey("age_gate_error", error);
            fc.setCustomKey("age_gate_decision", decision);
        } catch (Exception ignored) {
        }
    }

    public static void log(@NonNull String msg) {
        try {
            FirebaseCrashlytics.getInstance().log(msg);
        } catch (Exception ignored) {
        }
    }

    public static void report(@NonNull Throwable t) {
        try {
            // Records a non-fatal exception together with the keys and log lines set so far.
            FirebaseCrashlytics.getInstance().recordException(t);
        } catch (Exception ignored) {
        }
    }
}
