/*
 * Function value that reports whether phone login is enabled, checked again on every call.
 */
package com.norvibex.lanvodex.phoneauth

private class SmsConsentEnabledCheck : () -> Boolean {
  override fun invoke(): Boolean {
    return PhoneAuthAvailability.isEnabled()
  }
}
