package com.norvibex.lanvodex.designsystem.debug

/**
 * Launch decision for the live debug flows: [hasCreds] is the signed-in
 * state, [applyToggle] the "apply session" toggle.
 */
internal data class LiveLaunchContext(
    val hasCreds: Boolean,
    val applyToggle: Boolean,
    val testNumber: String,
) {
    /** The session is applied only when signed out and the toggle is on. */
    val applySession: Boolean get() = applyToggle && !hasCreds

    /** Human-readable description of the launch mode. */
    val hint: String
        get() = when {
            // Being signed in wins over the toggle, so this branch always means a dry run.
            hasCreds -> "Dry run (signed in) — session not applied"
            // Reached only when signed out with the toggle on, the one case where applySession is
            // true.
            applyToggle -> "Apply session — signed out, toggle on"
            else -> "Dry run — signed out; enable the apply toggle in " +
                "Phone auth debug to apply"
        }
}
