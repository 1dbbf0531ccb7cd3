/*
 * Fetches a public profile by username by starting a fetch and suspending until a matching native
 * message arrives. Timeline rows for a thread are served through a TimelineRowsSource.
 * fetchProfileByUsername registers one observer for both the success and fail messages keyed by
 * the username. It attaches cancellation cleanup and only then calls fetchProfile. The first
 * message with a non-empty id makes the observer drop both registrations and resume with a Profile
 * or null.
 */
package com.norvibex.lanvodex.Profile

import com.norvibex.lanvodex.System.MessageBroker
import com.norvibex.lanvodex.System.NativeMessageObserver
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.contacts.ProfilesController

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.Flow

/**
 * [PublicProfileRepository] that reads timeline rows through [TimelineRowsSource] and
 * fetches public profiles by username, waiting for the matching native message.
 */
class ControllerPublicProfileRepository(
    io: CoroutineDispatcher = Dispatchers.IO,
    queryRows: (String, Boolean) -> TimelineQueryResult =
        TimelineRowsSource.productionQueryRows(TimelineMessageRowMapper()),
    private val fetchProfile: (String) -> Unit = {
        ProfilesController.getInstance().fetchPublicProfileByUsername(it)
    }
) : PublicProfileRepository {

    private val timelineSource = TimelineRowsSource(io, queryRows)

    override fun timelineRows(threadId: String): Flow<List<TimelineMessageRow>> =
        timelineSource.rows(threadId)

    // Resolves to null both on the fail message and when the success payload is not a Profile, so
    // callers cannot tell those two cases apart.
    override suspend fun fetchProfileByUsername(username: String): Profile? =
        suspendCancellableCoroutine { cont ->
            val observer = object : NativeMessageObserver {
                override fun handleMessage(messageId: String?, payload: Any?) {
                    if (messageId.isNullOrEmpty()) return
                    // Removal happens for any non-empty id before the when, so the observer stops
                    // listening even for an id that neither branch matches.
                    unregisterObserver(this, username)
                    when (messageId) {
                        "fetch_profile_by_username_success" -> {
                            // The isActive check keeps a late message from resuming a continuation
                            // that was already cancelled or resumed.
                            if (cont.isActive) {
                                cont.resume(payload as? Profile)
                            }
                        }

                        "fetch_profile_by_username_fail" -> {
                            if (cont.isActive) {
                                cont.resume(null)
                            }
                        }
                    }
                }
            }
            MessageBroker.registerObserverForNativeMessage(
                observer,
                "fetch_profile_by_username_success",
                username,
                true
            )
            MessageBroker.registerObserverForNativeMessage(
                observer,
                "fetch_profile_by_username_fail",
                username,
                true
            )
            // On cancellation both registrations are dropped, so an abandoned wait leaves no
            // observer behind.
            cont.invokeOnCancellation { unregisterObserver(observer, username) }
            // Called last so both registrations and the cancellation cleanup are in place before
            // any reply to the fetch can arrive.
            fetchProfile(username)
        }

    private fun unregisterObserver(observer: NativeMessageObserver, username: String) {
        MessageBroker.registerObserverForNativeMessage(
            observer,
            "fetch_profile_by_username_success",
            username,
            false
        )
        MessageBroker.registerObserverForNativeMessage(
            observer,
            "fetch_profile_by_username_fail",
            username,
            false
        )
    }
}
