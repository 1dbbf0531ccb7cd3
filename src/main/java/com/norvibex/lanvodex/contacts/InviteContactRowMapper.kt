/*
 * Converts PhoneContact objects into InviteContactRow values one at a time. Each row copies the
 * contact's fields, drops null entries from the phone, email and search-key lists, derives the
 * hasPhone and hasEmail flags, and keeps a reference to the source contact in legacy.
 */
package com.norvibex.lanvodex.contacts

/**
 * Projects legacy [PhoneContact] rows into [InviteContactRow].
 */
object InviteContactRowMapper {
    @JvmStatic
    fun mapAll(contacts: Collection<PhoneContact>): List<InviteContactRow> {
        // Sized to the input count, since exactly one row is added per contact.
        val out = ArrayList<InviteContactRow>(contacts.size)
        for (c in contacts) {
            out.add(map(c))
        }
        return out
    }

    @JvmStatic
    fun map(contact: PhoneContact): InviteContactRow {
        val display = contact.displayName
        val pref = contact.phone
        val prefEmail = contact.email
        // A null list becomes empty and null elements are removed, so row lists are never null;
        // for example, ["555", null] becomes ["555"].
        val phones = contact.phoneList?.filterNotNull() ?: emptyList()
        val emailsFinal = contact.emailList?.filterNotNull() ?: emptyList()
        val rawId = contact.contactId
        // Contacts without an id fall back to a name-based key
        val stableId = if (rawId.isNullOrEmpty()) "noid:${display.orEmpty()}" else rawId
        val imageUrl = contact.imageUrl
        // hasPhone is true when either the preferred phone is non-empty or any listed phone
        // remains; for example, a null phone with the list ["555"] gives true.
        val hp = !pref.isNullOrEmpty() || phones.isNotEmpty()
        val he = !prefEmail.isNullOrEmpty()
        val searchKeys = contact.searchKeys?.filterNotNull() ?: emptyList()
        // legacy is set through also because it is a body property rather than a constructor
        // parameter, which also keeps it out of the data class's equals and hashCode.
        return InviteContactRow(
            stableId = stableId,
            displayName = display,
            imageUrl = imageUrl,
            preferredPhone = pref,
            preferredEmail = prefEmail,
            phoneList = phones,
            emailList = emailsFinal,
            hasPhone = hp,
            hasEmail = he,
            searchKeys = searchKeys,
        ).also { it.legacy = contact }
    }
}
