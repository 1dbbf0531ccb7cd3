/*
 * Holds phone-login analytics names, plus helpers that turn an error's class name into a
 * snake_case reason and accept only country codes made of an optional plus and one to three
 * digits.
 */
package com.norvibex.lanvodex.phoneauth

/**
 * Event names, property keys and property values used for phone-login analytics.
 */
object PhoneAuthAnalytics {

  const val EVENT_REFRESH = "/phone_login/refresh"
  const val EVENT_BUTTON_TAPPED_RAW = "phone_login_button_tapped"

  const val KEY_OUTCOME = "outcome"

  const val REFRESH_OUTCOME_ROTATED = "rotated"
  const val REFRESH_OUTCOME_RATE_LIMITED = "rate_limited"
  const val REFRESH_OUTCOME_TERMINAL = "terminal"
  const val REFRESH_OUTCOME_TRANSIENT = "transient"

  const val CHANNEL_SMS = "sms"
  const val CHANNEL_CALL = "call"

  private val countryCodePattern = Regex("^\\+?\\d{1,3}$")

  // Splits CamelCase class names at lower-to-upper boundaries.
  private val camelBoundary = Regex("(?<=[a-z0-9])(?=[A-Z])")

  fun reasonFor(error: PhoneAuthError): String {
    val name = error::class.java.simpleName
    // For example, a class named RateLimited becomes rate_limited.
    return name.replace(camelBoundary, "_").lowercase()
  }

  fun sanitizeCountryCode(code: String?): String? {
    val trimmed = code?.trim().orEmpty()
    // Input is trimmed first, so " +44 " yields "+44", while null, blank or "+1234" yield null.
    return if (trimmed.isNotEmpty() && trimmed.matches(countryCodePattern)) trimmed else null
  }
}
