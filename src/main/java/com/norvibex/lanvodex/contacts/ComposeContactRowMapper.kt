/*
 * Converts Profile objects into ComposeContactRow UI models, copying each field and keeping the
 * source profile in legacy; mapAll maps a collection in its iteration order.
 */
package com.norvibex.lanvodex.contacts

import kotlin.jvm.JvmStatic

object ComposeContactRowMapper {

    @JvmStatic
    fun mapAll(contacts: Collection<Profile>): List<ComposeContactRow> {
        val out = ArrayList<ComposeContactRow>(contacts.size)
        for (p in contacts) out += map(p)
        return out
    }

    @JvmStatic
    fun map(contact: Profile): ComposeContactRow {
        val displayName = contact.firstLast
        val sortName    = contact.displayName

        // A PhoneContact with a non-empty contactId gets "ab:<id>" even when userId is set;
        // otherwise a non-empty userId gives "lanvodex:<id>", else the first-last name is used, so
        // rows with neither id and equal names get equal ids.
        val stable = when {
            contact is PhoneContact && !contact.contactId.isNullOrEmpty() -> "ab:${contact.getContactId().toString()}"
            !contact.userId.isNullOrEmpty()                                 -> "lanvodex:${contact.userId}"
            else                                               -> "name:${contact.firstLast ?: ""}"
        }

        val rowBase = ComposeContactRow(
            stableId = stable,
            displayName = displayName,
            sortName    = sortName,
            username    = contact.profileUsername,
            userId      = contact.userId,
            accountLevel= contact.accountLevel,
            contactType = contact.contactType,
            label       = contact.label,
            canEncrypt  = contact.canEncrypt(),
            isRemoteResult = contact.isRemoteResult,
            searchKeys  = contact.searchKeys ?: emptyList()
        )
        return rowBase.apply { legacy = contact }
    }
}
