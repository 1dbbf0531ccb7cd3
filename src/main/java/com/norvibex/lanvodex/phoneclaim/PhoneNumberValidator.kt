package com.norvibex.lanvodex.phoneclaim

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

/**
 * Validates phone numbers using Google's libphonenumber. A single shared
 * PhoneNumberUtil instance is created lazily and reused across calls.
 */
object PhoneNumberValidator {

    private val phoneUtil: PhoneNumberUtil by lazy { PhoneNumberUtil.getInstance() }

    fun isSubmittable(e164: String, regionIso2: String): Boolean {
        // Blank input is rejected before parsing.
        if (e164.isBlank()) return false
        return try {
            // Region codes are upper-case ISO; with a leading "+", the number's own country code
            // decides.
            val parsed = phoneUtil.parse(e164, regionIso2.uppercase())
            phoneUtil.isValidNumber(parsed)
        } catch (e: NumberParseException) {
            false
        }
    }
}
