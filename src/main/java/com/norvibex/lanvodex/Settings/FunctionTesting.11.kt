package com.norvibex.lanvodex.Settings

import android.os.SystemClock
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.loader.app.LoaderManager
import com.google.android.play.agesignals.AgeSignalsException
import com.norvibex.lanvodex.ConversationDetailList.MessageTranscriptionLoader
import com.norvibex.lanvodex.System.NativeMessageObserver
import com.norvibex.lanvodex.billing.AgeSignalsErrors
import com.norvibex.lanvodex.billing.AgeSignalsMapper
import com.norvibex.lanvodex.billing.AgeSignalsTestScenarios
import com.norvibex.lanvodex.billing.AgeVerificationFirebaseEvents
import com.norvibex.lanvodex.billing.AgeVerificationManager
import com.norvibex.lanvodex.billing.ScriptedAgeSignalsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FunctionTesting : AppCompatActivity(), NativeMessageObserver,
  LoaderManager.LoaderCallbacks<MessageTranscriptionLoader.TranscriptionResult> {

  // ═══════════════════════════════════════════════════════════════════════════
  // AGE VERIFICATION TEST HARNESS
  //   Each scenario runs on a scripted age-signals manager through
  //   AgeVerificationManager.runIsolatedCheck().
  // ═══════════════════════════════════════════════════════════════════════════

  fun testAgeVerificationAllScenarios(view: View) {
    // Runs on the main thread because the result is shown in a dialog, and lifecycleScope cancels
    // the run if the activity is destroyed, so no dialog is shown after that.
    lifecycleScope.launch(Dispatchers.Main) {
      val sb = StringBuilder("Scenario -> status / enforce / strict / calls:\n\n")
      var failures = 0
      for (scenario in AgeSignalsTestScenarios.Scenario.entries) {
        // Every scenario runs with enforcePolicies = true here, while the retry tests below use
        // false.
        val run = runAgeScenario(scenario, enforcePolicies = true)
        if (!run.pass) failures++
        sb.append(if (run.pass) "PASS " else "FAIL ").append(scenario.name).append(": ")
          .append(run.result?.status)
          .append(" enforce=").append(run.allowedEnforce)
          .append(" strict=").append(run.allowedStrict)
          .append(" calls=").append(run.accessCalls).append('/').append(run.checkCalls)
          .append('\n')
      }
      val total = AgeSignalsTestScenarios.Scenario.entries.size
      sb.append('\n').append(if (failures == 0) "ALL $total SCENARIOS PASS" else "$failures FAILURE(S)").append('\n')
      showAgeSignalsTestResult("Age Verification: all scenarios", sb.toString())
    }
  }

  private suspend fun runAgeScenario(
    scenario: AgeSignalsTestScenarios.Scenario,
    enforcePolicies: Boolean
  ): AgeScenarioRun = runScriptedAgeSignals(
    manager = AgeSignalsTestScenarios.manager(scenario),
    enforcePolicies = enforcePolicies,
    scenario = scenario
  )

  /**
   * Runs the isolated check against a scripted manager and records the result,
   * the manager's call counts and the elapsed time.
   */
  private suspend fun runScriptedAgeSignals(
    manager: ScriptedAgeSignalsManager,
    enforcePolicies: Boolean,
    scenario: AgeSignalsTestScenarios.Scenario
  ): AgeScenarioRun {
    // elapsedRealtime is monotonic and covers the whole check, including any retry backoff, which
    // the retry tests below depend on.
    val start = SystemClock.elapsedRealtime()
    // Only the first component of the returned value is used.
    val (result) = AgeVerificationManager.runIsolatedCheck(this, manager, enforcePolicies)
    return AgeScenarioRun(
      scenario,
      result,
      manager.accessCalls,
      manager.checkCalls,
      SystemClock.elapsedRealtime() - start
    )
  }

  private fun describeAgeScenario(run: AgeScenarioRun): String {
    val r = run.result
    return buildString {
      append(run.scenario.description).append("\n\n")
      // The result can be null, in which case each field is printed as "null".
      append("status=").append(r?.status)
        .append(" (expect ").append(run.scenario.expectedStatus).append(")\n")
      append("access=").append(AgeSignalsMapper.accessStatusName(r?.ageSignalsStatus))
        .append(" source=").append(AgeSignalsMapper.rangeSourceName(r?.ageRangeSource))
        .append(" change=").append(AgeSignalsMapper.significantChangeName(r?.significantChangeStatus)).append('\n')
      append("band=").append(AgeVerificationFirebaseEvents.ageBucket(r?.ageLower, r?.ageUpper))
        .append(" error=").append(AgeSignalsErrors.name(r?.errorCode))
        .append(" step=").append(r?.failedStep).append('\n')
      append("approvalDate=").append(r?.significantChangeApprovalDate).append('\n')
      append("allowed: enforce=").append(run.allowedEnforce)
        .append(" (expect ").append(run.scenario.allowedWhenEnforced).append(")")
        .append(" strict=").append(run.allowedStrict)
        .append(" (expect ").append(run.scenario.allowedWhenStrict).append(")\n")
      append("calls: access=").append(run.accessCalls).append(" (expect ").append(run.scenario.expectedAccessCalls).append(")")
        .append(" check=").append(run.checkCalls).append(" (expect ").append(run.scenario.expectedCheckCalls).append(")\n")
      append("check=").append(r?.checkId).append(' ').append(run.elapsedMs).append("ms\n\n")
      append(if (run.pass) "PASS" else "FAIL")
    }
  }

  private fun showAgeSignalsTestResult(title: String, message: String) {
    // A null listener on the OK button only dismisses the dialog.
    AlertDialog.Builder(this)
      .setTitle(title)
      .setMessage(message)
      .setPositiveButton("OK", null)
      .show()
  }

  fun testAgeSignalsErrorExtraction(view: View) {
    // linkedMapOf keeps insertion order, so the dialog lists codes as written. Codes -1 to -8 are
    // expected to be retryable, and -9, -10 and -100 are not.
    val cases = linkedMapOf(
      -1 to true, -2 to true, -3 to true, -4 to true, -5 to true, -6 to true,
      -7 to true, -8 to true, -9 to false, -10 to false, -100 to false
    )
    val sb = StringBuilder("AgeSignalsException(code) -> extractErrorCode() -> isRetryableError():\n\n")
    var allPass = true
    for ((code, expectedRetryable) in cases) {
      val extracted = AgeVerificationManager.extractErrorCode(AgeSignalsException(code))
      val retryable = AgeVerificationManager.isRetryableError(extracted)
      // A case passes only if the code comes back unchanged from the exception and its retryable
      // flag matches the expected value.
      val pass = extracted == code && retryable == expectedRetryable
      if (!pass) allPass = false
      sb.append("code ").append(code)
        .append(": extracted=").append(extracted)
        .append(" retryable=").append(retryable).append(' ')
        .append(if (pass) "PASS" else "FAIL")
        .append('\n')
    }
    sb.append('\n').append(if (allPass) "ALL ${cases.size} CODES PASS" else "FAILURES - see above").append('\n')
    showAgeSignalsTestResult("Age Signals: Error Extraction", sb.toString())
  }

  fun testAgeSignalsRetryThenSuccess(view: View) {
    Toast.makeText(this, "Running: -8, -8, then SHARED adult (~3s of backoff)...", Toast.LENGTH_SHORT).show()
    lifecycleScope.launch(Dispatchers.Main) {
      val run = runAgeScenario(
        AgeSignalsTestScenarios.Scenario.ERROR_RETRY_THEN_SHARED_ADULT,
        enforcePolicies = false
      )
      // Two -8 failures come before the shared adult result, so the run has to last at least 3000
      // ms. A shorter run means the retries did not wait out their backoff.
      val backoffOk = run.elapsedMs >= 3_000L
      showAgeSignalsTestResult(
        "Age Signals: Retry -> Success",
        describeAgeScenario(run) + if (backoffOk) "\nbackoff >= 3000ms PASS" else "\nbackoff < 3000ms FAIL"
      )
    }
  }

  fun testAgeSignalsRetryExhaustionFailOpen(view: View) {
    Toast.makeText(this, "Running: persistent -3 until retries exhaust (~7s)...", Toast.LENGTH_SHORT).show()
    lifecycleScope.launch(Dispatchers.Main) {
      val run = runAgeScenario(
        AgeSignalsTestScenarios.Scenario.ERROR_NETWORK,
        enforcePolicies = false
      )
      // A persistent -3 keeps retrying until retries run out, so a run shorter than 7000 ms means
      // the backoff was skipped.
      val backoffOk = run.elapsedMs >= 7_000L
      showAgeSignalsTestResult(
        "Age Signals: Retry Exhaustion -> Fail-Open",
        describeAgeScenario(run) + if (backoffOk) "\nbackoff >= 7000ms PASS" else "\nbackoff < 7000ms FAIL"
      )
    }
  }

}
