package com.norvibex.lanvodex.phoneauth

/**
 * Result of claiming the verified phone with a callback ticket.
 */
sealed class ClaimByTicketResult {
    data class Connected(val phone: String) : ClaimByTicketResult()
    object AlreadyClaimed : ClaimByTicketResult()
    data class Failed(val message: String) : ClaimByTicketResult()
    object TicketRejected : ClaimByTicketResult()
    /**
     * The wait is given in seconds before claiming again; no bounds are enforced here.
     */
    data class Retry(val afterSeconds: Int) : ClaimByTicketResult()
}
