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


    void trackJobStatus(ContactJobResult result, String initiator, String jobType);

    ContactJobResult forcePhoneBookUpload(Context context);

    ListenableFuture<WorkInfo> getJobResult(Context context, UUID jobId);
}
