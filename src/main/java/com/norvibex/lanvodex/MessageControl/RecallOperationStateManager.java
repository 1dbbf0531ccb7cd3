package com.norvibex.lanvodex.MessageControl;

import android.os.BaseBundle;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.norvibex.lanvodex.System.MessageBroker;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Singleton manager for tracking the state of recall operations on messages.
 * Thread-safe and notifies listeners via MessageBroker when state changes occur.
 */
public class RecallOperationStateManager {
    /**
     * volatile is needed for double-checked locking, so another thread never sees a partially
     * constructed instance.
     */
    private static volatile RecallOperationStateManager instance;
    /**
     * Holds only non-IDLE states. IDLE is represented by a missing entry, while FAILED and SUCCESS
     * stay until they are set back to IDLE or cleared.
     */
    private final ConcurrentHashMap<String, RecallOperationState> stateByMessageId = new ConcurrentHashMap<>();
    @VisibleForTesting
    boolean notificationsEnabled = true;

    private RecallOperationStateManager() {
        // Private constructor for singleton
    }

    /**
     * Gets the singleton instance of RecallOperationStateManager.
     * Thread-safe using double-checked locking.
     *
     * @return The singleton instance
     */
    @NonNull
    public static RecallOperationStateManager getInstance() {
        if (instance == null) {
            synchronized (RecallOperationStateManager.class) {
                if (instance == null) {
                    instance = new RecallOperationStateManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sets the recall operation state for a message.
     * Notifies listeners via MessageBroker when state changes.
     *
     * @param messageId The message ID
     * @param state The new state
     */
    public void setRecallOperationState(@NonNull String messageId, @NonNull RecallOperationState state) {
        // Setting IDLE removes the entry instead of storing it, keeping the map limited to active
        // or finished recalls.
        if (state == RecallOperationState.IDLE) {
            stateByMessageId.remove(messageId);
        } else {
            stateByMessageId.put(messageId, state);
        }

        // Notify listeners via MessageBroker (only if enabled)
        if (notificationsEnabled) {
            try {
                BaseBundle data = new Bundle();
                data.putString("message_id", messageId);
                // Sends the enum constant name, for example "IN_PROGRESS", so renaming a constant
                // changes the payload listeners receive.
                data.putString("recall_state", state.name());
                // Failures are swallowed, so a broker error never blocks or undoes the map update
                // already made above.
                MessageBroker.postMessage("recall_operation_state_changed", data, true);
            } catch (Exception e) {
                // Ignore notification failures
            }
        }
    }

    /**
     * Gets the current recall operation state for a message.
     *
     * @param messageId The message ID
     * @return The state, or IDLE if no state is tracked
     */
    @NonNull
    public RecallOperationState getRecallOperationState(@Nullable String messageId) {
        if (messageId == null) {
            return RecallOperationState.IDLE;
        }
        RecallOperationState state = stateByMessageId.get(messageId);
        return state != null ? state : RecallOperationState.IDLE;
    }

    /**
     * Checks if a recall operation is currently in progress for a message.
     *
     * @param messageId The message ID
     * @return true if recall is in progress, false otherwise
     */
    public boolean isRecallInProgress(@Nullable String messageId) {
        return getRecallOperationState(messageId) == RecallOperationState.IN_PROGRESS;
    }

    /**
     * Gets the list of message IDs that have recall operations in progress.
     *
     * @return List of message IDs
     */
    @NonNull
    public List<String> getInProgressMessageIds() {
        // Returns a snapshot copy. Iteration over ConcurrentHashMap is weakly consistent, so
        // concurrent changes may or may not appear, and no ConcurrentModificationException is
        // thrown.
        List<String> inProgressIds = new ArrayList<>();
        for (Map.Entry<String, RecallOperationState> entry : stateByMessageId.entrySet()) {
            if (entry.getValue() == RecallOperationState.IN_PROGRESS) {
                inProgressIds.add(entry.getKey());
            }
        }
        return inProgressIds;
    }

    /**
     * Clears all tracked recall operation states.
     */
    public void clear() {
        // Unlike setRecallOperationState, this posts no notification.
        stateByMessageId.clear();
    }

    /**
     * Resets the singleton instance (for testing only).
     */
    @VisibleForTesting
    public static void resetInstance() {
        // The next getInstance call builds a fresh manager with notifications enabled.
        instance = null;
    }

    /**
     * Creates a new instance for testing purposes without notifications
     * and installs it as the singleton instance.
     *
     * @return A new RecallOperationStateManager instance
     */
    @VisibleForTesting
    public static RecallOperationStateManager createForTest() {
        // Replaces any existing singleton, so later getInstance calls return this quiet instance.
        RecallOperationStateManager manager = new RecallOperationStateManager();
        manager.notificationsEnabled = false;
        instance = manager;
        return manager;
    }
}
