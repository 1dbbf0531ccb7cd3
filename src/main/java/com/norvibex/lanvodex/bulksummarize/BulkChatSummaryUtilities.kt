/*
 * Declares a single call that requests a bulk chat summary for a thread and passes the delegate
 * only as a WeakReference.
 */
package com.norvibex.lanvodex.bulksummarize

import java.lang.ref.WeakReference

interface BulkChatSummaryUtilities {

    fun getBulkChatSummary(
            threadId: String,
            selectedOption: SummaryOption,
            summaryTypePref: String,
            delegate: WeakReference<BulkChatSummaryDelegate>
    )
}
