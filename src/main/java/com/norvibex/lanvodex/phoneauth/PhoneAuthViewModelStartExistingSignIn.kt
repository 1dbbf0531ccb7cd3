package com.norvibex.lanvodex.phoneauth

/** Sign the existing account in with the already-entered password.
 *
 *  On success, resolves the claim status for the phone; on failure, reports
 *  the error text through [fail]. */
internal suspend fun PhoneAuthViewModel.startExistingSignIn(
    gateway: ExistingAccountGateway,
    identifier: String,
    password: String,
    method: String,
    phoneE164: String,
    ticket: String,
    expiresAt: Long,
    displayName: String,
    fail: (String) -> Unit,
) {
    // Exactly two outcomes: a signed-in session continues the flow, and a failure ends it through
    // fail.
    when (val result = gateway.signInWithPassword(identifier, password)) {
        is PasswordSignInResult.SignedIn -> {
            PhoneAuthLog.i("vm", "existing_signed_in", "method=$method")
            // Record the completed session start.
            funnel.request(PhoneAuthAction.START_SESSION, PhoneAuthOutcome.OK)
            // Any running cooldown is ended before moving on to the claim status.
            stopCooldown()

            // Continue with the claim status for the signed-in account.
            resolveClaimStatus(
                gateway = gateway,
                phoneE164 = phoneE164,
                ticket = ticket,
                ticketExpiresAtMs = expiresAt,
                displayName = displayName,
                username = identifier,
            )
        }
        is PasswordSignInResult.Failed -> {
            // The log carries only the method, code and connectivity flag, never the password or
            // identifier.
            PhoneAuthLog.e(
                "vm",
                "existing_sign_in_failed",
                "method=$method code=${result.code} connectivity=${result.connectivity}",
            )
            // Offline → NETWORK; any other failure → INVALID_CREDENTIALS.
            funnel.request(
                PhoneAuthAction.START_SESSION,
                if (result.connectivity) PhoneAuthOutcome.NETWORK else PhoneAuthOutcome.INVALID_CREDENTIALS,
            )
            // Offline text takes precedence over any server message, and a blank message falls
            // back to the generic sign-in failure text.
            fail(
                when {
                    result.connectivity -> text(PhoneAuthCopyKey.OFFLINE)
                    result.message.isNotBlank() -> result.message
                    else -> text(PhoneAuthCopyKey.SIGN_IN_FAILED)
                },
            )
        }
    }
}
