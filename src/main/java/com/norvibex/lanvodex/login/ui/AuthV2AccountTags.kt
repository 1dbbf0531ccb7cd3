/*
 * Holds compile-time string constants that all begin with phone_auth_, so callers can use these
 * names instead of repeating the literals. Every value in the object is distinct.
 */
package com.norvibex.lanvodex.login.ui

object AuthV2AccountTags {
    const val IDENTIFIER_FIELD = "phone_auth_identifier_field"
    const val CREATE_NEW = "phone_auth_create_new_instead"
    const val FIND_DIFFERENT = "phone_auth_find_different"
    const val FORGOT = "phone_auth_forgot"
    const val CHOOSE_ROOT = "phone_auth_choose_account"
    const val PASSWORD_ROOT = "phone_auth_account_password"
    const val PASSWORD_FIELD = "phone_auth_account_password_field"
    const val PASSWORD_CONTINUE = "phone_auth_account_password_continue"
    const val CONNECT_ROOT = "phone_auth_connect"
    const val CONNECT_PRIMARY = "phone_auth_connect_primary"
    const val CONNECT_SKIP = "phone_auth_connect_skip"
    const val YOURE_IN_ROOT = "phone_auth_youre_in"
    const val SIGN_IN_ROOT = "phone_auth_sign_in_existing"
    const val SIGN_IN_PASSWORD_FIELD = "phone_auth_sign_in_password_field"
    const val SIGN_IN_FACEBOOK = "phone_auth_sign_in_facebook"
    const val SIGN_IN_CONTINUE = "phone_auth_sign_in_continue"
    const val CONNECTED_ROOT = "phone_auth_connected"
    const val CONNECTED_CONTINUE = "phone_auth_connected_continue"
    /**
     * This is the only value here that ends in an underscore. PASSWORD_ROOT, PASSWORD_FIELD and
     * PASSWORD_CONTINUE also begin with it, so appending password to it would give exactly
     * PASSWORD_ROOT's string.
     */
    const val ACCOUNT_ROW_PREFIX = "phone_auth_account_"
}
