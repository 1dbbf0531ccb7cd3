/*
 * Receives network callbacks for a bulk chat summary request and only records that the request
 * finished, on success or on failure. Connection, chunk and JSON callbacks are ignored.
 */
package com.norvibex.lanvodex.bulksummarize

import com.norvibex.lanvodex.Network.RVNetClientDelegate
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Utils.RVLog

import org.json.JSONObject

class BulkChatSummaryDelegate : RVNetClientDelegate {

    private val logger = RVLog("BulkChatSummaryDelegate")

    override fun didSuccessfullyConnect(request: SessionManagerRequest?) {
    }

    override fun didFailWithError(
        request: SessionManagerRequest?,
        message: String?,
        code: Int
    ) {
        // The code and message are dropped, so failures are tracked the same as successes.
        BulkChatSummaryEvents.trackRequestFinished()
    }

    override fun didSucceedWithStatusCode(
        request: SessionManagerRequest?,
        status: Int,
        message: String?
    ): SessionManager.RequestResult? {
        BulkChatSummaryEvents.trackRequestFinished()
        // Returns no RequestResult. The status and message are not examined, so any status counts
        // as finished.
        return null
    }

    override fun didReceiveChunk(
        request: SessionManagerRequest?,
        type: Int,
        data: ByteArray?
    ) {
    }

    override fun didReceiveJSONObject(
        request: SessionManagerRequest?,
        jsonObject: JSONObject?
    ) {
    }
}
