/*
 * Builds one immutable list-row model per conversation, copying most fields straight from the
 * conversation and deriving the timestamp text, live-voxing flag, interrupt badge and avatar from
 * app state. That app state is read only through the Deps interface. map is the single entry point
 * and calls interruptBadge and avatar, which query Deps in turn. The default ProductionDeps object
 * forwards each query to the application singletons, so another Deps can be passed to the
 * constructor to supply that state instead.
 */
package com.norvibex.lanvodex.ConversationList

import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.contacts.BasicProfile
import com.norvibex.lanvodex.contacts.ProfilesController

/**
 * Maps a `Conversation` to a [ConversationListRow]. App state is read through the [Deps] seam;
 * the default [ProductionDeps] delegates to the real getters.
 */
class ConversationListRowMapper(private val deps: Deps = ProductionDeps) {

    /** The app-state seam used by the mapper. */
    interface Deps {
        /** `ProfilesController.getInstance().getProfileForUserId(u, false)`. */
        fun profileForUserId(userId: String?): BasicProfile?

        /** `Utils.getFormattedTimeDateString(timestamp)`. */
        fun formatTimestamp(timestamp: Double): String

        /** `ProfilesController.getInstance().getOrderedParticipants(c)` — the multi-participant avatar branch. */
        fun orderedParticipants(conversation: Conversation): List<BasicProfile>

        /** Live-voxing probe over the static registries in `Utils`. */
        fun isLiveVoxing(threadId: String): Boolean

        /** Whether interrupt mode is available or a walkie list exists. */
        fun hasInterruptBase(): Boolean

        /** `LanvodexApplication.getInstance().isLanvodexPro()` — gate for the interrupt badge. */
        fun isLanvodexPro(): Boolean

        /** `ConversationController.getInstance().getInterruptPriorityThreadId()` — the PRIORITY badge tier. */
        fun interruptPriorityThreadId(): String?
    }

    fun map(conversation: Conversation, isSelected: Boolean): ConversationListRow {
        // threadId must be non-null; a null throws NullPointerException before any row is built.
        // It is read once here and reused for the badge and live-voxing lookups.
        val threadId = conversation.threadId!!
        return ConversationListRow(
            threadId = threadId,
            subject = conversation.subject,
            isNoteToSelf = conversation.isNoteToSelf,
            isFavorites = conversation.isFavorites,
            preview = conversation.getPreview(),
            previewContentType = conversation.latestMessageHeader?.type,
            timestampText = deps.formatTimestamp(conversation.getTimestamp()),
            unreadCount = conversation.unconsumedCount,
            isBroadcast = conversation.isBroadcast,
            isPrivate = conversation.isPrivate,
            hasInterruptTag = conversation.hasInterruptTag(),
            interruptBadge = interruptBadge(conversation, threadId),
            isLiveVoxing = deps.isLiveVoxing(threadId),
            avatar = avatar(conversation),
            isSelected = isSelected,
        )
    }

    // ------ interrupt badge ------
    private fun interruptBadge(c: Conversation, threadId: String): ConversationListRow.InterruptBadge = when {
        // Any failed gate yields NONE: no interrupt base, no interrupt tag on the conversation, or
        // no Pro flag. Because the checks short-circuit, the priority thread id is fetched only
        // after all three gates pass.
        !deps.hasInterruptBase() || !c.hasInterruptTag() || !deps.isLanvodexPro() ->
            ConversationListRow.InterruptBadge.NONE
        // Only the thread whose id equals the controller's priority thread id gets PRIORITY. When
        // that id is null, no threadId matches, so every gated conversation falls to NORMAL.
        threadId == deps.interruptPriorityThreadId() ->
            ConversationListRow.InterruptBadge.PRIORITY
        else -> ConversationListRow.InterruptBadge.NORMAL
    }

    // ------ avatar ------
    private fun isSingleLineCell(c: Conversation): Boolean =
            c.isSingleLine() || c.isFavorites() ||
                    (c.isBroadcast() && c.getParticipantsCount() + c.getTeamsCount() <= 2)

    private fun avatar(c: Conversation): RowAvatar {
        // A cell is single-line if the conversation is single-line, is Favorites, or is a
        // broadcast whose participant and team counts sum to at most 2. For example, 1 participant
        // plus 1 team stays single, while 2 plus 1 goes to Multi.
        if (!isSingleLineCell(c)) {
            val profiles: List<BasicProfile> = deps.orderedParticipants(c)
            return RowAvatar.Multi(profiles.map { it.toAvatarProfile() })
        }

        // Every Favorites conversation passes the single-line test, so it always lands here and
        // never gets a Multi avatar.
        if (c.isFavorites) return RowAvatar.Favorites

        val bp = deps.profileForUserId(c.singleLineWith)
        // Falls back to the subject when there is no profile or display name.
        val name = bp?.let { it.getDisplayName() } ?: c.subject
        return when {
            // Hotline is checked before private, so it wins when both flags are set. Its profile
            // is null when none was found. The private avatar carries only the name, and any other
            // conversation gets SingleNone with no name.
            c.isHotLine() -> RowAvatar.SingleHotline(name, bp?.toAvatarProfile())
            c.isPrivate() -> RowAvatar.SinglePrivate(name)
            else -> RowAvatar.SingleNone
        }
    }

    private fun BasicProfile.toAvatarProfile(): AvatarProfile =
        AvatarProfile(userId, displayName, imageUrl, profilePictureTimestamp)

    private object ProductionDeps : Deps {
        override fun profileForUserId(userId: String?): BasicProfile? =
            ProfilesController.getInstance().getProfileForUserId(userId, false)
        override fun formatTimestamp(timestamp: Double): String =
            Utils.getFormattedTimeDateString(timestamp)
        override fun orderedParticipants(conversation: Conversation): List<BasicProfile> =
            ProfilesController.getInstance().getOrderedParticipants(conversation)
        // True only when the thread is in the live conversation set and the live message map has
        // at least one entry.
        override fun isLiveVoxing(threadId: String): Boolean =
            (Utils.liveConversations.contains(threadId) && !Utils.syncMapLiveMessages.isEmpty())
        override fun hasInterruptBase(): Boolean =
            LanvodexApplication.getInstance().featureManager.isInterruptModeAvailable() ||
                    ConversationController.getInstance().hasWalkieList()
        override fun isLanvodexPro(): Boolean =
            LanvodexApplication.getInstance().isLanvodexPro()
        override fun interruptPriorityThreadId(): String? =
            ConversationController.getInstance().interruptPriorityThreadId
    }

}
