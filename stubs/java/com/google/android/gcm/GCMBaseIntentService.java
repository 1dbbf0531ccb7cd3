// Stand-in for the legacy GCM client library's GCMBaseIntentService (gcm-client, not served): only the last registration
// error, which the app reads. Nothing in this build registers with GCM (the app uses Firebase Messaging), so it stays null.
package com.google.android.gcm;

public abstract class GCMBaseIntentService {
    /** The last error reported in a registration intent, or null. */
    public static String lastError;
}
