package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps every upstream value to `Unit`; only the fact that a headset
 * permission request arrived matters.
 */
class HeadsetPermRequestFlow(
    private val upstream: Flow<Any?>,
) : Flow<Unit> {
    /**
     * Nothing is deduplicated, so repeated upstream requests arrive as repeated Unit emissions.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(HeadsetPermRequestCollector(collector))
    }
}
