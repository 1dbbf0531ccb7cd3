package com.norvibex.lanvodex.contacts

/**
 * Adapter-facing row model for invite contact lists, projected from a [PhoneContact].
 */
data class InviteContactRow(
    val stableId: String,
    val displayName: String?,
    val imageUrl: String?,
    val preferredPhone: String?,
    val preferredEmail: String?,
    val phoneList: List<String>,
    val emailList: List<String>,
    val hasPhone: Boolean,
    val hasEmail: Boolean,
    /** Strings matched by substring search. */
    val searchKeys: List<String>,
) {
    /** Original contact this row was built from. */
    var legacy: PhoneContact? = null
}
