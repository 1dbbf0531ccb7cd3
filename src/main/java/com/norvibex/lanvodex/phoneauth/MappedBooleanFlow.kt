/*
 * Exposes a Flow<Any> as a Flow<Boolean>, and each collection subscribes to the source through a
 * DefaultConnectivityMapCollector wrapped around the caller's collector.
 */
package com.norvibex.lanvodex.phoneauth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class MappedBooleanFlow(
  private val source: Flow<Any>,
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    source.collect(DefaultConnectivityMapCollector(collector))
  }
}
