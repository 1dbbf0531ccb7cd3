package com.norvibex.lanvodex.ConversationList

import android.database.ContentObserver
import com.norvibex.lanvodex.System.MessageBroker
import com.norvibex.lanvodex.System.NativeMessageObserver
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.contacts.SyncController
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * Emits a `Unit` tick whenever anything that should invalidate the
 * conversation list changes.
 *
 * Two kinds of triggers:
 *
 * 1. `MessageBroker` native messages listed in
 *    [ControllerConversationListRepository.BROKER_EVENTS]. A sync status
 *    only ticks once the timeline sync completed or nothing changed.
 *
 * 2. Changes to the URIs in [ControllerConversationListRepository.OBSERVED_URIS],
 *    delivered via a [ContentObserver].
 *
 * A tick is also sent right after registering, so the first consumer gets
 * a fresh query before any event fires. All observers are removed once the
 * channel closes.
 */
internal suspend fun ProducerScope<Unit>.observeChangeTicks() {
    // Ticks carry no data, so trySend never suspends the callback thread; a tick dropped on a full
    // buffer is covered by one already queued.
    val messageObserver = NativeMessageObserver { name, payload ->
        if (name == "syncing status") {
            // Any other payload type casts to null and sends no tick.
            val data = payload as? SyncController.SyncFlags
            if (data == SyncController.SyncFlags.SYNC_TIMELINE_COMPLETE ||
                data == SyncController.SyncFlags.SYNC_ALL_UNCHANGED
            ) {
                trySend(Unit)
            }
        } else if (name == "hidden") {
            // Refresh the preview of the affected conversation before re-querying.
            val threadId = payload as? String
            if (threadId != null) {
                ConversationController.getInstance()
                    .updateConversationWithLatestPreviewByThreadId(threadId)
            }
            // Ticks even when the payload is not a String and no preview was updated.
            trySend(Unit)
        } else {
            trySend(Unit)
        }
    }

    for ((eventName, isLegacy) in ControllerConversationListRepository.BROKER_EVENTS) {
        MessageBroker.registerObserverForNativeMessage(
            messageObserver,
            eventName,
            true,
            isLegacy
        )
    }

    val contentObserver = object : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) {
            trySend(Unit)
        }
    }
    val resolver = LanvodexApplication.getInstance().contentResolver
    for ((uri, isNotifyDescendants) in ControllerConversationListRepository.OBSERVED_URIS) {
        resolver.registerContentObserver(uri, isNotifyDescendants, contentObserver)
    }

    // Sent only after every observer is registered, so a change made before this query cannot go
    // unnoticed.
    trySend(Unit)

    // Keeps the producer suspended until the channel closes; callbackFlow fails if the block
    // returns without it.
    awaitClose {
        // Tear down the MessageBroker observers and the ContentObserver.
        for ((eventName, _) in ControllerConversationListRepository.BROKER_EVENTS) {
            // Passing false undoes the registration made above with true.
            MessageBroker.registerObserverForNativeMessage(
                messageObserver,
                eventName,
                false,
                false
            )
        }
        resolver.unregisterContentObserver(contentObserver)
    }
}
