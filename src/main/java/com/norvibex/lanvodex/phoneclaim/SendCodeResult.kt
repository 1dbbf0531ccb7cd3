package com.norvibex.lanvodex.phoneclaim

/**
 * Result of a send-code request.
 *
 * @param success  Whether the code was sent.
 * @param errorMessage  Error message, if any.
 * @param failureReason Machine-readable failure category, if any.
 */
data class SendCodeResult(
    val success: Boolean,
    val errorMessage: String? = null,
    val failureReason: String? = null,
)
