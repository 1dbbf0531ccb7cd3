/*
 * Snapshot returned by claimStatus, holding a verified phone that may be null.
 */
package com.norvibex.lanvodex.phoneauth

data class ClaimStatusSnapshot(val verifiedPhone: String?)
