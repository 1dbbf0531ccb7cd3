package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps broker messages to [CellUpdate.Download] values, or null for other messages. */
internal class CellUpdatesDownloadFlow<T>(private val upstream: Flow<T>) : Flow<CellUpdate.Download?> {
  /**
   * Each collection starts a new upstream collection wrapped by a fresh download collector.
   */
  override suspend fun collect(collector: FlowCollector<CellUpdate.Download?>) {
    upstream.collect(CellUpdatesDownloadCollector(collector))
  }
}
