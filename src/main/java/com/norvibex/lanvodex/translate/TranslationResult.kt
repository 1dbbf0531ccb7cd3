/*
 * Bundles a translation outcome: a status code from the companion constants, the body, an optional
 * sub-status and a loader-teardown flag.
 */
package com.norvibex.lanvodex.translate

data class TranslationResult(
    val statusCode: Int,
    val body: String,
    val statusCodeSubString: String? = "unknown",
    val destroyLoader: Boolean,
) {
    companion object {
        const val SUCCESS       = 42
        const val FAILED        = 43
        const val LIMIT_REACHED = 44
        const val IN_PROGRESS   = 45
    }
}
