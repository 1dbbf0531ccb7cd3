/*
 * Converts one untyped key-value row into a FriendsListRow, reading each field by a fixed key with
 * safe casts, so a missing key or a value of another type yields null or a default instead of
 * throwing.
 */
package com.norvibex.lanvodex.contacts

/**
 * Maps `Map<String, Object>` rows to typed [FriendsListRow] instances.
 */
object FriendsListRowMapper {

    /**
     * Numbers must be boxed Int; a Long 1L under account_level fails the cast and becomes 0. The
     * team and search_result flags are true whenever the key holds any non-null value, even false
     * or 0.
     */
    fun map(row: Map<String, *>): FriendsListRow = FriendsListRow(
        userId          = row["user_id"] as? String,
        contactId       = row["contact_id"] as? String,
        displayName     = row["display_name"] as? String,
        firstName       = row["first_name"] as? String,
        lastName        = row["last_name"] as? String,
        profileUsername = row["profile_username"] as? String,
        label           = row["label"] as? String,
        photoId         = row["photo_id"] as? String,
        imageUrl        = row["image_url"] as? String,
        contactType     = (row["contact_type"] as? Int) ?: -1,
        accountLevel    = (row["account_level"] as? Int) ?: 0,
        hasPhone        = (row["has_phone"] as? Int) ?: 0,
        location        = row["location"] as? String,
        geo             = row["geo"] as? String,
        accountType     = row["account_type"] as? String,
        isTeam          = row["team"] != null,
        isSearchResult  = row["search_result"] != null
    )
}
