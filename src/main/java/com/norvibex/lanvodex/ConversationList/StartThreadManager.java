/*
 * Process-wide singleton that stores one boolean per thread id in the START_THREAD_STATUS
 * preferences file. The preferences handle is opened lazily from a weakly held context and retried
 * on each access until it succeeds. If the context has been collected first, getStatus returns
 * false and updateStatus writes nothing. All public methods synchronize, the instance ones on the
 * instance and getInstance on the class.
 */
package com.norvibex.lanvodex.ConversationList;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvibex.lanvodex.Utils.RVLog;

import java.lang.ref.WeakReference;

/**
 * Keeps the per-thread status of start-thread requests in shared preferences
 */

public class StartThreadManager {
    private static final RVLog logger = new RVLog("StartThreadManager");
    private static StartThreadManager singleton = null;

    private SharedPreferences preferences;

    //Weak reference so the context is not leaked
    private WeakReference<Context> context = null;

    private void initPreferences() {
        // Once preferences has been obtained it is kept, so later calls skip the context entirely.
        if (preferences == null && context != null) {
            Context ctx = context.get();
            if (ctx != null) {
                // Mode 0 is MODE_PRIVATE.
                this.preferences = ctx.getSharedPreferences("START_THREAD_STATUS", 0);
            }
        }
    }

    private StartThreadManager(Context context) {
        this.context = new WeakReference<Context>(context);
        initPreferences();
    }

    private SharedPreferences getPreferences() {
        initPreferences();
        return this.preferences;
    }

    public synchronized void updateStatus(String threadId, Boolean status) {
        //Once a thread is marked successful, keep it that way
        Boolean old_status = getStatus(threadId);
        // Example: with true stored, updateStatus(false) writes nothing and getStatus stays true.
        // With false stored or no entry, the new value is written.
        if (old_status == null || !old_status) {
            SharedPreferences preferences = getPreferences();
            if(preferences != null)
                preferences.edit().putBoolean(threadId, status).apply();
        }
    }

    public synchronized void destroy() {
        SharedPreferences preferences = getPreferences();
        // Removes the status of every thread.
        preferences.edit().clear().apply();
    }

    public synchronized Boolean getStatus(String threadId) {
        Boolean status = false;
        try {
            SharedPreferences preferences = getPreferences();
            if(preferences != null) {
                // A missing key gives false. A non-Boolean value throws ClassCastException, which
                // is caught and also gives false, so the result is never null.
                status = (Boolean) preferences.getAll().get(threadId);
                if (status == null) status = false;
            }
        } catch (Exception e) {
            status = false;
        }
        return status;
    }

    public static synchronized StartThreadManager getInstance(Context context) {
        // Only the first caller's context is stored. Contexts passed in later calls are ignored.
        if (singleton == null) {
            singleton = new StartThreadManager(context);
        }
        return singleton;
    }
}
