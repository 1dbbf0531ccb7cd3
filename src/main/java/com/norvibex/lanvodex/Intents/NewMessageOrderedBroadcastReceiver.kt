/*
 * Routes incoming-message intents to registered audio-playback callbacks. Each intent becomes an
 * AudioRequest. If at least one subscriber is collecting, it is emitted on a shared flow;
 * otherwise it waits in a bounded pending queue until the next subscriber replays it. Subscribers
 * register a named playback callback and error handler. Each request is marked processed once
 * handled, so only one collector calls every registered callback for it. Delivery work runs on one
 * shared single-thread dispatcher.
 */
package com.norvibex.lanvodex.Intents

import android.content.Intent

import androidx.annotation.VisibleForTesting

import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.Utils.RVLog

import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

class NewMessageOrderedBroadcastReceiverKt {
    /**
     * There is no replay. Up to 1000 emissions are buffered for slow collectors, and when the
     * buffer is full the oldest is discarded, so emit never suspends.
     */
    private val mutableStateFlow = MutableSharedFlow<AudioRequest>(
        extraBufferCapacity = bufferedRequest,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Keyed by subscriber name. Each callback is invoked with its own name and the request, and
     * its Boolean result is ignored here.
     */
    private val playIncomingAudioLamdaMap = ConcurrentHashMap<String, (String, AudioRequest) -> Boolean>()
    private val errorHandlerLamdaMap = ConcurrentHashMap< String, (Throwable) -> Unit>()

    // JobsMap containing the coroutine job
    private val collectionJobs = ConcurrentHashMap< String, Job>()

    // Hold broadcasts that arrive before any subscriber exists so we can replay
    // once a player subscribes. This avoids dropping early incoming messages.
    private val pendingRequestsLock = Any()
    private val pendingRequests = ArrayDeque<AudioRequest>()

    /**
     * Returns at once; the request is built and routed later on the shared dispatcher.
     */
    fun signalIntent(intent: Intent) {
        scope.launch {
            withContext(scopeContext) {
                val audioRequest = AudioRequest(intent)
                signalAudioPlayback(audioRequest)
            }
        }
    }

    @VisibleForTesting
    internal suspend fun signalIntentForTesting(intent: Intent) {
        withContext(scopeContext) {
            val audioRequest = AudioRequest(intent)
            signalAudioPlayback(audioRequest)
        }
    }

    private suspend fun signalAudioPlayback(audioRequest: AudioRequest) {
        // Check if we have listeners subscribing
        val subscriberCount = mutableStateFlow.subscriptionCount.value;
        // With zero collectors an emit would reach no one because the flow keeps no replay, so the
        // request is queued instead.
        if (subscriberCount > 0) {
            mutableStateFlow.emit(audioRequest)
        }
        else {
            // Subscriber not ready yet; enqueue to replay once a subscriber exists
            enqueuePending(audioRequest)
            ErrorReporter.log("Unable to signal incoming audio request, queued for later delivery.");
        }
    }

    private fun enqueuePending(audioRequest: AudioRequest) {
        // Keep only the most recent bufferedRequest entries to avoid unbounded memory
        synchronized(pendingRequestsLock) {
            // For example, with 1000 requests queued, one head entry is removed before the append,
            // so the size stays at 1000.
            while (pendingRequests.size >= bufferedRequest) {
                pendingRequests.removeFirst()
            }
            pendingRequests.addLast(audioRequest)
        }
    }

    @VisibleForTesting
    internal fun getPendingCountForTesting(): Int {
        synchronized(pendingRequestsLock) {
            return pendingRequests.size
        }
    }

    @VisibleForTesting
    internal fun getMaxPendingForTesting(): Int = bufferedRequest

    private fun drainPending(): List<AudioRequest> {
        synchronized(pendingRequestsLock) {
            // Empties the queue under the lock, so each queued request is handed to only one
            // draining subscriber.
            if (pendingRequests.isEmpty()) return emptyList()
            val out = ArrayList<AudioRequest>(pendingRequests.size)
            while (pendingRequests.isNotEmpty()) {
                out.add(pendingRequests.removeFirst())
            }
            return out
        }
    }

    fun unSubscribeFromAudioPlayback(
        subscriberName: String,
        errorHandler: (Throwable) -> Unit
    ) {
        // Read at call time, so this unsubscribe targets the job registered at that moment.
        val unSubscribeJob: Job? = collectionJobs[subscriberName];
        scope.launch {
            withContext(scopeContext) {
                try {
                    if (unSubscribeJob !== null) {
                        // Cancel the job
                        unSubscribeJob.cancel();
                        // The two-argument remove deletes the entry only if the name still maps to
                        // this job, so a resubscription made in the meantime keeps its entry.
                        collectionJobs.remove(subscriberName, unSubscribeJob)
                    }
                    // Callbacks are dropped only when no job remains under this name.
                    if (!collectionJobs.containsKey(subscriberName)) {
                        playIncomingAudioLamdaMap.remove(subscriberName)
                        errorHandlerLamdaMap.remove(subscriberName)
                    }
                } catch (e: Throwable) {
                    errorHandler(e)
                }
            }
        }
    }

    // Launch a new subscribe job
    fun subscribeToIncomingAudioPlayback(
        subscriberName: String,
        playIncomingAudio: (String, AudioRequest) -> Boolean,
        errorHandler: (Throwable) -> Unit,
    ) {
        // The new job is a child of the scope's SupervisorJob. Reusing a name replaces the map
        // entry without cancelling the earlier job.
        val newSubScribeJob = Job(scope.coroutineContext[Job]);
        collectionJobs[subscriberName] = newSubScribeJob;

        scope.launch(newSubScribeJob) {
            withContext(scopeContext) {
                playIncomingAudioLamdaMap[subscriberName] = playIncomingAudio
                errorHandlerLamdaMap[subscriberName] = errorHandler

                // First, replay any messages that arrived before this subscriber existed
                val pending = drainPending()
                if (pending.isNotEmpty()) {
                    for (req in pending) {
                        if (req.processed) continue
                        // If one callback throws, the remaining callbacks are skipped for this
                        // request and this subscriber's handler gets the error; the request is
                        // still marked processed.
                        try {
                            for (f in playIncomingAudioLamdaMap) {
                                f.value.invoke(f.key, req)
                            }
                        } catch (e: Throwable) {
                            errorHandler(e)
                        }
                        req.processed = true
                    }
                }

                // Then process requests as they are emitted
                mutableStateFlow.onEach {
                    // only process unprocessed messages
                    if(!it.processed) {
                        // All collectors receive the same AudioRequest object. The first to run
                        // calls every registered callback and sets processed, so the others skip
                        // it and each callback runs once per request.
                        for (f in playIncomingAudioLamdaMap) {
                            f.value.invoke(f.key, it)
                        }
                        it.processed = true;
                    }
                }.catch {
                    errorHandlerLamdaMap[subscriberName]?.invoke(it)
                }.collect()
            }
        }
    }

    /**
     * Counts collectors currently active on the flow, not registered names.
     */
    fun getSubscriberCount(): Int {
        return mutableStateFlow.subscriptionCount.value;
    }

    companion object {
        private val logger = RVLog("NewMessageOrderedBroadcastReceiverKt")
        private const val bufferedRequest = 1000

        @OptIn(DelicateCoroutinesApi::class)
        val scopeContext: ExecutorCoroutineDispatcher = newSingleThreadContext("NewMessageOrderedBroadcastReceiverKt")
        /**
         * The SupervisorJob keeps one failed subscriber coroutine from cancelling the others.
         */
        val scope = CoroutineScope(scopeContext + SupervisorJob())
    }

    // Destroy the receiver
    fun destroy() {
        mutableStateFlow.resetReplayCache()
        // Cancelling each job stops its collection before the maps are cleared.
        for (job in collectionJobs.values) {
            job.cancel()
        }
        collectionJobs.clear()
        playIncomingAudioLamdaMap.clear()
        errorHandlerLamdaMap.clear()
    }
}
