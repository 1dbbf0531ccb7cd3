package com.norvibex.lanvodex.billing

import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.Utils
import org.json.JSONObject

/**
 * Mixpanel telemetry for the Android age verification (Age Signals) flow.
 * Every event is sent directly, with no sampling.
 *
 * Every event carries userId and is passed through
 * Utils.addUserTypeToFirebaseEvents. Ages are reported only as coarse buckets,
 * never as the raw range.
 */
object AgeVerificationFirebaseEvents {

    /**
     * Collapse the provider's raw ageLower/ageUpper range into a coarse,
     * non-identifying bucket for reporting.
     */
    @JvmStatic
    fun ageBucket(ageLower: Int?, ageUpper: Int?): String {
        // Both bounds missing means no age data at all, which is reported as "none" rather than as
        // an unknown minor.
        if (ageLower == null && ageUpper == null) return "none"
        // A lower bound of 18 or more wins over any upper bound. For example, (18, null) and (21,
        // 40) both give "18_plus".
        if (ageLower != null && ageLower >= 18) return "18_plus"
        // Below 18, the upper bound alone picks the bucket. For example, (10, 14) gives "13_15",
        // (13, null) gives "under_18", and (16, 20) falls through to "under_18".
        return when {
            ageUpper == null -> "under_18"
            ageUpper <= 12 -> "0_12"
            ageUpper <= 15 -> "13_15"
            ageUpper <= 17 -> "16_17"
            else -> "under_18"
        }
    }

    /**
     * Emitted when a check starts. Pairs with [checkCompleted] for correlation.
     */
    fun checkStarted(source: String?, fromCache: Boolean) {
        track("age_signals_check_started") {
            it.putOpt("source", source)
            it.put("from_cache", fromCache)
        }
    }

    /**
     * Emitted when a check completes, whether it resolved from cache or not.
     *
     * [decision] is the app-level gate decision for this status, or null when
     * there is none; gate_decision is left out of the payload when it is null.
     */
    fun checkCompleted(
        result: AgeVerificationManager.AgeVerificationResult,
        attempts: Int,
        latencyMs: Long,
        fromCache: Boolean,
        decision: AgeGatePolicy.Decision? = null
    ) {
        track("age_signals_check_completed") {
            // False whenever an error code is present, even if the status would otherwise need
            // verification. So errored checks never count as in-jurisdiction.
            val inJurisdiction = result.errorCode == null &&
                result.status != AgeVerificationManager.AgeVerificationStatus.NOT_REQUIRED
            it.put("age_status", result.status.name)
            // putOpt leaves the key out when the value is null, so error-free checks carry no
            // error_code at all.
            it.putOpt("error_code", result.errorCode)
            // Coarse bucket only — raw ageLower/ageUpper stay out of telemetry.
            it.put("age_bucket", ageBucket(result.ageLower, result.ageUpper))
            it.put("attempts", attempts)
            it.put("latency_ms", latencyMs)
            it.put("from_cache", fromCache)
            it.put("in_jurisdiction", inJurisdiction)
            it.putOpt("age_signals_status", AgeSignalsMapper.accessStatusName(result.ageSignalsStatus))
            it.putOpt("age_range_source", AgeSignalsMapper.rangeSourceName(result.ageRangeSource))
            it.putOpt(
                "significant_change_status",
                AgeSignalsMapper.significantChangeName(result.significantChangeStatus)
            )
            // Gate decision plus the check id and failed step, for troubleshooting.
            it.putOpt("gate_decision", decision?.name)
            it.putOpt("check_id", result.checkId)
            it.putOpt("step", result.failedStep)
        }
    }

    fun error(
        errorCode: Int?,
        retryable: Boolean,
        attempt: Int,
        step: String? = null
    ) {
        track("age_signals_error") {
            it.putOpt("error_code", errorCode)
            it.put("retryable", retryable)
            it.put("attempt", attempt)
            it.putOpt("step", step)
        }
    }

    fun retry(
        errorCode: Int?,
        attempt: Int,
        backoffMs: Long,
        step: String? = null
    ) {
        track("age_signals_retry") {
            it.putOpt("error_code", errorCode)
            it.put("attempt", attempt)
            it.put("backoff_ms", backoffMs)
            it.putOpt("step", step)
        }
    }

    fun failOpen(errorCode: Int?, retryable: Boolean, attempts: Int) {
        track("age_signals_fail_open") {
            it.putOpt("error_code", errorCode)
            it.put("retryable", retryable)
            it.put("attempts", attempts)
        }
    }

    fun statusChanged(
        from: AgeVerificationManager.AgeVerificationStatus,
        to: AgeVerificationManager.AgeVerificationStatus
    ) {
        track("age_signals_status_changed") {
            it.put("from_status", from.name)
            it.put("to_status", to.name)
        }
    }

    fun backendUpload(
        status: AgeVerificationManager.AgeVerificationStatus,
        success: Boolean,
        httpCode: Int?
    ) {
        track("age_signals_backend_upload") {
            it.put("age_status", status.name)
            it.put("success", success)
            it.putOpt("http_code", httpCode)
        }
    }

    /** Supervised approval is pending for this result. */
    fun supervisedApprovalPending(result: AgeVerificationManager.AgeVerificationResult) {
        track("age_supervised_approval_pending") {
            signal(it, result)
        }
    }

    /** Supervised approval was denied for this result. */
    fun supervisedApprovalDenied(result: AgeVerificationManager.AgeVerificationResult) {
        track("age_supervised_approval_denied") {
            signal(it, result)
        }
    }

    /**
     * An app-level restriction is being enforced for [feature]. [snapshot]
     * carries the decision + config to report; null uses the live config.
     */
    fun restrictionEnforced(
        result: AgeVerificationManager.AgeVerificationResult?,
        feature: String,
        snapshot: GateSnapshot? = null
    ) {
        track("age_restriction_enforced") {
            signal(it, result, snapshot)
            it.put("feature", feature)
        }
    }

    /** The informational age-restriction dialog was actually presented. */
    fun restrictionDialogShown(
        result: AgeVerificationManager.AgeVerificationResult?,
        feature: String,
        snapshot: GateSnapshot? = null
    ) {
        track("age_restriction_dialog_shown") {
            signal(it, result, snapshot)
            it.put("feature", feature)
        }
    }

    /**
     * An app-level age gate blocked a protected action. [snapshot] carries the
     * decision + config from the blocking gate; null uses the live config.
     */
    fun blocked(
        feature: String,
        result: AgeVerificationManager.AgeVerificationResult?,
        plan: String? = null,
        snapshot: GateSnapshot? = null
    ) {
        // Unlisted features share the generic "age_blocked_setting" event. The concrete feature is
        // still in the payload.
        val event = blockedEventName(feature)
        track(event) {
            signal(it, result, snapshot)
            it.put("feature", feature)
            it.putOpt("plan", plan)
        }
    }

    /** Feature→event mapping for [blocked]. */
    @JvmStatic
    fun blockedEventName(feature: String): String = when (feature) {
        "privacy_mode" -> "age_blocked_privacy_mode"
        "show_my_contacts" -> "age_blocked_show_my_contacts"
        "purchase" -> "age_blocked_purchase"
        else -> "age_blocked_setting"
    }

    /**
     * An override let a protected action through. The reported snapshot is
     * [decision] with the live gate config.
     */
    fun overrideApplied(
        decision: AgeGatePolicy.Decision,
        result: AgeVerificationManager.AgeVerificationResult?,
        feature: String
    ) {
        track("age_gate_override_applied") {
            // The caller's decision is reported as given, not recomputed, paired with whatever
            // gate config is live at this moment.
            signal(it, result, GateSnapshot(decision, AgeVerificationManager.currentGateConfig()))
            it.put("feature", feature)
        }
    }

    @JvmStatic
    fun noticeShown(notice: String, result: AgeVerificationManager.AgeVerificationResult?) {
        track("age_gate_notice_shown") {
            signal(it, result)
            it.put("notice", notice)
        }
    }

    @JvmStatic
    fun noticeAction(notice: String, action: String, result: AgeVerificationManager.AgeVerificationResult?) {
        track("age_notice_action") {
            signal(it, result)
            it.put("notice", notice)
            it.put("action", action)
        }
    }

    fun restrictionLearnMoreTapped(
        result: AgeVerificationManager.AgeVerificationResult?,
        feature: String,
        snapshot: GateSnapshot? = null
    ) {
        track("age_restriction_learn_more_tapped") {
            signal(it, result, snapshot)
            it.put("feature", feature)
        }
    }

    /** Common low-cardinality age-gate signal dims (no PII, no provider payloads). */
    internal fun signal(
        p: JSONObject,
        result: AgeVerificationManager.AgeVerificationResult?,
        snapshot: GateSnapshot? = null
    ) {
        // A snapshot supplies both config and decision, so the reported pair matches what the gate
        // actually used, even if the live config changed since.
        val config = snapshot?.config ?: AgeVerificationManager.currentGateConfig()
        // Without a snapshot, the decision is derived from the same config read just above.
        // gate_mode and gate_decision therefore always describe one config.
        val decision = snapshot?.decision ?: AgeGatePolicy.decide(result, config)
        p.putOpt("age_status", result?.status?.name)
        p.putOpt("age_signals_status", AgeSignalsMapper.accessStatusName(result?.ageSignalsStatus))
        p.putOpt("age_range_source", AgeSignalsMapper.rangeSourceName(result?.ageRangeSource))
        p.putOpt(
            "significant_change_status",
            AgeSignalsMapper.significantChangeName(result?.significantChangeStatus)
        )
        p.putOpt("error_code", result?.errorCode)
        p.putOpt("step", result?.failedStep)
        // Bucket only — raw ageLower/ageUpper never reach telemetry.
        p.put("age_bucket", ageBucket(result?.ageLower, result?.ageUpper))
        p.putOpt("check_id", result?.checkId)
        // Unlike checkCompleted, gate_decision is always present here, because a decision is
        // always resolved above.
        p.put("gate_decision", decision.name)
        p.put("gate_mode", config.mode.wire)
        // Only the two override decisions produce an "override" value. Every other decision leaves
        // the key out.
        p.putOpt(
            "override",
            when (decision) {
                AgeGatePolicy.Decision.ALLOW_OVERRIDE_MODE_OFF -> "mode_off"
                AgeGatePolicy.Decision.ALLOW_OVERRIDE_USER_LIST -> "user_list"
                else -> null
            }
        )
    }

    /**
     * Field-building, userId and the send all run inside the try, so a failure anywhere is
     * reported instead of thrown into the UI or check flow.
     */
    private inline fun track(eventName: String, applyFields: (JSONObject) -> Unit) {
        try {
            val json = JSONObject()
            applyFields(json)
            // Added after applyFields, so it replaces any userId a field lambda set. It is omitted
            // when the session has no user id.
            json.putOpt("userId", SessionManager.getInstance().userId)
            LanvodexApplication.getInstance().trackMixPanelEvent(
                eventName,
                Utils.addUserTypeToFirebaseEvents(json)
            )
        } catch (exception: Exception) {
            ErrorReporter.report(exception)
        } catch (error: LinkageError) {
            ErrorReporter.report(error)
        }
    }

    /** A resolved gate decision + config the telemetry mirrors. */
    data class GateSnapshot(val decision: AgeGatePolicy.Decision, val config: AgeGateConfig) {
        companion object {
            /** Snapshot of the decision for [result] under the current gate config. */
            @JvmStatic
            fun now(result: AgeVerificationManager.AgeVerificationResult?): GateSnapshot {
                // Config is read once and used for both the decision and the snapshot, so the pair
                // stays consistent.
                val config = AgeVerificationManager.currentGateConfig()
                return GateSnapshot(AgeGatePolicy.decide(result, config), config)
            }
        }
    }
}
