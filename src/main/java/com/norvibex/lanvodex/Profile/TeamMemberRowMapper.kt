package com.norvibex.lanvodex.Profile

import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.contacts.ProfilesController

/**
 * Maps team userIds to grid rows using the global [ProfilesController]
 * cache. A missing profile yields a row without name or image.
 */
class TeamMemberRowMapper(
    private val getProfile: (String) -> Profile? = {
        ProfilesController.getInstance().getProfileForUserId(it, false)
    },
    private val myUserId: () -> String = {
        SessionManager.getInstance().userId
    }
) {

    // Profile is set after construction because it sits outside the data-class equality. isSelf is
    // read from the session at call time, so it is not cached.
    fun map(userId: String): TeamMemberRow {
        val profile = getProfile(userId)
        return TeamMemberRow(
            userId = userId,
            displayName = profile?.firstLast,
            imageUrl = profile?.imageUrl,
            isSelf = userId == myUserId()
        ).also { it.profile = profile }
    }
}
