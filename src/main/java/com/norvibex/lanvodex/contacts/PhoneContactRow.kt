package com.norvibex.lanvodex.contacts

/**
 * View-ready projection of a [PhoneContact].
 *
 * [stableId] is the list key: the contact id, a "remote:" id for remote
 * results, or a "temp_contact:" id for temporary contacts.
 */
data class PhoneContactRow(
    val stableId: String,
    val contactId: String,
    val displayName: String?,
    val imageUrl: String?,
    val userId: String?,
    val contactType: Int,
    val label: String?,
    val hasDefaultPhone: Boolean,
    val hasDefaultEmail: Boolean,
    val phoneCount: Int,
    val emailCount: Int,
    val isRemoteResult: Boolean,
) {
    /** The source [PhoneContact] this row was mapped from. */
    var legacy: PhoneContact? = null
}
