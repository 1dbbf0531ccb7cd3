/*
 * Adds a callback to the network delegate for requests that were never sent, reporting a reason
 * code and the URL.
 */
package com.norvibex.lanvodex.SyncAdapter;

import com.norvibex.lanvodex.Network.RVNetClientDelegate;

public interface RVSyncNetClientDelegate extends RVNetClientDelegate {
    public static final int BAD = 0;
    public static final int GOOD = 1;
    public static final int UGLY = -1;

    void requestNotSent(int reason, String url);
}
