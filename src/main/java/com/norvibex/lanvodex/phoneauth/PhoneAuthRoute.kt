/*
 * Names the phone-auth routes, each with its own wire string.
 */
package com.norvibex.lanvodex.phoneauth

enum class PhoneAuthRoute(val wire: String) {
    CLAIMED("claimed"),
    CONNECTED("connected"),
    REPLACED("replaced"),
    SIGNED_IN_UNCONNECTED("signed_in_unconnected"),
    SIGNUP("signup"),
}
