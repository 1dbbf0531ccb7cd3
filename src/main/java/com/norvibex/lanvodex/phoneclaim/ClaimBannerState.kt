package com.norvibex.lanvodex.phoneclaim

/** UI state for the phone claim banner. */
data class ClaimBannerState(
    val isLoading: Boolean = true,
    val needsClaim: Boolean = false,
    val verifiedPhone: String? = null,
)
