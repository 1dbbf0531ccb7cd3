/*
 * ViewModel that owns one PGCActiveUsersLiveData per thread id, and creating it starts the first
 * load. Its constructor takes a thread id as well as the Application, so building it needs a
 * factory that supplies both.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

public class PGCActiveUsersInThreadViewModel extends AndroidViewModel {
    private final PGCActiveUsersLiveData mData;

    public PGCActiveUsersInThreadViewModel(Application application, String threadId) {
        super(application);
        mData = new PGCActiveUsersLiveData(application, threadId);
    }

    public PGCActiveUsersLiveData getData() {
        return mData;
    }

    @Override protected void onCleared() {
        super.onCleared();
    }
}
