/*
 * Decides whether the summarize dialog opens (only when AI invocation is allowed) and whether the
 * menu shows (not pending, not already summarizing).
 */
package com.norvibex.lanvodex.bulksummarize

import kotlin.jvm.JvmStatic

object BulkAiSummaryGate {
    @JvmStatic
    fun shouldOpenSummarizeDialog(allowAiInvocation: Boolean): Boolean {
        return allowAiInvocation
    }

    @JvmStatic
    fun shouldShowMenu(isPendingMember: Boolean, isAiSummarizing: Boolean): Boolean {
        return !isPendingMember && !isAiSummarizing
    }
}
