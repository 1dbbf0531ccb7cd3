/*
 * Converts ContentValues from upstream into TranscriptionUpdate events, forwarding null for any
 * other value so the emission count matches the upstream.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.content.ContentValues

import com.norvibex.lanvodex.ConversationDetailList.MessageDetailEvent.TranscriptionUpdate

import kotlinx.coroutines.flow.FlowCollector

class TranscriptionUpdateCollector(private val downstream: FlowCollector<TranscriptionUpdate?>):
    FlowCollector<Any?> {

    // Values that are not ContentValues are passed on as null.
    override suspend fun emit(value: Any?) {
        // For example, a String from upstream fails the cast and yields null instead of an
        // exception.
        val evt = (value as? ContentValues)?.let { TranscriptionUpdate(it) }
        // Each emission waits for the downstream collector to finish before the next upstream
        // value is taken.
        downstream.emit(evt)
    }

}
