package com.norvibex.lanvodex.mainshell

/**
 * Connectivity banner state for the main shell.
 *
 * @property message state line shown by the banner.
 * @property unsentCount number of pending unsent messages.
 * @property visible whether the banner strip should render.
 */
data class BannerState(
    val message: String,
    val unsentCount: Int,
    val visible: Boolean,
) {
    /**
     * Because this is a data class, any state with these same three values compares equal to
     * HIDDEN.
     */
    companion object {
        /** Banner hidden, no message and no unsent messages. */
        val HIDDEN = BannerState(message = "", unsentCount = 0, visible = false)
    }
}
