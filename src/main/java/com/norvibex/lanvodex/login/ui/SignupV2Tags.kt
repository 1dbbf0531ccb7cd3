/*
 * Module-internal compile-time constants, all four distinct and beginning with signup_v2_.
 */
package com.norvibex.lanvodex.login.ui

internal object SignupV2Tags {
    const val ROOT = "signup_v2_name"
    const val FIRST = "signup_v2_first"
    const val LAST = "signup_v2_last"
    const val CONTINUE = "signup_v2_continue"
}
