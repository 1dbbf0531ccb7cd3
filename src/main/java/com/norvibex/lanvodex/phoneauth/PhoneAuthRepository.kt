/*
 * Runs phone sign-in: it sends a verification code, verifies the code, and completes signup,
 * turning `ApiResult` values into outcome types. `verify` and `signup` both follow the same path:
 * build a client package on `ioDispatcher`, call the API, then apply any returned session through
 * the injected callback. Failures while minting a captcha, building the package or applying the
 * session are caught, logged by exception class name and turned into `null` or an error.
 * Cancellation is rethrown. Collaborators are constructor parameters with default values, so the
 * clock, dispatcher, session sink and reporter can be replaced.
 */
package com.norvibex.lanvodex.phoneauth

import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.System.ErrorReporter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * When `applySessionEnabled` is false, `apply` only logs the session and still reports success.
 */
class PhoneAuthRepository(
    private val api: PhoneAuthApi = NetworkPhoneAuthApi(),
    private val captcha: CaptchaTokenProvider,
    private val applySessionEnabled: Boolean = true,
    private val applySession: (JSONObject) -> Unit = {
        SessionManager.getInstance().applyPhoneSession(it, false)
    },
    private val clientPackageProvider: suspend () -> JSONObject = {
        SessionManager.getInstance()
            .buildPhoneAuthClientPackage(FcmTokenFetcher().currentOrEmpty())
    },
    private val report: (Throwable) -> Unit = ErrorReporter::report,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // Makes at most two API calls. The retry's result is returned as it is, even if it again asks
    // for a captcha. If minting fails or yields an empty token, the first error result is
    // returned.
    suspend fun sendCode(phone: String, channel: String): ApiResult<SendCodeOk> {
        val first = api.sendCode(phone, channel, null)
        if (!needsCaptcha(first)) return first

        val token = mintCaptcha()
        if (token.isNullOrEmpty()) {
            PhoneAuthLog.e("repo", "captcha_unavailable", "phone=${PhoneAuthLog.hash(phone)}")
            return first
        }
        PhoneAuthLog.i("repo", "captcha_retry", "phone=${PhoneAuthLog.hash(phone)}")
        return api.sendCode(phone, channel, token)
    }

    suspend fun verify(phone: String, code: String): VerifyOutcome {
        // A `null` package ends the call before any network request, with the shared
        // `CLIENT_PACKAGE_ERROR`.
        val clientPackage = clientPackage() ?: return VerifyOutcome.Failed(CLIENT_PACKAGE_ERROR)
        // In the session branch, `apply` returns `null` on success, so the elvis operator yields
        // `SignedIn`. A non-null error becomes `Failed` with that error.
        return when (val result = api.verify(phone, code, clientPackage)) {
            is ApiResult.Err -> VerifyOutcome.Failed(result.error)
            is ApiResult.Ok -> when (val payload = result.value) {
                is VerifyPayload.NeedsSignup -> {
                    PhoneAuthLog.i(
                        "repo",
                        "needs_signup",
                        "expiresIn=${payload.expiresInSeconds} matches=${payload.matchingAccounts.size}",
                    )
                    // The deadline is an absolute time in milliseconds from `clock`. For example,
                    // a clock of 1,000,000 and an `expiresInSeconds` of 300 give 1,300,000.
                    VerifyOutcome.NeedsSignup(
                        payload.signupTicket,
                        clock() + payload.expiresInSeconds * MILLIS_PER_SECOND,
                        payload.matchingAccounts,
                    )
                }
                is VerifyPayload.Session -> apply(payload.session)
                    ?.let { VerifyOutcome.Failed(it) }
                    ?: VerifyOutcome.SignedIn(payload.session)
            }
        }
    }

    suspend fun signup(
        signupTicket: String,
        firstName: String,
        lastName: String,
        email: String?,
        optInMarketing: Boolean,
    ): SignupOutcome {
        val clientPackage = clientPackage() ?: return SignupOutcome.Failed(CLIENT_PACKAGE_ERROR)
        // An `Err` result returns from `signup` at once, so `apply` runs only for an `Ok` session.
        val session = when (val result = api.signup(
            signupTicket,
            firstName,
            lastName,
            email,
            optInMarketing,
            clientPackage,
        )) {
            is ApiResult.Err -> return SignupOutcome.Failed(result.error)
            is ApiResult.Ok -> result.value
        }
        return apply(session)?.let { SignupOutcome.Failed(it) } ?: SignupOutcome.SignedIn(session)
    }

    // Only the two captcha errors trigger a retry. `Ok` results and every other error return
    // false.
    private fun needsCaptcha(result: ApiResult<SendCodeOk>): Boolean {
        return when ((result as? ApiResult.Err)?.error) {
            is PhoneAuthError.CaptchaRequired,
            is PhoneAuthError.CaptchaFailed,
            -> true
            else -> false
        }
    }

    // Mint exceptions are only logged and never passed to `report`. The caller treats the
    // resulting `null` the same as an empty token.
    private suspend fun mintCaptcha(): String? {
        return try {
            captcha.mint()
        } catch (e: CancellationException) {
            // Rethrowing lets coroutine cancellation propagate instead of being turned into a
            // `null` token.
            throw e
        } catch (e: Exception) { // PII-SAFE
            PhoneAuthLog.e("repo", "captcha_mint_failed", "type=${e.javaClass.simpleName}")
            null
        }
    }

    // The provider runs on `ioDispatcher`. Any non-cancellation exception is logged, sent to
    // `report`, and turned into `null`.
    private suspend fun clientPackage(): JSONObject? {
        return try {
            withContext(ioDispatcher) { clientPackageProvider() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { // PII-SAFE
            PhoneAuthLog.e("repo", "client_package_failed", "type=${e.javaClass.simpleName}")
            report(e)
            null
        }
    }

    private suspend fun apply(session: SessionPayload): PhoneAuthError? {
        // In this mode nothing is applied, yet `null` is returned, so callers still receive
        // `SignedIn`.
        if (!applySessionEnabled) {
            PhoneAuthLog.i(
                "repo",
                "dry_run",
                "user=${PhoneAuthLog.hash(session.userId)} newUser=${session.newUserCreated} hasRefresh=${session.refreshToken.isNotEmpty()}",
            )
            return null
        }
        return try {
            // The raw `session.json` is handed to the callback. An exception here is reported and
            // mapped to `SessionError`, and the `applied` log line is skipped.
            withContext(ioDispatcher) { applySession(session.json) }
            PhoneAuthLog.i(
                "repo",
                "applied",
                "user=${PhoneAuthLog.hash(session.userId)} newUser=${session.newUserCreated}",
            )
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { // PII-SAFE
            PhoneAuthLog.e("repo", "apply_failed", "type=${e.javaClass.simpleName}")
            report(e)
            PhoneAuthError.SessionError
        }
    }

    private companion object {
        const val MILLIS_PER_SECOND = 1_000L
        /**
         * This one value is shared by `verify` and `signup` for a client-package failure.
         */
        val CLIENT_PACKAGE_ERROR = PhoneAuthError.Unknown(0, "CLIENT_PACKAGE")
    }
}
