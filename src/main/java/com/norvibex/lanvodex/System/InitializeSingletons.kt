package com.norvibex.lanvodex.System

import androidx.annotation.WorkerThread

import com.norvibex.lanvodex.Banner.BannerController
import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Utils.PerfUtils
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.LanvodexSignal.PRNGFixes
import com.norvibex.lanvodex.LanvodexSignal.PrivateGroupChatPersistentStore
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode
import com.norvibex.lanvodex.contacts.ContactsController
import com.norvibex.lanvodex.contacts.ProfilesController

import java.io.IOException

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * Initializes the app-wide singletons off the main thread.
 */

@WorkerThread
class InitializeSingletons {
    private val logger = RVLog(javaClass.getSimpleName())
    /**
     * This runs in the constructor, so the work happens on whichever thread builds the instance,
     * which is the IO dispatcher when started through initSingleTons.
     */
    init {
        // An IOException from any call stops the calls after it and is thrown on to the caller.
        try {
            SessionManager.getInstance().initDownloadManager()
            ContactsController.getInstance()
            ProfilesController.getInstance()
            ConversationController.getInstance()
            BannerController.getInstance()
            PRNGFixes.apply()
            LanvodexEncryptionCode.getInstance()
            PerfUtils.initRemoteConfig()
            PrivateGroupChatPersistentStore.getInstance()
        } catch (e: IOException) {
            throw e
        }
    }

    companion object {
        fun initSingleTons(): Deferred<InitializeSingletons> {
            // GlobalScope ties this work to no lifecycle. Any exception, IOException included,
            // surfaces when the Deferred is awaited.
            return GlobalScope.async(Dispatchers.IO) {
                return@async InitializeSingletons()
            }
        }
    }
}
