/*
 * Writes a message's reply context into its JSON payload under one shared key. hasRepliesTo checks
 * whether that key is present, and addRepliesToJsonObject copies the replied-to fields from a
 * Bundle into a nested object stored under it.
 */
package com.norvibex.lanvodex.Utils.replyTo

import android.os.Bundle
import org.json.JSONObject

object Utils {

    private val replyToKey = "replies_to"

    @JvmStatic
    fun hasRepliesTo(jsonObject: JSONObject) = jsonObject.has(replyToKey)

    fun addRepliesToJsonObject(jsonObject:JSONObject, replyToBundle: Bundle) {

        val repliesTo = JSONObject()
        repliesTo.put("message_id", replyToBundle.getString("replied_to_message_id"))
        repliesTo.put("content_type", replyToBundle.getString("replied_to_content_type"))
        repliesTo.put("from", replyToBundle.getString("replied_to_from"))
        repliesTo.put("sender_name", replyToBundle.getString("replied_to_sender_name"))
        repliesTo.put("body", replyToBundle.getString("replied_to_body"))
        val content_json_String = replyToBundle.getString("replied_to_content_json")
        if (content_json_String != null) {
            // Parsed rather than stored as a string, so a malformed value throws JSONException
            // before anything is attached to jsonObject.
            repliesTo.put("content_json", JSONObject(content_json_String))
        }
        val duration = replyToBundle.getString("replied_to_duration")
        if (duration != null) {
            repliesTo.put("duration", duration)
        }
        val sub_content_type = replyToBundle.getString("sub_content_type")
        if (sub_content_type != null) {
            repliesTo.put("sub_content_type", sub_content_type)
        }
        // Replaces any reply object already on the message.
        jsonObject.put(replyToKey, repliesTo)
    }
}
