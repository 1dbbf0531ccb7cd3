/*
 * Gives each PhoneAuthState a string step key. of() maps each state type to one constant, except
 * ConnectAccount, which splits by isReplace. The keys don't always match the state names: YoureIn
 * gives WELCOME and Blocked gives MESSAGE.
 */
package com.norvibex.lanvodex.phoneauth

object PhoneAuthStep {
    const val NUMBER = "number"
    const val CODE = "code"
    const val PICK_ACCOUNT = "pick_account"
    const val PICK_ACCOUNT_PASSWORD = "pick_account_password"
    const val FIND_ACCOUNT_PASSWORD = "find_account_password"
    /**
     * CONNECT and REPLACE both come from ConnectAccount, chosen by isReplace.
     */
    const val CONNECT = "connect"
    const val REPLACE = "replace"
    const val CONNECTED = "connected"
    /**
     * Comes from the Chooser state.
     */
    const val NEW_OR_RETURNING = "new_or_returning"
    const val SIGNUP = "signup"
    const val WELCOME = "welcome"
    const val PERMISSIONS = "permissions"
    const val PROFILE_PICTURE = "profile_picture"
    const val SIGNED_IN = "signed_in"
    /**
     * Comes from the Blocked state.
     */
    const val MESSAGE = "message"

    /** Maps a state onto its step key. */
    fun of(state: PhoneAuthState): String = when (state) {
        is PhoneAuthState.Phone -> NUMBER
        is PhoneAuthState.Code -> CODE
        is PhoneAuthState.ChooseAccount -> PICK_ACCOUNT
        is PhoneAuthState.AccountPassword -> PICK_ACCOUNT_PASSWORD
        is PhoneAuthState.SignInExisting -> FIND_ACCOUNT_PASSWORD
        is PhoneAuthState.ConnectAccount -> if (state.isReplace) REPLACE else CONNECT
        is PhoneAuthState.Chooser -> NEW_OR_RETURNING
        is PhoneAuthState.CreateAccount -> SIGNUP
        is PhoneAuthState.Permissions -> PERMISSIONS
        is PhoneAuthState.ProfilePicture -> PROFILE_PICTURE
        is PhoneAuthState.SignedIn -> SIGNED_IN
        is PhoneAuthState.Blocked -> MESSAGE
        is PhoneAuthState.Connected -> CONNECTED
        is PhoneAuthState.YoureIn -> WELCOME
    }
}
