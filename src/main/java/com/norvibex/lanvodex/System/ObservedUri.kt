/*
 * Holds a Uri plus a descendant-notification flag, which is false by default.
 */
package com.norvibex.lanvodex.System

import android.net.Uri

data class ObservedUri(val uri: Uri, val notifyForDescendants: Boolean = false)
