// Stand-in for the Samsung Accessory SDK's SASocket (vendor jar, no coordinates): a connection to a peer agent. No peer is ever
// connected on this device, so sending fails with an IOException.
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
    private final String name;

    protected SASocket(String name) {
        this.name = name;
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);

    public boolean isConnected() {
        return false;
    }

    public void secureSend(int channelId, byte[] data) throws IOException {
        throw new IOException(name + ": no accessory peer is connected");
    }
}
