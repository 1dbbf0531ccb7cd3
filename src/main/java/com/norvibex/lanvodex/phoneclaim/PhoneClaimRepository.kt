package com.norvibex.lanvodex.phoneclaim

/**
 * Abstraction over the phone-claim API calls. Tests can inject a fake.
 */
interface PhoneClaimRepository {
    /**
     * claimVerifyWithTicket falls back to Error when it isn't overridden.
     */
    suspend fun claimStatus(): ClaimBannerState
    suspend fun claimSendCode(phone: String, channel: String = "sms"): SendCodeResult
    suspend fun claimVerify(phone: String, code: String, source: String): ClaimResult

    /**
     * Verify a claim with a ticket instead of an OTP code.
     * The default implementation returns [ClaimResult.Error] for repositories that don't
     * support it.
     */
    suspend fun claimVerifyWithTicket(
        ticket: String,
        source: String = ClaimSource.EXISTING_ACCOUNT.value
    ): ClaimResult =
        com.norvibex.lanvodex.phoneclaim.ClaimResult.Error("claim by ticket is not supported by this repository")
}
