/*
 * Assembles a feedback email payload on a background dispatcher from four parts: the user's form
 * text, device, account and app details from buildAppInfoString, a logcat dump written into the
 * external cache directory, and a compressed app log from RVLog. All gathering runs in one try
 * block. If a step fails, the body and file list keep whatever was appended before it. The subject
 * and recipient are still filled in afterwards. The companion helpers hold no state of their own
 * and only read the app, session and connectivity singletons.
 */
package com.norvibex.lanvodex.Settings

import android.os.Build

import com.norvibex.lanvodex.BuildConfig
import com.norvibex.lanvodex.Network.ConnectivityListener
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils

import java.io.File
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DefaultFeedbackRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : FeedbackRepository {

    /**
     * Runs on the injected dispatcher, IO by default, because logcat runs as a child process and
     * waitFor blocks until it exits.
     */
    override suspend fun prepareFeedback(formString: String): FeedbackPayload = withContext(io) {
        val logFiles = ArrayList<String>()
        val emailBody = StringBuilder()
        try {
            emailBody.append(formString).append("\n\n")
            emailBody.append(buildAppInfoString()).append("\n\n")

            val cacheDir = LanvodexApplication.getContext().externalCacheDir
            // externalCacheDir can be null, for example when external storage is unavailable; then
            // no logcat file is made and only the compressed log is attached.
            if (cacheDir != null) {
                val logcatFile = openLogcatFileForWriting(cacheDir)
                try {
                    // Have logcat write into a file that is attached to the feedback.
                    val logFilePath = logcatFile.absolutePath
                    // The path is listed before logcat runs, so if exec or waitFor throws, the
                    // path stays in the list even though the file may not have been written.
                    logFiles.add(logFilePath)
                    // The -d flag dumps the current buffer and exits instead of streaming, which
                    // lets waitFor return; -f sends the output to the file.
                    Runtime.getRuntime().exec("logcat -d -f $logFilePath").waitFor()
                } catch (e: Exception) { }
            }

            // Still runs after a logcat failure, because the inner handler catches that; an
            // exception here only skips adding the compressed file.
            val compressedFile = RVLog.prepareCompressedLogFile()
            logFiles.add(compressedFile)
        } catch (e: Exception) { }

        // Locale.US keeps the %d rendering of the version code independent of the device locale.
        val emailSubject = String.format(
            Locale.US,
            "*** PLEASE DO NOT CHANGE *** Lanvodex :  Version Code <%d> , VersionName <%s>",
            BuildConfig.VERSION_CODE,
            "5.3.12.23230",
        )

        FeedbackPayload(
            logFiles,
            emailBody.toString(),
            emailSubject,
            LOG_DESTINATION_EMAIL_ADDRESS,
        )
    }

    companion object {
        @JvmField
        internal val LOG_DESTINATION_EMAIL_ADDRESS = "feedback@mail.example"

        // Device, account and app details appended to the feedback body.
        internal fun buildAppInfoString(): String {
            val app = LanvodexApplication.getInstance()
            val androidVersion = "Android version : ${Build.VERSION.RELEASE}"
            val locale = "Locale : ${Locale.getDefault()}"
            val timezone = "Timezone : ${TimeZone.getDefault().displayName}"
            val networkType = "Network type : ${ConnectivityListener.getInstance().lastKnownNetworkType}"
            val deviceType = "Device type=${Build.DEVICE} ${Build.MODEL}"
            val osArch = "OS.ARCH : ${System.getProperty("os.arch")}"
            val carrier = "Carrier : ${Utils.getMyNetworkOperatorName()}"

            // Declared without a value and assigned exactly once in each branch below, which
            // Kotlin allows for a val.
            val serial: String
            // Only business users get a business ID, and a stored empty string ends up treated the
            // same as no ID by the check at the end.
            val businessId = if (app.isBusinessUser) {
                val saved = app.preferences.read("business_id", "")
                serial = "Serial : 8uS1NEss"
                saved
            } else {
                serial = "Serial : " + (if (app.isLanvodexPro) "pR0FF35ti0n4L" else "PHR33451N833R")
                null
            }

            val username = "Username : ${SessionManager.getInstance().userId}"
            val installId = "Install Id : ${Utils.getInstallId()}"
            val deviceId = "Device Id :${Utils.getAndroidId()}"

            val info = carrier + "\n" + androidVersion + "\nLanvodex version : 5.3.12.23230\n" + locale + "\n" +
                deviceType + "\nSystem : Android\n" + osArch + "\nlanvodex\n" + username + "\n" + timezone + "\n" +
                networkType + "\n" + installId + "\n" + deviceId + "\n" + serial

            // The Business ID line is appended only when the ID is non-null and non-empty, so
            // consumer users never get it.
            return if (businessId.isNullOrEmpty()) info
            else info + "\nBusiness ID: " + businessId
        }

        // Uses a timestamped file name in the cache dir, falling back to
        // LogCat.txt when that name is already taken.
        internal fun openLogcatFileForWriting(
            cacheDir: File,
        ): File {
            // The name carries the current millisecond, e.g. LogCat_1700000000123.txt; the shared
            // LogCat.txt name is used only if that exact file already exists.
            val candidate = File(cacheDir, "LogCat_" + Utils.getNowMillis() + ".txt")
            return if (candidate.exists()) {
                File(cacheDir, "LogCat.txt")
            } else {
                candidate
            }
        }
    }
}
