// Stand-in for the C2DM client's C2DMBaseReceiver (no published coordinates): an IntentService that turns C2DM registration
// and message intents into callbacks. a(String) is the error callback and a() the message callback (the original jar's
// obfuscated names, kept because the app overrides them).
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {
    protected C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    public abstract void onRegistered(Context context, String registrationId);

    public abstract void onUnregistered(Context context);

    /** A registration error, e.g. "SERVICE_NOT_AVAILABLE". */
    public abstract void a(String errorId);

    /** A message arrived. */
    protected abstract void a();

    @Override protected final void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String error = intent.getStringExtra("error");
            String registrationId = intent.getStringExtra("registration_id");
            if (error != null) {
                a(error);
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(getApplicationContext());
            } else if (registrationId != null) {
                onRegistered(getApplicationContext(), registrationId);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            a();
        }
    }
}
