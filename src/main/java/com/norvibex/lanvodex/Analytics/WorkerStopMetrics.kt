/*
 * Builds and sends analytics events that describe background worker runs and stops. `report` and
 * `reportRun` read the worker's state on the calling thread and then hand a task to
 * `MPHelper.executeMpEvents`. That task gathers device and queue state, feeds it to
 * `buildStopProps` or `buildRunProps`, and tracks the result as "/worker_stopped" or
 * "/worker_run". Each probe helper turns its own failure into a sentinel ("unknown", -1 or false),
 * and the label functions map raw platform codes to fixed strings. Any exception that still
 * escapes inside the task goes to `ErrorReporter` and is not rethrown.
 */
package com.norvibex.lanvodex.Analytics

import android.app.usage.UsageStatsManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import androidx.work.ListenableWorker
import com.norvibex.lanvodex.MessageControl.PostMessageDropbox
import com.norvibex.lanvodex.Network.NetworkUpload.UploadService
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import org.json.JSONObject

/**
 * Reports background worker runs and stops as Mixpanel events.
 *
 * Two emit modes:
 *  - reportRun(...) : one /worker_run event for a worker run.
 *  - report(...)    : one /worker_stopped event for a stopped run, with reason / in-flight counts.
 *                     Same event name for every worker; the `worker` property tells them apart.
 *
 * Events are sent on the Mixpanel executor; failures are caught and reported.
 */
object WorkerStopMetrics {

    private val logger: RVLog = RVLog(WorkerStopMetrics::class.java.simpleName)

    /**
     * Label used when the stop reason cannot be read, either because the device is below API 31
     * (S) or because reading it threw.
     */
    const val REASON_UNAVAILABLE = "unavailable_pre_api31"

    /**
     * Stop-event emitter, without a pending-at-start count.
     */
    @JvmStatic
    fun report(worker: ListenableWorker, workerName: String) =
        report(worker, workerName, pendingAtStart = -1)

    /**
     * A negative `pendingAtStart`, such as the -1 passed by the two-argument overload, leaves
     * pending_at_start out of the payload.
     */
    @JvmStatic
    fun report(worker: ListenableWorker, workerName: String, pendingAtStart: Int) {
        // On releases older than API 31, and on any exception, the result is null, which
        // `stopReasonLabel` turns into `REASON_UNAVAILABLE`.
        val stopReason: Int? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try { worker.stopReason } catch (_: Exception) { null }
            } else null
        // Stop reason and run attempt are captured here, before the hand-off, so the task uses the
        // values from call time instead of reading the worker later.
        val runAttempt = worker.runAttemptCount

        // Everything in this block runs inside `MPHelper.executeMpEvents`, including the device
        // and queue probes, so those counts reflect the moment the task runs.
        MPHelper.executeMpEvents {
            try {
                // A null context makes the `!!` below throw, and the catch then passes that to
                // `ErrorReporter`, so no event is sent.
                val context = LanvodexApplication.getContext()
                val props = buildStopProps(
                    workerName = workerName,
                    reasonLabel = stopReasonLabel(stopReason),
                    runAttempt = runAttempt,
                    apiLevel = Build.VERSION.SDK_INT,
                    pendingUnsent = pendingUnsentCount(),
                    pendingResumableAudio = pendingResumableAudioCount(),
                    pendingMedia = UploadService.getPendingUploadTaskCount(),
                    standbyBucket = standbyBucket(context!!),
                    netTransport = netTransport(context),
                    netBwBucket = netBandwidthBucket(context),
                    charging = isCharging(context),
                    pendingAtStart = pendingAtStart
                )
                LanvodexApplication.getInstance().trackMixPanelEvent("/worker_stopped", props)
            } catch (t: Exception) {
                ErrorReporter.report(t)
            }
        }
    }

    /**
     * Run-event emitter.
     */
    @JvmStatic
    fun reportRun(worker: ListenableWorker, workerName: String, pendingAtStart: Int) {
        val runAttempt = worker.runAttemptCount
        MPHelper.executeMpEvents {
            try {
                val context = LanvodexApplication.getContext()
                // The run payload has the same keys as the stop payload except stop reason, queue
                // counts, bandwidth and charging.
                val props = buildRunProps(
                    workerName = workerName,
                    runAttempt = runAttempt,
                    apiLevel = Build.VERSION.SDK_INT,
                    standbyBucket = standbyBucket(context!!),
                    netTransport = netTransport(context),
                    pendingAtStart = pendingAtStart
                )
                LanvodexApplication.getInstance().trackMixPanelEvent("/worker_run", props)
            } catch (t: Exception) {
                ErrorReporter.report(t)
            }
        }
    }

    /**
     * -1 marks a failed read, which keeps it distinct from a real count of 0.
     */
    private fun pendingUnsentCount(): Int = try {
        PostMessageDropbox.getInstance().unsentCountForUserMessages
    } catch (_: Exception) { -1 }

    /**
     * A null ID list counts as 0 pending, while an exception gives -1, so the payload can tell the
     * two apart.
     */
    private fun pendingResumableAudioCount(): Int = try {
        PostMessageDropbox.getInstance().listOfResumableMessageIDs?.size ?: 0
    } catch (_: Exception) { -1 }

    /**
     * `appStandbyBucket` exists only from API 28 (P), so below that a fixed label is returned
     * without querying.
     */
    private fun standbyBucket(context: Context): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return "unavailable_pre_api28"
        return try {
            val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            standbyBucketLabel(usm.appStandbyBucket)
        } catch (_: Exception) { "unknown" }
    }

    @Suppress("DEPRECATION")
    private fun netTransport(context: Context): String {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network, or no capabilities for it, gives "none"; that is kept apart from
            // "unknown", which means an exception.
            val net = cm.activeNetwork ?: return "none"
            val caps = cm.getNetworkCapabilities(net) ?: return "none"
            // The checks run in order, so a network that reports both Wi-Fi and cellular transport
            // is labelled "wifi".
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        } catch (_: Exception) { "unknown" }
    }

    @Suppress("DEPRECATION")
    private fun netBandwidthBucket(context: Context): String {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            // When there is no network or no capabilities, the value is -1, which
            // `bandwidthBucketLabel` maps to "unknown".
            val kbps = caps?.linkDownstreamBandwidthKbps ?: -1
            bandwidthBucketLabel(kbps)
        } catch (_: Exception) { "unknown" }
    }

    private fun isCharging(context: Context): Boolean {
        return try {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            // A failure reports false, which looks the same as not charging.
            bm.isCharging
        } catch (_: Exception) { false }
    }

    /**
     * Map an Integer stop-reason code (worker / job stop reasons) to a stable, low-cardinality label.
     * Boundary case: null (pre-API-31 or exception) maps to REASON_UNAVAILABLE.
     */
    @JvmStatic
    fun stopReasonLabel(code: Int?): String = when (code) {
        // Codes not listed here keep their number, so 20 becomes "unrecognized_20" instead of
        // being folded into a shared label.
        null -> REASON_UNAVAILABLE
        1 -> "cancelled_by_app"
        2 -> "preempt"
        3 -> "timeout"
        4 -> "device_state"
        5 -> "constraint_battery_not_low"
        6 -> "constraint_charging"
        7 -> "constraint_connectivity"
        8 -> "constraint_device_idle"
        9 -> "constraint_storage_not_low"
        10 -> "quota"
        11 -> "background_restriction"
        12 -> "app_standby"
        13 -> "user"
        14 -> "system_processing"
        15 -> "estimated_app_launch_time_changed"
        -256 -> "not_stopped"
        -512 -> "unknown"
        else -> "unrecognized_$code"
    }

    @JvmStatic
    fun standbyBucketLabel(bucket: Int): String = when (bucket) {
        // Any bucket value not matched here becomes "other_" followed by the raw number, for
        // example "other_7".
        UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "active"
        UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "working_set"
        UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "frequent"
        UsageStatsManager.STANDBY_BUCKET_RARE -> "rare"
        UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> "restricted"
        else -> "other_$bucket"
    }

    @JvmStatic
    fun bandwidthBucketLabel(kbps: Int): String = when {
        // Boundaries: 999 gives "lt_1mbps", 1000 and 5000 give "1_5mbps", and 5001 gives
        // "gt_5mbps". Zero or below, including the -1 sentinel, gives "unknown".
        kbps <= 0 -> "unknown"
        kbps < 1_000 -> "lt_1mbps"
        kbps <= 5_000 -> "1_5mbps"
        else -> "gt_5mbps"
    }

    /**
     * Build the /worker_stopped payload as a pure function of its inputs.
     * A negative pendingAtStart is omitted from the payload.
     */
    @JvmStatic
    internal fun buildStopProps(
        workerName: String,
        reasonLabel: String,
        runAttempt: Int,
        apiLevel: Int,
        pendingUnsent: Int,
        pendingResumableAudio: Int,
        pendingMedia: Int,
        standbyBucket: String,
        netTransport: String,
        netBwBucket: String,
        charging: Boolean,
        pendingAtStart: Int
    ): JSONObject {
        // `putOpt` skips only null keys or values, and every value here is non-null, so all eleven
        // keys are always written.
        val props = JSONObject()
            .putOpt("worker", workerName)
            .putOpt("stop_reason", reasonLabel)
            .putOpt("run_attempt", runAttempt)
            .putOpt("api_level", apiLevel)
            .putOpt("pending_unsent", pendingUnsent)
            .putOpt("pending_resumable_audio", pendingResumableAudio)
            .putOpt("pending_media", pendingMedia)
            .putOpt("standby_bucket", standbyBucket)
            .putOpt("net_transport", netTransport)
            .putOpt("net_bw_bucket", netBwBucket)
            .putOpt("charging", charging)
        // Zero still counts, so `pendingAtStart` 0 sends "pending_at_start":0, while -1 leaves the
        // key absent.
        if (pendingAtStart >= 0) props.putOpt("pending_at_start", pendingAtStart)
        return props
    }

    /**
     * Build the /worker_run payload as a pure function of its inputs.
     * A negative pendingAtStart is omitted from the payload.
     */
    @JvmStatic
    internal fun buildRunProps(
        workerName: String,
        runAttempt: Int,
        apiLevel: Int,
        standbyBucket: String,
        netTransport: String,
        pendingAtStart: Int
    ): JSONObject {
        val props = JSONObject()
            .putOpt("worker", workerName)
            .putOpt("run_attempt", runAttempt)
            .putOpt("api_level", apiLevel)
            .putOpt("standby_bucket", standbyBucket)
            .putOpt("net_transport", netTransport)
        if (pendingAtStart >= 0) props.putOpt("pending_at_start", pendingAtStart)
        return props
    }
}
