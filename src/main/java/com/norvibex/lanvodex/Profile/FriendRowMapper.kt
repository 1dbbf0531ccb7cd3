package com.norvibex.lanvodex.Profile

import com.norvibex.lanvodex.contacts.ContactsController
import com.norvibex.lanvodex.contacts.Profile

/**
 * Maps a [Profile] to a [FriendRow]. The contact check is injected and defaults
 * to the [ContactsController] lookup.
 */
class FriendRowMapper(
    private val isContact: (String) -> Boolean =
        { userId -> ContactsController.getInstance().isContact(userId) },
) {
    // Contact status is looked up each time a profile is mapped, so re-mapping picks up contacts
    // added since; any account level other than 1 gives false.
    fun map(profile: Profile): FriendRow = FriendRow(
        userId = profile.userId,
        displayName = profile.displayName,
        profileUsername = profile.profileUsername,
        imageUrl = profile.imageUrl,
        isContact = isContact(profile.userId),
        // Account level 1 marks a subscribed account.
        isPro = profile.accountLevel == 1,
    )
}
