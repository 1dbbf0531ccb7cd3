/*
 * Holds one friends-list row of nullable contact and profile fields, with two flags derived from
 * the account level and label.
 */
package com.norvibex.lanvodex.contacts

data class FriendsListRow(
    val userId: String?,
    val contactId: String?,
    val displayName: String?,
    val firstName: String?,
    val lastName: String?,
    val profileUsername: String?,
    val label: String?,
    val photoId: String?,
    val imageUrl: String?,
    val contactType: Int,
    val accountLevel: Int,
    val hasPhone: Int,
    val location: String?,
    val geo: String?,
    val accountType: String?,
    val isTeam: Boolean,
    val isSearchResult: Boolean
) {
    /**
     * Only an account level of exactly 1 counts as pro.
     */
    val isPro: Boolean get() = accountLevel == 1
    /**
     * Matches regardless of case; a null label gives false.
     */
    val isFriendOfFriend: Boolean get() = "Friend of Friend".equals(label, ignoreCase = true)
}
