package com.norvibex.lanvodex.contacts;

import android.content.Context;

import androidx.work.WorkInfo;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public interface ContactsHandlerInterface {
    enum firebaseEventInitiatorValues {
        SSO_LOGIN("sso_login"),
        FB_LOGIN("facebook_login"),
        DONE_SYNCING("done_syncing"),
        ONBOARD("onboard"),
        TEST("test");

        /**
         * The lowercase string sent with the job status, not the constant name.
         */
        public final String value;


        private firebaseEventInitiatorValues(String value) {
            this.value = value;
        }
    }

    ContactJobResult initPeriodicPhoneBookUpload(Context context);


    /**
     * The implementation reads the second argument as the initiator and the third as the job type,
     * whatever the names here.
     */
    void trackJobStatus(ContactJobResult result, String returnFromSSOLogin, String firebaseEventInitiatorValues);

    ContactJobResult forcePhoneBookUpload(Context context);

    ListenableFuture<WorkInfo> getJobResult(Context context, UUID jobId);
}
