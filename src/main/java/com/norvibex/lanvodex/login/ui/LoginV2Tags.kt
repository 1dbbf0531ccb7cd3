/*
 * Module-internal compile-time constants, each distinct and prefixed with login_v2_.
 */
package com.norvibex.lanvodex.login.ui

internal object LoginV2Tags {
    const val PHONE_FIELD = "login_v2_phone_field"
    const val CODE_FIELD = "login_v2_code_field"
    const val HELP = "login_v2_help"
    const val RESEND = "login_v2_resend"
}
