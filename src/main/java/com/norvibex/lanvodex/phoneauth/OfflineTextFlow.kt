/*
 * Maps an upstream of Booleans to nullable offline text through OfflineTextCollector, asking the
 * view model for the text on each value.
 */
package com.norvibex.lanvodex.phoneauth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OfflineTextFlow(
    private val upstream: Flow<Any>,
    private val viewModel: PhoneAuthViewModel,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(OfflineTextCollector(collector, viewModel))
    }
}
