/*
 * Compile-time string constants, all starting with phone_auth_, for the permission, rationale and
 * profile picture groups, each value distinct.
 */
package com.norvibex.lanvodex.login.ui

object AuthV2OnboardingTags {
    const val PERMISSIONS_ROOT = "phone_auth_permissions"
    const val PERMISSIONS_CONTINUE = "phone_auth_permissions_continue"
    /**
     * Ends in an underscore, and all three RATIONALE values also begin with it, so appending
     * rationale would match RATIONALE_DIALOG exactly.
     */
    const val PERMISSION_ROW_PREFIX = "phone_auth_permission_"
    const val RATIONALE_DIALOG = "phone_auth_permission_rationale"
    const val RATIONALE_ALLOW = "phone_auth_permission_rationale_allow"
    const val RATIONALE_SKIP = "phone_auth_permission_rationale_skip"
    const val PROFILE_PICTURE_ROOT = "phone_auth_profile_picture"
    const val PROFILE_PICTURE_PRIMARY = "phone_auth_profile_picture_primary"
    const val PROFILE_PICTURE_SECONDARY = "phone_auth_profile_picture_secondary"
    const val PROFILE_PICTURE_SKIP = "phone_auth_profile_picture_skip"
    const val PROFILE_PICTURE_AVATAR = "phone_auth_profile_picture_avatar"
}
