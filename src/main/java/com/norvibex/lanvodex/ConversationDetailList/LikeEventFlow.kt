/*
 * Turns every upstream value, null included, into one Like event, so the downstream sees exactly
 * as many events as the upstream emits.
 */
package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.ConversationDetailList.MessageDetailEvent.Like

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LikeEventFlow(private val upstream: Flow<Any?>): Flow<Like> {
    override suspend fun collect(collector: FlowCollector<Like>) {
        upstream.collect(LikeEventCollector(collector))
    }

}
