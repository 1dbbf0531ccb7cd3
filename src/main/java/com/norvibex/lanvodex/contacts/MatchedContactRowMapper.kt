/*
 * Turns phone contacts into list rows, dropping any contact whose userId is null or empty, and
 * attaches the source contact to each row after construction.
 */
package com.norvibex.lanvodex.contacts

object MatchedContactRowMapper {

    fun mapAll(contacts: Collection<PhoneContact>): List<MatchedContactRow> =
        contacts.filter { !it.userId.isNullOrEmpty() }.map { map(it) }

    fun map(contact: PhoneContact): MatchedContactRow = MatchedContactRow(
        userId = contact.userId,
        displayName = contact.displayName,
        profileUsername = contact.profileUsername,
        isPro = contact.isProUser,
    ).also { it.contact = contact }
}
