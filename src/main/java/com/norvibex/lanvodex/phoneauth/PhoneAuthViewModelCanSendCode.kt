/*
 * Allows sending a code only in the Phone state, with nothing in flight, enabled true, zero
 * cooldown and a number that validates.
 */
package com.norvibex.lanvodex.phoneauth

import com.norvibex.lanvodex.login.ui.isLoginV2PhoneValid

internal fun canSendCode(state: PhoneAuthState, enabled: Boolean): Boolean {
    val phone = state as? PhoneAuthState.Phone ?: return false
    return !phone.inFlight &&
        enabled &&
        phone.cooldownSeconds == 0 &&
        isLoginV2PhoneValid(PhoneAuthViewModel.dialDigits(phone.country), phone.national)
}
