/*
 * Wraps each ContentValues from upstream in a SummarizationUpdate and forwards it, so every
 * upstream value produces exactly one downstream emission.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.content.ContentValues

import com.norvibex.lanvodex.ConversationDetailList.MessageDetailEvent.SummarizationUpdate

import kotlinx.coroutines.flow.FlowCollector

class SummarizationUpdateCollector(private val downstream: FlowCollector<SummarizationUpdate?>):
    FlowCollector<Any?> {

    // Values that are not ContentValues are passed on as null.
    override suspend fun emit(value: Any?) {
        // The safe cast turns a value of another type into null instead of throwing a
        // ClassCastException.
        val evt = (value as? ContentValues)?.let { SummarizationUpdate(it) }
        // This suspends until the downstream collector has handled the event.
        downstream.emit(evt)
    }

}
