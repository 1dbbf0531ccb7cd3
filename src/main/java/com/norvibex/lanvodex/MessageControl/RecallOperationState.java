package com.norvibex.lanvodex.MessageControl;

/**
 * Represents the state of a recall operation on a message.
 */
public enum RecallOperationState {
    /**
     * No recall operation is in progress or has been initiated.
     */
    IDLE,

    /**
     * A recall operation is currently in progress.
     */
    IN_PROGRESS,

    /**
     * The recall operation has failed.
     */
    FAILED,

    /**
     * The recall operation has succeeded.
     */
    SUCCESS
}
