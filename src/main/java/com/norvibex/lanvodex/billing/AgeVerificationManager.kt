package com.norvibex.lanvodex.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.annotation.MainThread
import androidx.annotation.VisibleForTesting
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.model.AgeSignalsStatus
import com.norvibex.lanvodex.Network.RVNetClientDelegate
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.qa.QaServerFacade
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import org.json.JSONObject

/**
 * Runs Play Age Signals checks and caches the result per signed-in user.
 *
 *  - Each check gets a short [AgeVerificationResult.checkId] used in every log
 *    and analytics event of that check.
 *  - Concurrent callers for the same user join the in-flight check.
 *  - Stale-aware cache ([needsCheck]): a shared-then-check failure is retried
 *    after 60s, other retryable errors after 30min; other results are kept
 *    until cleared.
 *  - Checks run on a scope owned by [gateJob], so they outlive the calling
 *    Activity; the check is hosted by the most recent live caller Activity.
 */
object AgeVerificationManager {

    private val logger = RVLog("AgeVerificationManager")

    enum class AgeVerificationStatus {
        /** No restriction applied. */
        NOT_REQUIRED,
        /** Verified adult. */
        VERIFIED,
        /** Age declared by the user. */
        DECLARED,
        /** Supervised user. */
        SUPERVISED,
        /** Supervised + awaiting guardian approval. */
        SUPERVISED_APPROVAL_PENDING,
        /** Supervised + guardian denied. */
        SUPERVISED_APPROVAL_DENIED,
        /** Status could not be determined. */
        UNKNOWN,
        /** Check failed, was skipped or was discarded. */
        ERROR
    }

    // --- Debug override ---------------------------------------------------------
    @Volatile
    internal var debugAgeOverride: DebugAgeOverride? = null
        set(value) { field = value; qaOverrideCheckDelivered = false }

    /**
     * Reset to false by every assignment to debugAgeOverride.
     */
    @Volatile
    internal var qaOverrideCheckDelivered: Boolean = false

    /**
     * A null result is allowed.
     */
    class DebugAgeOverride(val result: AgeVerificationResult?)

    // --- In-flight join + lifecycle-safe requester ------------------------------
    private val inFlightLock = Any()
    /**
     * Bumped by [clearForLogout]. An in-flight check or backend upload started
     * before logout carries an old value and must not cache or upload its
     * result into the new session.
     */
    private var sessionGeneration: Long = 0
    @Volatile
    private var inFlight: Deferred<AgeVerificationResult>? = null
    @Volatile
    private var inFlightUserId: String? = null
    /**
     * Activities that asked for the current check, most recent last. Joined
     * callers are added too; the check uses the most recent live one.
     */
    private val callerActivities = ArrayList<WeakReference<Activity>>()

    /** Parent job of the check scopes; not tied to any Activity. */
    private val gateJob = SupervisorJob()

    /** Test seam: run checks on this dispatcher (e.g. an [kotlinx.coroutines.test.TestDispatcher]). */
    @Volatile
    internal var dispatcherForTest: CoroutineDispatcher? = null

    // --- Stale-aware cache -------------------------------------------------------
    @Volatile
    private var cachedResult: AgeVerificationResult? = null

    // @Volatile: read outside inFlightLock while written inside it.
    @Volatile
    private var cachedAtMs: Long = 0

    /**
     * Who [cachedResult] was fetched for. [ownCachedResult] treats the cache as
     * empty for any other identity.
     */
    @Volatile
    private var cachedForUserId: String? = null

    /** Identity of the currently signed-in user. */
    private fun currentUserId(): String? =
        userIdForTest?.invoke() ?: try { SessionManager.getInstance().userId }
        catch (e: Exception) { null }
        catch (e: LinkageError) { null }

    /**
     * Same identity source that ownCachedResult uses to decide cache ownership.
     */
    internal fun signedInUserId(): String? = currentUserId()

    /** The cached result, if (and only if) it was fetched for the current identity. */
    private fun ownCachedResult(): AgeVerificationResult? =
        cachedResult?.takeIf { cachedForUserId == currentUserId() }

    /** Monotonic elapsed-realtime clock; tests inject via [clockMsForTest]. */
    private fun nowMs(): Long = clockMsForTest?.invoke() ?: SystemClock.elapsedRealtime()

    @JvmStatic
    fun getCachedResult(): AgeVerificationResult? = ownCachedResult()

    @JvmStatic
    fun setCachedResult(result: AgeVerificationResult) {
        // Stamps the current user and time like commit, but without the session-generation check.
        cachedResult = result
        cachedAtMs = nowMs()
        cachedForUserId = currentUserId()
    }

    @JvmStatic
    fun clearForLogout() {
        synchronized(inFlightLock) {
            // Bumped under the same lock that commit and the upload submit take. A check finishing
            // at the same moment either commits first and is cleared below, or sees the new
            // generation and is discarded.
            sessionGeneration++
            inFlight?.cancel()
            inFlight = null
            callerActivities.clear()
            clearCachedResult()
            // This assignment also resets qaOverrideCheckDelivered through the property setter.
            debugAgeOverride = null
            QaServerFacade.clearAgeFakeForLogout()
        }
        logger.info("[AGE_SIG] CLEARED reason=logout")
    }

    /**
     * True when there is no cached result for this user, or it is a retryable
     * failure older than its stale window.
     */
    @JvmStatic
    fun needsCheck(): Boolean {
        val result = ownCachedResult() ?: return true
        val age = nowMs() - cachedAtMs
        // Tested before the retryable test, so a shared-then-check failure is rechecked after 60s
        // whatever its error code. For example, cached at 10_000 and now 70_000 gives an age of
        // 60_000, which counts as stale.
        if (isSharedThenCheckFailed(result)) return age >= STALE_SHARED_CHECK_FAILURE_MS
        // Successes and non-retryable failures stay cached until cleared; only retryable ones
        // expire, after STALE_FAIL_OPEN_MS.
        if (!AgeSignalsErrors.isRetryable(result.errorCode)) return false
        return age >= STALE_FAIL_OPEN_MS
    }

    /**
     * Only an error at the CHECK step with access status 1 takes the short stale window.
     */
    private fun isSharedThenCheckFailed(result: AgeVerificationResult): Boolean =
        result.errorCode != null &&
            result.failedStep == "CHECK" &&
            result.ageSignalsStatus == AgeSignalsStatus.SHARED


    @JvmStatic
    fun hasCachedResult(): Boolean = getCachedResult() != null

    /**
     * Take this before async work and pass it to isSameSession afterwards to tell whether a logout
     * happened in between.
     */
    @JvmStatic
    fun sessionToken(): Long = synchronized(inFlightLock) { sessionGeneration }

    /**
     * Requires both an unchanged generation and stored login credentials.
     */
    @JvmStatic
    fun isSameSession(generation: Long): Boolean = isCurrentSession(generation) && hasLoginCredentials()

    @Volatile
    internal var loggedInForTest: (() -> Boolean)? = null
    @Volatile
    internal var testAgeSignalsManagerOverride: AgeSignalsManager? = null
    @Volatile
    internal var backoffSleepForTest: (suspend (Long) -> Unit)? = null
    @Volatile
    internal var userIdForTest: (() -> String?)? = null
    @Volatile
    internal var clockMsForTest: (() -> Long)? = null
    @Volatile
    internal var uploadEnabledForTest: Boolean = true

    internal fun clearCachedResult() {
        cachedResult = null
        cachedAtMs = 0
        cachedForUserId = null
    }

    /** Reset mutable static state (cache, in-flight entry, test seams). Tests only. */
    @VisibleForTesting
    internal fun resetForTest() {
        // Does not bump the generation or cancel a running check; it only forgets the in-flight
        // entry.
        synchronized(inFlightLock) {
            inFlight = null
            callerActivities.clear()
        }
        clearCachedResult()
        userIdForTest = null
        loggedInForTest = null
        testAgeSignalsManagerOverride = null
        backoffSleepForTest = null
        clockMsForTest = null
        dispatcherForTest = null
        uploadEnabledForTest = true
        debugAgeOverride = null
    }

    private fun rememberCaller(activity: Activity) {
        synchronized(inFlightLock) {
            // Drops cleared, destroyed and same-Activity entries before appending, so the list
            // holds no duplicates and this caller becomes the most recent. The lock is reentrant,
            // so calling this while already holding it is fine.
            callerActivities.removeAll { ref ->
                val existing = ref.get()
                existing == null || existing === activity || existing.isDestroyed
            }
            callerActivities.add(WeakReference(activity))
        }
    }

    private fun liveActivity(): Activity? = synchronized(inFlightLock) {
        // Walks newest first and skips finishing or destroyed Activities; returns null when none
        // is live.
        callerActivities.asReversed()
            .firstNotNullOfOrNull { it.get()?.takeIf { a -> !a.isFinishing && !a.isDestroyed } }
    }

    /**
     * Emits one result for [activity]'s caller: the cached one if still fresh,
     * otherwise the result of a new or joined check. Failures are emitted as an
     * ERROR result.
     */
    @MainThread
    @JvmOverloads
    fun requestAgeVerificationStatus(
        activity: Activity,
        maxRetries: Int = 3,
        source: String? = null
    ): Flow<AgeVerificationResult> = flow {
        // Each collection emits exactly one result and runs awaitAgeVerification again.
        emit(awaitAgeVerification(activity, maxRetries, source))
    }.catch { e ->
        if (e is CancellationException) throw e
        // A fresh id, since no check result exists to take one from.
        val checkId = newCheckId()
        Utils.handleException(
            logger,
            "[AGE_SIG] FLOW_ERROR check=$checkId ex=${e.javaClass.simpleName}",
            AgeGateException("age check flow failed check=$checkId", e)
        )
        // Emit one ERROR result so callers always get a result.
        emit(AgeVerificationResult(AgeVerificationStatus.ERROR, "Error checking age verification", checkId = checkId))
    }

    internal suspend fun awaitAgeVerification(
        activity: Activity, maxRetries: Int, source: String?
    ): AgeVerificationResult {
        // If the identity changes between needsCheck and this read, ownCachedResult returns null
        // and a check runs instead.
        if (!needsCheck()) {
            ownCachedResult()?.let {
                logger.info("[AGE_SIG] CACHED check=${it.checkId} source=$source status=${it.status}")
                return it
            }
        }

        var joined = false
        val deferred: Deferred<AgeVerificationResult>
        synchronized(inFlightLock) {
            val existing = inFlight
            val callerUserId = currentUserId()
            // A check is joined only while it is still active and was started for the same user.
            // Otherwise a new check replaces inFlight, and the old one, if still running, is
            // dropped at commit when its user no longer matches.
            if (existing != null && existing.isActive && inFlightUserId == callerUserId) {
                joined = true
                rememberCaller(activity)
                deferred = existing
            } else {
                inFlightUserId = callerUserId
                // Callers of the previous check are dropped so the new one is never hosted by an
                // Activity from an earlier check.
                callerActivities.clear()
                rememberCaller(activity)
                val generation = sessionGeneration
                // Only the application context reaches the check coroutine, so the scope never
                // holds the caller Activity strongly.
                val appContext = activity.applicationContext
                val dispatcher = dispatcherForTest ?: Dispatchers.Main.immediate
                // The check runs under gateJob, not the caller's scope. Cancelling a caller only
                // stops its await, and a failing check does not cancel other checks under the
                // SupervisorJob.
                deferred = CoroutineScope(gateJob + dispatcher).async {
                    runCheck(appContext, maxRetries, source, callerUserId, generation)
                }
                inFlight = deferred
            }
        }
        if (joined) logger.info("[AGE_SIG] JOIN source=$source (check already in flight)")
        // If clearForLogout cancelled the check, await throws CancellationException, which the
        // flow rethrows rather than turning into an ERROR result.
        return deferred.await()
    }

    private suspend fun runCheck(
        context: Context, maxRetries: Int, source: String?, userId: String?, generation: Long
    ): AgeVerificationResult {
        val checkId = newCheckId()
        // false here, so analytics record a real check and the upload is not skipped as fake.
        val isFake = false

        val startMs = SystemClock.elapsedRealtime()
        AgeVerificationFirebaseEvents.checkStarted(source, isFake)
        logger.info("[AGE_SIG] START check=$checkId source=$source fake=$isFake")

        val outcome = try {
            AgeSignalsPipeline(
                resolveManager(context, isFake),
                maxRetries,
                PipelineAnalytics(checkId),
                backoffSleepForTest ?: { ms -> delay(ms) }
            ).run { liveActivity() }
        } catch (e: CancellationException) {
            // Rethrown so a logout cancel never becomes a cached result.
            throw e
        } catch (e: Exception) {
            // Defensive: joined callers must still get a result.
            Utils.handleException(
                logger,
                "[AGE_SIG] PIPELINE_CRASH check=$checkId ex=${e.javaClass.simpleName}",
                AgeGateException("age pipeline crashed check=$checkId", e)
            )
            // An Outcome carrying only the error; resultFrom turns it into a fail-open result.
            AgeSignalsPipeline.Outcome(error = e)
        }
        val elapsedMs = SystemClock.elapsedRealtime() - startMs

        // Not committed, so needsCheck stays true and the next caller runs a fresh check.
        if (outcome.activityGone) {
            logger.info("[AGE_SIG] SKIPPED check=$checkId reason=activity_gone ms=$elapsedMs")
            return AgeVerificationResult(
                AgeVerificationStatus.ERROR, "Age check skipped: screen closed",
                checkId = checkId, skipped = true
            )
        }

        val newResult = resultFrom(outcome, checkId)
        // Read before commit overwrites the cache, so statusChanged compares the old and new
        // status.
        val previous = ownCachedResult()
        if (!commit(newResult, userId, generation)) {
            logger.info("[AGE_SIG] DISCARDED check=$checkId reason=account_changed ms=$elapsedMs")
            return AgeVerificationResult(
                AgeVerificationStatus.ERROR, "Age check discarded: account changed",
                checkId = checkId, skipped = true
            )
        }
        record(newResult, previous, outcome, elapsedMs, isFake, userId, generation)
        return newResult
    }

    private fun isCurrentSession(generation: Long): Boolean =
        synchronized(inFlightLock) { generation == sessionGeneration }

    @VisibleForTesting
    internal fun sessionGenerationForTest(): Long = sessionToken()

    private fun hasLoginCredentials(): Boolean {
        loggedInForTest?.let { return it() }
        return try { SessionManager.getInstance().hasLoginCredentials() }
        catch (e: Exception) { false }
        catch (e: LinkageError) { false }
    }

    /**
     * Install [result] only if the session and the fetched-for identity are
     * still the same. Play work can outlive logout/login, so both are checked
     * at the point of commit.
     */
    private fun commit(
        result: AgeVerificationResult, userId: String?, generation: Long
    ): Boolean = synchronized(inFlightLock) {
        // Both checks are needed. Logout changes the generation, while a switch to another
        // identity without clearForLogout is caught only by the user id.
        if (generation != sessionGeneration || currentUserId() != userId) return false
        cachedResult = result
        cachedAtMs = nowMs()
        cachedForUserId = userId
        true
    }

    /**
     * Any outcome without a result fails open as NOT_REQUIRED. errorCode is never null on this
     * path, falling back to UNCLASSIFIED_ERROR_CODE, so needsCheck and record treat it as a
     * failure. failedStep is "PIPELINE" when the pipeline named no step.
     */
    private fun resultFrom(outcome: AgeSignalsPipeline.Outcome, checkId: String): AgeVerificationResult =
        outcome.result?.copy(checkId = checkId) ?: AgeVerificationResult(
            AgeVerificationStatus.NOT_REQUIRED,
            "Age verification unavailable (${AgeSignalsErrors.name(outcome.errorCode)}) - treated as not required",
            outcome.errorCode ?: UNCLASSIFIED_ERROR_CODE,
            ageSignalsStatus = outcome.accessStatus,
            checkId = checkId,
            failedStep = outcome.failedStep?.name ?: "PIPELINE"
        )

    /** Runs one check against [manager] without touching the cache or the in-flight state. */
    internal suspend fun runIsolatedCheck(
        activity: Activity, manager: AgeSignalsManager, fake: Boolean, maxRetries: Int = 3
    ): Pair<AgeVerificationResult, AgeSignalsPipeline.Outcome> {
        // No listener, so no per-step analytics; fake managers retry without backoff delay.
        val pipeline = AgeSignalsPipeline(
            manager, maxRetries, AgeSignalsPipeline.Listener.NONE, if (fake) ({ /* no backoff delay */ }) else ({ ms -> delay(ms) })
        )
        val outcome = pipeline.run(WeakReference(activity))
        if (outcome.activityGone) {
            return AgeVerificationResult(
                AgeVerificationStatus.ERROR, "Age check skipped: screen closed", skipped = true
            ) to outcome
        }
        // A skipped result above has no checkId; this one gets a fresh id.
        return resultFrom(outcome, newCheckId()) to outcome
    }

    private fun resolveManager(context: Context, fake: Boolean): AgeSignalsManager {
        testAgeSignalsManagerOverride?.let { return it }
        if (fake) {
            // Falls back to SHARED_ADULT_TIER_C when "VERIFIED" does not parse.
            val scenario = AgeSignalsTestScenarios.Scenario.parse("VERIFIED")
                ?: AgeSignalsTestScenarios.Scenario.SHARED_ADULT_TIER_C.also {
                    logger.warn("[AGE_SIG] FAKE scenario 'VERIFIED' unknown, using ${it.name}")
                }
            return AgeSignalsTestScenarios.manager(scenario)
        }
        return AgeSignalsManagerFactory.create(context)
    }

    private fun record(
        result: AgeVerificationResult,
        previous: AgeVerificationResult?,
        outcome: AgeSignalsPipeline.Outcome,
        elapsedMs: Long,
        isFake: Boolean,
        userId: String?,
        generation: Long
    ) {
        // Decided once and shared by the log line, analytics and upload, so all three report the
        // same decision.
        val decision = AgeGatePolicy.decide(result, currentGateConfig())

        val detail = "[AGE_SIG] RESULT check=${result.checkId} status=${result.status} " +
            "access=${AgeSignalsMapper.accessStatusName(result.ageSignalsStatus)} " +
            "source=${AgeSignalsMapper.rangeSourceName(result.ageRangeSource)} " +
            "change=${AgeSignalsMapper.significantChangeName(result.significantChangeStatus)} " +
            "band=${AgeVerificationFirebaseEvents.ageBucket(result.ageLower, result.ageUpper)} " +
            "error=${AgeSignalsErrors.name(result.errorCode)} step=${result.failedStep} " +
            "attempts=${outcome.accessAttempts}/${outcome.checkAttempts} decision=${decision.name} " +
            "ms=$elapsedMs"
        // Failures are reported as exceptions even though the result fails open.
        if (result.errorCode != null) {
            Utils.handleException(
                logger, detail,
                AgeGateException(
                    "age signals ${result.failedStep} failed ${AgeSignalsErrors.name(result.errorCode)} " +
                        "check=${result.checkId}",
                    outcome.error
                )
            )
            AgeVerificationFirebaseEvents.failOpen(
                result.errorCode, AgeSignalsErrors.isRetryable(result.errorCode),
                outcome.accessAttempts + outcome.checkAttempts
            )
        } else if (AgeSignalsMapper.isUnrecognised(result)) {
            // Reported so the unrecognised raw values can be diagnosed.
            Utils.handleException(
                logger, detail,
                AgeGateException(
                    "age signals value not recognised check=${result.checkId} " +
                        "access=${AgeSignalsMapper.accessStatusName(result.ageSignalsStatus)} " +
                        "source=${AgeSignalsMapper.rangeSourceName(result.ageRangeSource)}"
                )
            )
        } else {
            logger.info(detail)
        }
        // An absent checkId is reported as an empty string.
        ErrorReporter.ageGateCheck(
            result.checkId.orEmpty(), result.status.name,
            AgeSignalsMapper.accessStatusName(result.ageSignalsStatus) ?: "NONE",
            AgeSignalsErrors.name(result.errorCode), decision.name
        )

        AgeVerificationFirebaseEvents.checkCompleted(
            result, outcome.accessAttempts + outcome.checkAttempts, elapsedMs, isFake, decision
        )
        when (result.status) {
            AgeVerificationStatus.SUPERVISED_APPROVAL_PENDING ->
                AgeVerificationFirebaseEvents.supervisedApprovalPending(result)
            AgeVerificationStatus.SUPERVISED_APPROVAL_DENIED ->
                AgeVerificationFirebaseEvents.supervisedApprovalDenied(result)
            else -> Unit
        }
        // Fires only when a result cached for this user existed and its status differs, so the
        // first result for a user sends no event.
        previous?.takeIf { it.status != result.status }?.let {
            AgeVerificationFirebaseEvents.statusChanged(it.status, result.status)
        }

        // Runs last and carries the fetched-for user id and generation, so the upload is dropped
        // after logout or an account switch.
        uploadResultToBackend(result, decision, isFake, userId, generation)
    }

    /** Remote-config snapshot feeding the gate policy; tolerant when no session/config exists yet. */
    @JvmStatic
    fun currentGateConfig(): AgeGateConfig = try {
        // Any failure reaching the session or remote config yields AgeGateConfig.DEFAULT.
        FirebaseRemoteConfigManager.getAgeGateConfig(SessionManager.getInstance().userId)
    } catch (e: Exception) {
        AgeGateConfig.DEFAULT
    }

    /** Delegates to [AgeSignalsErrors]. */
    internal fun extractErrorCode(exception: Exception): Int? = AgeSignalsErrors.extractErrorCode(exception)

    fun isRetryableError(errorCode: Int?): Boolean = AgeSignalsErrors.isRetryable(errorCode)

    /**
     * Opens the app's Play Store page, falling back to the web listing.
     */
    fun requestUserToVerifyAgeInPlayStore(activity: Activity) {
        try {
            logger.info("[AGE_SIG] OPEN_PLAY_STORE")
            // Tries the market scheme first; if that throws (for example when no store app handles
            // it), the web listing below is tried.
            activity.startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("market://details?id=${activity.packageName}")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            )
        } catch (e: Exception) {
            Utils.handleException(logger, "[AGE_SIG] OPEN_PLAY_STORE_FAILED ex=${e.javaClass.simpleName}", e)
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}")
                    }
                )
            } catch (fallbackException: Exception) {
                Utils.handleException(
                    logger, "[AGE_SIG] OPEN_PLAY_WEB_FAILED ex=${fallbackException.javaClass.simpleName}",
                    fallbackException
                )
            }
        }
    }

    private fun uploadResultToBackend(
        result: AgeVerificationResult,
        decision: AgeGatePolicy.Decision,
        isFake: Boolean,
        userId: String?,
        generation: Long
    ) {
        // Skipped for fake checks and when tests turn uploads off.
        if (!isFake && uploadEnabledForTest) {
            try {
                val uploaded = uploadAgeVerificationStatus(
                    result, decision, expectedUserId = userId, expectedGeneration = generation
                )
                // true means the request was submitted, not that the backend accepted it. A later
                // network failure reports backendUpload again from the delegate, with the HTTP
                // status.
                AgeVerificationFirebaseEvents.backendUpload(result.status, uploaded, null)
            } catch (e: Exception) {
                Utils.handleException(
                    logger, "[AGE_SIG] UPLOAD_EXCEPTION check=${result.checkId} ex=${e.javaClass.simpleName}", e
                )
                AgeVerificationFirebaseEvents.backendUpload(result.status, false, null)
            }
            return
        }
        logger.info(
            "[AGE_SIG] UPLOAD_SKIPPED check=${result.checkId} reason=${if (isFake) "fake_verifier" else "test"}"
        )
    }

    // --- Data class --------------------------------------------------------------
    /**
     * Result of an age verification check.
     */
    data class AgeVerificationResult(
        /** The verification status */
        val status: AgeVerificationStatus,
        /** Human-readable message */
        val message: String = "",
        /** Play error code, or [UNCLASSIFIED_ERROR_CODE], if the check failed */
        val errorCode: Int? = null,
        /** Lower bound of user age range (if available) */
        val ageLower: Int? = null,
        /** Upper bound of user age range (if available) */
        val ageUpper: Int? = null,
        /** Install ID from verification */
        val installId: String? = null,
        /** Significant change approval date (if approved) */
        val significantChangeApprovalDate: String? = null,
        /** Play access status; see [AgeSignalsMapper]. */
        val ageSignalsStatus: Int? = null,
        /** Play age range source; see [AgeSignalsMapper]. */
        val ageRangeSource: Int? = null,
        /** Play significant-change status; see [AgeSignalsMapper]. */
        val significantChangeStatus: Int? = null,
        /** Per-check correlation id grouping every log + analytics event of this check. */
        val checkId: String? = null,
        /** Pipeline step where it failed, if it did. */
        val failedStep: String? = null,
        /** True when the check was skipped or its result discarded. */
        val skipped: Boolean = false
    ) {
        /**
         * Prints the age band rather than the exact bounds, and leaves out installId and the
         * approval date.
         */
        override fun toString(): String =
            "AgeVerificationResult(status=$status, access=${AgeSignalsMapper.accessStatusName(ageSignalsStatus)}, " +
                "source=${AgeSignalsMapper.rangeSourceName(ageRangeSource)}, " +
                "change=${AgeSignalsMapper.significantChangeName(significantChangeStatus)}, " +
                "band=${AgeVerificationFirebaseEvents.ageBucket(ageLower, ageUpper)}, " +
                "error=${AgeSignalsErrors.name(errorCode)}, check=$checkId)"
    }

    /** Logs and reports per-step pipeline errors and retries for one check. */
    private class PipelineAnalytics(private val checkId: String) : AgeSignalsPipeline.Listener {
        override fun onStepError(step: AgeSignalsPipeline.Step, errorCode: Int?, retryable: Boolean, attempt: Int) {
            logger.warn(
                "[AGE_SIG] STEP_ERROR check=$checkId step=$step error=${AgeSignalsErrors.name(errorCode)} " +
                    "retryable=$retryable attempt=$attempt"
            )
            AgeVerificationFirebaseEvents.error(errorCode, retryable, attempt, step.name)
        }

        override fun onRetry(step: AgeSignalsPipeline.Step, errorCode: Int?, attempt: Int, backoffMs: Long) {
            AgeVerificationFirebaseEvents.retry(errorCode, attempt, backoffMs, step.name)
        }
    }

    // --- Backend upload ----------------------------------------------------------
    /**
     * Build the JSON body uploaded to the backend.
     *
     * Play-provided integers are written as names via [AgeSignalsMapper].
     *  - `age_lower`/`age_upper`/`install_id`/`approval_date` and the
     *    diagnostics are JSON null when absent.
     *  - `error_code` is omitted when absent.
     *  - `override` = null normally; "mode_off" for MODE_OFF; "user_list" for a
     *    user-list override.
     *  - `last_checked_timestamp` = [timestamp].
     */
    @JvmStatic
    fun buildUploadPayload(
        result: AgeVerificationResult,
        userId: String,
        timestamp: String,
        decision: AgeGatePolicy.Decision
    ): JSONObject = JSONObject().apply {
        put("user_id", userId)
        put("age_verification_status", result.status.name)
        // JSONObject.NULL keeps the key present as null; putting a Kotlin null would remove the
        // key instead.
        put("age_lower", result.ageLower ?: JSONObject.NULL)
        put("age_upper", result.ageUpper ?: JSONObject.NULL)
        put("install_id", result.installId ?: JSONObject.NULL)
        put("approval_date", result.significantChangeApprovalDate ?: JSONObject.NULL)
        put("last_checked_timestamp", timestamp)
        // Restriction settings derive from the gate decision:
        put("privacy_mode_setting", if (decision.allowed) "ALLOWED" else "RESTRICTED")
        put("show_contacts_setting", if (decision.allowed) "ALLOWED" else "DISABLED")
        put("allow_purchase_pro_ai", if (decision.allowed) "ALLOWED" else "BLOCKED")
        // Diagnostics, written as names via AgeSignalsMapper:
        if (result.errorCode != null) put("error_code", result.errorCode)
        put("age_signals_status", AgeSignalsMapper.accessStatusName(result.ageSignalsStatus) ?: JSONObject.NULL)
        put("age_range_source", AgeSignalsMapper.rangeSourceName(result.ageRangeSource) ?: JSONObject.NULL)
        put(
            "significant_change_status",
            AgeSignalsMapper.significantChangeName(result.significantChangeStatus) ?: JSONObject.NULL
        )
        put("check_id", result.checkId ?: JSONObject.NULL)
        put("failed_step", result.failedStep ?: JSONObject.NULL)
        put("gate_decision", decision.name)
        put("override", when (decision) {
            AgeGatePolicy.Decision.ALLOW_OVERRIDE_MODE_OFF -> "mode_off"
            AgeGatePolicy.Decision.ALLOW_OVERRIDE_USER_LIST -> "user_list"
            else -> JSONObject.NULL
        })
    }

    /** Current UTC time as ISO-8601 with a Z suffix. */
    private fun getCurrentTimestamp(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())

    /**
     * Upload the age verification result to the backend.
     *
     * @param result The verification result to upload.
     * @param decision The gate decision for this result (written to the payload).
     * @param endpoint The backend endpoint path.
     * @param expectedUserId If set, skip the upload when another user is signed in.
     * @param expectedGeneration If set, skip the upload when the session changed.
     */
    @JvmStatic
    @JvmOverloads
    fun uploadAgeVerificationStatus(
        result: AgeVerificationResult,
        decision: AgeGatePolicy.Decision = AgeGatePolicy.decide(result, currentGateConfig()),
        endpoint: String = "/datadeletion/age_signals/1",
        expectedUserId: String? = null,
        expectedGeneration: Long? = null
    ): Boolean {
        try {
            val sessionManager = SessionManager.getInstance()
            // Checked before building the payload, so nothing is built without a valid session.
            if (!sessionManager.hasValidSession()) {
                logger.warn("[AGE_SIG] UPLOAD_SKIPPED check=${result.checkId} reason=no_session")
                return false
            }
            val userId = sessionManager.userId
            if (userId.isNullOrEmpty()) {
                logger.warn("[AGE_SIG] UPLOAD_SKIPPED check=${result.checkId} reason=no_user_id")
                return false
            }
            // A null expectedUserId skips this check; direct callers outside a check upload for
            // whoever is signed in.
            if (expectedUserId != null && expectedUserId != userId) {
                logger.warn("[AGE_SIG] UPLOAD_SKIPPED check=${result.checkId} reason=account_changed")
                return false
            }

            val payloadJson = buildUploadPayload(result, userId, getCurrentTimestamp(), decision)

            val checkId = result.checkId
            val delegate = object : RVNetClientDelegate {
                override fun didSuccessfullyConnect(request: SessionManagerRequest) {}
                override fun didReceiveChunk(request: SessionManagerRequest, size: Int, data: ByteArray) {}
                override fun didReceiveJSONObject(request: SessionManagerRequest, responseJSON: JSONObject) {
                    logger.info("[AGE_SIG] UPLOAD_OK check=$checkId")
                }
                override fun didFailWithError(request: SessionManagerRequest, body: String?, status: Int) {
                    logger.error("[AGE_SIG] UPLOAD_NET_FAIL check=$checkId code=$status")
                    ErrorReporter.report(AgeGateException("age signals upload failed code=$status check=$checkId"))
                    AgeVerificationFirebaseEvents.backendUpload(result.status, false, status)
                }
                override fun didSucceedWithStatusCode(
                    request: SessionManagerRequest, status: Int, body: String?
                ): SessionManager.RequestResult? = null
            }

            val request = SessionManagerRequest()
            request.endpoint = endpoint
            request.postBody = payloadJson.toString()
            request.scanMode = 0
            request.delegate = delegate
            request.rowid = -1L
            // One attempt only; the delegate reports a failure but nothing resubmits.
            request.dontRetry = true
            request.retryLimit = 1
            // Check the session and submit under the lifecycle lock so a
            // logout cannot happen in between.
            synchronized(inFlightLock) {
                // The generation is checked and the request submitted under inFlightLock, so
                // clearForLogout cannot run between the check and sessionRequest.
                if (expectedGeneration != null && expectedGeneration != sessionGeneration) {
                    logger.warn("[AGE_SIG] UPLOAD_SKIPPED check=${result.checkId} reason=logged_out")
                    return false
                }
                sessionManager.sessionRequest(request)
            }
            // true once submitted; the delegate reports the server's answer later.
            return true
        } catch (e: Exception) {
            Utils.handleException(
                logger, "[AGE_SIG] UPLOAD_BUILD_FAILED check=${result.checkId} ex=${e.javaClass.simpleName}", e
            )
            return false
        }
    }

    /** Short correlation id: the first 8 characters of a random UUID. */
    private fun newCheckId(): String = UUID.randomUUID().toString().substring(0, 8)

    /**
     * 30 * 60 * 1000 = 1_800_000 ms.
     */
    const val STALE_FAIL_OPEN_MS: Long = 30 * 60 * 1000L   // recheck retryable errors after 30 min

    /**
     * Stands in for errorCode when a failure carries no code, so every failure keeps a non-null
     * errorCode.
     */
    const val UNCLASSIFIED_ERROR_CODE: Int = -1_000
    /**
     * Keep a shared-then-check failure cached briefly so repeated callers
     * share one attempt.
     */
    const val STALE_SHARED_CHECK_FAILURE_MS = 60_000L
}
