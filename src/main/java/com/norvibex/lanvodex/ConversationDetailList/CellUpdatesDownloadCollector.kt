package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.Network.DownloadStatus

import kotlinx.coroutines.flow.FlowCollector

/** Emits a [CellUpdate.Download] for each [DownloadStatus], and null for anything else. */
internal class CellUpdatesDownloadCollector<T>(private val downstream: FlowCollector<CellUpdate.Download?>) : FlowCollector<T> {
  /**
   * Non-DownloadStatus values emit null, which cellUpdates later drops with filterNotNull.
   */
  override suspend fun emit(value: T) {
    downstream.emit((value as? DownloadStatus)?.let { CellUpdate.Download(it) })
  }
}
