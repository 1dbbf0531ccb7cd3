package com.norvibex.lanvodex.contacts

/**
 * UI-model for a contact row in Compose screens.
 */
data class ComposeContactRow(
    val stableId: String,           // e.g. "ab:<contactId>" | "lanvodex:<userId>" | "name:<first last>"
    val displayName: String?,      // mapped from Profile.getFirstLast()
    val sortName: String?,         // mapped from Profile.getDisplayName()
    val username: String?,         // Profile.getProfileUsername()
    val userId: String?,           // Profile.userId
    val accountLevel: Int,         // Profile.accountLevel
    val contactType: Int,          // Profile.contactType
    val label: String?,            // Profile.label
    val canEncrypt: Boolean,       // Profile.canEncrypt()
    val isRemoteResult: Boolean,   // Profile.isRemoteResult
    val searchKeys: List<String>   // Profile.getSearchKeys()
) {
    // Original profile this row was mapped from.
    var legacy: Profile? = null
}
