/*
 * Ignores what each upstream value holds and emits Unit, so only its arrival counts.
 */
package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.flow.FlowCollector

class HeadsetPermRequestCollector(
    private val downstream: FlowCollector<Unit>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream.emit(Unit)
    }
}
