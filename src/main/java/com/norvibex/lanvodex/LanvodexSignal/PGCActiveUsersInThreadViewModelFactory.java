package com.norvibex.lanvodex.LanvodexSignal;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Creates PGCActiveUsersInThreadViewModel for one thread; the default factory cannot pass the
 * thread id.
 */
public class PGCActiveUsersInThreadViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final Application mApplication;
    private final String mThreadId;

    public PGCActiveUsersInThreadViewModelFactory(Application application, String threadId) {
        mApplication = application;
        mThreadId = threadId;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (modelClass.isAssignableFrom(PGCActiveUsersInThreadViewModel.class)) {
            return (T) new PGCActiveUsersInThreadViewModel(mApplication, mThreadId);
        }
        return super.create(modelClass);
    }
}
