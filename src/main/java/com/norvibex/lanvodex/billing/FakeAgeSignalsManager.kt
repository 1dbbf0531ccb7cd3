/*
 * Produces canned age-verification results for a chosen test scenario, so screens can be exercised
 * without calling the real age-signals API. requestAgeVerificationStatus picks one fixed
 * AgeVerificationResult per scenario. It hands that result to uploadResultToBackend, which
 * forwards it to AgeVerificationManager.uploadAgeVerificationStatus, and then emits it as the
 * flow's single value, with all of this running on Dispatchers.IO. getAllTestScenarios supplies
 * the list of scenarios to choose from, and formatResultForDisplay turns a result into multi-line
 * text. The only state held by the object is the logger, which only the upload path uses.
 */
package com.norvibex.lanvodex.billing

import android.app.Activity
import com.google.android.play.agesignals.model.AgeSignalsErrorCode
import com.norvibex.lanvodex.billing.AgeVerificationManager.AgeVerificationResult
import com.norvibex.lanvodex.billing.AgeVerificationManager.AgeVerificationStatus
import com.norvibex.lanvodex.Utils.RVLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Fake Age Signals Client for testing UI without real Google Play API calls.
 * Returns a fake AgeVerificationResult for the chosen test scenario.
 *
 * Usage:
 * ```
 * FakeAgeSignalsManager.requestAgeVerificationStatus(activity, scenario).collect { result ->
 *     when (result.status) {
 *         AgeVerificationStatus.SUPERVISED_APPROVAL_PENDING -> { }
 *         AgeVerificationStatus.SUPERVISED_APPROVAL_DENIED -> { }
 *         AgeVerificationStatus.VERIFIED -> { }
 *         // ... handle other statuses
 *     }
 * }
 * ```
 */
object FakeAgeSignalsManager {

    /**
     * Used only when the upload throws; every line it writes carries the "[AGE_SIG]
     * FAKE_UPLOAD_ERR" prefix so fake-upload failures can be filtered apart from other logs.
     */
    private val logger = RVLog("FakeAgeSignalsManager")

    /**
     * Test scenarios for different age verification responses
     */
    enum class TestScenario(val description: String) {
        // Each constant is matched by exactly one branch of the when expression in
        // requestAgeVerificationStatus. Because that when is used as a value, it must be
        // exhaustive, so adding a constant here fails to compile until a branch is added. The
        // description string is not read anywhere in this object.
        VERIFIED("User verified as 18+"),
        DECLARED_13_15("Declared user age 13-15 (Brazil)"),
        DECLARED_16_17("Declared user age 16-17 (Brazil)"),
        SUPERVISED_13_15("Supervised user age 13-15"),
        SUPERVISED_16_17("Supervised user age 16-17"),
        SUPERVISED_APPROVAL_PENDING("Supervised user with pending approval"),
        SUPERVISED_APPROVAL_DENIED("Supervised user with denied approval"),
        UNKNOWN("User status unknown"),
        NOT_REQUIRED("Age verification not required"),
        // Error scenarios
        ERROR_NETWORK("Network error (-3)"),
        ERROR_PLAY_STORE_NOT_FOUND("Play Store not found (-2)"),
        ERROR_API_NOT_AVAILABLE("API not available (-1)"),
        ERROR_APP_NOT_INSTALLED_BY_PLAY("App not owned / APP_NOT_OWNED (-9)"),
        ERROR_SDK_VERSION_OUTDATED("SDK version outdated (-10)"),
        ERROR_INTERNAL("Internal error (-100)")
    }

    /**
     * Simulated request for age verification status.
     *
     * @param activity The Activity requesting the status
     * @param scenario The test scenario to simulate
     * @return Flow emitting the fake AgeVerificationResult
     */
    fun requestAgeVerificationStatus(
        activity: Activity,
        scenario: TestScenario
    ): Flow<AgeVerificationResult> = flow {

        // Return fake result based on test scenario
        val result = when (scenario) {
            // The errorCode argument is not passed here, so it takes whatever default
            // AgeVerificationResult declares. All four optional fields are null, so
            // formatResultForDisplay prints only status and message, plus an error line only if
            // that default is non-null.
            TestScenario.VERIFIED ->
                AgeVerificationResult(
                    status = AgeVerificationStatus.VERIFIED,
                    message = "User verified as 18+",
                    ageLower = null,
                    ageUpper = null,
                    installId = null,
                    significantChangeApprovalDate = null
                )

            // Both DECLARED scenarios share the DECLARED status and differ only in their bounds
            // (13..15 here, 16..17 below). They carry no install id and no approval date.
            TestScenario.DECLARED_13_15 ->
                AgeVerificationResult(
                    status = AgeVerificationStatus.DECLARED,
                    message = "Declared age range 13-15",
                    ageLower = 13,
                    ageUpper = 15,
                    installId = null,
                    significantChangeApprovalDate = null
                )

            TestScenario.DECLARED_16_17 ->
                AgeVerificationResult(
                    status = AgeVerificationStatus.DECLARED,
                    message = "Declared age range 16-17",
                    ageLower = 16,
                    ageUpper = 17,
                    installId = null,
                    significantChangeApprovalDate = null
                )

            // Supervised scenarios are the only successful ones that include a fake install id and
            // an approval date string, and both values go to the upload exactly as written.
            TestScenario.SUPERVISED_13_15 ->
                AgeVerificationResult(
                    status = AgeVerificationStatus.SUPERVISED,
                    message = "Supervised user (age 13-15)",
                    ageLower = 13,
                    ageUpper = 15,
                    installId = "fake_install_id_13_15",
                    significantChangeApprovalDate = "2024-01-15"
                )

            TestScenario.SUPERVISED_16_17 ->
                AgeVerificationResult(
                    status = AgeVerificationStatus.SUPERVISED,
                    message = "Supervised user (age 16-17)",
                    ageLower = 16,
                    ageUpper = 17,
                    installId = "fake_install_id_16_17",
                    significantChangeApprovalDate = "2024-02-20"
                )

            // The braces only wrap the branch in a block whose last expression is its value, so
            // the result is built the same way as in the unbraced branches.
            TestScenario.SUPERVISED_APPROVAL_PENDING -> {
                AgeVerificationResult(
                    status = AgeVerificationStatus.SUPERVISED_APPROVAL_PENDING,
                    message = "Supervised user with pending parental approval (age 13-15)",
                    ageLower = 13,
                    ageUpper = 15,
                    installId = "fake_install_id_pending",
                    significantChangeApprovalDate = "2024-01-10"
                )
            }

            // Denied keeps the age range and install id but sets the approval date to null, unlike
            // the pending and supervised cases. The "Approval Date" line is therefore left out of
            // the formatted output.
            TestScenario.SUPERVISED_APPROVAL_DENIED ->
                AgeVerificationResult(
                    status = AgeVerificationStatus.SUPERVISED_APPROVAL_DENIED,
                    message = "Supervised user - parental approval denied (age 13-15)",
                    ageLower = 13,
                    ageUpper = 15,
                    installId = "fake_install_id_denied",
                    significantChangeApprovalDate = null
                )

            // UNKNOWN and NOT_REQUIRED both return no age data at all. They differ only in status
            // and message.
            TestScenario.UNKNOWN ->
                AgeVerificationResult(
                    status = AgeVerificationStatus.UNKNOWN,
                    message = "User status unknown - please visit Play Store to verify age",
                    ageLower = null,
                    ageUpper = null,
                    installId = null,
                    significantChangeApprovalDate = null
                )

            TestScenario.NOT_REQUIRED ->
                AgeVerificationResult(
                    status = AgeVerificationStatus.NOT_REQUIRED,
                    message = "Age verification not required",
                    ageLower = null,
                    ageUpper = null,
                    installId = null,
                    significantChangeApprovalDate = null
                )

            // Every error scenario uses status ERROR and is told apart only by errorCode, taken
            // from the Play age-signals library's AgeSignalsErrorCode. The message is user-facing
            // text, and age fields stay null.
            TestScenario.ERROR_NETWORK ->
                AgeVerificationResult(
                    status = AgeVerificationStatus.ERROR,
                    message = "No network connection. Please check your internet connection.",
                    errorCode = AgeSignalsErrorCode.NETWORK_ERROR,
                    ageLower = null,
                    ageUpper = null,
                    installId = null,
                    significantChangeApprovalDate = null
                )

            TestScenario.ERROR_PLAY_STORE_NOT_FOUND ->
                AgeVerificationResult(
                    status = AgeVerificationStatus.ERROR,
                    message = "Play Store not found. Please install the Play Store app.",
                    errorCode = AgeSignalsErrorCode.PLAY_STORE_NOT_FOUND,
                    ageLower = null,
                    ageUpper = null,
                    installId = null,
                    significantChangeApprovalDate = null
                )

            TestScenario.ERROR_API_NOT_AVAILABLE ->
                AgeVerificationResult(
                    status = AgeVerificationStatus.ERROR,
                    message = "Play Store needs to be updated. Please update from the Play Store.",
                    errorCode = AgeSignalsErrorCode.API_NOT_AVAILABLE,
                    ageLower = null,
                    ageUpper = null,
                    installId = null,
                    significantChangeApprovalDate = null
                )

            // The constant name and the error code differ: this scenario yields APP_NOT_OWNED.
            TestScenario.ERROR_APP_NOT_INSTALLED_BY_PLAY ->
                AgeVerificationResult(
                    status = AgeVerificationStatus.ERROR,
                    message = "This app must be installed from Google Play.",
                    errorCode = AgeSignalsErrorCode.APP_NOT_OWNED,
                    ageLower = null,
                    ageUpper = null,
                    installId = null,
                    significantChangeApprovalDate = null
                )

            TestScenario.ERROR_SDK_VERSION_OUTDATED ->
                AgeVerificationResult(
                    status = AgeVerificationStatus.ERROR,
                    message = "This version of Lanvodex is outdated. Please update Lanvodex from the Play Store.",
                    errorCode = AgeSignalsErrorCode.SDK_VERSION_OUTDATED,
                    ageLower = null,
                    ageUpper = null,
                    installId = null,
                    significantChangeApprovalDate = null
                )

            // This is the last branch. After the when, the result is uploaded first and emitted
            // second, so a collector sees the value only after the upload call has returned.
            TestScenario.ERROR_INTERNAL ->
                AgeVerificationResult(
                    status = AgeVerificationStatus.ERROR,
                    message = "Internal error. Please try again later.",
                    errorCode = AgeSignalsErrorCode.INTERNAL_ERROR,
                    ageLower = null,
                    ageUpper = null,
                    installId = null,
                    significantChangeApprovalDate = null
                )
        }

        // Upload fake result to backend
        uploadResultToBackend(result, activity)

        // Emit the result
        emit(result)

    }.flowOn(Dispatchers.IO)

    /**
     * Upload fake result to backend
     */
    private fun uploadResultToBackend(result: AgeVerificationResult, activity: Activity) {
        // Runs inside the flow builder, so with flowOn(Dispatchers.IO) the upload happens on the
        // IO dispatcher rather than the collector's thread.
        try {
            // A thrown exception is caught below and not rethrown, so a failed upload never
            // reaches the flow, and the result is still emitted.
            AgeVerificationManager.uploadAgeVerificationStatus(result)

        } catch (e: Exception) {
            // Only the exception's simple class name and message are logged, with no stack trace.
            // For example, an IOException with message "timeout" logs "[AGE_SIG] FAKE_UPLOAD_ERR
            // IOException: timeout"; a null message prints as "null".
            logger.error("[AGE_SIG] FAKE_UPLOAD_ERR ${e.javaClass.simpleName}: ${e.message}")
        }
    }


    /**
     * Get all available test scenarios
     */
    fun getAllTestScenarios(): List<TestScenario> = TestScenario.values().toList()

    /**
     * Format the result for display
     */
    fun formatResultForDisplay(
        operation: String,
        input: String,
        result: AgeVerificationResult
    ): String {
        // Always writes Operation, Input, Status and Message, then adds each optional line only
        // when its field is present. Blank lines separate the operation, input and response
        // blocks.
        return buildString {
            // The operation and input strings are printed verbatim and never checked, so empty
            // strings produce labels with nothing after them.
            appendLine("Operation: $operation")
            appendLine()
            appendLine("Input: $input")
            appendLine()
            appendLine("Response:")
            appendLine("  Status: ${result.status.name}")
            appendLine("  Message: ${result.message}")
            // errorCode is printed through string interpolation, so its text is whatever its
            // toString returns.
            if (result.errorCode != null) {
                appendLine("  Error Code: ${result.errorCode}")
            }
            // The range line appears if either bound is set. If only one is set, the other prints
            // as "null": ageLower 13 with ageUpper null gives "  Age Range: 13-null". Every
            // scenario here sets both bounds or neither.
            if (result.ageLower != null || result.ageUpper != null) {
                appendLine("  Age Range: ${result.ageLower}-${result.ageUpper}")
            }
            // Only the supervised scenarios set an install id, so only they produce this line.
            if (result.installId != null) {
                appendLine("  Install ID: ${result.installId}")
            }
            // The date is printed exactly as the stored string, with no parsing or formatting
            // applied.
            if (result.significantChangeApprovalDate != null) {
                appendLine("  Approval Date: ${result.significantChangeApprovalDate}")
            }
        }
    }
}
