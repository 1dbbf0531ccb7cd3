/*
 * Wraps an untyped upstream flow so each collector receives only its
 * LoginSignal.ConnectivityChanged values, through DefaultConnectivityFilterCollector.
 */
package com.norvibex.lanvodex.phoneauth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DefaultConnectivityFilterFlow(
    private val upstream: Flow<Any>,
) : Flow<Any> {
    override suspend fun collect(collector: FlowCollector<Any>) {
        upstream.collect(DefaultConnectivityFilterCollector(collector))
    }
}
