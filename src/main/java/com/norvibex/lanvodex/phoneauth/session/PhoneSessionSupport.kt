package com.norvibex.lanvodex.phoneauth.session

import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.phoneauth.PhoneAuthLog
import org.json.JSONObject

/**
 * Owns the phone-session bookkeeping shared by sign-in and session renewal:
 *  - The `login_method` shared-preference flag.
 *  - Committing the `refresh_token` / `refresh_token_expires_at` returned by
 *    `3/cs/phone/verify` and `3/cs/phone/refresh` to the token store.
 *  - Handing the results to the [PhoneSessionMachine] and restarting the
 *    session when the machine is offline.
 *
 * @param writePref  defaults to writing into the app preferences, if any.
 * @param deviceIdProvider  defaults to `Utils.getAndroidId()`.
 * @param report  defaults to `ErrorReporter.report`.
 */
class PhoneSessionSupport(
    storeProvider: () -> PhoneSessionTokenStore = { PhoneSessionTokenStores.current() },
    private val writePref: (key: String, value: String) -> Unit =
        { k, v -> LanvodexApplication.getInstance().preferences?.write(k, v) },
    private val deviceIdProvider: () -> String = { Utils.getAndroidId() },
    private val report: (Throwable) -> Unit = { ErrorReporter.report(it) }
) {

    constructor(
        store: PhoneSessionTokenStore,
        writePref: (key: String, value: String) -> Unit =
            { k, v -> LanvodexApplication.getInstance().preferences?.write(k, v) },
        deviceIdProvider: () -> String = { Utils.getAndroidId() },
        report: (Throwable) -> Unit = { ErrorReporter.report(it) }
    ) : this({ store }, writePref, deviceIdProvider, report)

    /**
     * The store may touch Android Keystore, so it's not created until it is
     * first used.
     */
    private val store: PhoneSessionTokenStore by lazy(storeProvider)

    /**
     * Serializes commits, clears and the work callers bracket with
     * [runUnderCommitLock].
     */
    private val commitLock = Any()

    // Java monitors are reentrant, so a block run here may itself call clear(), clearIfPresent()
    // or apply() without deadlocking.
    fun runUnderCommitLock(block: Runnable) = synchronized(commitLock) { block.run() }

    // rotate is true for renewal through 3/cs/phone/refresh and false for sign-in through
    // 3/cs/phone/verify. A payload without home_router fails before the store is read or written.
    fun apply(machine: PhoneSessionMachine, json: JSONObject, rotate: Boolean) {
        // The payload must carry a home_router block.
        val homeRouter = json.optJSONObject("home_router")
            ?: error("phone session payload has no home_router")
        // The whole apply runs under the commit lock, so the credentials are
        // saved before the session goes live.
        synchronized(commitLock) {
            // If commit throws, nothing has been saved or applied, so there is nothing to reset.
            val tokens = commit(json, rotate)
            try {
                goLive(machine, json, homeRouter, rotate, tokens)
            } catch (t: Throwable) {
                // Only sign-in wipes the just-saved credentials. On renewal the freshly committed
                // record stays in the store.
                if (!rotate) {
                    // Sign-in failure after commit: reset the credentials.
                    PhoneAuthLog.e(
                        "session", "sign_in_reset", "type=${t.javaClass.simpleName}")
                    machine.resetCredentials()
                }
                // Renewal keeps its prior credentials; either way the caller
                // handles the failure.
                throw t
            }
        }
    }

    private fun goLive(
        machine: PhoneSessionMachine,
        payload: JSONObject,
        homeRouter: JSONObject,
        rotate: Boolean,
        tokens: PhoneSessionTokens
    ) {
        val userId = tokens.userId
        val loginPhone = tokens.phoneE164
        // An empty reason means a refresh token was minted. A non-empty one is logged and
        // reported, but the session still goes live.
        val mintRefreshSkippedReason = payload.optString("mint_refresh_skipped_reason", "")
        if (mintRefreshSkippedReason.isNotEmpty()) {
            PhoneAuthLog.e(
                "session", "no_refresh_token", "reason=$mintRefreshSkippedReason rotate=$rotate")
            report(
                IllegalStateException("phone session minted without refresh token: $mintRefreshSkippedReason"))
        }

        // When the home_router block carries a secure sub-block, that
        // sub-block becomes the payload's home_router.
        homeRouter.optJSONObject(SECURE_KEY)?.let {
            // This edits the caller's JSONObject in place. The caller sees the swapped home_router
            // and any added user_id after apply returns.
            payload.put("home_router", it)
        }
        // tokens.userId is never empty here, because commit throws on an empty user_id.
        if (payload.optString("user_id", "").isEmpty() && userId.isNotEmpty()) {
            payload.put("user_id", userId)
        }
        // Same results parsing for both paths; only the endpoint name differs.
        machine.parsePhoneAuthResults(
            if (rotate) "3/cs/phone/refresh" else "3/cs/phone/verify", payload)

        // Only kick the connection when the app was considered offline, so a
        // running session isn't cycled.
        val kicked = machine.isOffline()
        // Checked after parsing the results, so the session starts with the new credentials in
        // place.
        if (kicked) {
            machine.requestStartSession()
        }
        PhoneAuthLog.i(
            "session",
            "applied",
            "rotate=$rotate user=${PhoneAuthLog.hash(userId)} " +
                "phone=${PhoneAuthLog.hash(loginPhone)} offline=$kicked " +
                "hasToken=${tokens.refreshToken.isNotEmpty()}")
    }

    /** Save the credentials from [payload], falling back to the stored record where fields are missing. */
    private fun commit(payload: JSONObject, rotate: Boolean): PhoneSessionTokens {
        // A renewal with no stored record throws PhoneSessionSupersededException before anything
        // is saved.
        val prior = store.load()
        if (rotate && prior == null) {
            throw PhoneSessionSupersededException()
        }
        // On rotation the stored device_id is kept when it is set.
        val effectiveDeviceId =
            when {
                // If the stored deviceId is "", renewal falls back to the current Android id, the
                // same as sign-in.
                rotate && prior != null -> prior.deviceId.ifEmpty { deviceIdProvider() }
                else -> deviceIdProvider()
            }
        // A missing user_id falls back to the stored one.
        val userId = payload.optString("user_id", "").ifEmpty { prior?.userId ?: "" }
        // Thrown before save, so the stored record is left unchanged.
        if (userId.isEmpty()) {
            throw IllegalStateException("phone session payload has no user_id")
        }
        val phoneE164 = payload.optString("login_phone", "").ifEmpty { prior?.phoneE164 ?: "" }
        // The prior token is kept only on rotation, when the response token is empty and the
        // stored one isn't. On sign-in an empty token is saved as empty.
        val keptPrevious = rotate &&
            payload.optString("refresh_token", "").isEmpty() &&
            prior != null &&
            prior.refreshToken.isNotEmpty()
        val refreshToken =
            when {
                keptPrevious -> prior!!.refreshToken
                else -> payload.optString("refresh_token", "")
            }
        // The expiry follows the token's source, so a kept token never gets paired with a new
        // expiry.
        val refreshTokenExpiresAt =
            when {
                keptPrevious -> prior!!.refreshTokenExpiresAt
                else -> payload.optString("refresh_token_expires_at", "")
            }
        if (keptPrevious) {
            PhoneAuthLog.e(
                "session", "rotation_without_token", "kept_prior=true")
            report(
                IllegalStateException(
                    "phone refresh rotation returned no refresh_token; prior token kept"))
        }
        val committed = PhoneSessionTokens(
            refreshToken = refreshToken,
            refreshTokenExpiresAt = refreshTokenExpiresAt,
            deviceId = effectiveDeviceId,
            phoneE164 = phoneE164,
            userId = userId)
        // If save throws, login_method isn't written.
        store.save(committed)
        writePref("login_method", "phone")
        return committed
    }

    /**
     * Stamp the stored device_id over a payload's. No-op when there's no
     * stored record or its device_id is empty.
     */
    fun overrideDeviceId(body: JSONObject) {
        store.load()?.deviceId?. takeIf { it.isNotEmpty() }?.let { body.put("device_id", it) }
    }

    /**
     * Schedule the next session renewal after [backoffSeconds] seconds
     * (at least one).
     */
    fun retryLater(machine: PhoneSessionMachine, backoffSeconds: Int) {
        // Both 0 and -5 give 1000 ms, and 30 gives 30000 ms. The Int is coerced first, then
        // multiplied as Long.
        machine.scheduleSessionRenew(backoffSeconds.coerceAtLeast(1) * 1000L)
    }

    /** Whether the store holds a phone-session record. */
    fun hasPhoneRecord(): Boolean = store.hasRecord()

    /** Drop the phone-session record, under the commit lock. */
    fun clear() = synchronized(commitLock) { store.clear() }

    /**
     * Clear the record only if one exists. Returns whether a record was
     * present and cleared.
     */
    fun clearIfPresent(): Boolean = synchronized(commitLock) {
        // The check and the clear share the lock, so no locked commit can slip in between them.
        if (store.hasRecord()) {
            store.clear()
            true
        } else {
            false
        }
    }

    private companion object {
        /** Key of the secure sub-block inside a home_router block. */
        const val SECURE_KEY = "secure"
    }
}
