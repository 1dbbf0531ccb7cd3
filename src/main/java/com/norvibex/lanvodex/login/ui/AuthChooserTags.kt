package com.norvibex.lanvodex.login.ui

/**
 * Stable test tags for the entry chooser.
 */
object AuthChooserTags {
    /**
     * UI tests find nodes by these strings, so renaming one breaks those lookups.
     */
    const val ROOT = "auth_entry_chooser"
    const val FIND = "auth_entry_find"
    const val NEW = "auth_entry_new"
    const val HELP = "login_v2_help"
}
