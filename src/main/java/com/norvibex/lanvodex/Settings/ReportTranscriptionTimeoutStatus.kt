/*
 * Looks up the test message's transcription status. When it is present, shows it and the timed-out
 * flag in two long toasts, and shows nothing when the status is null.
 */
package com.norvibex.lanvodex.Settings

import android.widget.Toast

fun reportTranscriptionTimeoutStatus(testing: FunctionTesting) {
    val status = testing.messageTranscriptionStatusMgr.getStatus(testing.transcriptionTestMessageId)
    if (status != null) {
        Toast.makeText(testing, "Transcription status: $status", Toast.LENGTH_LONG).show()
        Toast.makeText(testing, "Transcription has timed out: " + testing.messageTranscriptionStatusMgr.hasRequestTimedOut(testing.transcriptionTestMessageId), Toast.LENGTH_LONG).show()
    }
}
