package com.norvibex.lanvodex.Settings

/**
 * Told when the [OverlayPermissionDialogFragment] goes away, however it was closed.
 */
interface OnOverlayPermissionDialogFragmentResultListener {
    fun onOverPermissionDialogDismissed()
}
