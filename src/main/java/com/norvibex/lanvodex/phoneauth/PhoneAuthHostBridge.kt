package com.norvibex.lanvodex.phoneauth

import android.app.Activity
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Per-host indirection point the coordinator holds onto for the two host
 * capabilities the flow needs: the foreground Activity and the
 * permission-launcher.
 *
 * Coordinator methods that need either capability always read through
 * this bridge so they degrade gracefully if the host hasn't bound yet.
 */
class PhoneAuthHostBridge : ViewModel() {
    var host: Activity? = null
        private set

    private var launch: ((String) -> Unit)? = null
    private var pending: CancellableContinuation<Boolean>? = null

    /** Bind a host. The launcher receives the OS permission string. */
    fun attach(activity: Activity, launchPermission: (String) -> Unit) {
        // A new attach replaces the previous host outright. A later detach from the old activity
        // then does nothing.
        host = activity
        launch = launchPermission
    }

    /** Unbind. No-op if [activity] isn't the currently-bound host. */
    fun detach(activity: Activity) {
        // The identity check stops a stale activity's detach from unbinding a host that attached
        // after it.
        if (host === activity) {
            host = null
            launch = null
        }
    }

    /** Suspend until the system permission-dialog result lands.
     *  Returns `false` if no host is bound (denies). */
    suspend fun requestPermission(permission: String): Boolean =
        suspendCancellableCoroutine { cont ->
            val fn = launch
            // With no launcher, the request resolves as denied without showing any dialog.
            if (fn == null) {
                cont.resume(false) { _, _, _ -> }
                return@suspendCancellableCoroutine
            }
            // An earlier request still waiting is resolved as denied before this one takes the slot.
            pending?.let { if (it.isActive) it.resume(false) { _, _, _ -> } }
            pending = cont
            // Clears the slot only if it still holds this continuation, so a newer request is left
            // in place.
            cont.invokeOnCancellation { if (pending === cont) pending = null }
            fn(permission)
        }

    /** Host-supplied callback: deliver the permission request result. */
    fun deliverPermissionResult(granted: Boolean) {
        // A result that arrives with no pending request is dropped.
        val cont = pending ?: return
        pending = null
        // A cancelled continuation must not be resumed.
        if (cont.isActive) cont.resume(granted) { _, _, _ -> }
    }

    override fun onCleared() {
        // Cancels any suspended caller so it does not wait forever once the ViewModel is gone.
        pending?.cancel()
        pending = null
        host = null
        launch = null
    }
}
