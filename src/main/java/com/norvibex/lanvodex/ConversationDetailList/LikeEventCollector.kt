package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.ConversationDetailList.MessageDetailEvent.Like

import kotlinx.coroutines.flow.FlowCollector

class LikeEventCollector(private val downstream: FlowCollector<Like>):
    FlowCollector<Any?> {

    // Every upstream value becomes the same Like event.
    override suspend fun emit(value: Any?) {
        // Like is a single object, so events carry nothing from upstream.
        downstream.emit(Like)
    }

}
