/*
 * Lists the reasons a message screen can carry, each with a wire string. of() maps the three
 * blocked reasons one to one, so it never returns NO_ACCOUNT, SIGNUP_TICKET_EXPIRED or
 * PHONE_ALREADY_REGISTERED.
 */
package com.norvibex.lanvodex.phoneauth

enum class PhoneAuthMessageReason(val wire: String) {
    NO_ACCOUNT("no_account"),
    BUSINESS_ACCOUNT("business_account"),
    FORCE_PASSWORD_RESET("force_password_reset"),
    ACCOUNT_DISABLED("account_disabled"),
    SIGNUP_TICKET_EXPIRED("signup_ticket_expired"),
    PHONE_ALREADY_REGISTERED("phone_already_registered");

    companion object {
        fun of(reason: BlockedReason): PhoneAuthMessageReason = when (reason) {
            BlockedReason.ACCOUNT_DISABLED -> ACCOUNT_DISABLED
            BlockedReason.BUSINESS_USER -> BUSINESS_ACCOUNT
            BlockedReason.FORCE_PASSWORD_RESET -> FORCE_PASSWORD_RESET
        }
    }
}
