/*
 * Wraps a downstream collector, turning each ContentValues value into a TranslationUpdate event;
 * any other value, including null, is emitted downstream as null.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.content.ContentValues
import kotlinx.coroutines.flow.FlowCollector

class TranslationUpdateCollector constructor(
    private val collector: FlowCollector<MessageDetailEvent.TranslationUpdate?>
) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val values = value as? ContentValues
        this.collector.emit(if(null != values) MessageDetailEvent.TranslationUpdate(values) else null)
    }
}
