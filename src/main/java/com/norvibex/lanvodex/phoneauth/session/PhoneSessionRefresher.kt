package com.norvibex.lanvodex.phoneauth.session

import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.phoneauth.ApiResult
import com.norvibex.lanvodex.phoneauth.FirebasePhoneAuthAnalyticsTracker
import com.norvibex.lanvodex.phoneauth.NetworkPhoneAuthApi
import com.norvibex.lanvodex.phoneauth.PhoneAuthAnalytics
import com.norvibex.lanvodex.phoneauth.PhoneAuthAnalyticsTracker
import com.norvibex.lanvodex.phoneauth.PhoneAuthApi
import com.norvibex.lanvodex.phoneauth.PhoneAuthError
import com.norvibex.lanvodex.phoneauth.PhoneAuthLog
import com.norvibex.lanvodex.phoneauth.trackRefresh
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Refreshes the phone session.
 *
 * Concurrent calls to [refresh] are joined onto ONE network round-trip through an in-flight marker.
 * A cool-down quiesces all auto-refresh after a 429.
 *
 * Outcome policy:
 *  - [RefreshOutcome.Applied] — success OR the session was superseded while the refresh was in flight:
 *    the caller rebuilds from whatever the store now holds.
 *  - [RefreshOutcome.Transient] — transient failure or 429: keep creds and retry later.
 *  - [RefreshOutcome.Terminal] — definitive rejection or 403: clear the store and drop to logged-out.
 */
class PhoneSessionRefresher(
    private val api: PhoneAuthApi = NetworkPhoneAuthApi(),
    private val store: PhoneSessionTokenStore = PhoneSessionTokenStores.current(),
    private val applySession: (JSONObject) -> Unit =
        { SessionManager.getInstance().applyPhoneSession(it, true) },
    private val clientPackage: () -> JSONObject =
        { SessionManager.getInstance().buildPhoneAuthClientPackage("") },
    private val uuidProvider: () -> String = { Utils.getInstallId().orEmpty() },
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Called with the reason after a TERMINAL refresh. */
    private val onTerminal: (reason: String) -> Unit = {},
    /** Receives the refresh outcomes. */
    private val analytics: PhoneAuthAnalyticsTracker = FirebasePhoneAuthAnalyticsTracker(),
    /** Dispatcher for the refresh round-trip. */
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    // Written on the IO dispatcher and read from other threads outside `lock`.
    @Volatile
    private var quiescedUntilMs = 0L

    /** Seconds left of the cool-down after a 429, rounded up; 0 when none is active. */
    fun quiescedRemainingSeconds(): Int {
        val remainingMs = quiescedUntilMs - clock()
        if (remainingMs <= 0) return 0
        // Round up so a partial second is never reported as 0: 1500 ms gives 2, 1000 ms gives 1.
        return ((remainingMs + MS_PER_SECOND - 1) / MS_PER_SECOND).toInt()
    }

    private var inflight: CompletableDeferred<RefreshOutcome>? = null
    private val lock = Any()

    /** True while a refresh round-trip is in flight. */
    val isInFlight: Boolean get() = synchronized(lock) { inflight != null }

    suspend fun refresh(): RefreshOutcome {
        val mine = CompletableDeferred<RefreshOutcome>()
        // Check and claim the marker under one lock so exactly one caller runs the round-trip;
        // `mine` goes unused when we join.
        val existing: CompletableDeferred<RefreshOutcome>? = synchronized(lock) {
            val current = inflight
            if (current != null) current else {
                inflight = mine
                null
            }
        }
        if (existing != null) {
            PhoneAuthLog.i("refresh", "joined_inflight")
            return existing.await()
        }
        return try {
            // Every path completes the deferred so joiners never wait forever; `finally` clears the
            // in-flight marker. A cancellation completes it as Transient and is rethrown.
            val outcome = withContext(ioDispatcher) { guardedRefresh() }
            mine.complete(outcome)
            outcome
        } catch (e: CancellationException) {
            // Joiners get a Transient instead of the owner's cancellation, so cancelling one
            // caller never cancels the others.
            mine.complete(RefreshOutcome.Transient(DEFAULT_TRANSIENT_SECONDS))
            throw e
        } catch (t: Throwable) {
            // Joiners observe the same throwable; the owner's caller gets it too.
            mine.completeExceptionally(t)
            throw t
        } finally {
            // Clear the marker only if it is still ours; a later owner's marker must survive.
            synchronized(lock) { if (inflight === mine) inflight = null }
        }
    }

    // Only Exceptions become Transient; other Throwables reach `refresh`, which fails the joiners
    // with them.
    private suspend fun guardedRefresh(): RefreshOutcome {
        return try {
            doRefresh()
        } catch (e: CancellationException) {
            // Rethrow so cancellation is not turned into a Transient here; `refresh` completes the
            // joiners.
            throw e
        } catch (e: Exception) {
            PhoneAuthLog.e("refresh", "exception", "type=${e.javaClass.simpleName}")
            track("transient")
            RefreshOutcome.Transient(DEFAULT_TRANSIENT_SECONDS)
        }
    }

    private suspend fun doRefresh(): RefreshOutcome {
        // Checked before loading the store, so a cool-down makes no network call and reports the
        // seconds left.
        val quiesced = quiescedRemainingSeconds()
        if (quiesced > 0) {
            PhoneAuthLog.i("refresh", "quiesced", "s=$quiesced")
            return RefreshOutcome.Transient(quiesced)
        }
        // A missing record or an empty refresh token cannot be retried, so both are terminal and
        // clear the store.
        val tokens = store.load() ?: return terminal(REASON_NO_RECORD)
        if (tokens.refreshToken.isEmpty()) return terminal(REASON_NO_REFRESH_TOKEN)

        return when (val result = api.refresh(tokens.refreshToken, tokens.deviceId, uuidProvider(), clientPackage())) {
            is ApiResult.Ok -> {
                // The session was cleared or replaced while this refresh was in flight: persist nothing
                // and report Applied so the caller rebuilds from whatever the store now holds.
                val current = store.load()
                // A null `current` means the store was cleared, which also counts as superseded.
                if (current?.refreshToken != tokens.refreshToken) {
                    PhoneAuthLog.i("refresh", "superseded")
                    RefreshOutcome.Applied
                } else {
                    apply(result.value.json, result.value.userId)
                }
            }
            is ApiResult.Err -> onError(result.error)
        }
    }

    // Superseded during apply counts as Applied; any other failure keeps the stored creds and
    // retries after the default delay.
    private fun apply(json: JSONObject, userId: String): RefreshOutcome {
        return try {
            applySession(json)
            PhoneAuthLog.i("refresh", "rotated", "user=${PhoneAuthLog.hash(userId)}")
            track("rotated")
            RefreshOutcome.Applied
        } catch (_: PhoneSessionSupersededException) {
            // Someone else moved the store first; their session wins.
            PhoneAuthLog.i("refresh", "superseded", "at=apply")
            RefreshOutcome.Applied
        } catch (e: Exception) {
            // The response couldn't be applied: keep the prior creds and retry.
            PhoneAuthLog.e("refresh", "apply_failed", "type=${e.javaClass.simpleName}")
            track("transient")
            RefreshOutcome.Transient(DEFAULT_TRANSIENT_SECONDS)
        }
    }

    // Rate limits and temporary unavailability are tested first, so they stay transient whatever
    // `isTerminalForRefresh` says.
    private fun onError(error: PhoneAuthError): RefreshOutcome = when {
        error is PhoneAuthError.RateLimited -> {
            // A zero or negative retry value still sets a cool-down of at least 1 s. Because the
            // multiplier is Long, the product is Long and cannot overflow Int: 90 s gives now +
            // 90000 ms.
            val seconds = error.seconds.coerceAtLeast(1)
            quiescedUntilMs = clock() + seconds * MS_PER_SECOND
            PhoneAuthLog.i("refresh", "rate_limited", "s=$seconds")
            track("rate_limited")
            RefreshOutcome.Transient(seconds)
        }
        error is PhoneAuthError.TemporarilyUnavailable ->
            transient(error, error.seconds.coerceAtLeast(1))
        // Terminal on a definitive rejection or a 403; any other failure is transient.
        error.isTerminalForRefresh() || isForbidden(error) ->
            terminal(PhoneAuthAnalytics.reasonFor(error))
        else -> transient(error, DEFAULT_TRANSIENT_SECONDS)
    }

    // Either of these forms counts as a 403.
    private fun isForbidden(error: PhoneAuthError): Boolean =
        error is PhoneAuthError.CaptchaFailed ||
            (error is PhoneAuthError.Unknown && error.status == 403)

    private fun transient(error: PhoneAuthError, seconds: Int): RefreshOutcome {
        PhoneAuthLog.e("refresh", "transient", "error=$error s=$seconds")
        track("transient")
        return RefreshOutcome.Transient(seconds)
    }

    private fun terminal(reason: String): RefreshOutcome {
        PhoneAuthLog.e("refresh", "terminal", "reason=$reason")
        // The store is cleared before `onTerminal`, so the callback sees it empty.
        store.clear()
        track("terminal")
        onTerminal(reason)
        return RefreshOutcome.Terminal(reason)
    }

    /** Never let an analytics failure propagate into the refresh outcome. */
    private fun track(reason: String) {
        // A tracking failure is only logged, so it never changes the refresh outcome.
        try {
            analytics.trackRefresh(reason)
        } catch (e: Exception) {
            PhoneAuthLog.e("refresh", "analytics_failed", "type=${e.javaClass.simpleName}")
        }
    }

    companion object {
        private const val MS_PER_SECOND = 1000L
        const val REASON_NO_RECORD = "no_record"
        const val REASON_NO_REFRESH_TOKEN = "no_refresh_token"
        const val DEFAULT_TRANSIENT_SECONDS = 30
    }
}
