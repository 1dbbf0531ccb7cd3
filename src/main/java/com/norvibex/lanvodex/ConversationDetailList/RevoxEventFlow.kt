/*
 * Maps an upstream flow of arbitrary values onto nullable Revox events, producing one event per
 * upstream value.
 */
package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.ConversationDetailList.MessageDetailEvent.Revox

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RevoxEventFlow(private val upstream: Flow<Any?>): Flow<Revox?> {
    override suspend fun collect(collector: FlowCollector<Revox?>) {
        // Each call to collect starts a new upstream collection, since the upstream is wrapped and
        // never cached.
        upstream.collect(RevoxEventCollector(collector))
    }

}
