package com.norvibex.lanvodex.phoneclaim

/**
 * Each subclass is one outcome of a claim attempt. Only InvalidCode and Error carry a
 * failureReason string. Retry carries the server's wait in seconds.
 */
sealed class ClaimResult {
    data class Success(val phone: String) : ClaimResult()
    /**
     * The entered code was rejected.
     *
     * @param message is the user-facing copy.
     * @param failureReason defaults to the `WRONG_CODE` failure reason.
     */
    data class InvalidCode(
        val message: String,
        val failureReason: String = com.norvibex.lanvodex.phoneclaim.PhoneClaimErrorMapper.FailureReason.WRONG_CODE.value,
    ) : ClaimResult()
    data class AlreadyClaimed(val phone: String) : ClaimResult()
    /** Server asked the client to wait `retryAfterSeconds` before trying again. */
    data class Retry(val retryAfterSeconds: Int) : ClaimResult()
    /**
     * Any other error; [failureReason] defaults to the `OTHER` failure reason.
     */
    data class Error(
        val message: String,
        val failureReason: String = com.norvibex.lanvodex.phoneclaim.PhoneClaimErrorMapper.FailureReason.OTHER.value,
    ) : ClaimResult()
}
