// Stand-in for the Samsung Accessory SDK's SAAgent (vendor jar, no coordinates): a Service for an accessory service profile.
// This device has no accessory framework: no peer is ever found, so no connection request ever arrives.
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.util.Log;

public abstract class SAAgent extends Service {
    public static final int CONNECTION_SUCCESS = 0;
    public static final int CONNECTION_FAILURE_DEVICE_UNREACHABLE = 1029;

    private final String name;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        this.name = name;
    }

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
    }

    protected abstract void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result);

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        Log.e(name, "Accessory error " + errorCode + ": " + errorMessage);
    }

    /** There is no accessory transport here, so the connection is reported as failed. */
    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        if (peerAgent == null) throw new IllegalArgumentException("peerAgent == null");
        onServiceConnectionResponse(peerAgent, null, CONNECTION_FAILURE_DEVICE_UNREACHABLE);
    }
}
