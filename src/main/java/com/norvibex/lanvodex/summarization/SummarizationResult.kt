/*
 * Carries one summarization outcome to the loader's observer. It holds a code from the IntDef set,
 * display text, a short sub-status such as an HTTP code, "expired" or "in_progress", and whether
 * the loader should be torn down.
 */
package com.norvibex.lanvodex.summarization

import androidx.annotation.IntDef

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

class SummarizationResult(
    @property:SummarizationResultCode val statusCode: Int,
    val body: String,
    @property:SummarizationResultCodeSubString val statusCodeSubString: String,
    var destroyLoader: Boolean
) {

    /**
     * Fills the sub-status with "unknown"; the loader uses it for success results.
     */
    constructor(statusCode: Int, body: String, destroyLoader: Boolean) : this(
        statusCode,
        body,
        "unknown",
        destroyLoader
    )

    companion object {
        const val SUMMARIZATION_SUCCEEDED = 42
        const val SUMMARIZATION_FAILED = 43
        const val SUMMARIZATION_LIMIT_REACHED = 44
        const val SUMMARIZATION_IN_PROGRESS = 45

    }

    /**
     * Restricts statusCode to these four constants at lint time only, since retention is SOURCE.
     */
    @IntDef(
        SUMMARIZATION_SUCCEEDED,
        SUMMARIZATION_FAILED,
        SUMMARIZATION_LIMIT_REACHED,
        SUMMARIZATION_IN_PROGRESS
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class SummarizationResultCode

    @Retention(AnnotationRetention.SOURCE)
    annotation class SummarizationResultCodeSubString
}
