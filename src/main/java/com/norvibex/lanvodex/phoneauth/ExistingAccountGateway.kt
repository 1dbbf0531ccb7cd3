package com.norvibex.lanvodex.phoneauth

interface ExistingAccountGateway {
    /**
     * A null result differs from a snapshot whose verifiedPhone is null; handle both.
     */
    suspend fun claimStatus(): ClaimStatusSnapshot?

    /**
     * Claims the verified phone with a callback ticket.
     */
    suspend fun claimVerifyWithTicket(ticket: String): ClaimByTicketResult

    /**
     * Signs in to an existing account with a phone and password.
     */
    suspend fun signInWithPassword(phone: String, password: String): PasswordSignInResult
}
