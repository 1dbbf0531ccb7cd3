/*
 * Emits null for true and the view model's PhoneAuthCopyKey.OFFLINE text for false; a non-Boolean
 * value fails the cast.
 */
package com.norvibex.lanvodex.phoneauth

import kotlinx.coroutines.flow.FlowCollector

internal class OfflineTextCollector(
    private val collector: FlowCollector<String?>,
    private val viewModel: PhoneAuthViewModel,
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        collector.emit(if (value as Boolean) null else viewModel.text(PhoneAuthCopyKey.OFFLINE))
    }
}
