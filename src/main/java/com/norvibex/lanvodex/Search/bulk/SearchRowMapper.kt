/*
 * Turns conversations and message search hits into display-ready SearchRow values by formatting
 * timestamps and choosing an avatar variant. Every lookup and formatting call goes through the
 * Deps interface, so a test can pass its own implementation, while the default routes to the
 * shared controller singletons and Utils formatters. mapChat builds its avatar from the
 * conversation it is given. mapMessage first looks up the conversation by thread id and falls back
 * to SearchAvatar.None when none is found. Avatar choice checks isSingleLineCell before any
 * profile lookup.
 */
package com.norvibex.lanvodex.Search.bulk

import com.norvibex.lanvodex.ConversationList.AvatarProfile
import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.contacts.BasicProfile
import com.norvibex.lanvodex.contacts.ProfilesController

class SearchRowMapper(private val deps: Deps = ProductionDeps) {

    interface Deps {
        /**
         * Chat timestamps arrive in seconds since the epoch, while message timestamps are in
         * milliseconds.
         */
        fun formatChatTimestamp(secondsSince1970: Double): String
        fun formatMessageTimestamp(millisecondsSince1970: Double): String
        fun orderedParticipants(conversation: Conversation): List<BasicProfile>
        fun profileForUserId(userId: String?): BasicProfile?
        fun conversationForThreadId(threadId: String): Conversation?
    }

    private object ProductionDeps : Deps {
        override fun formatChatTimestamp(secondsSince1970: Double): String =
            Utils.timeFormatter.format(secondsSince1970)

        override fun formatMessageTimestamp(millisecondsSince1970: Double): String =
            Utils.getFormattedTimeDateString(millisecondsSince1970)

        override fun orderedParticipants(conversation: Conversation): List<BasicProfile> =
            ProfilesController.getInstance().getOrderedParticipants(conversation)

        override fun profileForUserId(userId: String?): BasicProfile? =
            ProfilesController.getInstance().getProfileForUserId(userId, false)

        override fun conversationForThreadId(threadId: String): Conversation? =
            ConversationController.getInstance().getConversationWithThreadId(threadId)
    }

    fun mapChat(conversation: Conversation): SearchRow.Chat {
        return SearchRow.Chat(
            conversation.threadId,
            conversation.subject,
            conversation.preview,
            conversation.unconsumedCount,
            timestampText = conversation.latestMessageHeader?.timestamp?.let { deps.formatChatTimestamp(it) },
            avatar = avatar(conversation)
        )
    }

    fun mapMessage(message: SearchResult.Message): SearchRow.Message {
        val conversation = deps.conversationForThreadId(message.threadId)
        return SearchRow.Message(
            message.threadId,
            message.messageId,
            message.senderName,
            message.body,
            deps.formatMessageTimestamp(message.postedTime),
            conversation?.let { avatar(it) } ?: SearchAvatar.None
        )
    }

    // ==================== Avatar (private) ====================
    private fun isSingleLineCell(conversation: Conversation): Boolean {
        // A broadcast counts as single-line only with at most two members in total. For example,
        // one participant plus one team gives 2 and qualifies, while two participants plus one
        // team gives 3 and does not.
        return conversation.isSingleLine
                || conversation.isFavorites
                || (conversation.isBroadcast
                && (conversation.participantsCount + conversation.teamsCount) <= 2)
    }

    private fun avatar(conversation: Conversation): SearchAvatar {
        if (!isSingleLineCell(conversation)) {
            val participants = deps.orderedParticipants(conversation)
            return SearchAvatar.Multi(participants.map { it.toAvatarProfile() })
        }

        // This is checked before the profile lookup, so favorites never call profileForUserId.
        if (conversation.isFavorites) {
            return SearchAvatar.Favorites
        }

        val profile = deps.profileForUserId(conversation.getSingleLineWith())
        return if (conversation.isHotLine) {
            SearchAvatar.SingleHotline(
                profile?.displayName ?: conversation.subject,
                profile?.toAvatarProfile()
            )
        } else {
            SearchAvatar.SinglePlain
        }
    }

    private fun BasicProfile.toAvatarProfile(): AvatarProfile {
        // Copies the four fields that AvatarProfile takes from the profile.
        return AvatarProfile(userId, displayName, imageUrl, profilePictureTimestamp)
    }
}
