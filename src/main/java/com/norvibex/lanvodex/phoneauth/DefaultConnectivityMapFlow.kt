/*
 * Maps connectivity signals to their isUp Booleans; place it after DefaultConnectivityFilterFlow
 * so the collector's cast only sees ConnectivityChanged values.
 */
package com.norvibex.lanvodex.phoneauth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DefaultConnectivityMapFlow(
    private val upstream: Flow<Any>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DefaultConnectivityMapCollector(collector))
    }
}
