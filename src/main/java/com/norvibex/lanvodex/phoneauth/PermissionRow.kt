/*
 * Pairs a permission with its recorded decision and derives two flags from that decision.
 */
package com.norvibex.lanvodex.phoneauth

data class PermissionRow(
    val permission: PhoneAuthPermission,
    val decision: PermissionDecision,
) {
    val isGranted: Boolean get() = decision == PermissionDecision.GRANTED
    /**
     * A plain DENIED decision makes both flags false.
     */
    val needsSettings: Boolean get() = decision == PermissionDecision.PERMANENTLY_DENIED
}
