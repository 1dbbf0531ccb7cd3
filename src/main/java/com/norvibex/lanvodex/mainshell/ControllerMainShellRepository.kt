/*
 * Supplies the main shell's profile, pro-badge and unsent-count data through constructor lambdas
 * that default to process-wide controllers. The profile flow hands a read of the current user's
 * profile, the shared logger and the io dispatcher to ChangeSignalFlow. That read is tied to
 * change ticks on the profile content URI, so a forced refresh reaches callers through that flow
 * rather than as a return value. No state is kept beyond the constructor lambdas and the logger.
 */
package com.norvibex.lanvodex.mainshell

import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.System.BrokerEvent
import com.norvibex.lanvodex.System.ChangeSignalFlow
import com.norvibex.lanvodex.System.ObservedUri
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.contacts.ProfilesController

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Production [MainShellRepository] that wraps the singleton controllers
 * (`SessionManager`, `ProfilesController`, `BasicMessagingDefaultImpl`).
 *
 * Every singleton-derived value is a constructor-injected lambda so tests
 * can replace it.
 */
class ControllerMainShellRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val myUserId: () -> String = {
        SessionManager.getInstance().userId.orEmpty()
    },
    private val readProfile: (String) -> Profile? = { id ->
        ProfilesController.getInstance().getProfileForUserId(id, false)
    },
    private val forceFetch: (String) -> Unit = Companion::productionForceFetch,
    private val readUnsentCount: () -> Int = {
        BasicMessagingDefaultImpl.getInstance().totalUnSentMessages
    },
) : MainShellRepository {

    // The user id is read inside the query on every run, so a change of signed-in user is picked
    // up at the next tick.
    override fun myProfile(): Flow<Profile?> =
        ChangeSignalFlow.resilientTickedQuery(
            ticks = ChangeSignalFlow.changeTicks(
                observedUris = listOf(
                    ObservedUri(MessageContentProvider.CONTENT_PROFILE_URI),
                ),
            ),
            logger = logger,
            io = io,
        ) { readProfile(myUserId()) }

    override fun refreshMyProfile() {
        // With the default lambdas, a missing session user id becomes an empty string, which
        // productionForceFetch skips.
        forceFetch(myUserId())
    }

    // Listens only to the upgrade_pro broker event and watches no content URIs.
    override fun proBadgeTicks(): Flow<Unit> =
        ChangeSignalFlow.changeTicks(
            brokerEvents = listOf(BrokerEvent("upgrade_pro", true)),
        )

    // Switches to io for the whole read, so the default singleton lookup never runs on the
    // caller's dispatcher.
    override suspend fun unsentMessageCount(): Int =
        withContext(io) { readUnsentCount() }

    companion object {
        /**
         * One logger in the companion serves every instance and is passed to each profile flow.
         */
        private val logger = RVLog("MainShellRepository")

        /**
         * Production fetch-driver: asks [ProfilesController.getProfileForUserId]
         * for a forced fetch and ignores the returned value. An empty user id
         * is a no-op.
         */
        private fun productionForceFetch(userId: String) {
            if (userId.isEmpty()) return
            ProfilesController.getInstance().getProfileForUserId(userId, true)
        }
    }
}
