/*
 * Adds a private copy of ordered-broadcast result state to BroadcastReceiver. Subclasses read and
 * set this state through protected accessors, and code in the same package can check the abort
 * flag through wasLocalBroadcastAborted.
 */
package com.norvibex.lanvodex.System;

import android.content.BroadcastReceiver;
import android.os.Bundle;

public abstract class LocalBroadcastReceiver extends BroadcastReceiver {
    /**
     * Once abortLocalBroadcast sets it, nothing here clears it, so the receiver stays aborted.
     */
    private boolean abortBroadcast = false;
    private int localResultCode = 0;
    private String localResultData = null;
    /**
     * Starts as an empty Bundle rather than null, though setLocalResultExtras can still replace it
     * with null.
     */
    private Bundle localResultExtras = new Bundle();

    boolean wasLocalBroadcastAborted() {
        return abortBroadcast;
    }

    protected void abortLocalBroadcast() {
        abortBroadcast = true;
    }

    protected int getLocalResultCode() {
        return localResultCode;
    }

    protected void setLocalResultCode(int localResultCode) {
        this.localResultCode = localResultCode;
    }

    protected Bundle getLocalResultExtras() {
        return localResultExtras;
    }

    protected void setLocalResultExtras(Bundle localResultExtras) {
        this.localResultExtras = localResultExtras;
    }

    protected String getLocalResultData() {
        return localResultData;
    }

    protected void setLocalResultData(String localResultData) {
        this.localResultData = localResultData;
    }
}
