package com.norvibex.lanvodex.Utils;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.lifecycle.LifecycleOwner;

/**
 * Reusable predictive-back interception: owns callback creation, enable/disable, and callback wiring.
 */
public final class PredictiveBackController {

    private final OnIntercept onIntercept;
    private final OnBackPressedCallback callback;
    private boolean intercepting;

    private PredictiveBackController(@NonNull OnIntercept onIntercept) {
        this.onIntercept = onIntercept;
        this.callback = newPeekCallback();
    }

    /** Registers a predictive-back callback that peeks a host-owned layer. */
    public static PredictiveBackController attach(
            @NonNull LifecycleOwner lifecycleOwner,
            @NonNull OnBackPressedDispatcher dispatcher,
            @NonNull OnIntercept onIntercept
    ) {
        PredictiveBackController controller = new PredictiveBackController(onIntercept);
        // Tied to lifecycleOwner: the dispatcher only uses the callback while the owner is started
        // and drops it when the owner is destroyed.
        dispatcher.addCallback(lifecycleOwner, controller.callback);
        return controller;
    }

    /**
     * Like attach above when enabled is true. When it is false, for a screen whose remote flag is
     * off, the callback is not registered, so the controller never takes back presses.
     */
    public static PredictiveBackController attach(
            @NonNull LifecycleOwner lifecycleOwner,
            @NonNull OnBackPressedDispatcher dispatcher,
            boolean enabled,
            @NonNull OnIntercept onIntercept
    ) {
        if (enabled) {
            return attach(lifecycleOwner, dispatcher, onIntercept);
        }
        return new PredictiveBackController(onIntercept);
    }

    /**
     * Enables/disables interception.
     */
    public void setIntercepting(boolean shouldIntercept) {
        this.intercepting = shouldIntercept;
        // intercepting mirrors the callback's enabled state only because both change here
        // together.
        callback.setEnabled(shouldIntercept);
    }

    private OnBackPressedCallback newPeekCallback() {
        // Created disabled, so back gestures pass through to other handlers until
        // setIntercepting(true).
        return new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                // The callback stays enabled after firing, so every back press reaches onIntercept
                // until the host calls setIntercepting(false).
                onIntercept.onBackIntercepted();
            }
        };
    }

    @VisibleForTesting
    public boolean isCallbackEnabledForTest() {
        return callback.isEnabled();
    }

    @VisibleForTesting
    public boolean isInterceptingForTest() {
        return intercepting;
    }

    /**
     * Whether a predictive/lifecycle exit side effect may run for the current activity instance.
     * Callers pass the processed exit request and current guards.
     */
    public static boolean shouldRunExitSideEffect(
            boolean exitRequested,
            boolean exitInFlight,
            boolean callbackDismissed,
            boolean activityFinishing
    ) {
        // True only when an exit was requested and none of the three guards is set.
        return exitRequested && !exitInFlight && !callbackDismissed && !activityFinishing;
    }

    public interface OnIntercept {
        void onBackIntercepted();
    }
}
