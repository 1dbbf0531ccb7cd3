package com.norvibex.lanvodex.login

import android.text.TextUtils
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.LanvodexActivity
import com.norvibex.lanvodex.phoneauth.ClaimByTicketResult
import com.norvibex.lanvodex.phoneauth.ClaimStatusSnapshot
import com.norvibex.lanvodex.phoneauth.ExistingAccountGateway
import com.norvibex.lanvodex.phoneauth.PasswordSignInResult
import com.norvibex.lanvodex.phoneclaim.ClaimResult
import com.norvibex.lanvodex.phoneclaim.ClaimSource
import com.norvibex.lanvodex.phoneclaim.NetworkPhoneClaimRepository
import com.norvibex.lanvodex.phoneclaim.PhoneClaimRepository
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * Legacy existing-account seam.
 *
 * Reuses the SessionManager password flow and the legacy phoneclaim endpoints. Bridges the legacy
 * delegate callbacks into a suspending call via suspendCancellableCoroutine:
 *
 *  - password sign-in: stores the credentials and host/port, then on success tracks the mixpanel
 *    "email"/false event and sets welcome_page_shown from !isBusinessUser.
 *  - claim verify: calls the phoneclaim repository via claimVerifyWithTicket and maps the legacy
 *    ClaimResult to the step-layer ClaimByTicketResult.
 */
class LegacyExistingAccountGateway(
    private val activity: LanvodexActivity,
    private val claimRepository: PhoneClaimRepository = NetworkPhoneClaimRepository(),
    private val digest: (String) -> String = { Utils.getDigest(it, "SHA512") },
) : ExistingAccountGateway {

    private companion object {
        val logger = RVLog("LegacyExistingAccountGateway")
    }

    override suspend fun signInWithPassword(identifier: String, password: String): PasswordSignInResult {
        // The digest (SHA512 by default) is applied once. The same hashed value is stored and
        // passed to startSessionWithLanvodex, so this method never stores the plain password.
        val hashedPassword = digest(password)
        // Legacy credentials live in the app-level PreferencesCache.
        val preferences = LanvodexApplication.getInstance().preferences
        preferences?.write("user_email", identifier)
        preferences?.write("user_password", hashedPassword)

        // Legacy host/port resolution: "host" or "host:port" from the stored "lanvodex_host_name",
        // falling back to R.string.default_host.
        val hostString = activity.getString(R.string.default_host)
        // With no preferences cache this falls back to the default host, but every write here is a
        // no-op.
        val host = preferences?.read("lanvodex_host_name", hostString) ?: hostString
        if (!TextUtils.isEmpty(host)) {
            // For "host:8080" this writes host "host" and port "8080". For a plain "host" only the
            // host is written and any stored port stays. With more than one colon only the first
            // segment is kept and no port is written.
            val parts = host.split(":")
            preferences?.write("lanvodex_host_name", parts[0])
            if (parts.size == 2) preferences?.write("lanvodex_port", parts[1])
        }

        // Runs the session start and the continuation setup on the main thread. The immediate
        // dispatcher skips a redispatch when the caller is already there.
        return withContext(Dispatchers.Main.immediate) {
            suspendCancellableCoroutine { cont ->
                val settled = AtomicBoolean(false)

                val callback = object : LoginCallbackUtil.LoginCallbackAbstractImpl(activity, null) {
                    override fun didSucceedWithStatusCode(
                        request: SessionManagerRequest,
                        statusCode: Int,
                        response: String,
                    ): SessionManager.RequestResult? {
                        // Post-login bookkeeping: mixpanel "email"/false + welcome_page_shown.
                        try {
                            LoginCallbackUtil.trackLoginSucceededMixpanelEvent(null, "email", false)
                            val preferences = LanvodexApplication.getInstance().preferences
                            // Written only on the first successful login, so a value set earlier
                            // is never overwritten. Business users get false.
                            if (preferences != null && !preferences.contains("welcome_page_shown")) {
                                preferences.writeBoolean(
                                    "welcome_page_shown",
                                    LanvodexApplication.getInstance().isBusinessUser.not()
                                )
                            }
                        } catch (e: Exception) {
                            // Bookkeeping failures do not block the sign-in result.
                        }

                        // The settled flag lets only the first outcome resume the continuation,
                        // since success, failure and the start-up catch can each try to. The
                        // isActive check drops results that arrive after the caller was cancelled.
                        if (settled.compareAndSet(false, true) && cont.isActive) {
                            cont.resume(PasswordSignInResult.SignedIn)
                        }
                        return null
                    }

                    override fun didFailWithError(request: SessionManagerRequest, error: String, code: Int) {
                        // Cancel the request before handing the failure to the superclass.
                        request.setCancelled(true)
                        super.didFailWithError(request, error, code)
                    }

                    override fun showLoginFailure(request: SessionManagerRequest?, error: String, code: Int) {
                        if (settled.compareAndSet(false, true) && cont.isActive) {
                            // Whether the failure counts as a connectivity failure comes only from
                            // the error code.
                            cont.resume(
                                PasswordSignInResult.Failed(
                                    error,
                                    code,
                                    connectivity = LoginCallbackUtil.isConnectivityFailure(code),
                                ),
                            )
                        }
                    }
                }

                try {
                    SessionManager.getInstance().startSessionWithLanvodex(
                        callback,
                        identifier,
                        hashedPassword,
                    )
                } catch (e: Exception) {
                    // Session could not be started: mark the login as failed.
                    val errorMessage = "Lanvodex Login, cannot start session"
                    // Records the failed login on the SessionManager before resuming, with code -1
                    // treated as a connectivity failure.
                    SessionManager.getInstance().setLogInResult(false)
                    if (settled.compareAndSet(false, true) && cont.isActive) {
                        cont.resume(PasswordSignInResult.Failed(errorMessage, -1, connectivity = true))
                    }
                }
            }
        }
    }

    override suspend fun claimStatus(): ClaimStatusSnapshot {
        val state = claimRepository.claimStatus()
        // Only the verified phone is carried over from the repository state.
        return ClaimStatusSnapshot(verifiedPhone = state.verifiedPhone)
    }

    override suspend fun claimVerifyWithTicket(ticket: String): ClaimByTicketResult {
        // The when is exhaustive over ClaimResult, so a new legacy result type will not compile
        // until it is mapped here.
        return when (val result = claimRepository.claimVerifyWithTicket(
            ticket,
            ClaimSource.EXISTING_ACCOUNT.value,
        )) {
            is ClaimResult.Success -> ClaimByTicketResult.Connected(phone = result.phone)
            is ClaimResult.AlreadyClaimed -> ClaimByTicketResult.AlreadyClaimed
            is ClaimResult.InvalidCode -> ClaimByTicketResult.TicketRejected
            is ClaimResult.Retry -> ClaimByTicketResult.Retry(afterSeconds = result.retryAfterSeconds)
            is ClaimResult.Error -> ClaimByTicketResult.Failed(result.message)
        }
    }
}
