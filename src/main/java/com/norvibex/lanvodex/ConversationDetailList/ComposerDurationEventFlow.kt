package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps upstream ContentValues carrying `duration_ms` to
 * [ComposerDurationEvent]s; any other value maps to null.
 */
class ComposerDurationEventFlow(
    private val upstream: Flow<Any?>,
) : Flow<ComposerDurationEvent?> {
    /**
     * Each collect starts its own upstream collection. Emissions stay one-to-one with upstream
     * values.
     */
    override suspend fun collect(collector: FlowCollector<ComposerDurationEvent?>) {
        upstream.collect(ComposerDurationEventCollector(collector))
    }
}
