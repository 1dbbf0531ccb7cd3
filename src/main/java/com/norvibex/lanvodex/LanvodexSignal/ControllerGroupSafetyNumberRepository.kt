package com.norvibex.lanvodex.LanvodexSignal

import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider
import com.norvibex.lanvodex.System.BrokerEvent
import com.norvibex.lanvodex.System.ChangeSignalFlow
import com.norvibex.lanvodex.System.ObservedUri
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.contacts.ProfilesController
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow

/**
 * Production [GroupSafetyNumberRepository], backed by [LanvodexEncryptionCode]
 * for the per-participant safety-number and group-sender-key checks and by
 * [ProfilesController] for profile fetching.
 *
 * Rows are re-queried on [ChangeSignalFlow] ticks: the thread's safety-number
 * and group-sender-key broker events, plus changes to the profile content URI.
 * All dependencies are injectable; the defaults use the production singletons.
 */
class ControllerGroupSafetyNumberRepository @JvmOverloads constructor(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val reportFailure: (Exception) -> Unit = { e -> Utils.handleException(logger, e) },
    private val safetyNumberChanged: (String) -> Boolean = { userId ->
        LanvodexEncryptionCode.getInstance().getSafetyNumberChanged(userId)
    },
    private val gskAvailable: (String, String) -> Boolean = { threadId, userId ->
        LanvodexEncryptionCode.getInstance().isGSKAvailable(threadId, userId)
    },
    private val fetchProfiles: (List<String>) -> Unit = ::productionFetchMissingProfiles,
) : GroupSafetyNumberRepository {

    // Goes through the injected fetcher so tests can run without ProfilesController.
    override fun fetchMissingProfiles(participants: List<String>) {
        fetchProfiles(participants)
    }

    // Each tick re-runs the whole query for the same participants. The broker events are scoped to
    // threadId, but any change to the profile content URI triggers a re-query.
    override fun safetyRows(threadId: String, participants: List<String>): Flow<GroupSafetyRows> =
        ChangeSignalFlow.resilientTickedQuery(
            ChangeSignalFlow.changeTicks(
                listOf(
                    BrokerEvent("safety_number_changed", filter = threadId),
                    BrokerEvent("group_sender_key_processed", filter = threadId),
                ),
                listOf(ObservedUri(MessageContentProvider.CONTENT_PROFILE_URI)),
            ),
            logger,
            io = io,
        ) {
            // Runs on io. Exceptions thrown while checking participants are passed to
            // reportFailure inside the builder, so rows are still emitted.
            buildGroupSafetyRows(threadId, participants, safetyNumberChanged, gskAvailable, reportFailure)
        }

    companion object {
        /**
         * The default reportFailure logs through this logger as well.
         */
        private val logger = RVLog("GroupSafetyNumberRepository")

        /** Force-fetches profiles only for participants that aren't cached yet. */
        private fun productionFetchMissingProfiles(participants: List<String>) {
            val missing = participants.filter {
                ProfilesController.getInstance().getProfileForUserId(it, false) == null
            }
            // If every profile is already cached, no fetch request is issued.
            if (missing.isEmpty()) {
                return
            }
            // Profiles that load later change the profile content URI, and safetyRows observes
            // that URI to refresh the rows.
            ProfilesController.getInstance().forceFetchUserProfile(missing, NoOpProfilesLoadCallback)
        }

        // Loaded profiles arrive through the profile content URI, so the callback has nothing to do.
        private object NoOpProfilesLoadCallback : ProfilesController.FriendsProfilesLoadCallback {
            override fun onFriendsProfilesLoaded(friends: Collection<Profile>) {}

            override fun onProfilesLoadFailed() {}
        }
    }
}
