package com.norvibex.lanvodex.Settings

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.norvibex.lanvodex.ConversationDetailList.MessageTranscriptionLoader
import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.System.NativeMessageObserver
import com.norvibex.lanvodex.billing.AgeGateConfig
import com.norvibex.lanvodex.billing.AgeGateMode
import com.norvibex.lanvodex.billing.AgeGatePolicy
import com.norvibex.lanvodex.billing.AgeSignalsTestScenarios
import com.norvibex.lanvodex.billing.AgeVerificationManager
import com.norvibex.lanvodex.summarization.MessageSummarizationLoader
import com.norvibex.lanvodex.summarization.MessageSummarizationStatusMgr
import com.norvibex.lanvodex.summarization.SummarizationResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FunctionTesting : AppCompatActivity(),
    NativeMessageObserver,
    LoaderManager.LoaderCallbacks<MessageTranscriptionLoader.TranscriptionResult> {


    /**
     * Fixed ids that every summarization loader created here uses.
     */
    private val summarizationTestMessageId = "3d50b20e-dc12-4f15-9e99-75dfa3fe6cff"
    private val summarizationTestThreadId = "0ffa2037-6c95-4e0c-a42f-b7f061f7429f"

    // Non-retryable failures must fail open: each scenario should make exactly one access call
    // and keep its error code.
    fun testAgeSignalsNonRetryableFailOpen(view: View) {
        // lifecycleScope cancels this when the activity is destroyed, so no result dialog shows
        // after leaving. Main dispatcher keeps the dialog on the UI thread.
        lifecycleScope.launch(Dispatchers.Main) {
            val lines = StringBuilder("Each: 1 access call, fail-open, code kept:\n\n")
            var allPass = true
            for (scenario in listOf(
                AgeSignalsTestScenarios.Scenario.ERROR_APP_NOT_OWNED,
                AgeSignalsTestScenarios.Scenario.ERROR_SDK_VERSION_OUTDATED,
                AgeSignalsTestScenarios.Scenario.ERROR_INTERNAL
            )) {
                val run = runAgeScenario(scenario, true)
                // allPass is never reset to true, so one failing scenario turns the summary into
                // FAILURES while every line is still printed.
                if (!run.pass) allPass = false
                lines.appendLine(
                    "${scenario.name}: status=${run.result?.status} error=${run.result?.errorCode} " +
                        "calls=${run.accessCalls} ${if (run.pass) "PASS" else "FAIL"}"
                )
            }
            lines.appendLine()
            lines.appendLine(if (allPass) "ALL PASS" else "FAILURES")
            showAgeSignalsTestResult(
                "Age Signals: Non-Retryable -> Fail-Open",
                lines.toString()
            )
        }
    }

    // Status mapping check: runs all age verification scenarios.
    fun testAgeSignalsStatusMapping(view: View) {
        testAgeVerificationAllScenarios(view)
    }

    // Calls the real Play Age Signals API and shows the result.
    fun testAgeSignalsRealApiLive(view: View) {
        Toast.makeText(
            this,
            "Calling real Play Age Signals API (may take ~7s if errors retry)...",
            Toast.LENGTH_SHORT
        ).show()
        lifecycleScope.launch(Dispatchers.Main) {
            // Always make a live call here; don't short-circuit off the cached result.
            AgeVerificationManager.clearCachedResult()
            // Every status the flow emits is handled. Loading and Error only toast; statuses not
            // listed are ignored.
            AgeVerificationManager.requestAgeVerificationStatus(
                activity = this@FunctionTesting,
                source = "function_testing_live"
            ).collect { status ->
                when (status) {
                    is AgeVerificationManager.AgeVerificationStatus.Loading ->
                        Toast.makeText(this@FunctionTesting, "Loading...", Toast.LENGTH_SHORT).show()

                    is AgeVerificationManager.AgeVerificationStatus.Error ->
                        Toast.makeText(this@FunctionTesting, "Error: ${status.message}", Toast.LENGTH_SHORT).show()

                    is AgeVerificationManager.AgeVerificationStatus.NonRetryableFailure -> {
                        // toResultOrNull may give null, and the policy then decides with no
                        // result. Guardian verification is forced off so it cannot let the gate
                        // pass.
                        val decision = AgeGatePolicy.decide(
                            verificationResult = status.toResultOrNull(),
                            config = AgeGateConfig(AgeGateMode.ENFORCE, isGuardianVerified = false)
                        )
                        showAgeSignalsTestResult(
                            "Age Signals: Real API Live",
                            buildString {
                                // Prints "status=null" when the failure carries no result.
                                appendLine("status=${status.toResultOrNull()?.status}")
                                appendLine("errorCode=${status.errorCode}")
                                appendLine("message=${status.message}")
                                appendLine("gate.allowed=${decision.allowed}")
                                // Fixed text, not a counted value.
                                appendLine("same call retries=0 (non-retryable short-circuit)")
                                appendLine()
                                append("EXPECT (emulator / w/o opt-in): errorCode -5/-3 (not opted in / not owned),")
                                appendLine(" gate.allowed=true (fail-open), retries=0")
                                append("EXPECT (Play-installed + opt-in): a real status (SIGNED_EMPTY_RESULT etc.),")
                                append(" age result returned\n")
                            }
                        )
                    }
                    is AgeVerificationManager.AgeVerificationStatus.Success -> {
                        // Same gate config as the failure branch, so the two outcomes can be
                        // compared directly.
                        val decision = AgeGatePolicy.decide(
                            verificationResult = status.result,
                            config = AgeGateConfig(AgeGateMode.ENFORCE, isGuardianVerified = false)
                        )
                        showAgeSignalsTestResult(
                            "Age Signals: Real API Live",
                            buildString {
                                appendLine("status=${status.result.status}")
                                appendLine("ageLower=${status.result.ageLower} upper=${status.result.ageUpper}")
                                appendLine("installId=${status.result.installId}")
                                appendLine("gate.allowed=${decision.allowed}")
                                appendLine()
                                appendLine("SIGNED_EMPTY_RESULT (%4) = SUCCESS at the API layer but")
                                appendLine("ageLower/ageUpper are null = NO real age decision was made.")
                                appendLine("It does NOT mean the user is over 18 — only that Google")
                                appendLine("returned an empty, signed verdict (product unconfigured for")
                                appendLine("this app / flow not run). Success data is ignored; gate fails open.")
                            }
                        )
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * Result of one scenario run: the verification result plus how many access and check calls it
     * made.
     */
    private class AgeScenarioRun(
        val scenario: AgeSignalsTestScenarios.Scenario,
        val result: AgeVerificationManager.AgeVerificationResult?,
        val accessCalls: Int,
        val checkCalls: Int,
        val elapsedMs: Long
    ) {
        /**
         * Both gate modes are worked out from the same result, so one run checks ENFORCE and
         * ENFORCE_STRICT together. isGuardianVerified is left at its default here.
         */
        val allowedEnforce: Boolean = AgeGatePolicy.decide(
            result, AgeGateConfig(AgeGateMode.ENFORCE)
        ).allowed
        val allowedStrict: Boolean = AgeGatePolicy.decide(
            result, AgeGateConfig(AgeGateMode.ENFORCE_STRICT)
        ).allowed
        /**
         * A run passes only if all five match the scenario: status, both gate decisions and both
         * call counts. A null result fails unless the scenario expects a null status.
         */
        val pass: Boolean = result?.status == scenario.expectedStatus &&
            allowedEnforce == scenario.allowedWhenEnforced &&
            allowedStrict == scenario.allowedWhenStrict &&
            accessCalls == scenario.expectedAccessCalls &&
            checkCalls == scenario.expectedCheckCalls
    }

    private val messageSummarizationStatusMgr =
        MessageSummarizationStatusMgr.getInstance(this)


    private enum class FetchProfileVariation {
        FETCH_ALL_404,
        FETCH_404_THEN_ADD_ONE_VALID,
        FETCH_ALL_VALID,
        FETCH_404_200_400
    }

    inner class TestSummarizationLoader : LoaderManager.LoaderCallbacks<SummarizationResult> {
        override fun onCreateLoader(
            id: Int,
            args: Bundle?
        ): Loader<SummarizationResult> {

           return MessageSummarizationLoader(
               this@FunctionTesting,
               messageId = summarizationTestMessageId,
               messageSummarizationStatusMgr = messageSummarizationStatusMgr,
               threadId = summarizationTestThreadId)
        }

        override fun onLoaderReset(loader: Loader<SummarizationResult>) {
            TODO("Not yet implemented")
        }

        override fun onLoadFinished(
            loader: Loader<SummarizationResult>,
            result: SummarizationResult?
        ) {
            // Destroying the loader after its first result makes a later start with the same id
            // build a new loader. A loader that is kept would hand back its cached result again.
            this@FunctionTesting.supportLoaderManager.destroyLoader(loader.id)
            // onLoadFinished runs on the main thread, so the follow-up work is moved to the IO
            // dispatcher.
            GlobalScope.launch(Dispatchers.IO) { onLoadFinishedWork(context = this@FunctionTesting) }
        }
    }

    private inner class ConversationLoadCallbackImpl : ConversationController.ConversationCallback {


        override fun onSuccess(conversation: Conversation?) {

            // The conversation is fetched again from the controller by threadId. "found" is shown
            // only when the controller holds it, not just when the callback passed one in.
            val conv = when {
                conversation != null ->
                    ConversationController.getInstance()
                        .getConversationWithThreadId(conversation.threadId)

                else -> null
            }

            // Whichever thread makes the callback, the toast is posted to the UI thread.
            runOnUiThread {
                when {
                    conv == null  -> {
                        Toast.makeText(
                            this@FunctionTesting,
                            "Conversation not found",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    else -> {
                        Toast.makeText(
                            this@FunctionTesting,
                            "Conversation found",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }

        override fun onFailure(message: String?, code: Int) {
            // message may be null and is then shown as "null" in the text.
            runOnUiThread {
                Toast.makeText(this@FunctionTesting,
                    "Failed to load conversation with error: $message and code: $code",
                    Toast.LENGTH_LONG).show()
            }
        }
    }

}
