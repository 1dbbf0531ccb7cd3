package com.norvibex.lanvodex.phoneclaim

import java.util.Locale

/**
 * Discrete UI states for the phone claim flow.
 * Sealed class = exhaustive `when` — no forgotten cases.
 */
sealed class PhoneClaimState {

    companion object {
        const val RESEND_COOLDOWN_SECONDS = 60
    }

    /** Step 1: Country code + phone number entry */
    data class PhoneInput(
        val country: Country = Country.defaultCountry(Locale.getDefault().country),
        val phoneNumber: String = "",
        val errorMessage: String? = null,
        val isSending: Boolean = false,
    ) : PhoneClaimState() {
        /**
         * Digits only, 6 to 15 of them, so an empty number, spaces or a typed '+' all fail.
         */
        val isValid: Boolean get() = phoneNumber.all { it in '0'..'9' } &&
            phoneNumber.length in 6..15
        /**
         * Keeps only '+' and digits of the joined string; e.g. "+1" and "415 555" give "+1415555".
         */
        val fullE164: String get() = (country.dialingCode + phoneNumber).filter {
            it == '+' || it in '0'..'9'
        }
        val formattedPhone: String get() = PhoneFormatter.format(phoneNumber, country.dialingCode)
    }

    /** Step 2: OTP verification */
    data class OtpInput(
        val phone: String,           // raw E.164
        val country: Country,        // for state restore
        val formattedPhone: String,  // pretty format for display
        val otp: String = "",
        val errorMessage: String? = null,
        val isVerifying: Boolean = false,
        val isResending: Boolean = false,
        val resendCooldownSeconds: Int = RESEND_COOLDOWN_SECONDS,
    ) : PhoneClaimState() {
        /** Country dialing code derived from the stored Country for display. */
        val countryCode: String get() = country.dialingCode
        /**
         * Needs the countdown at exactly 0 and no resend or verify request in flight.
         */
        val canResend: Boolean get() = resendCooldownSeconds == 0 && !isResending && !isVerifying
        /**
         * Minutes and zero-padded seconds; 60 gives "1:00", 5 gives "0:05".
         */
        val cooldownText: String get() = "%d:%02d".format(resendCooldownSeconds / 60, resendCooldownSeconds % 60)
    }

    /** Step 3: Success */
    data class Success(val formattedPhone: String) : PhoneClaimState()
}
