/*
 * Calls getInstance on the app's singletons from an IntentService worker thread, so their
 * construction happens before first use and off the thread that started the service. Remote config
 * setup and the group-chat store come last.
 */
package com.norvibex.lanvodex.System;

import android.app.IntentService;
import android.content.Intent;
import androidx.annotation.Nullable;

import com.norvibex.lanvodex.Banner.BannerController;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Utils.PerfUtils;
import com.norvibex.lanvodex.LanvodexSignal.PRNGFixes;
import com.norvibex.lanvodex.LanvodexSignal.PrivateGroupChatPersistentStore;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;

import java.io.IOException;

public class LanvodexInitializeSingletonsService extends IntentService {

    private static final String TAG = "INIT_SINGLETONS";

    public LanvodexInitializeSingletonsService() {
        super(TAG);
    }

    /**
     * Runs for each delivered intent. The intent is never read, so a null intent behaves the same.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        ContactsController.getInstance();
        ProfilesController.getInstance();
        ConversationController.getInstance();
        BannerController.getInstance();
        // Keep apply() ahead of LanvodexEncryptionCode.getInstance() so that instance is created
        // after the fix is in place.
        PRNGFixes.apply();
        LanvodexEncryptionCode.getInstance();
        PerfUtils.initRemoteConfig();
        try {
            // keeps the IOException handler below compilable
            if (false)
                throw (IOException) null;
            // Only this call is guarded, and an IOException from it is printed without stopping
            // the service.
            PrivateGroupChatPersistentStore.getInstance();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
