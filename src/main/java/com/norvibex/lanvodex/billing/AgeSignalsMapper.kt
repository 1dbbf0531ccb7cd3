package com.norvibex.lanvodex.billing

import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.model.AgeRangeSource
import com.google.android.play.agesignals.model.AgeSignalsStatus
import com.google.android.play.agesignals.model.SignificantChangeStatus
import com.norvibex.lanvodex.billing.AgeVerificationManager.AgeVerificationResult
import com.norvibex.lanvodex.billing.AgeVerificationManager.AgeVerificationStatus
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Turns the Play Age Signals answers (access status, then the age check result) into an
 * [AgeVerificationResult], and names the raw Play integers for logs, analytics and uploads.
 *
 * Access status: NOT_SHARED -> NOT_REQUIRED, VERIFICATION_REQUIRED -> UNKNOWN. For SHARED the
 * check result decides: a pending / declined significant change -> SUPERVISED_APPROVAL_PENDING /
 * _DENIED; else the age range source: TIER_A (declared by the user) -> DECLARED, TIER_B (managed
 * by a parent) -> SUPERVISED, TIER_C / TIER_D (assessed or verified) -> VERIFIED.
 */
object AgeSignalsMapper {

    fun map(accessStatus: Int?, check: AgeSignalsResult?): AgeVerificationResult {
        if (accessStatus != AgeSignalsStatus.SHARED || check == null) {
            val status = when (accessStatus) {
                AgeSignalsStatus.NOT_SHARED -> AgeVerificationStatus.NOT_REQUIRED
                else -> AgeVerificationStatus.UNKNOWN
            }
            return AgeVerificationResult(
                status = status,
                message = "Age signals access ${accessStatusName(accessStatus)}",
                ageSignalsStatus = accessStatus
            )
        }
        val source = check.ageRangeSource()
        val change = check.significantChangeStatus()
        val status = when {
            change == SignificantChangeStatus.PENDING -> AgeVerificationStatus.SUPERVISED_APPROVAL_PENDING
            change == SignificantChangeStatus.DECLINED -> AgeVerificationStatus.SUPERVISED_APPROVAL_DENIED
            source == AgeRangeSource.TIER_A -> AgeVerificationStatus.DECLARED
            source == AgeRangeSource.TIER_B -> AgeVerificationStatus.SUPERVISED
            source == AgeRangeSource.TIER_C || source == AgeRangeSource.TIER_D -> AgeVerificationStatus.VERIFIED
            else -> AgeVerificationStatus.UNKNOWN
        }
        return AgeVerificationResult(
            status = status,
            message = "Age signals ${rangeSourceName(source)} ${check.ageLower()}-${check.ageUpper()}",
            ageLower = check.ageLower(),
            ageUpper = check.ageUpper(),
            installId = check.installId(),
            significantChangeApprovalDate = check.significantChangeApprovalDate()?.let {
                SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .format(it)
            },
            ageSignalsStatus = accessStatus,
            ageRangeSource = source,
            significantChangeStatus = change
        )
    }

    fun accessStatusName(status: Int?): String? = when (status) {
        null -> null
        AgeSignalsStatus.UNSPECIFIED -> "UNSPECIFIED"
        AgeSignalsStatus.SHARED -> "SHARED"
        AgeSignalsStatus.NOT_SHARED -> "NOT_SHARED"
        AgeSignalsStatus.VERIFICATION_REQUIRED -> "VERIFICATION_REQUIRED"
        else -> unrecognised(status)
    }

    fun rangeSourceName(source: Int?): String? = when (source) {
        null -> null
        AgeRangeSource.UNSPECIFIED -> "UNSPECIFIED"
        AgeRangeSource.TIER_A -> "TIER_A"
        AgeRangeSource.TIER_B -> "TIER_B"
        AgeRangeSource.TIER_C -> "TIER_C"
        AgeRangeSource.TIER_D -> "TIER_D"
        else -> unrecognised(source)
    }

    fun significantChangeName(status: Int?): String? = when (status) {
        null -> null
        SignificantChangeStatus.UNSPECIFIED -> "UNSPECIFIED"
        SignificantChangeStatus.APPROVED -> "APPROVED"
        SignificantChangeStatus.PENDING -> "PENDING"
        SignificantChangeStatus.DECLINED -> "DECLINED"
        else -> unrecognised(status)
    }

    /** True when Play sent an access status, range source or change status this app does not know. */
    fun isUnrecognised(result: AgeVerificationResult): Boolean =
        accessStatusName(result.ageSignalsStatus)?.startsWith(UNRECOGNISED) == true ||
            rangeSourceName(result.ageRangeSource)?.startsWith(UNRECOGNISED) == true ||
            significantChangeName(result.significantChangeStatus)?.startsWith(UNRECOGNISED) == true

    private const val UNRECOGNISED = "UNRECOGNISED_"

    private fun unrecognised(value: Int): String = UNRECOGNISED + value
}
