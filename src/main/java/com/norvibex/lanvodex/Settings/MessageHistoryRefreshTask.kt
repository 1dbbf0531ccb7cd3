/*
 * Loads one page of a conversation's messages on a background thread, then reports the message
 * count in a toast.
 */
package com.norvibex.lanvodex.Settings

import android.database.Cursor
import android.os.AsyncTask
import android.widget.Toast
import com.norvibex.lanvodex.ConversationDetailList.MutableMatrixCursor
import com.norvibex.lanvodex.ConversationList.Conversation

private class MessageHistoryRefreshTask(
    private val conv: Conversation,
    private val testing: FunctionTesting,
) : AsyncTask<Void, Void, Cursor>() {
    override fun doInBackground(vararg voids: Void): Cursor {
        // Query the current page, then advance the page counter
        return conv.requeryConversationMessages(testing.numOfPages++, true, true).cloneCursor()
    }

    override fun onPostExecute(cursor: Cursor) {
        // The cast requires the cloned cursor to be a MutableMatrixCursor, and any other type
        // throws here on the main thread.
        Toast.makeText(testing, "Number of messages: ${(cursor as MutableMatrixCursor).count}", Toast.LENGTH_LONG).show()
    }
}
