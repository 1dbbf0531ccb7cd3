/*
 * Turns a callback-based token lookup into a suspend call: the fetch function gets a completion
 * listener, and the coroutine resumes with the token, or with an empty string if the task fails or
 * fetch itself throws.
 */
package com.norvibex.lanvodex.phoneauth

import com.google.android.gms.tasks.OnCompleteListener
import com.norvibex.lanvodex.CloudMessaging.FCMUtils
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Awaits Firebase FCM registration token or empty string.
 */
class FcmTokenFetcher(
    private val fetch: (OnCompleteListener<String>) -> Unit = { listener -> FCMUtils.getCurrentFCMToken(listener) },
) {
    suspend fun currentOrEmpty(): String =
        suspendCancellableCoroutine { cont ->
            try {
                fetch(OnCompleteListener { task ->
                    val token = if (task.isSuccessful) task.result.orEmpty() else ""
                    if (!task.isSuccessful) {
                        PhoneAuthLog.e("fcm", "token_failed", "type=${task.exception?.javaClass?.simpleName}")
                    }
                    // Resuming a continuation twice throws, so each resume path first checks that
                    // the coroutine is still active, not cancelled or already completed.
                    if (cont.isActive) {
                        cont.resume(token)
                    }
                })
            } catch (ex: Exception) {
                PhoneAuthLog.e("fcm", "fetch_threw", "type=${ex.javaClass.simpleName}")
                if (cont.isActive) {
                    cont.resume("")
                }
            }
        }
}
