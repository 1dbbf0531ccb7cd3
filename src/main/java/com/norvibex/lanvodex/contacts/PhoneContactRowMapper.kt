/*
 * Builds view rows from contacts in input order, with mapAll calling map on each one. A row copies
 * the display fields, turns the phone and email data into flags and counts, and keeps its source
 * contact in legacy.
 */
package com.norvibex.lanvodex.contacts

/**
 * Maps [PhoneContact] to [PhoneContactRow] and assigns the stable ids:
 *
 *  - remote results              -> "remote:" + userId
 *  - contact id "temp_contact"   -> "temp_contact:" + displayName
 *  - otherwise                   -> the contact id, unchanged
 */
object PhoneContactRowMapper {

    @JvmStatic
    fun mapAll(contacts: Collection<PhoneContact>): List<PhoneContactRow> =
        contacts.map { map(it) }

    @JvmStatic
    fun map(contact: PhoneContact): PhoneContactRow {
        val displayName = contact.displayName
        // A null contact id becomes "", so a local contact without an id gets an empty stable id.
        val androidId = contact.contactId.orEmpty()
        val isRemote = contact.isRemoteResult

        val stableId = when {
            // The remote check wins over the temp_contact check; a remote result without a userId
            // gets plain "remote:".
            isRemote -> "remote:" + contact.userId.orEmpty()
            androidId == "temp_contact" ->
                "temp_contact:" + displayName.orEmpty()
            else -> androidId
        }

        // Null lists count as zero, and each default flag needs a non-empty value.
        return PhoneContactRow(
            stableId = stableId,
            contactId = androidId,
            displayName = displayName,
            imageUrl = contact.imageUrl,
            userId = contact.userId,
            contactType = contact.contactType,
            label = contact.label,
            hasDefaultPhone = !contact.phone.isNullOrEmpty(),
            hasDefaultEmail = !contact.email.isNullOrEmpty(),
            phoneCount = contact.phoneList?.size ?: 0,
            emailCount = contact.emailList?.size ?: 0,
            isRemoteResult = isRemote,
        ).apply { legacy = contact }
    }
}
