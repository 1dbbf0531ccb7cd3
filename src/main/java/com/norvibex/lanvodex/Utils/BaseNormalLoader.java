package com.norvibex.lanvodex.Utils;

import android.content.Context;

import androidx.loader.content.Loader;

import com.norvibex.lanvodex.System.LanvodexApplication;

public abstract class BaseNormalLoader<D> extends Loader<D> {

    public BaseNormalLoader(Context context) {
        super(context);
    }

    /**
     * Sends the result to the registered listener on the UI thread. If the Loader has been abandoned,
     * the data will not be sent
     *
     * @param data The data to send
     */
    public final void safeDeliverResult(final D data) {
        // Abandonment is checked only here, on the caller's thread; deliverResult itself runs
        // later on the UI thread.
        if (isAbandoned()) return;
        LanvodexApplication.getInstance().postOnUiThread(new Runnable() {
            @Override
            public void run() {
                deliverResult(data);
            }
        });
    }
}
