/*
 * Turns an untyped source flow into a flow of TranslationUpdate events by collecting the source
 * through TranslationUpdateCollector on every collection.
 */
package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TranslationUpdateFlow constructor(private val source: Flow<Any?>) :
    Flow<MessageDetailEvent.TranslationUpdate?> {
    override suspend fun collect(collector: FlowCollector<MessageDetailEvent.TranslationUpdate?>) {
        source.collect(TranslationUpdateCollector(collector))
    }
}
