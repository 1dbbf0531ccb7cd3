/*
 * Exposes an upstream flow as nullable SummarizationUpdate events by routing each collection
 * through a SummarizationUpdateCollector.
 */
package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.ConversationDetailList.MessageDetailEvent.SummarizationUpdate

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SummarizationUpdateFlow(private val upstream: Flow<Any?>): Flow<SummarizationUpdate?> {
    override suspend fun collect(collector: FlowCollector<SummarizationUpdate?>) {
        // A fresh adapter is built for every collect call, so two collectors never share one.
        upstream.collect(SummarizationUpdateCollector(collector))
    }

}
