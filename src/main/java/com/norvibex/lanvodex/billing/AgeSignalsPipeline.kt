package com.norvibex.lanvodex.billing

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.play.agesignals.AgeSignalsAccessRequest
import com.google.android.play.agesignals.AgeSignalsAccessResult
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.model.AgeSignalsStatus
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Orchestrates the two-step Android Age Signals verification exchange with bounded retry on
 * retryable errors — `requestAgeSignalsAccess` (which needs a live Activity), then, only when
 * that returns status 1, `checkAgeSignals`.
 *
 * Both steps share the same retry/backoff logic; only the *call* and the *result handling*
 * afterward differ, and the call is supplied as a lambda so the retry plumbing only exists once.
 *
 * `sleep` defaults to `delay`, so coroutine cancellation still interrupts a backoff wait, and
 * can be replaced through the constructor.
 */
class AgeSignalsPipeline(
    private val manager: AgeSignalsManager,
    private val maxRetries: Int = 3,
    private val listener: Listener = Listener.NONE,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) {
    enum class Step { ACCESS, CHECK }

    /**
     * Observes retry/failure events as they happen. Every method defaults to a no-op so
     * implementors only override what they need.
     */
    interface Listener {
        /** A step's operation failed with a retryable [errorCode]; about to wait [backoffMs]ms then retry. */
        fun onRetry(step: Step, errorCode: Int?, attempt: Int, backoffMs: Long) {}

        /**
         * A step's attempt ended in failure — [retryable] says whether the error code is a
         * retryable one. `attempt` is the 1-based number of the attempt that just failed
         * (i.e. the attempt count so far).
         */
        fun onStepError(step: Step, errorCode: Int?, retryable: Boolean, attempt: Int) {}

        companion object {
            val NONE = object : Listener {}
        }
    }

    data class Outcome(
        val result: AgeVerificationManager.AgeVerificationResult? = null,
        val failedStep: Step? = null,
        val errorCode: Int? = null,
        val error: Throwable? = null,
        val accessAttempts: Int = 0,
        val checkAttempts: Int = 0,
        val activityGone: Boolean = false,
        val accessStatus: Int? = null,
    )

    // A null value always means the step produced nothing; errorCode and error are set only when
    // an exception ended it.
    private class Attempted<T>(
        val value: T?,
        val attempts: Int,
        val errorCode: Int?,
        val error: Throwable?,
    )

    /** Convenience overload for callers holding an [Activity] [WeakReference]. */
    suspend fun run(activityRef: WeakReference<Activity>): Outcome = run { activityRef.get() }

    /**
     * Runs the exchange — `requestAgeSignalsAccess` first, then `checkAgeSignals` only when that
     * returns status 1 — handing it the Activity `activityProvider` returns *right now*. If that
     * Activity is `null` or already finishing/destroyed, the exchange stops with an outcome
     * marked `activityGone`.
     */
    suspend fun run(activityProvider: () -> Activity?): Outcome {
        var activityGone = false
        val accessResponse = attemptStep(Step.ACCESS) {
            val activity = activityProvider()
            // The lambda runs again on every retry, so the Activity is fetched fresh after each
            // backoff and one that finished during the wait stops the exchange.
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                activityGone = true
                return@attemptStep null
            }
            manager.requestAgeSignalsAccess(
                AgeSignalsAccessRequest.builder().setActivity(activity).build()
            )
        }

        // This must come before the null-value check, because a gone Activity also leaves the
        // value null and would otherwise be reported as an ACCESS failure.
        if (activityGone) {
            return Outcome(activityGone = true, accessAttempts = accessResponse.attempts)
        }
        if (accessResponse.value == null) {
            return Outcome(
                failedStep = Step.ACCESS,
                errorCode = accessResponse.errorCode,
                error = accessResponse.error,
                accessAttempts = accessResponse.attempts,
            )
        }

        val accessStatus = accessResponse.value.ageSignalsStatus()
        // Any status other than 1 is an expected outcome, not an error — nothing to look up.
        if (accessStatus != AgeSignalsStatus.SHARED) {
            return Outcome(
                result = AgeSignalsMapper.map(accessStatus, null),
                accessAttempts = accessResponse.attempts,
            )
        }

        // This step is reached only when the ACCESS status is 1.
        val checkResponse = attemptStep(Step.CHECK) {
            manager.checkAgeSignals(AgeSignalsRequest.builder().build())
        }
        if (checkResponse.value == null) {
            return Outcome(
                failedStep = Step.CHECK,
                errorCode = checkResponse.errorCode,
                error = checkResponse.error,
                accessAttempts = accessResponse.attempts,
                checkAttempts = checkResponse.attempts,
                accessStatus = accessStatus,
            )
        }

        return Outcome(
            result = AgeSignalsMapper.map(accessStatus, checkResponse.value),
            accessAttempts = accessResponse.attempts,
            checkAttempts = checkResponse.attempts,
        )
    }

    /**
     * Retries a single step's operation with exponential backoff on retryable API errors,
     * giving up once the attempt count exceeds [maxRetries], on success, or on a non-retryable
     * error. `call` returns the step's `Task` rather than awaiting it directly so the retry
     * plumbing is written once for both steps.
     *
     * If `call` returns null, the step ends with no value and no error, and the attempt that
     * would have started is not counted.
     */
    private suspend fun <T> attemptStep(
        step: Step,
        call: () -> Task<T>?,
    ): Attempted<T> {
        var attempt = 0
        while (true) {
            attempt++
            val task = try {
                // A null Task means the Activity was gone before this attempt began, so that
                // attempt is not counted: returning null on the first try reports 0 attempts.
                call() ?: return Attempted(null, attempt - 1, null, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val code = AgeSignalsErrors.extractErrorCode(e)
                listener.onStepError(step, code, retryable = false, attempt = attempt)
                return Attempted(null, attempt, code, e)
            }

            try {
                val value = awaitResult(task)
                return Attempted(value, attempt, null, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val code = AgeSignalsErrors.extractErrorCode(e)
                val retryable = AgeSignalsErrors.isRetryable(code)
                listener.onStepError(step, code, retryable, attempt)

                // The first attempt is not a retry, so at most maxRetries + 1 attempts run; with
                // the default of 3 that is 4 before giving up.
                if (!retryable || attempt > maxRetries) {
                    return Attempted(null, attempt, code, e)
                }

                val backoffMs = AgeSignalsErrors.backoffMs(attempt)
                listener.onRetry(step, code, attempt, backoffMs)
                // With the default delay, cancelling the coroutine ends this wait early by
                // throwing, instead of sleeping through it.
                sleep(backoffMs)
            }
        }
    }

    private companion object {
        /**
         * Executor that runs `addOnCompleteListener` callbacks synchronously on whatever
         * thread completed the task. The callback only resumes a coroutine.
         */
        val DIRECT: Executor = Executor { it.run() }

        /**
         * Suspends until [task] completes with a result (returned by value) or failure
         * (thrown as its exception, handled by the caller's `catch`). Cancellation of the
         * *awaiting* coroutine — not the task itself — is honored via
         * `suspendCancellableCoroutine`.
         */
        suspend fun <T> awaitResult(task: Task<T>): T =
            suspendCancellableCoroutine { cont ->
                task.addOnCompleteListener(DIRECT) { completed ->
                    if (completed.isSuccessful) {
                        cont.resume(completed.result)
                    } else {
                        // A failed Task with no exception still resumes with an exception, so the
                        // caller's catch treats it as a failure and the coroutine never stays
                        // suspended.
                        cont.resumeWithException(
                            completed.exception
                                ?: IllegalStateException("Age signals task ended without a result")
                        )
                    }
                }
            }
    }
}
