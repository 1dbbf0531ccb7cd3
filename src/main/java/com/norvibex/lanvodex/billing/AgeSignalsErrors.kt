package com.norvibex.lanvodex.billing

import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.model.AgeSignalsErrorCode

/**
 * Play Age Signals error codes: reading them from exceptions, naming them, and the retry policy
 * (transient codes -1..-8 are retried with exponential backoff; -9, -10, -100 are final).
 */
object AgeSignalsErrors {

    /** The Play error code carried by [exception], or null when it carries none. */
    fun extractErrorCode(exception: Exception): Int? =
        (exception as? AgeSignalsException)?.errorCode

    fun isRetryable(errorCode: Int?): Boolean = when (errorCode) {
        AgeSignalsErrorCode.API_NOT_AVAILABLE,
        AgeSignalsErrorCode.PLAY_STORE_NOT_FOUND,
        AgeSignalsErrorCode.NETWORK_ERROR,
        AgeSignalsErrorCode.PLAY_SERVICES_NOT_FOUND,
        AgeSignalsErrorCode.CANNOT_BIND_TO_SERVICE,
        AgeSignalsErrorCode.PLAY_STORE_VERSION_OUTDATED,
        AgeSignalsErrorCode.PLAY_SERVICES_VERSION_OUTDATED,
        AgeSignalsErrorCode.CLIENT_TRANSIENT_ERROR -> true
        else -> false
    }

    /** Wait before the retry that follows failed attempt number [attempt] (1-based): 1s, 2s, 4s, ... */
    fun backoffMs(attempt: Int): Long = 1_000L shl (attempt - 1).coerceIn(0, 20)

    fun name(errorCode: Int?): String = when (errorCode) {
        null -> "NONE"
        AgeSignalsErrorCode.NO_ERROR -> "NO_ERROR"
        AgeSignalsErrorCode.API_NOT_AVAILABLE -> "API_NOT_AVAILABLE"
        AgeSignalsErrorCode.PLAY_STORE_NOT_FOUND -> "PLAY_STORE_NOT_FOUND"
        AgeSignalsErrorCode.NETWORK_ERROR -> "NETWORK_ERROR"
        AgeSignalsErrorCode.PLAY_SERVICES_NOT_FOUND -> "PLAY_SERVICES_NOT_FOUND"
        AgeSignalsErrorCode.CANNOT_BIND_TO_SERVICE -> "CANNOT_BIND_TO_SERVICE"
        AgeSignalsErrorCode.PLAY_STORE_VERSION_OUTDATED -> "PLAY_STORE_VERSION_OUTDATED"
        AgeSignalsErrorCode.PLAY_SERVICES_VERSION_OUTDATED -> "PLAY_SERVICES_VERSION_OUTDATED"
        AgeSignalsErrorCode.CLIENT_TRANSIENT_ERROR -> "CLIENT_TRANSIENT_ERROR"
        AgeSignalsErrorCode.APP_NOT_OWNED -> "APP_NOT_OWNED"
        AgeSignalsErrorCode.SDK_VERSION_OUTDATED -> "SDK_VERSION_OUTDATED"
        AgeSignalsErrorCode.INTERNAL_ERROR -> "INTERNAL_ERROR"
        AgeVerificationManager.UNCLASSIFIED_ERROR_CODE -> "UNCLASSIFIED"
        else -> "CODE_$errorCode"
    }
}
