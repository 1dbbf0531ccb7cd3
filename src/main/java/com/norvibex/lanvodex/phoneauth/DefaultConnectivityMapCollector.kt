/*
 * Emits the isUp flag of each value; any value that is not LoginSignal.ConnectivityChanged throws
 * ClassCastException, so upstream must filter first.
 */
package com.norvibex.lanvodex.phoneauth

import com.norvibex.lanvodex.login.LoginSignal
import kotlinx.coroutines.flow.FlowCollector

internal class DefaultConnectivityMapCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        collector.emit((value as LoginSignal.ConnectivityChanged).isUp)
    }
}
