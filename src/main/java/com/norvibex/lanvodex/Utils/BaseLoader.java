/*
 * Base AsyncTaskLoader that lets subclasses hand results to safeCallDeliverResult from any thread.
 * It posts deliverResult to the main looper through one handler shared by all loaders, and drops
 * the result if the loader has already been abandoned at posting time.
 */
package com.norvibex.lanvodex.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.AsyncTaskLoader;

public abstract class BaseLoader<D> extends AsyncTaskLoader<D> {

    protected static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BaseLoader(Context context) {
        super(context);
    }

    protected void safeCallDeliverResult(final D results) {
        if (isAbandoned()) {
            // do nothing once the loader has been abandoned
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliverResult(results);
            }
        });

    }

}
