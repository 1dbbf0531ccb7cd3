package com.norvibex.lanvodex.billing

/**
 * Inputs the connect-time decision depends on.
 *
 * [DEFAULT] is [AgeGateMode.ENFORCE] with no overrides.
 */
data class AgeGateConfig(
    val mode: AgeGateMode = AgeGateMode.ENFORCE,
    val userUnblocked: Boolean = false,
) {
    companion object {
        @JvmField
        val DEFAULT = AgeGateConfig()
    }
}
