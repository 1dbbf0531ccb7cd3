package com.norvibex.lanvodex.phoneclaim

import android.os.Bundle
import androidx.annotation.VisibleForTesting

/**
 * Save/restore of PhoneClaimState and PhoneClaimViewModel.AnalyticsSnapshot
 * to and from a [Bundle].
 *
 * The OTP step does not save the typed OTP itself. It saves the wall-clock
 * epoch ms at which the resend cooldown ends, so a restored state gets the
 * remaining cooldown instead of a fresh one.
 */
internal object PhoneClaimStateBundler {

    /**
     * These key strings live inside saved bundles, so renaming one makes a saved state fail to
     * restore or lose that field.
     */
    private const val KEY_STEP = "phone_claim_step"
    private const val KEY_PHONE_E164 = "phone_claim_e164"
    private const val KEY_PHONE_FORMATTED = "phone_claim_formatted"
    private const val KEY_PHONE_NSN = "phone_claim_nsn"  // national-significant-number for restore

    // The country is saved as all four fields of `Country`
    // (iso2 + displayName + dialingCode + iso3) so it round-trips exactly.
    private const val KEY_COUNTRY_ISO2 = "phone_claim_country_iso2"
    private const val KEY_COUNTRY_NAME = "phone_claim_country_name"
    private const val KEY_COUNTRY_CODE = "phone_claim_country_code"
    private const val KEY_COUNTRY_ISO3 = "phone_claim_country_iso3"

    /** Absolute wall-clock epoch ms when the OTP-resend cooldown is allowed to expire.
     *  0L = no active cooldown (resend immediately). */
    private const val KEY_COOLDOWN_DEADLINE_MS = "phone_claim_cooldown_deadline_ms"

    private const val KEY_A_PRESENTED = "phone_claim_a_presented"
    private const val KEY_A_TERMINAL = "phone_claim_a_terminal"
    private const val KEY_A_REACHED_OTP = "phone_claim_a_reached_otp"
    private const val KEY_A_ATTEMPTS = "phone_claim_a_attempts"
    private const val KEY_A_LAST_FAILURE = "phone_claim_a_last_failure"

    /**
     * Written as the step marker; restore returns null for any value not listed here.
     */
    private const val STEP_PHONE = "phone"
    private const val STEP_OTP = "otp"
    private const val STEP_SUCCESS = "success"

    /**
     * Serialize the given [PhoneClaimState] into [out].
     * [nowMs] is exposed for tests; production callers leave it default.
     *
     * OTP contents are never persisted — the OTP step saves only the
     * E.164 + formatted + cooldown deadline.
     */
    fun save(state: PhoneClaimState, out: Bundle, nowMs: Long = System.currentTimeMillis()) {
        // Each state type needs a branch here and a matching one in restore.
        when (state) {
            is PhoneClaimState.PhoneInput -> {
                out.putString(KEY_STEP, STEP_PHONE)
                // Only the typed national number is kept; the E.164 form is rebuilt from the
                // restored country.
                out.putString(KEY_PHONE_NSN, state.phoneNumber)
                saveCountry(state.country, out)
            }
            is PhoneClaimState.OtpInput -> {
                out.putString(KEY_STEP, STEP_OTP)
                out.putString(KEY_PHONE_E164, state.phone)
                out.putString(KEY_PHONE_FORMATTED, state.formattedPhone)
                // Wall-clock deadline so the cooldown survives restore.
                out.putLong(
                    KEY_COOLDOWN_DEADLINE_MS,
                    nowMs + state.resendCooldownSeconds.toLong() * 1000L,
                )
                // OTP code itself is NOT stored.
                saveCountry(state.country, out)
            }
            is PhoneClaimState.Success -> {
                // Success carries no country, and its restore reads none.
                out.putString(KEY_STEP, STEP_SUCCESS)
                out.putString(KEY_PHONE_FORMATTED, state.formattedPhone)
            }
        }
    }

    /**
     * Reconstruct a [PhoneClaimState] from [saved], or null if [saved] doesn't
     * contain a known step or the data it needs.
     *
     * On the OTP step the remaining cooldown is computed from the saved
     * deadline: `resendCooldownSeconds = max(0, ceil((deadline - now)/1000))`.
     */
    fun restore(saved: Bundle, nowMs: Long = System.currentTimeMillis()): PhoneClaimState? {
        // No step means nothing was saved, so the caller gets null.
        val step = saved.getString(KEY_STEP) ?: return null
        return when (step) {
            STEP_PHONE -> {
                // A missing number restores as an empty entry, but a missing country drops the
                // whole state.
                val country = restoreCountry(saved) ?: return null
                val nsn = saved.getString(KEY_PHONE_NSN).orEmpty()
                PhoneClaimState.PhoneInput(country = country, phoneNumber = nsn)
            }
            STEP_OTP -> {
                // The E.164 number is required to verify; a missing formatted string only degrades
                // display to "".
                val e164 = saved.getString(KEY_PHONE_E164) ?: return null
                val country = restoreCountry(saved) ?: return null
                val formatted = saved.getString(KEY_PHONE_FORMATTED).orEmpty()
                // An absent key reads as 0, which means resend is allowed at once.
                val deadline = saved.getLong(KEY_COOLDOWN_DEADLINE_MS, 0L)
                val residual = remainingCooldownSeconds(deadline, nowMs)
                PhoneClaimState.OtpInput(
                    phone = e164,
                    country = country,
                    formattedPhone = formatted,
                    resendCooldownSeconds = residual,
                )
            }
            STEP_SUCCESS -> {
                val formatted = saved.getString(KEY_PHONE_FORMATTED).orEmpty()
                PhoneClaimState.Success(formattedPhone = formatted)
            }
            else -> null
        }
    }

    /**
     * Compute the residual cooldown seconds remaining. Public for tests.
     * - Returns 0 when [deadlineMs] is zero/unset, or already past.
     * - Rounds up, so a remaining 59.999s still shows as 60.
     */
    @VisibleForTesting
    fun remainingCooldownSeconds(deadlineMs: Long, nowMs: Long): Int {
        if (deadlineMs <= 0L) return 0
        if (deadlineMs <= nowMs) return 0
        val deltaMs = deadlineMs - nowMs
        // deltaMs is positive here; 1 ms left gives 1 s and 59_001 ms gives 60 s.
        return ((deltaMs + 999L) / 1000L).toInt()  // round up
    }

    /** Encode analytics-flow flags into [out]. */
    fun saveAnalytics(snapshot: PhoneClaimViewModel.AnalyticsSnapshot, out: Bundle) {
        out.putBoolean(KEY_A_PRESENTED, snapshot.didFirePresented)
        out.putBoolean(KEY_A_TERMINAL, snapshot.didFireTerminalEvent)
        out.putBoolean(KEY_A_REACHED_OTP, snapshot.reachedVerifyStep)
        out.putInt(KEY_A_ATTEMPTS, snapshot.attempts)
        // A null reason is stored as null and reads back as null.
        out.putString(KEY_A_LAST_FAILURE, snapshot.lastFailureReason)
    }

    /**
     * Decode analytics-flow flags. Returns null when [saved] doesn't
     * contain analytics state.
     */
    fun restoreAnalytics(saved: Bundle): PhoneClaimViewModel.AnalyticsSnapshot? {
        // saveAnalytics always writes this key, so it marks that the other analytics keys were
        // written too.
        if (!saved.containsKey(KEY_A_PRESENTED)) return null
        return PhoneClaimViewModel.AnalyticsSnapshot(
            didFirePresented = saved.getBoolean(KEY_A_PRESENTED),
            didFireTerminalEvent = saved.getBoolean(KEY_A_TERMINAL),
            reachedVerifyStep = saved.getBoolean(KEY_A_REACHED_OTP),
            attempts = saved.getInt(KEY_A_ATTEMPTS, 0),
            lastFailureReason = saved.getString(KEY_A_LAST_FAILURE),
        )
    }

    // -------------------------------------------------------------------------
    // Internal: country persistence.
    // -------------------------------------------------------------------------

    private fun saveCountry(country: Country, bundle: Bundle) {
        bundle.putString(KEY_COUNTRY_ISO2, country.iso2)
        bundle.putString(KEY_COUNTRY_NAME, country.displayName)
        bundle.putString(KEY_COUNTRY_CODE, country.dialingCode)
        bundle.putString(KEY_COUNTRY_ISO3, country.iso3)
    }

    private fun restoreCountry(bundle: Bundle): Country? {
        // Any missing field gives null rather than a partly filled Country.
        val iso2 = bundle.getString(KEY_COUNTRY_ISO2) ?: return null
        val name = bundle.getString(KEY_COUNTRY_NAME) ?: return null
        val code = bundle.getString(KEY_COUNTRY_CODE) ?: return null
        val iso3 = bundle.getString(KEY_COUNTRY_ISO3) ?: return null
        return Country(iso2 = iso2, displayName = name, dialingCode = code, iso3 = iso3)
    }
}
