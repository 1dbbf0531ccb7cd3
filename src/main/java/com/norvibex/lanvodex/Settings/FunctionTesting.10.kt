package com.norvibex.lanvodex.Settings

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.loader.app.LoaderManager
import com.norvibex.lanvodex.ConversationDetailList.MessageTranscriptionLoader
import com.norvibex.lanvodex.Intents.AudioPlayerService
import com.norvibex.lanvodex.MessageControl.RecallOperationState
import com.norvibex.lanvodex.MessageControl.RecallOperationStateManager
import com.norvibex.lanvodex.Network.ConnectivityListener
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.NativeMessageObserver
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.billing.AgeSignalsTestScenarios.Scenario
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.contacts.ProfilesController
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FunctionTesting : AppCompatActivity(), NativeMessageObserver,
    LoaderManager.LoaderCallbacks<MessageTranscriptionLoader.TranscriptionResult> {

    /**
     * Runs checks for [com.norvibex.lanvodex.MessageControl.RecallOperationStateManager].
     * Tests state transitions, multi-message tracking, and MessageBroker notification.
     *
     * Results are logged and shown in a toast as PASS/FAIL lines.
     *
     * Expected:
     * - All state transitions work (IDLE → IN_PROGRESS → SUCCESS/FAILED → IN_PROGRESS)
     * - Multiple messages tracked independently
     * - isRecallInProgress() returns correct boolean
     * - Null messageId safe handling
     */
    fun testRecallMessageRedesign(view: View) {
        val log: RVLog = RVLog("RecallRedesignTest")
        val results: StringBuilder = StringBuilder()
        var passed = 0
        var failed = 0

        try {
            // Use a unique message ID per test run
            val mgr: RecallOperationStateManager = RecallOperationStateManager.getInstance()
            // The timestamp suffix keeps this run's ids apart from ids left in the shared manager
            // by earlier runs. Otherwise Test 1's IDLE default could be masked by leftover state.
            val msgId = "recall_test_" + System.currentTimeMillis()

            // Test 1: Default state is IDLE
            if (mgr.getRecallOperationState(msgId) == RecallOperationState.IDLE) {
                passed++
                results.append("PASS: Default state is IDLE\n")
                log.info("PASS: Default state is IDLE")
            } else {
                failed++
                results.append("FAIL: Default state is IDLE\n")
                log.error("FAIL: Default state is IDLE")
            }

            // Test 2: Set to IN_PROGRESS
            mgr.setRecallOperationState(msgId, RecallOperationState.IN_PROGRESS)
            if (mgr.getRecallOperationState(msgId) == RecallOperationState.IN_PROGRESS) {
                passed++
                results.append("PASS: State set to IN_PROGRESS\n")
                log.info("PASS: State set to IN_PROGRESS")
            } else {
                failed++
                results.append("FAIL: State set to IN_PROGRESS\n")
                log.error("FAIL: State set to IN_PROGRESS")
            }

            // Test 3: isRecallInProgress returns true
            if (mgr.isRecallInProgress(msgId)) {
                passed++
                results.append("PASS: isRecallInProgress returns true\n")
                log.info("PASS: isRecallInProgress returns true")
            } else {
                failed++
                results.append("FAIL: isRecallInProgress returns true\n")
                log.error("FAIL: isRecallInProgress returns true")
            }

            // Test 4: FAILED state
            mgr.setRecallOperationState(msgId, RecallOperationState.FAILED)
            if (mgr.getRecallOperationState(msgId) == RecallOperationState.FAILED) {
                passed++
                results.append("PASS: State set to FAILED\n")
                log.info("PASS: State set to FAILED")
            } else {
                failed++
                results.append("FAIL: State set to FAILED\n")
                log.error("FAIL: State set to FAILED")
            }

            // Test 5: isRecallInProgress false after FAILED
            if (!mgr.isRecallInProgress(msgId)) {
                passed++
                results.append("PASS: isRecallInProgress returns false after FAILED\n")
                log.info("PASS: isRecallInProgress returns false after FAILED")
            } else {
                failed++
                results.append("FAIL: isRecallInProgress returns false after FAILED\n")
                log.error("FAIL: isRecallInProgress returns false after FAILED")
            }

            // Test 6: Retry - FAILED → IN_PROGRESS
            mgr.setRecallOperationState(msgId, RecallOperationState.IN_PROGRESS)
            if (mgr.getRecallOperationState(msgId) == RecallOperationState.IN_PROGRESS) {
                passed++
                results.append("PASS: Retry: FAILED -> IN_PROGRESS\n")
                log.info("PASS: Retry: FAILED -> IN_PROGRESS")
            } else {
                failed++
                results.append("FAIL: Retry: FAILED -> IN_PROGRESS\n")
                log.error("FAIL: Retry: FAILED -> IN_PROGRESS")
            }

            // Test 7: Success path
            mgr.setRecallOperationState(msgId, RecallOperationState.SUCCESS)
            if (mgr.getRecallOperationState(msgId) == RecallOperationState.SUCCESS) {
                passed++
                results.append("PASS: State set to SUCCESS\n")
                log.info("PASS: State set to SUCCESS")
            } else {
                failed++
                results.append("FAIL: State set to SUCCESS\n")
                log.error("FAIL: State set to SUCCESS")
            }

            // Test 8: Clean up with IDLE
            mgr.setRecallOperationState(msgId, RecallOperationState.IDLE)
            if (mgr.getRecallOperationState(msgId) == RecallOperationState.IDLE) {
                passed++
                results.append("PASS: IDLE clears state\n")
                log.info("PASS: IDLE clears state")
            } else {
                failed++
                results.append("FAIL: IDLE clears state\n")
                log.error("FAIL: IDLE clears state")
            }

            // Test 9: Multiple concurrent messages tracked independently
            val msgId1 = "recall_multi_1_" + System.currentTimeMillis()
            // The different prefixes keep msgId1 and msgId2 distinct even when both timestamps
            // fall in the same millisecond.
            val msgId2 = "recall_multi_2_" + System.currentTimeMillis()
            mgr.setRecallOperationState(msgId1, RecallOperationState.IN_PROGRESS)
            mgr.setRecallOperationState(msgId2, RecallOperationState.FAILED)

            val stateMsg1 = mgr.getRecallOperationState(msgId1)
            val stateMsg2 = mgr.getRecallOperationState(msgId2)

            if (stateMsg1 == RecallOperationState.IN_PROGRESS) {
                passed++
                results.append("PASS: Multi-msg: msg1 IN_PROGRESS\n")
                log.info("PASS: Multi-msg: msg1 IN_PROGRESS")
            } else {
                failed++
                results.append("FAIL: Multi-msg: msg1 IN_PROGRESS\n")
                log.error("FAIL: Multi-msg: msg1 IN_PROGRESS")
            }

            if (stateMsg2 == RecallOperationState.FAILED) {
                passed++
                results.append("PASS: Multi-msg: msg2 FAILED\n")
                log.info("PASS: Multi-msg: msg2 FAILED")
            } else {
                failed++
                results.append("FAIL: Multi-msg: msg2 FAILED\n")
                log.error("FAIL: Multi-msg: msg2 FAILED")
            }

            // Clean up both messages
            mgr.setRecallOperationState(msgId1, RecallOperationState.IDLE)
            mgr.setRecallOperationState(msgId2, RecallOperationState.IDLE)

            // Test 10: Null messageId handling
            val nullState = mgr.getRecallOperationState(null)
            // This passes only if a null id is accepted and reads as IDLE. If it throws instead,
            // the catch records one failure and Test 11 is skipped.
            if (nullState == RecallOperationState.IDLE) {
                passed++
                results.append("PASS: Null messageId returns IDLE\n")
                log.info("PASS: Null messageId returns IDLE")
            } else {
                failed++
                results.append("FAIL: Null messageId returns IDLE\n")
                log.error("FAIL: Null messageId returns IDLE")
            }

            // Test 11: Verify MessageBroker notification fires (manual verification)
            // Use a third unique ID
            val notifMsgId = "recall_notif_test_" + System.currentTimeMillis()
            // Test 11 adds to neither counter. The notification can only be confirmed by reading
            // logcat.
            mgr.setRecallOperationState(notifMsgId, RecallOperationState.IN_PROGRESS)
            log.info("MessageBroker notification should have fired for $notifMsgId \u2014 check logcat")
            // Clean up
            mgr.setRecallOperationState(notifMsgId, RecallOperationState.IDLE)
        } catch (e: Exception) {
            // Any exception ends the run early. The remaining checks are neither passed nor failed
            // and only one failure is added, so a full run totals 11 (Tests 1–8, two for Test 9,
            // Test 10) and an aborted one can total fewer.
            failed++
            results.append("EXCEPTION: ").append(e.javaClass.simpleName).append(": ").append(e.message).append("\n")
            log.error("Test exception: " + e.javaClass.simpleName + ": " + e.message)
        }

        // Summary
        val summary = "Recall Redesign Test: $passed passed, $failed failed"
        log.info(summary)
        // Every per-check line is appended under the summary, so the toast can be long; hence
        // LENGTH_LONG.
        Toast.makeText(this, "$summary\n\n$results", Toast.LENGTH_LONG).show()
    }

    /**
     * ENG-7631: test suite for the UploadService crash fix.
     *
     * Runs the checks on a general background job; each result is logged under the
     * ENG7631 tag and forwarded to ErrorReporter.
     */
    fun testUploadServiceCrashFix(view: View) {
        val log: RVLog = RVLog("ENG7631")
        // The checks run off the main thread and append here, hence a copy-on-write list that can
        // be read while it is being written.
        val lines: CopyOnWriteArrayList<String> = CopyOnWriteArrayList<String>()
        // This toast is shown on the main thread before the checks start, since the checks
        // themselves run on a background job.
        Toast.makeText(this, "ENG-7631 Test Starting...\nWatch: adb logcat -s ENG7631", Toast.LENGTH_LONG).show()
        logTestLine(log, "ENG7631", "=== ENG-7631 TEST SUITE START ===")
        // The activity itself is passed in, so the background job holds a reference to it while it
        // runs.
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(Runnable { testUploadServiceCrashFixLambda64(lines, "ENG7631", this, log) })
    }

    /**
     * Every line goes to both RVLog and ErrorReporter, prefixed with the tag, so results show up
     * in logcat and in error reports.
     */
    private fun logTestLine(log: RVLog, tag: String, line: String?) {
        log.info(tag + " " + line)
        ErrorReporter.log(tag + " " + line)
    }

    private fun recordPass(lines: CopyOnWriteArrayList<String>, log: RVLog, tag: String, name: String) {
        // The stored line uses "PASS: " while the log line uses "PASS " with no colon; recordFail
        // and recordWarn follow the same split.
        lines.add("PASS: " + name)
        logTestLine(log, tag, "PASS " + name)
    }

    private fun recordFail(lines: CopyOnWriteArrayList<String>, log: RVLog, tag: String, name: String) {
        lines.add("FAIL: " + name)
        logTestLine(log, tag, "FAIL " + name)
    }

    private fun recordWarn(lines: CopyOnWriteArrayList<String>, log: RVLog, tag: String, name: String) {
        lines.add("WARN: " + name)
        logTestLine(log, tag, "WARN " + name)
    }

    /**
     * Cleanup: Abort all pending AudioPlayerService requests and restart ConnectivityListener.
     */
    fun cleanupAudioPlayerServiceTest(view: View) {
        val context: Context = this

        // 1. Abort all pending AudioPlayerService requests
        val abortIntent = Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_ABORT_ALL")
        // Step 1 sends the abort-all request to AudioPlayerService before the listener is
        // restarted in step 2.
        AudioPlayerService.Companion.startService(context, abortIntent)

        // 2. Restart ConnectivityListener
        ConnectivityListener.getInstance().startListening(context)
        Toast.makeText(context, "Cleanup: Aborted services + restarted ConnectivityListener", Toast.LENGTH_SHORT).show()
    }

    // ─── Age Signals Verification ──────────────────────────────────────────

    private fun runAgeVerificationTest(scenario: Scenario) {
        // The coroutine is launched on Main in lifecycleScope, so the result is shown on the UI
        // thread and the work is cancelled if the activity is destroyed first.
        lifecycleScope.launch(Dispatchers.Main) {
            val run = runAgeScenario(scenario, true)
            showAgeSignalsTestResult(
                "Age Verification: ${scenario.name}",
                describeAgeScenario(run)
            )
        }
    }

    /**
     * Each button handler maps to one Scenario. Handler names do not always match scenario names:
     * Verified runs SHARED_ADULT_TIER_C, Unknown runs VERIFICATION_REQUIRED, NotRequired runs
     * NOT_SHARED.
     */
    fun testAgeVerificationVerified(view: View) {
        runAgeVerificationTest(Scenario.SHARED_ADULT_TIER_C)
    }

    fun testAgeVerificationDeclared13_15(view: View) {
        runAgeVerificationTest(Scenario.SHARED_MINOR_TIER_A_13_15)
    }

    fun testAgeVerificationDeclared16_17(view: View) {
        runAgeVerificationTest(Scenario.SHARED_MINOR_TIER_A_16_17)
    }

    fun testAgeVerificationSupervised13_15(view: View) {
        runAgeVerificationTest(Scenario.SHARED_MINOR_TIER_B_13_15)
    }

    fun testAgeVerificationSupervised16_17(view: View) {
        runAgeVerificationTest(Scenario.SHARED_MINOR_TIER_B_16_17)
    }

    fun testAgeVerificationSupervisedApprovalPending(view: View) {
        runAgeVerificationTest(Scenario.APPROVAL_PENDING)
    }

    fun testAgeVerificationSupervisedApprovalDenied(view: View) {
        runAgeVerificationTest(Scenario.APPROVAL_DENIED)
    }

    /**
     * "Unknown" here maps to VERIFICATION_REQUIRED, not to a scenario of that name.
     */
    fun testAgeVerificationUnknown(view: View) {
        runAgeVerificationTest(Scenario.VERIFICATION_REQUIRED)
    }

    fun testAgeVerificationNotRequired(view: View) {
        runAgeVerificationTest(Scenario.NOT_SHARED)
    }

    fun testAgeVerificationErrorNetwork(view: View) {
        runAgeVerificationTest(Scenario.ERROR_NETWORK)
    }

    fun testAgeVerificationErrorPlayStoreNotFound(view: View) {
        runAgeVerificationTest(Scenario.ERROR_PLAY_STORE_NOT_FOUND)
    }

    fun testAgeVerificationErrorApiNotAvailable(view: View) {
        runAgeVerificationTest(Scenario.ERROR_API_NOT_AVAILABLE)
    }

    /**
     * The handler name says "not installed by Play" while the scenario is ERROR_APP_NOT_OWNED.
     */
    fun testAgeVerificationErrorAppNotInstalledByPlay(view: View) {
        runAgeVerificationTest(Scenario.ERROR_APP_NOT_OWNED)
    }

    fun testAgeVerificationErrorSdkVersionOutdated(view: View) {
        runAgeVerificationTest(Scenario.ERROR_SDK_VERSION_OUTDATED)
    }

    fun testAgeVerificationErrorInternal(view: View) {
        runAgeVerificationTest(Scenario.ERROR_INTERNAL)
    }

    /**
     * ENG-7759 diagnostic: checks whether the profile data-retrieval paths
     * match the current session userId.
     *
     * Checks:
     *   1. SessionManager.getUserId()         -- session user
     *   2. getMyProfile().getUserId()
     *   3. getProfileMap().get(userId).userId
     *   4. getMyProfileDoc()                   -- raw MISC-table JSON
     *
     * Output: SentryLogcatAdapter (logcat tag ENG7759_DIAG)
     * Toast summary: "OK" or "MISMATCH DETECTED"
     */
    fun testEng7759DiagnosticCheck(view: View) {
        // A missing session id becomes a non-null string so the equality checks below need no null
        // handling.
        val sessionUserId: String = SessionManager.getInstance().getUserId() ?: ""

        val myProfile: Profile? = ProfilesController.getInstance().getMyProfile()
        val profileById: Profile? = ProfilesController.getProfileMap().get(sessionUserId) as Profile?

        SentryLogcatAdapter.w("ENG7759_DIAG", "sessionUserId=" + sessionUserId)

        SentryLogcatAdapter.w(
            "ENG7759_DIAG",
            "getMyProfile().userId=" + (myProfile?.getUserId() ?: "NULL")
                    + " firstName=" + (myProfile?.getName() ?: "NULL")
                    + " lastName=" + (myProfile?.getLastName() ?: "NULL")
                    + " phone=" + (myProfile?.getPhone() ?: "NULL")
                    + " email=" + (myProfile?.getEmail() ?: "NULL")
        )

        SentryLogcatAdapter.w(
            "ENG7759_DIAG",
            "profileMap[sessionUserId].userId=" + (profileById?.getUserId() ?: "NULL")
                    + " firstName=" + (profileById?.getName() ?: "NULL")
                    + " lastName=" + (profileById?.getLastName() ?: "NULL")
        )

        // This is an identity check, not equals(). It is true only when both paths return the same
        // instance; two equal copies still log false.
        SentryLogcatAdapter.w("ENG7759_DIAG", "sameObjectRef=" + (myProfile === profileById))

        // A null profile makes its flag false, so a missing profile is reported as a mismatch
        // rather than passing.
        val getMyProfileMatches = myProfile != null && myProfile.getUserId() == sessionUserId
        val profileByIdMatches = profileById != null && profileById.getUserId() == sessionUserId
        SentryLogcatAdapter.w(
            "ENG7759_DIAG",
            "getMyProfile_matches_session=" + getMyProfileMatches + " profileMap_matches_session=" + profileByIdMatches
        )

        // The MISC-table values feed only their own log line. They never affect the OK/MISMATCH
        // verdict, so a read failure is logged and the check carries on.
        var miscUserId = ""
        var miscFirst = ""
        try {
            val doc = ProfilesController.getInstance().getMyProfileDoc()
            // A null doc, a missing "profile" object and a missing key all collapse to "".
            // MISC_matches_session is then logged as a plain comparison instead of throwing.
            miscUserId = if (doc != null) doc.optJSONObject("profile")?.optString("user_id", "") ?: "" else ""
            miscFirst = if (doc != null) doc.optJSONObject("profile")?.optString("first", "") ?: "" else ""
            SentryLogcatAdapter.w(
                "ENG7759_DIAG",
                "MISC_table_userId=" + miscUserId + " MISC_first=" + miscFirst + " MISC_matches_session=" + (miscUserId == sessionUserId)
            )
        } catch (e: Exception) {
            SentryLogcatAdapter.e("ENG7759_DIAG", "MISC_table_read_error=" + e.message)
        }

        // The verdict uses only getMyProfile and the profile map. sameObjectRef and the MISC
        // comparison are logged for diagnosis only.
        if (getMyProfileMatches && profileByIdMatches) {
            SentryLogcatAdapter.w("ENG7759_DIAG", "ENG7759_OK all sources match session user")
        } else {
            SentryLogcatAdapter.e("ENG7759_DIAG", "ENG7759_MISMATCH_DETECTED getMyProfile returned wrong identity")
        }

        val tag = if (getMyProfileMatches && profileByIdMatches) "OK: All profile sources match session userId" else "MISMATCH DETECTED! Check logcat ENG7759_DIAG"
        Toast.makeText(this, tag, Toast.LENGTH_LONG).show()
    }
}
