/*
 * Builds shareable profile and chat link strings by inserting a username or thread id into app
 * string resources.
 */
package com.norvibex.lanvodex.Intents

import android.content.Context
import com.norvibex.lanvodex.R

object UrlUtils {
    @JvmStatic
    fun buildProfileUrl(context: Context, username: String): String {
        return context.getString(R.string.user_profile_link, username)
    }

    @JvmStatic
    fun buildChatUrl(context: Context, threadId: String): String {
        return context.getString(R.string.shared_chat_link, threadId)
    }
}
