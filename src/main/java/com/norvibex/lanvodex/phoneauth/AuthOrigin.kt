package com.norvibex.lanvodex.phoneauth

/** Where the phone-auth flow was started from. */
enum class AuthOrigin {
    CHOOSE_ACCOUNT,

    CHOOSER,
}
