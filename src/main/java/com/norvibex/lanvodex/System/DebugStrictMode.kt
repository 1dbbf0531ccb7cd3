/*
 * Builds StrictMode thread and VM policies on top of whatever policies are already set, adding
 * each detection the running API level supports and logging every violation. When a Recorder is
 * passed and the device runs API 28 or later, violations also go to that Recorder on its own
 * executor. The Recorder collects them and writes them to a file as TSV after a short delay.
 */
package com.norvibex.lanvodex.System

import android.content.Context
import android.os.Build
import android.os.StrictMode
import android.os.strictmode.Violation

import androidx.annotation.RequiresApi

import com.norvibex.lanvodex.Utils.RVLog

import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

/**
 * Debug StrictMode thread and VM policies that log violations, with an optional
 * recorder that writes the collected violations to a TSV file.
 */
object DebugStrictMode {

    private val logger = RVLog("DebugStrictMode")
    private var recorder: Recorder? = null
    private const val DIR = "strictmode"
    private const val FLUSH_DELAY_MS = 2_000L

    @JvmStatic
    @Synchronized
    fun install(context: Context) = Unit

    private fun threadPolicy(r: Recorder?): StrictMode.ThreadPolicy {
        // Starting from getThreadPolicy() keeps the detections already in force and adds these to
        // them.
        val b = StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy())
            .detectDiskReads()
            .detectDiskWrites()
            .detectNetwork()
            .detectResourceMismatches()
            .penaltyLog()
        // API 26+: unbuffered I/O. API 34+: explicit GC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.detectUnbufferedIo()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) b.detectExplicitGc()
        // penaltyListener and Violation exist only from API 28, so below that, or with no
        // recorder, violations are only logged.
        if (r != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) addThreadListener(b, r)
        return b.build()
    }

    private fun vmPolicy(r: Recorder?): StrictMode.VmPolicy {
        val b = StrictMode.VmPolicy.Builder(StrictMode.getVmPolicy())
            .detectLeakedClosableObjects()
            .detectLeakedSqlLiteObjects()
            .detectLeakedRegistrationObjects()
            .detectActivityLeaks()
            .detectFileUriExposure()
            .detectCleartextNetwork()
            .penaltyLog()
        // Each version check matches the API level at which that detect method first appeared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.detectContentUriWithoutPermission()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) b.detectNonSdkApiUsage()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.detectUnsafeIntentLaunch().detectIncorrectContextUse()
        }
        if (r != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) addVmListener(b, r)
        return b.build()
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun addThreadListener(b: StrictMode.ThreadPolicy.Builder, r: Recorder) {
        // The listener runs on the recorder's single-thread executor, so record and flush always
        // run on the same thread and share flushScheduled without locking.
        b.penaltyListener(r.executor, StrictMode.OnThreadViolationListener { v -> r.record(v) })
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun addVmListener(b: StrictMode.VmPolicy.Builder, r: Recorder) {
        b.penaltyListener(r.executor, StrictMode.OnVmViolationListener { v -> r.record(v) })
    }

    private class Recorder(private val out: File) {
        // Violations are handled on a single daemon thread; writes are coalesced
        // behind a short delay.
        val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "DebugStrictMode").also { it.isDaemon = true }
        }
        private val log = StrictModeViolationLog()
        /**
         * Stays true from the first recorded violation until the scheduled flush starts. For
         * example, violations at 0 s and 1.5 s lead to one write at 2 s.
         */
        private var flushScheduled = false
        /**
         * Only the first write failure is logged, but later flushes still try to write.
         */
        private var writeFailed = false

        @RequiresApi(Build.VERSION_CODES.P)
        fun record(v: Violation) {
            log.record(v.javaClass.simpleName, v.stackTrace, v.cause?.stackTrace)
            if (!flushScheduled) {
                flushScheduled = true
                executor.schedule({ flush() }, FLUSH_DELAY_MS, TimeUnit.MILLISECONDS)
            }
        }

        // Write to a temp file and rename it over the target, so readers never see
        // a partially written file.
        private fun flush() {
            // Cleared before writing, so the next violation schedules a new flush even if this
            // write fails.
            flushScheduled = false
            val tmp = File(out.parentFile, out.name + ".tmp")
            try {
                out.parentFile?.mkdirs()
                // Each flush rewrites the whole file from log, with a header that carries the
                // process id and the API level.
                tmp.writeText(log.toTsv("pid=${android.os.Process.myPid()} api=${Build.VERSION.SDK_INT}"))
                // A false result from renameTo is turned into an IOException so it follows the
                // same logging path as other write errors.
                if (!tmp.renameTo(out)) throw IOException("rename to ${out.name} failed")
            } catch (e: IOException) {
                if (!writeFailed) logger.error("DebugStrictMode could not write ${out.name}: ${e.message}")
                writeFailed = true
            } catch (e: SecurityException) {
                if (!writeFailed) logger.error("DebugStrictMode could not write ${out.name}: ${e.message}")
                writeFailed = true
            }
        }
    }
}
