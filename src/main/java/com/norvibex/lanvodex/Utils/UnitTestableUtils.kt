/*
 * Static helpers on the companion. Two convert between a timestamp string in seconds and a Long in
 * milliseconds. A third looks up a job's state through WorkManager, and a fourth reports a job's
 * status as an analytics event whose property names come from three mutable keys.
 */
package com.norvibex.lanvodex.Utils

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.common.util.concurrent.ListenableFuture
import com.norvibex.lanvodex.System.LanvodexApplication
import java.util.UUID
import org.json.JSONObject

public class UnitTestableUtils {

    public enum class JobTypes(val value: String) {
        ONE_TIME("one_time"),
        PERIODIC("periodic")
    }

    companion object {
        /**
         * Property names used by trackJobStatus; they are vars, so changing one renames that key
         * in every later event.
         */
        var firebaseEventInitiatorKey = "origin"
        var jobTypeKey = "job_type"
        var jobStatusKey = "job_status"
        /**
         * Parses seconds as a decimal string and scales to milliseconds, e.g. "1.5" gives 1500;
         * sub-millisecond fractions are truncated toward zero, and an unparseable string is logged
         * and yields 0.
         */
        public fun getHighWaterMarkFromIncomingMessage(incomingTsInMs: String, log: RVLog?): Long {
            var ts: Double = 0.0
            try {
                 ts = incomingTsInMs.toDouble()
            } catch (ex: NumberFormatException) {
                log?.error(UtilsTrace.printStackTrace(ex))
                 return 0
            }
            return (ts*1000).toLong()
        }

        public fun getHigherWaterMarkForOutgoingMessage(l: Long): String {
            return (l.toDouble()/1000).toString()
        }

        /**
         * Returns without blocking; the caller reads the WorkInfo from the future once WorkManager
         * resolves it.
         */
        public fun getJobResult(context: Context, jobId: UUID): ListenableFuture<WorkInfo> {
            return WorkManager.getInstance(context).getWorkInfoById(jobId)
        }

        public fun trackJobStatus(initiator: String, jobTypes: String, jobStatus: String) {
            val properties = JSONObject()
            try {
                properties.putOpt(firebaseEventInitiatorKey, initiator)
                properties.putOpt(jobTypeKey, jobTypes)
                properties.putOpt(jobStatusKey, jobStatus)
            } catch (ex: Exception) {

            }
            // The event name is fixed, so every status reported here is filed under the phone book
            // uploader job.
            LanvodexApplication.getInstance().trackMixPanelEvent("phone_book_uploader_job_status", properties)
        }
    }
}
