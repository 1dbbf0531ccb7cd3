package com.norvibex.lanvodex.Profile

import com.norvibex.lanvodex.contacts.Profile

/** One member of the team profile, as shown in the member grid. */
data class TeamMemberRow(
    val userId: String,
    val displayName: String?,
    val imageUrl: String?,
    val isSelf: Boolean
) {
    /**
     * The resolved profile, if any. Not part of the row's equality.
     */
    var profile: Profile? = null
}
