package com.norvibex.lanvodex.phoneauth

import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Typed cold-signup funnel recorder.
 *
 * Every event this type emits carries the funnel's [flowId]; request
 * events also carry a per-action counter (`attempts`).
 *
 * `completed` is exactly-once per flow; the fire-once gate is
 * [didComplete], which round-trips through [toSavedState] /
 * [fromSavedState] so it survives backgrounding.
 */
class PhoneAuthFunnel(
    private val tracker: PhoneAuthAnalyticsTracker =
        FirebasePhoneAuthAnalyticsTracker(),
    val flowId: String = UUID.randomUUID().toString().lowercase(Locale.ROOT),
    attempts: Map<String, Int> = emptyMap(),
    didComplete: Boolean = false,
) {
    /** Mutable backing store for per-action counters. */
    private val requestCounts: MutableMap<String, Int> = attempts.toMutableMap()

    /** Whether a terminal exit has been recorded. Persisted + restored. */
    var didComplete: Boolean = didComplete
        /**
         * Set to true only by completed(), and reset only by step() going from signed_in to
         * number.
         */
        private set

    /**
     * A wizard advance. Going from `signed_in` back to `number` resets
     * [didComplete].
     */
    fun step(
        at: String,
        previous: String?,
        reason: PhoneAuthMessageReason? = null,
    ) {
        // Only this exact transition re-arms completion. Re-entering number from any other step
        // keeps the gate closed.
        if (at == "number" &&
            previous == "signed_in"
        ) {
            didComplete = false
        }
        track(
            PhoneAuthFunnelEvents.STEP,
            props(
                PhoneAuthFunnelKeys.AT_STEP to at,
                PhoneAuthFunnelKeys.PREVIOUS_STEP to previous,
                PhoneAuthFunnelKeys.REASON to reason?.wire,
            ),
        )
    }

    /** A request decision. Increments the per-action counter. */
    fun request(
        action: PhoneAuthAction,
        outcome: PhoneAuthOutcome,
        countryCode: String? = null,
        count: Int? = null,
    ) {
        // The first request for an action reports 1. Restored counts carry on, so two saved
        // verifies make the next one report 3.
        val attempts = (requestCounts[action.wire] ?: 0) + 1
        requestCounts[action.wire] = attempts
        track(
            PhoneAuthFunnelEvents.REQUEST,
            props(
                PhoneAuthFunnelKeys.ACTION to action.wire,
                PhoneAuthFunnelKeys.OUTCOME to outcome.wire,
                PhoneAuthFunnelKeys.ATTEMPTS to attempts.toString(),
                PhoneAuthFunnelKeys.COUNTRY_CODE to
                    PhoneAuthAnalytics.sanitizeCountryCode(countryCode),
                PhoneAuthFunnelKeys.COUNT to count?.toString(),
            ),
        )
    }

    /**
     * Successful cold-signup. Emitted exactly once per flow; a repeat
     * call no-ops (returns `false`). Returns `true` on the call that wrote.
     */
    fun completed(
        route: PhoneAuthRoute,
        countryCode: String? = null,
        profilePicture: Boolean? = null,
    ): Boolean {
        // The gate is set before tracking, so a throwing tracker still leaves this flow completed.
        if (didComplete) return false
        didComplete = true
        // Number of verify requests made in this flow.
        val attempts = requestCounts[PhoneAuthAction.VERIFY.wire] ?: 0
        // attempts is 0 when no verify request was counted in this flow.
        track(
            PhoneAuthFunnelEvents.COMPLETED,
            props(
                PhoneAuthFunnelKeys.ROUTE to route.wire,
                PhoneAuthFunnelKeys.ATTEMPTS to attempts.toString(),
                PhoneAuthFunnelKeys.COUNTRY_CODE to
                    PhoneAuthAnalytics.sanitizeCountryCode(countryCode),
                PhoneAuthFunnelKeys.PROFILE_PICTURE to
                    profilePicture?.let {
                        // A null profilePicture leaves the key out of the event entirely.
                        if (it) PhoneAuthFunnelValues.PICTURE_SET
                        else PhoneAuthFunnelValues.PICTURE_SKIPPED
                    },
            ),
        )
        return true
    }

    /** The help affordance was tapped. */
    fun helpTapped(at: String) {
        track(
            PhoneAuthFunnelEvents.HELP_TAPPED,
            props(PhoneAuthFunnelKeys.AT_STEP to at),
        )
    }

    /** The forgot-password link was followed. */
    fun forgotPassword(at: String) {
        track(
            PhoneAuthFunnelEvents.FORGOT_PASSWORD,
            props(PhoneAuthFunnelKeys.AT_STEP to at),
        )
    }

    /**
     * The user's answer to one of the system permission dialogs,
     * emitted under the permission's own event name without a flow id.
     */
    fun permissionDecided(permission: PhoneAuthPermission, allowed: Boolean) {
        // This when has no else branch, so a new PhoneAuthPermission value will not compile until
        // it is mapped here.
        val eventName = when (permission) {
            PhoneAuthPermission.CONTACTS -> "onboard_read_contacts_dialog"
            PhoneAuthPermission.NOTIFICATIONS -> "onboard_notification_post_dialog"
            PhoneAuthPermission.MICROPHONE -> "onboard_audio_dialog"
            PhoneAuthPermission.PHONE -> "chat_list_read_phone_state_dialog"
        }
        // This bypasses track(), so no flow_id is attached.
        tracker.track(
            eventName,
            JSONObject().put(
                "choice",
                if (allowed) "ok"
                else "cancel",
            ),
        )
    }

    /** Restorable snapshot — the SavedStateHandle value. */
    fun toSavedState(): String =
        JSONObject()
            .put(PhoneAuthFunnelKeys.FLOW_ID, flowId)
            .put(SAVED_DID_COMPLETE, didComplete)
            .put(
                PhoneAuthFunnelKeys.ATTEMPTS,
                JSONObject(requestCounts.toMap()),
            )
            .toString()

    private fun track(eventName: String, params: JSONObject) {
        // flow_id is added last and overwrites any same-named key already in params.
        params.put(PhoneAuthFunnelKeys.FLOW_ID, flowId)
        tracker.track(eventName, params)
    }

    private fun props(vararg pairs: Pair<String, String?>): JSONObject {
        val params = JSONObject()
        for ((key, value) in pairs) {
            // Null values are left out rather than written as JSON null.
            if (value != null) params.put(key, value)
        }
        return params
    }

    companion object {
        /**
         * SAVED_FLOW_ID and SAVED_ATTEMPTS must keep the same strings as the PhoneAuthFunnelKeys
         * constants that toSavedState writes, or restore loses the flow.
         */
        private const val SAVED_FLOW_ID = "flow_id"
        private const val SAVED_DID_COMPLETE = "did_complete"
        private const val SAVED_ATTEMPTS = "attempts"

        /**
         * Rebuild a funnel from [toSavedState]. Returns a fresh funnel
         * when [saved] is null/blank/corrupt — losing the flow id
         * degrades gracefully rather than crashing the host.
         */
        fun fromSavedState(
            saved: String?,
            tracker: PhoneAuthAnalyticsTracker =
                FirebasePhoneAuthAnalyticsTracker(),
        ): PhoneAuthFunnel {
            if (saved == null) return PhoneAuthFunnel(tracker)
            // Blank or corrupt text makes JSONObject throw, which yields a fresh funnel with a new
            // flowId.
            val obj = runCatching { JSONObject(saved) }.getOrNull()
                ?: return PhoneAuthFunnel(tracker)
            // Without a flow id, the saved counts and completion gate are discarded along with it.
            val id = obj.optString(SAVED_FLOW_ID)
                .takeIf { it.isNotEmpty() } ?: return PhoneAuthFunnel(tracker)
            val attempts = mutableMapOf<String, Int>()
            obj.optJSONObject(SAVED_ATTEMPTS)?.let { counts ->
                for (key in counts.keys()) {
                    // A non-numeric saved count restores as 0.
                    attempts[key] = counts.optInt(key)
                }
            }
            return PhoneAuthFunnel(
                tracker = tracker,
                flowId = id,
                attempts = attempts,
                didComplete = obj.optBoolean(SAVED_DID_COMPLETE),
            )
        }
    }
}
