/*
 * Result of a preferred-email fetch: a nullable email plus two flags.
 */
package com.norvibex.lanvodex.login

data class PreferredEmailResult(
    val email: String?,
    val isFb: Boolean,
    val autoLogin: Boolean
)
