/*
 * Keeps the debug panel's test number, test code and apply-session flag in a private preferences
 * file, opened lazily on first use. load reads all three into one Snapshot, falling back to empty
 * strings and false. Each setter writes a single key, so saving one field leaves the other two
 * unchanged. Every method is marked for worker threads.
 */
package com.norvibex.lanvodex.phoneauth.debug

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.WorkerThread
import androidx.compose.runtime.internal.StabilityInferred

/**
 * Persisted inputs for the debug panel, kept in their own preferences file.
 */
class PhoneAuthDebugPrefs(context: Context) {

    /**
     * Holding the application context rather than the one passed in keeps an Activity from being
     * retained by this object.
     */
    private val appContext = context.applicationContext

    private val prefs: SharedPreferences by lazy {
        appContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    data class Snapshot(
        val testNumber: String,
        val testCode: String,
        val applySession: Boolean,
    )

    /**
     * The elvis fallback covers a key that reads back as null; missing keys already get the
     * defaults passed to getString.
     */
    @WorkerThread
    fun load(): Snapshot = Snapshot(
        testNumber = prefs.getString(KEY_TEST_NUMBER, "") ?: "",
        testCode = prefs.getString(KEY_TEST_CODE, "") ?: "",
        applySession = prefs.getBoolean(KEY_APPLY_SESSION, false),
    )

    @WorkerThread
    fun setTestNumber(value: String) {
        /**
         * Input is trimmed before saving, so " 5550100 " is stored as "5550100"; apply updates
         * memory at once and writes the file in the background.
         */
        prefs.edit().putString(KEY_TEST_NUMBER, value.trim()).apply()
    }

    @WorkerThread
    fun setTestCode(value: String) {
        // Trimmed the same way as the test number.
        prefs.edit().putString(KEY_TEST_CODE, value.trim()).apply()
    }

    @WorkerThread
    fun setApplySession(applySession: Boolean) {
        prefs.edit().putBoolean(KEY_APPLY_SESSION, applySession).apply()
    }

    companion object {
        const val NAME = "phone_auth_debug"
        const val KEY_TEST_NUMBER = "test_number"
        const val KEY_TEST_CODE = "test_code"
        const val KEY_APPLY_SESSION = "apply_session"
    }
}
