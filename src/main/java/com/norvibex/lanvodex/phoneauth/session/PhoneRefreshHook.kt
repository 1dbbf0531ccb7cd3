package com.norvibex.lanvodex.phoneauth.session

import androidx.annotation.VisibleForTesting
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.phoneauth.PhoneAuthLog
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Decides how a phone-auth join that failed with `402` is handled:
 * not a phone login, retry after the quiesce window, or a token refresh
 * handed off to a background job.
 */
class PhoneRefreshHook(
    /** Whether the current login is a phone login. */
    private val isPhoneLogin: () -> Boolean = { isLastLoginMethodPhone() },
    /** Runs the token refresh; defaults to the production refresher. */
    private val refresh: suspend () -> RefreshOutcome = {
        productionRefresher.refresh()
    },
    /** Seconds left in the quiesce window, read at decision time. */
    private val quiescedRemainingSeconds: () -> Int = {
        productionRefresher.quiescedRemainingSeconds()
    },
    /** Broadcasts a terminal refresh reason. */
    private val onTerminalBroadcast: (reason: String) -> Unit = {
        PhoneFamilyRevokedReceiver.broadcast(
            LanvodexApplication.getContext(), it)
    },
    /** Error reporting seam. */
    private val report: (Throwable) -> Unit = {
        ErrorReporter.report(it)
    },
    /** Scope the refresh jobs run in. */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /** Set while a refresh started by [onJoin402] is running. */
    private val inflight = AtomicBoolean(false)

    val isInFlight: Boolean get() = inflight.get()

    /**
     * Decision order:
     *  1. not a phone login ⇒ [Join402Outcome.NOT_PHONE];
     *  2. quiesce window open ⇒ retry later after the remaining seconds;
     *  3. a refresh already in flight ⇒ [Join402Outcome.HANDED_OFF];
     *  4. otherwise start a refresh and settle on its outcome.
     */
    fun onJoin402(machine: PhoneSessionMachine): Join402Outcome {
        if (!isPhoneLogin()) return Join402Outcome.NOT_PHONE
        val remaining = quiescedRemainingSeconds()
        // A positive remainder short-circuits before any refresh or `inflight` change.
        if (remaining > 0) {
            PhoneAuthLog.i("hook", "quiesced", "s=$remaining")
            return Join402Outcome.retryLater(remaining)
        }
        // Only one refresh runs at a time; concurrent 402s are told HANDED_OFF and rely on the
        // running one.
        if (!inflight.compareAndSet(false, true)) {
            PhoneAuthLog.i("hook", "already_inflight")
            return Join402Outcome.HANDED_OFF
        }
        val handoff = Handoff(machine)
        // UNDISPATCHED: the refresh runs synchronously until its first
        // suspension, so a refresh that completes without suspending is
        // settled before this call returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { handoff.run() }
        // Runs after the launch, so if the refresh finished without suspending, run() has already
        // stored its outcome and taken `decided`, and the outcome is mapped here.
        return handoff.settle()
    }

    /** One refresh decision; whichever of [run] and [settle] comes
     *  second acts on the outcome. */
    private inner class Handoff(
        private val machine: PhoneSessionMachine,
    ) {
        /** Outcome of the refresh once it has completed. */
        @Volatile
        private var syncOutcome: RefreshOutcome? = null

        /** Set by whichever side reaches the decision first. */
        private val decided = AtomicBoolean(false)

        suspend fun run() {
            val outcome = try {
                refresh()
            } catch (c: CancellationException) {
                PhoneAuthLog.e("hook", "cancelled")
                // `decided` stays unset, so settle() answers HANDED_OFF and nothing acts on an
                // outcome.
                inflight.set(false)
                throw c
            } catch (t: Throwable) {
                // A throwing refresh is treated as transient.
                PhoneAuthLog.e("hook", "refresh_threw",
                    "type=${t.javaClass.simpleName}")
                report(t)
                RefreshOutcome.Transient(retryAfterSeconds = PhoneSessionRefresher.DEFAULT_TRANSIENT_SECONDS)
            }
            // Must be written before the CAS below; settle() reads it only after losing that CAS,
            // so it never sees null on that path.
            syncOutcome = outcome
            // settle() already answered HANDED_OFF, so act on the
            // outcome here.
            if (!decided.compareAndSet(false, true)) {
                inflight.set(false)
                actAsync(outcome)
            }
        }

        /** Returns HANDED_OFF while the refresh is still running,
         *  else maps the completed outcome. */
        fun settle(): Join402Outcome {
            if (decided.compareAndSet(false, true)) {
                PhoneAuthLog.i("hook", "handoff")
                return Join402Outcome.HANDED_OFF
            }
            // The 30-second fallback applies only if no outcome was stored.
            val outcome = mapSync(syncOutcome ?: RefreshOutcome.Transient(retryAfterSeconds = PhoneSessionRefresher.DEFAULT_TRANSIENT_SECONDS))
            // Cleared only after mapping, so a Terminal broadcast finishes before another refresh
            // can start.
            inflight.set(false)
            return outcome
        }

        private fun mapSync(outcome: RefreshOutcome): Join402Outcome {
            return when (outcome) {
                is RefreshOutcome.Applied -> Join402Outcome.HANDED_OFF
                is RefreshOutcome.Transient ->
                    Join402Outcome.retryLater(outcome.retryAfterSeconds)
                is RefreshOutcome.Terminal -> {
                    PhoneAuthLog.e("hook", "terminal_sync",
                        "reason=${outcome.reason}")
                    broadcastTerminal(outcome.reason)
                    Join402Outcome.TERMINAL
                }
            }
        }

        /** Acts on an outcome that completed after [settle] returned. */
        private fun actAsync(outcome: RefreshOutcome) {
            when (outcome) {
                is RefreshOutcome.Applied -> {
                    PhoneAuthLog.i("hook", "applied")
                }
                is RefreshOutcome.Transient -> {
                    PhoneAuthLog.i("hook", "retry_later",
                        "s=${outcome.retryAfterSeconds}")
                    // A zero or negative delay becomes one second; 30 becomes 30000 ms.
                    machine.scheduleSessionRenew(
                        delayMillis = outcome.retryAfterSeconds
                            .coerceAtLeast(1) * MS_PER_SECOND)
                }
                is RefreshOutcome.Terminal -> {
                    PhoneAuthLog.e("hook", "terminal",
                        "reason=${outcome.reason}")
                    broadcastTerminal(outcome.reason)
                    machine.failStartSession()
                }
            }
        }

        /** A failing broadcast is logged and reported, never thrown. */
        private fun broadcastTerminal(reason: String) {
            try {
                onTerminalBroadcast(reason)
            } catch (e: Exception) {
                PhoneAuthLog.e("hook", "broadcast_failed",
                    "type=${e.javaClass.simpleName}")
                report(e)
            }
        }
    }

    companion object {
        private const val MS_PER_SECOND = 1000L

        /** When set, [current] returns this hook instead of the
         *  production one. */
        @JvmStatic
        @VisibleForTesting
        var override: PhoneRefreshHook? = null

        /** Production hook; registers the revoke receiver on first use. */
        private val production: PhoneRefreshHook by lazy {
            // Runs once, before the first production hook; an override skips registration.
            PhoneFamilyRevokedReceiver.ensureRegistered(
                LanvodexApplication.getContext())
            PhoneRefreshHook()
        }

        /** Single production refresher shared by the defaults. */
        internal val productionRefresher: PhoneSessionRefresher by lazy {
            PhoneSessionRefresher()
        }

        @JvmStatic
        fun current(): PhoneRefreshHook = override ?: production

        /** `true` only when the stored `login_method` is `"phone"`. */
        @JvmStatic
        fun isLastLoginMethodPhone(): Boolean {
            // No application instance yields false.
            val prefs = LanvodexApplication.getInstance()
                ?.getPreferences() ?: return false
            // A missing key reads as "email", so it yields false.
            return "phone" == prefs.read("login_method", "email")
        }
    }
}
