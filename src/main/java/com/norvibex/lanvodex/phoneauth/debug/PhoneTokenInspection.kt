package com.norvibex.lanvodex.phoneauth.debug

/**
 * What the debug panel's token inspector shows of the stored phone session: the refresh token
 * masked, its expiry, the device id, a hash of the phone number and the user id.
 */
data class PhoneTokenInspection(
    val maskedToken: String,
    val expiresAt: String,
    val deviceId: String,
    val phoneHash: String,
    val userId: String,
)
