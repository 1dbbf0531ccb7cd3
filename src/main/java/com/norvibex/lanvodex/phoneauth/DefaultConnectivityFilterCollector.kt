/*
 * Forwards only LoginSignal.ConnectivityChanged values to the wrapped collector and silently drops
 * every other value.
 */
package com.norvibex.lanvodex.phoneauth

import com.norvibex.lanvodex.login.LoginSignal
import kotlinx.coroutines.flow.FlowCollector

internal class DefaultConnectivityFilterCollector(
    private val collector: FlowCollector<Any>,
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        if (value is LoginSignal.ConnectivityChanged) {
            collector.emit(value)
        }
    }
}
