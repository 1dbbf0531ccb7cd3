package com.norvibex.lanvodex.Profile

/**
 * Snapshot of editable profile fields passed to [EditProfileRepository.saveProfile].
 */
data class EditProfileFields(
    val firstName: String,
    val lastName: String,
    val email: String,
    val city: String,
    val phone: String,
    val username: String,
    val dialingCode: String,
)
