/*
 * Reads the summarization status for the test message and, only when one exists, posts two toasts
 * on the UI thread: the status and whether the request has timed out.
 */
package com.norvibex.lanvodex.Settings

import android.widget.Toast
import com.norvibex.lanvodex.System.LanvodexApplication

fun reportSummarizationLoaderStatus(testing: FunctionTesting) {
    val status = testing.messageSummarizationStatusMgr.getStatus(testing.summarizationTestMessageId)
    if (status != null) {
        LanvodexApplication.getInstance().runOnUiThread {
            Toast.makeText(testing, "Summarization status (Loader): $status", Toast.LENGTH_SHORT).show()
            Toast.makeText(testing, "Summarization has timed out (Loader): " + testing.messageSummarizationStatusMgr.hasRequestTimedOut(testing.summarizationTestMessageId), Toast.LENGTH_SHORT).show()
        }
    }
}
