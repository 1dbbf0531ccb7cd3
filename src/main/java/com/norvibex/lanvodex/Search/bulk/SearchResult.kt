/*
 * Gson-mapped search response holding one thread id and its messages, each field bound to a
 * snake_case JSON key.
 */
package com.norvibex.lanvodex.Search.bulk

import com.google.gson.annotations.SerializedName

data class SearchResult(
    @SerializedName("thread_id")
    val threadId: String,

    @SerializedName("messages")
    val messages: List<Message>
) {
    /**
     * Each message repeats its thread id; only the two content type fields are nullable, and the
     * three time values are read from JSON numbers as Double.
     */
    data class Message(
        @SerializedName("message_id")
        val messageId: String,

        @SerializedName("thread_id")
        val threadId: String,

        @SerializedName("user_id")
        val userId: String,

        @SerializedName("content_type")
        val contentType: String?,

        @SerializedName("sub_content_type")
        val subContentType: String?,

        @SerializedName("body")
        val body: String,

        @SerializedName("sender_name")
        val senderName: String,

        @SerializedName("posted_time")
        val postedTime: Double,

        @SerializedName("create_time")
        val createTime: Double,

        @SerializedName("normalized_create_time")
        val normalizedCreateTime: Double
    )
}
