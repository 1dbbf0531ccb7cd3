package com.norvibex.lanvodex.phoneauth

import androidx.appcompat.app.AppCompatActivity
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.Utils.RecaptchaClient
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [CaptchaTokenProvider] backed by the invisible reCAPTCHA in [RecaptchaClient].
 *
 * Bridges the callback-based reCAPTCHA call to a suspend caller and never
 * throws (except for cancellation): a reCAPTCHA error, a timeout or an
 * exception all resolve to `null`.
 *
 * The reCAPTCHA call is injected as an [Executor] so the bridge can be
 * tested with a fake. [mint] also resolves null when no usable activity is
 * available. The activity is held weakly; no token is logged.
 */
class RecaptchaCaptchaTokenProvider(
    activity: AppCompatActivity?,
    private val execute: Executor = Executor { host, onToken, onError ->
        RecaptchaClient.getInstance().executeSignupAction(
            host.window.decorView,
            WeakReference(host),
            { onToken(it) },
            { onError() },
        )
    },
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    /**
     * Dispatcher the reCAPTCHA call runs on; defaults to
     * `Dispatchers.Main.immediate`.
     */
    private val mainDispatcher: CoroutineDispatcher =
        Dispatchers.Main.immediate,
    private val report: (Throwable) -> Unit = { e -> ErrorReporter.report(e) },
) : CaptchaTokenProvider {

    // Held weakly so the provider never keeps a finished Activity alive; a null Activity is
    // allowed and makes mint resolve null until attach is called.
    private var activityRef: WeakReference<AppCompatActivity?> = WeakReference(activity)

    /** Re-point at the current foreground Activity. */
    fun attach(activity: AppCompatActivity) {
        activityRef = WeakReference(activity)
    }

    override suspend fun mint(): String? {
        val activity = activityRef.get()
        // A finishing or destroyed Activity can't host the reCAPTCHA view, so the call is skipped
        // entirely.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            PhoneAuthLog.e("captcha", "no_host")
            return null
        }
        return try {
            // The default Executor reads the host's window views, so it runs on the main
            // dispatcher.
            val token: String? = withContext(mainDispatcher) {
                // A timeout yields null here rather than throwing, and cancels the pending
                // continuation.
                withTimeoutOrNull(timeoutMs) {
                    suspendCancellableCoroutine<String?> { cont ->
                        val resumed = AtomicBoolean(false)
                        // Only the first callback resumes; a second callback, or one arriving
                        // after the timeout, is dropped instead of resuming twice.
                        execute.execute(
                            activity,
                            { token ->
                                if (resumed.compareAndSet(false, true) && cont.isActive) {
                                    cont.resume(token)
                                }
                            },
                            {
                                if (resumed.compareAndSet(false, true) && cont.isActive) {
                                    // A reCAPTCHA error resolves like a timeout.
                                    cont.resume(null)
                                }
                            },
                        )
                    }
                }
            }
            // Null here means either a timeout or the error callback; both are logged alike.
            if (token == null) {
                PhoneAuthLog.e("captcha", "unavailable")
            } else {
                PhoneAuthLog.i("captcha", "minted")
            }
            token
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation isn't swallowed by the Exception catch below.
            throw e // propagate cancellation
        } catch (e: Exception) {
            // Only the exception class name is logged, never the message.
            PhoneAuthLog.e("captcha", "failed", "error=${e::class.java.simpleName}")
            report(e)
            null
        }
    }

    /** Thin seam over RecaptchaClient so the bridge is testable without the SDK. */
    fun interface Executor {
        fun execute(activity: AppCompatActivity, onToken: (String) -> Unit, onError: () -> Unit)
    }

    companion object {
        /**
         * 30 seconds.
         */
        const val DEFAULT_TIMEOUT_MS: Long = 30_000L
    }
}
