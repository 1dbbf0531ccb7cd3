package com.norvibex.lanvodex.login.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

/**
 * Marks an inline error surface as a polite live region, so accessibility
 * services announce its content changes (the error appearing) without
 * moving focus.
 */
fun Modifier.authErrorAnnouncement(): Modifier =
    semantics {
        // Polite waits for current speech to finish instead of interrupting it.
        liveRegion = LiveRegionMode.Polite
    }
