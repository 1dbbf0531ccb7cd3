/*
 * Processes a recall-messages push. handle checks the thread and recipient, turns the JSON array
 * in the rids field into a recall record passed to apply, and, when trunc is "1", calls syncThread
 * to refetch that thread's timeline. The constructor lambdas default to the logged-in user id,
 * MessageController.putMessage and requestThreadTimeline, and can be replaced so handle runs
 * without those singletons. isRecall lets callers pick this handler by the push's type field.
 */
package com.norvibex.lanvodex.CloudMessaging

import com.norvibex.lanvodex.MessageControl.MessageController
import com.norvibex.lanvodex.MessageControl.MessageHeader
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Handler for a recall-messages push payload.
 */
class RecallPush(
    private val myUserId: () -> String? = {
        SessionManager.getInstance().takeIf { it.hasLoginCredentials() }?.userId
    },
    private val apply: (recallMessage: JSONObject) -> Unit = {
        MessageController.getInstance().putMessage(it, false, 1, false)
    },
    private val syncThread: (threadId: String) -> Unit = Companion::requestThreadTimeline
) {
    // Applying the recall and syncing the thread are independent. A push with trunc "1" but no
    // usable ids still syncs, and one with ids but no trunc only applies the recall.
    fun handle(data: Map<String, String>) {
        val threadId = data["thread"]
        val myId = myUserId()

        // This also returns early when no user is logged in, because myUserId then yields null.
        if (threadId.isNullOrEmpty()
            || myId.isNullOrEmpty()
            || data["to"] != myId
        ) {
            // Ignore pushes without a thread or not addressed to the current user
            return
        }

        val hashedId = Integer.toHexString(threadId.hashCode())

        recalledIds(data[RIDS_FIELD])?.let { ids ->
            apply(recallMessage(data, threadId, ids))
        }

        if (data[TRUNC_FIELD] == "1") {
            syncThread(threadId)
        }
    }

    // Keeps only non-empty entries, and optString turns non-string entries into text, so ["a", "",
    // 7] becomes ["a", "7"]. Missing, malformed or all-empty input gives null, which makes handle
    // skip apply.
    private fun recalledIds(raw: String?): JSONArray? {
        if (raw.isNullOrEmpty()) return null
        val parsed = try {
            JSONArray(raw)
        } catch (e: JSONException) {
            return null
        }
        val ids = JSONArray()
        for (i in 0 until parsed.length()) {
            val id = parsed.optString(i).takeIf { it.isNotEmpty() }
            if (id != null) {
                ids.put(id)
            }
        }
        return if (ids.length() > 0) ids else null
    }

    // putOpt skips null values, so the from and message_id keys appear only when the push carries
    // from_id and msg_id.
    private fun recallMessage(data: Map<String, String>, threadId: String, ids: JSONArray): JSONObject {
        return JSONObject()
            .put("content_type", MessageHeader.CONTENT_TYPES.RECALL_MESSAGES.toString())
            .put("thread_id", threadId)
            .put("message_ids", ids)
            .putOpt("from", data["from_id"])
            .putOpt("message_id", data["msg_id"])
    }

    companion object {
        const val RIDS_FIELD = "rids"
        const val TRUNC_FIELD = "trunc"

        private const val THREAD_TIMELINE_LIMIT = "100"

        private val logger = RVLog("RecallPush")

        /**
         * A null map or a missing type field gives false.
         */
        @JvmStatic
        fun isRecall(data: Map<String, String>?): Boolean {
            return data?.get("type") ==
                MessageHeader.CONTENT_TYPES.RECALL_MESSAGES.toString()
        }

        /**
         * Requests up to 100 timeline entries for the thread ending at the current time in
         * seconds. The message id is the endpoint path with the thread id appended, so each thread
         * gets its own id.
         */
        internal fun requestThreadTimeline(threadId: String) {
            val sessionManagerRequest = SessionManagerRequest()
            sessionManagerRequest.endpoint = "/3/cs/timeline"
            sessionManagerRequest.delegate = SimpleRVNetClientDelegate()
            sessionManagerRequest.socketTimeout = SessionManager.TIMELINE_TIMEOUT

            sessionManagerRequest.setMessageId("/3/cs/timeline_$threadId")

            sessionManagerRequest.addQueryArg("limit", THREAD_TIMELINE_LIMIT)
            sessionManagerRequest.addQueryArg("end_time", Utils.getNowSecs().toString())
            sessionManagerRequest.addQueryArg("Rv_session_key", "")
            sessionManagerRequest.addQueryArg("thread_id", threadId)

            SessionManager.getInstance().request(sessionManagerRequest)
        }
    }
}
