package com.norvibex.lanvodex.phoneclaim.debug

import com.norvibex.lanvodex.phoneclaim.ClaimBannerState
import com.norvibex.lanvodex.phoneclaim.ClaimResult
import com.norvibex.lanvodex.phoneclaim.PhoneClaimErrorMapper
import com.norvibex.lanvodex.phoneclaim.PhoneClaimRepository
import com.norvibex.lanvodex.phoneclaim.SendCodeResult
import kotlinx.coroutines.delay

/**
 * Fake [PhoneClaimRepository]. Simulates network latency and returns
 * canned responses, driven by [PhoneClaimErrorSimulator] and mapped
 * through [PhoneClaimErrorMapper].
 */
internal class SimulatedPhoneClaimRepository : PhoneClaimRepository {

    /**
     * Each method reads its override after the 400 ms delay, so a value changed while a call is
     * pending still applies to that call.
     */
    override suspend fun claimStatus(): ClaimBannerState {
        delay(SIMULATED_LATENCY_MS)
        val code = PhoneClaimErrorSimulator.claimStatusOverride
        // Every non-200 value gives the same unclaimed state, whatever its number.
        return if (code == 200) {
            ClaimBannerState(isLoading = false, needsClaim = false)
        } else {
            // Simulate error — return banner always expanded
            ClaimBannerState(isLoading = false, needsClaim = true)
        }
    }

    /**
     * phone and channel are ignored, and only the send-code override decides the result.
     */
    override suspend fun claimSendCode(
        phone: String,
        channel: String,
    ): SendCodeResult {
        delay(SIMULATED_LATENCY_MS)
        val code = PhoneClaimErrorSimulator.claimSendCodeOverride
        return when (code) {
            200 -> SendCodeResult(success = true)
            else -> SendCodeResult(
                success = false,
                errorMessage = PhoneClaimErrorMapper.userFacingMessage(code),
            )
        }
    }

    override suspend fun claimVerify(
        phone: String,
        code: String,
        source: String,
    ): ClaimResult {
        delay(SIMULATED_LATENCY_MS)
        val httpCode = PhoneClaimErrorSimulator.claimVerifyOverride
        // The entered code never matters and phone is echoed back as the phone number. Only 401
        // becomes InvalidCode, and every other non-200 value except 409 becomes Error.
        return when (httpCode) {
            200 -> ClaimResult.Success(phone = phone)
            409 -> ClaimResult.AlreadyClaimed(phone = phone)
            401 -> ClaimResult.InvalidCode(
                message = PhoneClaimErrorMapper.userFacingMessage(401),
            )
            else -> ClaimResult.Error(
                message = PhoneClaimErrorMapper.userFacingMessage(httpCode),
            )
        }
    }

    companion object {
        private const val SIMULATED_LATENCY_MS = 400L
    }
}
