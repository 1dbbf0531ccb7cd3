/*
 * Forwards each upstream Bundle's `recall_state` string, or null for a non-Bundle value or a
 * missing key.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.os.Bundle
import kotlinx.coroutines.flow.FlowCollector

class RecallSuccessTickCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val bundle = value as? Bundle
        downstream.emit(bundle?.getString("recall_state"))
    }
}
