package com.norvibex.lanvodex.phoneauth

import kotlinx.coroutines.delay

internal suspend fun connectAccount(
    gateway: ExistingAccountGateway,
    account: PhoneAuthState.ConnectAccount,
    viewModel: PhoneAuthViewModel,
) {
    var result = gateway.claimVerifyWithTicket(account.ticket)
    viewModel.reportClaimVerify(result)
    // A retry answer is followed once, after the delay the server asked for (at least one second).
    if (result is ClaimByTicketResult.Retry) {
        PhoneAuthLog.i("vm", "connect_retry", "after=${result.afterSeconds}s")
        // For example, afterSeconds 0 or less waits 1000 ms, and 3 waits 3000 ms.
        delay(result.afterSeconds.coerceAtLeast(1).toLong() * 1000L)
        result = gateway.claimVerifyWithTicket(account.ticket)
        viewModel.reportClaimVerify(result)
    }
    // Only the last answer is passed on, and a second retry is never waited out.
    viewModel.onConnectResult(result)
}
