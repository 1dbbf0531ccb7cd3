/*
 * Exposes the session manager's shared connectivity text as LiveData, so screens can observe it
 * without holding the session.
 */
package com.norvibex.lanvodex.UIHelpers;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.norvibex.lanvodex.Network.SessionManager;

public class ConnectivityStatusViewModel extends ViewModel {

    public LiveData<String> getConnectivityString() {
        return SessionManager.getInstance().mConnectivityString;
    }
}
