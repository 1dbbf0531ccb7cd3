/*
 * Turns a conversation into a widget list row, flagging whether its thread id is in the given set
 * and building either a single or a group avatar. map is the only entry point. avatar picks the
 * avatar shape from isSingleLine. It fetches profiles, the teams flag and team image URLs only
 * through Deps, so the ProfilesController, TeamsController and application singletons that
 * ProductionDeps reaches can be swapped out.
 */
package com.norvibex.lanvodex.Widget

import androidx.compose.runtime.internal.StabilityInferred
import com.norvibex.lanvodex.ConversationList.AvatarProfile
import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.contacts.BasicProfile
import com.norvibex.lanvodex.contacts.ProfilesController
import com.norvibex.lanvodex.contacts.TeamsController

/**
 * Maps conversations to widget list rows. A single-line conversation gets a team image URL only
 * when the teams feature is available; group conversations show up to [GROUP_AVATAR_SLOTS] avatars.
 */
@StabilityInferred(parameters = 0)
class WidgetListRowMapper(
    private val deps: Deps = ProductionDeps,
) {

    fun map(conversation: Conversation, widgetThreadIds: Set<String>): WidgetListRow {
        // The thread id is forced non-null with !!, so a conversation without one throws
        // NullPointerException instead of producing a row.
        val threadId = conversation.threadId!!
        return WidgetListRow(
            threadId = threadId,
            subject = conversation.subject,
            isInWidgetList = widgetThreadIds.contains(threadId),
            avatar = avatar(conversation),
        )
    }

    private fun avatar(conversation: Conversation): WidgetRowAvatar {
        if (!conversation.isSingleLine) {
            // Order comes from Deps and take keeps the first three. Five participants give three
            // avatars, two give two, and an empty list gives an empty Group.
            val participants = deps.orderedParticipants(conversation).take(GROUP_AVATAR_SLOTS)
            return WidgetRowAvatar.Group(participants.map(::toAvatarProfile))
        }
        val userId = conversation.singleLineWith
        // singleLineWith may be null and is passed through unchanged; a null profile produces a
        // Single with no profile rather than failing.
        val profile = deps.profileForUserId(userId)
        // The partner's user id is reused as the team id, so an image URL appears only when that
        // id also resolves to a team.
        val teamImageUrl = if (deps.isTeamsAvailable()) deps.teamImageUrl(userId) else null
        return WidgetRowAvatar.Single(profile?.let(::toAvatarProfile), teamImageUrl)
    }

    private fun toAvatarProfile(profile: BasicProfile) = AvatarProfile(
        userId = profile.userId,
        displayName = profile.displayName,
        imageUrl = profile.imageUrl,
        profilePictureTimestamp = profile.profilePictureTimestamp,
    )

    /** Seam over [ProfilesController]/[TeamsController]/feature flags used by the mapping. */
    interface Deps {
        fun profileForUserId(userId: String?): BasicProfile?
        fun orderedParticipants(conversation: Conversation): List<BasicProfile>
        fun isTeamsAvailable(): Boolean
        fun teamImageUrl(teamId: String?): String?
    }

    /**
     * Every call looks up the controller or application singleton again with getInstance instead
     * of holding a reference.
     */
    private object ProductionDeps : Deps {
        override fun profileForUserId(userId: String?): BasicProfile? =
            ProfilesController.getInstance().getProfileForUserId(userId, false)

        override fun orderedParticipants(conversation: Conversation): List<BasicProfile> =
            ProfilesController.getInstance().getOrderedParticipants(conversation)

        override fun isTeamsAvailable(): Boolean =
            LanvodexApplication.getInstance().getFeatureManager().isTeamsAvailable()

        override fun teamImageUrl(teamId: String?): String? =
            TeamsController.getInstance().getTeamForTeamId(teamId)?.imageUrl
    }

    private companion object {
        const val GROUP_AVATAR_SLOTS = 3
    }
}
