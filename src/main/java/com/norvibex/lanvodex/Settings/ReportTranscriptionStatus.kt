/*
 * Shows the transcription status of the test message and whether its request has timed out, as two
 * long toasts. Nothing is shown when no status exists.
 */
package com.norvibex.lanvodex.Settings

import android.widget.Toast

fun reportTranscriptionStatus(testing: FunctionTesting) {
    val status = testing.messageTranscriptionStatusMgr.getStatus(testing.transcriptionTestMessageId)
    if (status != null) {
        Toast.makeText(testing, "Transcription status: $status", Toast.LENGTH_LONG).show()
        Toast.makeText(testing, "Transcription has timed out: " + testing.messageTranscriptionStatusMgr.hasRequestTimedOut(testing.transcriptionTestMessageId), Toast.LENGTH_LONG).show()
    }
}
