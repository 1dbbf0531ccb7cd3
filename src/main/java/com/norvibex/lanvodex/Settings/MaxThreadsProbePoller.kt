/*
 * Polls the controller's interrupt-thread count every 100 ms on the given handler until it reaches
 * the target. It then toggles interrupts for one extra conversation under the stuck detector. If
 * the deadline passes first, it logs and shows an abort message.
 */
package com.norvibex.lanvodex.Settings

import android.os.Handler
import android.widget.Toast
import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.ConversationList.ConversationController

internal class MaxThreadsProbePoller(
    private val controller: ConversationController,
    private val max: Int,
    private val testing: FunctionTesting,
    private val outsider: Conversation,
    private val deadlineMs: Long,
    private val handler: Handler,
) : Runnable {
    override fun run() {
        val currentSize = controller.numInterruptThreads
        // Reaching or exceeding the target ends polling, and the poller does not repost itself
        // after toggling.
        if (currentSize >= max) {
            testing.walkieLogger.info(
                "ENG-7845: pre-probe walkie list size=$currentSize, will toggle ${outsider.threadId}",
            )
            testing.runStuckDetector(
                "max-threads: toggling ${outsider.threadId}",
            ) {
                controller.toggleInterruptsForChat(outsider.threadId, true, false, false)
            }
        } else if (System.currentTimeMillis() < deadlineMs) {
            // Reposting this same instance keeps the deadline fixed from construction.
            handler.postDelayed(this, 100L)
        } else {
            val msg = "ENG-7845: walkie list never reached $max (got $currentSize in 5s) — fill failed; aborting probe"
            testing.walkieLogger.error(msg)
            Toast.makeText(testing, msg, Toast.LENGTH_LONG).show()
        }
    }
}
