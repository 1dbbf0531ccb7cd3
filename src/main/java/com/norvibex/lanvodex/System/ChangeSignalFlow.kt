package com.norvibex.lanvodex.System

import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.emitAll
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import androidx.compose.runtime.internal.StabilityInferred
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.sample
import kotlin.jvm.JvmStatic



private const val RETRY_BACKOFF_BASE_MS = 1_000L
private const val RETRY_BACKOFF_MAX_SHIFT = 5   // backoff caps at 1s << 5 = 32s

/**
 * A failure more than this long after the previous one starts a new episode,
 * which resets the backoff.
 */
private const val RETRY_EPISODE_GAP_MS = 60_000L

/**
 * After the first failure of an episode, only attempts that are a multiple of
 * this are reported.
 */
private const val RETRY_REPORT_EVERY_N = 10L

/**
 * Retry policy for long-lived collectors: any [Exception] is retried forever with
 * exponential backoff (1 s doubling up to 32 s), with no attempt cap. The backoff
 * resets once failures are more than [RETRY_EPISODE_GAP_MS] apart.
 *
 * [reportFailure] is called for the first failure of an episode and then for every
 * [RETRY_REPORT_EVERY_N]th attempt; by default it goes to Utils.handleException.
 */
fun <T> Flow<T>.retryResilient(
    logger: RVLog,
    reportFailure: (Exception) -> Unit = { Utils.handleException(logger, it) },
): Flow<T> = flow {
    // This state belongs to one collection of the returned flow, so each collection keeps its own
    // backoff and report schedule.
    var lastFailureAt = 0L
    var episodeShift = 0
    emitAll(this@retryResilient.retryWhen { e, attempt ->
        // Throwables that are not Exceptions are not retried.
        if (e !is Exception) false
        else {
            val now = System.currentTimeMillis()
            // lastFailureAt starts at 0, so the first failure always opens an episode.
            if (now - lastFailureAt > RETRY_EPISODE_GAP_MS) episodeShift = 0
            lastFailureAt = now
            // Report the first failure of an episode, then only every Nth attempt.
            if (episodeShift == 0 || attempt % RETRY_REPORT_EVERY_N == 0L) reportFailure(e)
            // The shift runs from 0 to 5, giving waits of 1, 2, 4, 8, 16 and then 32 s, which
            // repeats. The attempt count used for reporting never resets between episodes.
            val wait = RETRY_BACKOFF_BASE_MS shl episodeShift
            delay(wait)
            if (episodeShift < RETRY_BACKOFF_MAX_SHIFT) episodeShift++
            true
        }
    })
}






/**
 * Coroutine-side primitives for signal-driven reactivity.
 *
 * - [changeTicks] — a cold [Flow] that ticks whenever any of the
 *   listed signals fires (ContentResolver URI change or
 *   MessageBroker message). The caller composes this with
 *   `sample`/`map`/`flatMapLatest` to build the actual data stream
 *   they care about.
 *
 * - [resilientTickedQuery] — a cold Flow that owns the standard
 *   tick → coalesce → query → resilient pipeline. Caller provides
 *   the upstream signal and a synchronous query lambda; the helper
 *   applies the retry policy and the dispatcher pin.
 *
 * - [brokerMessages] — a cold [Flow] of MessageBroker payloads for a
 *   single message key.
 *
 * - [localBroadcastTicks] / [localBroadcastEvents] — cold flows fed by
 *   `LocalBroadcastManager` broadcasts.
 *
 * Threading / lifecycle:
 * - The cold flows register the broker / ContentObserver / receiver
 *   callbacks on collect, and unregister them on cancellation.
 */
@StabilityInferred(parameters = 0)
object ChangeSignalFlow {

    /**
     * Cold [Flow] of "something changed" ticks. One tick is sent right
     * after registration; ticks are conflated.
     *
     * @param brokerEvents register broker observers for the duration of
     *   the flow collection. An event whose `onEvent` returns false does
     *   not tick.
     * @param observedUris ContentObserver URIs to watch. `notifyForDescendants`
     *   is per-entry.
     */
    @JvmStatic
    fun changeTicks(
        brokerEvents: List<BrokerEvent> = emptyList(),
        observedUris: List<ObservedUri> = emptyList(),
    ): Flow<Unit> = callbackFlow {
        // Each key is kept with its observer instance so awaitClose can deregister exactly what
        // was registered here.
        val registered = ArrayList<Pair<String, NativeMessageObserver>>(brokerEvents.size)
        for (event in brokerEvents) {
            val nativeMessageObserver = NativeMessageObserver { key, payload ->
                if (event.onEvent?.invoke(payload) ?: true) {
                    // trySend is used because this callback cannot suspend. The conflate() below
                    // keeps the channel from filling, so only a closed channel drops the tick.
                    trySend(Unit)
                }
            }
            MessageBroker.registerObserverForNativeMessage(
                nativeMessageObserver,
                event.key,
                event.filter,
                true,
                event.deliverQueued,
            )
            registered.add(event.key to nativeMessageObserver)
        }

        // With no Handler, onChange runs on whatever thread delivers the notification. trySend can
        // be called from any thread.
        val contentObserver = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                trySend(Unit)
            }
        }
        val resolver = LanvodexApplication.getInstance().contentResolver
        // One observer instance is shared by every URI, so the single unregister below removes all
        // of them.
        for ((uri, notifyDescendants) in observedUris) {
            resolver.registerContentObserver(uri, notifyDescendants, contentObserver)
        }

        // The initial tick comes after every callback is registered. Collectors get a first value
        // at once, and a change after that first read still ticks.
        trySend(Unit)

        awaitClose {
            for ((key, observer) in registered) {
                // Deregistration goes through the same broker entry point and needs the same key
                // and observer instance recorded at registration.
                MessageBroker.registerObserverForNativeMessage(observer, key,
                    false, false,
                )
            }
            resolver.unregisterContentObserver(contentObserver)
        }
    }.conflate()

    /**
     * This bounds memory for slow consumers. After 256 pending items, the oldest is discarded to
     * make room.
     */
    const val MAX_BUFFERED_EVENTS = 256

    /**
     * The full bridge in one entrypoint: tick → coalesce → query → resilient
     * → IO dispatcher. Caller supplies the upstream tick [Flow] (built via
     * [changeTicks], or any other "something changed" source) and a
     * synchronous [query] lambda. The query also runs once when collection
     * starts.
     *
     * Threading: pipeline runs on [io] (defaults to [Dispatchers.IO]).
     * Failures are passed to [reportFailure], which by default hands them
     * to `Utils.handleException`.
     */
    fun <T> resilientTickedQuery(
        ticks: Flow<Unit>,
        logger: RVLog,
        coalesceMillis: Long = DEFAULT_COALESCE_MILLIS,
        io: CoroutineDispatcher = Dispatchers.IO,
        reportFailure: (Exception) -> Unit = { e -> Utils.handleException(logger, e) },
        query: () -> T,
    ): Flow<T> = ticks
        .sample(coalesceMillis)
        .onStart { emit(Unit) }
        .map { query() }
        .retryResilient(logger, reportFailure)
        .flowOn(io)

    /**
     * sample passes at most one tick per period. Ten changes within 250 ms run the query once, and
     * a change may wait up to 250 ms before its query runs.
     */
    const val DEFAULT_COALESCE_MILLIS = 250L

    /**
     * Cold [Flow] of payloads for a single native message key.
     *
     * Buffer policy: [MAX_BUFFERED_EVENTS] entries,
     * [BufferOverflow.DROP_OLDEST], so a slow consumer cannot make the
     * buffer grow without bound.
     *
     * **No internal coalescing.** Every payload is delivered; a consumer
     * that wants drop-the-old semantics can attach `.conflate()` at the
     * call site.
     *
     * Lifecycle: registers on `collect`, deregisters via `awaitClose`.
     * Same contract as [changeTicks].
     */
    @JvmStatic
    fun brokerMessages(
        key: String,
        filter: String? = null,
        deliverQueued: Boolean = true,
    ): Flow<Any?> = callbackFlow {
        // Every payload is sent, including null. Overflow is handled by the DROP_OLDEST buffer
        // below.
        val observer = NativeMessageObserver { _, payload -> trySend(payload) }
        MessageBroker.registerObserverForNativeMessage(
            observer, key, filter, true, deliverQueued,
        )
        awaitClose {
            MessageBroker.registerObserverForNativeMessage(
                observer, key, false, false,
            )
        }
    }.buffer(capacity = MAX_BUFFERED_EVENTS, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * Cold [Flow] of [Unit] "a local broadcast on [action] just landed."
     * One tick is sent right after the receiver is registered; ticks are
     * conflated.
     *
     * Same register-on-collect / unregister-on-cancel contract as
     * [changeTicks] and [brokerMessages].
     */
    @JvmStatic
    fun localBroadcastTicks(action: String): Flow<Unit> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                trySend(Unit)
            }
        }
        // The application context keeps the manager tied to the process rather than to a caller's
        // lifecycle.
        val lbm = LocalBroadcastManager.getInstance(LanvodexApplication.getContext())
        lbm.registerReceiver(receiver, IntentFilter(action))
        // This is sent after registerReceiver, so a broadcast arriving after the first read is not
        // lost.
        trySend(Unit)
        awaitClose { lbm.unregisterReceiver(receiver) }
    }.conflate()

    /**
     * Cold [Flow] of typed values extracted from a local broadcast.
     *
     * This is the payload-preserving sibling of [localBroadcastTicks].
     * Broadcasts for which [mapper] returns null are dropped.
     */
    @JvmStatic
    fun <T : Any> localBroadcastEvents(
        action: String,
        mapper: (Intent) -> T?,
    ): Flow<T> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A null intent or a null mapper result drops the broadcast without emitting.
                val event = intent?.let(mapper) ?: return
                trySend(event)
            }
        }
        val lbm = LocalBroadcastManager.getInstance(LanvodexApplication.getContext())
        lbm.registerReceiver(receiver, IntentFilter(action))
        // Unlike localBroadcastTicks, nothing is emitted on start because there is no payload to
        // send yet.
        awaitClose { lbm.unregisterReceiver(receiver) }
    }.buffer(capacity = MAX_BUFFERED_EVENTS, onBufferOverflow = BufferOverflow.DROP_OLDEST)
}
