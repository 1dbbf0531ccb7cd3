package com.norvibex.lanvodex.uibaseclasses

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Single-shot event emitter backed by a [Channel].
 *
 * Events sent before a collector attaches are buffered in the channel and
 * delivered to the next collector; each event is delivered once.
 *
 * Use for one-shot UI side-effects: navigation, snackbar, toast, deep-link
 * routing, dialog presentation. Do NOT use for state that should survive
 * recomposition or activity recreation — that belongs in a StateFlow.
 *
 * Multiple collectors compete for events rather than each seeing every
 * event — use [kotlinx.coroutines.flow.SharedFlow] instead if that's needed.
 *
 * Emission semantics:
 *   - [emit] is the suspending entry point for coroutine contexts.
 *   - [tryEmit] is the synchronous entry point. It relies on the channel
 *     having UNLIMITED capacity so the send does not fail.
 */
class VmEventFlow<T> {
    /**
     * With UNLIMITED capacity, trySend fails only after the channel is closed, and this private
     * channel is never closed, so tryEmit always queues. Events pile up while no collector runs.
     */
    private val channel = Channel<T>(capacity = Channel.UNLIMITED)
    /**
     * receiveAsFlow can be collected again after a collector is cancelled, and it resumes with
     * events still queued.
     */
    val flow: Flow<T> = channel.receiveAsFlow()

    /**
     * Synchronous emit. Returns true when the value was queued. Safe to
     * call from non-suspend code.
     */
    fun tryEmit(value: T): Boolean = channel.trySend(value).isSuccess

    /** Suspending emit — used from coroutine contexts. */
    suspend fun emit(value: T) = channel.send(value)
}
