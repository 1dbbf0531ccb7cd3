/*
 * Calls the server's phone-claim endpoints and turns each HTTP reply into the banner state or
 * result objects that callers of PhoneClaimRepository receive. Every public method first reads an
 * override code from PhoneClaimErrorSimulator, and any value other than 200 returns a canned
 * failure before any request is built. Otherwise the method builds a SessionManagerRequest with an
 * endpoint, an optional JSON post body and the session query args. It sends the request through
 * the injected getResponse on ioDispatcher and maps the status code and body through
 * PhoneClaimErrorMapper. No mutable state is shared between calls, and every path returns a value
 * instead of throwing.
 */
package com.norvibex.lanvodex.phoneclaim

import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.phoneclaim.debug.PhoneClaimErrorSimulator
import com.squareup.okhttp.Response
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Each constructor parameter is a function seam: the defaults call the SessionManager singleton
 * and the Utils id helpers, and a caller can pass plain lambdas in their place so no real session
 * or device lookup happens.
 */
class NetworkPhoneClaimRepository(
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val getResponse: (SessionManagerRequest) -> Response = {
        SessionManager.getInstance().getResponse(it)
    },
    private val addSessionArgs: (SessionManagerRequest) -> Unit = {
        SessionManager.addSessionedQueryArgsToRequest(it)
    },
    private val deviceIdProvider: () -> String = { Utils.getAndroidId() },
    private val installIdProvider: () -> String = { Utils.getInstallId() }
) : PhoneClaimRepository {

    private val logger = RVLog("PhoneClaimRepository")
    // Both helpers add the same "PHONEVERIFICATION-" prefix, so one search string finds every line
    // this repository logs, whether it is info or error.
    private fun log(msg: String) { logger.info("PHONEVERIFICATION- $msg") }
    private fun logError(msg: String) { logger.error("PHONEVERIFICATION- $msg") }

    companion object {
        /**
         * Public so callers can share it; inside this class it is the wait used for a simulated
         * 429 and the fallback whenever a real 429 gives no usable retry_after.
         */
        const val CLAIM_IN_PROGRESS_RETRY_SECONDS = 5
        /**
         * The paths are relative to whatever base SessionManager applies; claimVerify and
         * claimVerifyWithTicket both post to CLAIM_VERIFY_ENDPOINT and differ only in the fields
         * of the body.
         */
        private const val CLAIM_STATUS_ENDPOINT = "3/cs/phone/claim_status"
        private const val CLAIM_SEND_CODE_ENDPOINT = "3/cs/phone/claim_send_code"
        private const val CLAIM_VERIFY_ENDPOINT = "3/cs/phone/claim_verify"
    }

    // Never throws: a simulated code, a non-200 reply, a malformed body and a transport exception
    // all collapse into the same state, with isLoading false and needsClaim false.
    override suspend fun claimStatus(): ClaimBannerState {
        val overrideCode = PhoneClaimErrorSimulator.claimStatusOverride
        if (overrideCode != 200) {
            log("claimStatus: SIMULATED error code=$overrideCode")
            return ClaimBannerState(isLoading = false, needsClaim = false)
        }
        log("claimStatus: requesting")
        return withContext(ioDispatcher) {
            try {
                // Unlike the other three calls, no post body is set here; the request carries only
                // the endpoint and the session args.
                val request = SessionManagerRequest().also { req ->
                    req.setEndpoint(CLAIM_STATUS_ENDPOINT)
                    addSessionArgs(req)
                }
                val response = getResponse(request)
                // A null response becomes NETWORK_ERROR and a missing body becomes an empty
                // string, so a dropped connection reaches the non-200 branch instead of a null
                // dereference.
                val httpCode = response?.code() ?: PhoneClaimErrorMapper.NETWORK_ERROR
                val body = response?.body()?.string() ?: ""
                log("claimStatus: http status=$httpCode bodyLength=${body.length}")

                if (httpCode == 200) {
                    // JSONObject throws on an empty or malformed body even with a 200 status, and
                    // the catch below then turns that into the quiet failure state.
                    val json = JSONObject(body)
                    // A 200 reply that omits needs_claim is read as needing a claim, which is the
                    // opposite of what every failure path returns.
                    val needsClaim = json.optBoolean("needs_claim", true)
                    val phone = json.optString("phone", null)
                    val hasClaimedPhone = json.optBoolean("has_claimed_phone", false)
                    log("claimStatus: needs_claim=$needsClaim has_claimed=$hasClaimedPhone")
                    // The phone is exposed only when has_claimed_phone is true, so a reply with a
                    // phone but has_claimed_phone false, or with the key absent, gives
                    // verifiedPhone null.
                    ClaimBannerState(
                        isLoading = false,
                        needsClaim = needsClaim,
                        verifiedPhone = if (hasClaimedPhone) phone else null
                    )
                } else {
                    // The mapped reason goes into the log only; the returned state holds no error
                    // information.
                    logError("claimStatus: non-200 code=$httpCode reason=${PhoneClaimErrorMapper.failureReason(httpCode).value}")
                    // Fail quiet
                    ClaimBannerState(isLoading = false, needsClaim = false)
                }
            } catch (e: Exception) {
                // Every exception type is logged as a NETWORK failure, including JSON parse errors
                // from a bad 200 body.
                logError("claimStatus: exception=${e.javaClass.simpleName} reason=${PhoneClaimErrorMapper.FailureReason.NETWORK.value}")
                // Fail quiet
                ClaimBannerState(isLoading = false, needsClaim = false)
            }
        }
    }

    override suspend fun claimSendCode(phone: String, channel: String): SendCodeResult {
        val overrideCode = PhoneClaimErrorSimulator.claimSendCodeOverride
        // The simulated code drives both the user message and the failure reason, so setting the
        // override to a given status shows what a real reply with that status would display.
        if (overrideCode != 200) {
            log("claimSendCode: SIMULATED error code=$overrideCode")
            return SendCodeResult(
                success = false,
                errorMessage = PhoneClaimErrorMapper.userFacingMessage(overrideCode),
                failureReason = PhoneClaimErrorMapper.failureReason(overrideCode).value
            )
        }
        // Only the first four characters of the number are logged, keeping the rest of the phone
        // number out of logs.
        log("claimSendCode: phone=${phone.take(4)}*** channel=${channel}")
        return withContext(ioDispatcher) {
            try {
                val postBody = JSONObject().apply {
                    put("phone", phone)
                    put("channel", channel)
                }
                val request = SessionManagerRequest().also { req ->
                    req.setEndpoint(CLAIM_SEND_CODE_ENDPOINT)
                    req.setPostBody(postBody.toString())
                    addSessionArgs(req)
                }
                val response = getResponse(request)
                val httpCode = response?.code() ?: PhoneClaimErrorMapper.NETWORK_ERROR
                val body = response?.body()?.string() ?: ""
                log("claimSendCode: http status=$httpCode")

                if (httpCode == 200) {
                    val json = JSONObject(body)
                    val status = json.optString("status", "")
                    log("claimSendCode: status=$status")
                    // Only the exact status "pending" counts as success. Any other value,
                    // including a missing key read as "", yields an OTHER failure whose message is
                    // mapped from code 200.
                    if (status == "pending") {
                        SendCodeResult(success = true)
                    } else {
                        SendCodeResult(
                            success = false,
                            errorMessage = PhoneClaimErrorMapper.userFacingMessage(httpCode),
                            failureReason = PhoneClaimErrorMapper.FailureReason.OTHER.value
                        )
                    }
                } else {
                    // The server's error code is taken from the body, so two failures with the
                    // same HTTP status can map to different messages and reasons.
                    val serverError = PhoneClaimErrorMapper.serverErrorCode(body)
                    val reason = PhoneClaimErrorMapper.failureReason(httpCode, serverError)
                    logError("claimSendCode: non-200 code=$httpCode error=$serverError reason=${reason.value}")
                    SendCodeResult(
                        success = false,
                        errorMessage = PhoneClaimErrorMapper.userFacingMessage(httpCode, serverError),
                        failureReason = reason.value
                    )
                }
            } catch (e: Exception) {
                // Exceptions from building the request, from the call itself or from parsing JSON
                // all end here as a NETWORK result with the network-error message.
                logError("claimSendCode: exception=${e.javaClass.simpleName} reason=${PhoneClaimErrorMapper.FailureReason.NETWORK.value}")
                SendCodeResult(
                    success = false,
                    errorMessage = PhoneClaimErrorMapper.userFacingMessage(PhoneClaimErrorMapper.NETWORK_ERROR),
                    failureReason = PhoneClaimErrorMapper.FailureReason.NETWORK.value
                )
            }
        }
    }

    // Sends the typed code for the given phone and maps the reply to one of four outcomes:
    // Success, InvalidCode, AlreadyClaimed or Error.
    override suspend fun claimVerify(
        phone: String,
        verificationCode: String,
        source: String
    ): ClaimResult {
        val overrideCode = PhoneClaimErrorSimulator.claimVerifyOverride
        if (overrideCode != 200) {
            log("claimVerify: SIMULATED error code=$overrideCode")
            // The simulation mirrors the real mapping for 401 and 409; a simulated 401 carries no
            // failureReason, while a real 401 carries one.
            return when (overrideCode) {
                401 -> ClaimResult.InvalidCode(PhoneClaimErrorMapper.userFacingMessage(401))
                409 -> ClaimResult.AlreadyClaimed(phone = phone)
                else -> ClaimResult.Error(
                    message = PhoneClaimErrorMapper.userFacingMessage(overrideCode),
                    failureReason = PhoneClaimErrorMapper.failureReason(overrideCode).value
                )
            }
        }
        log("claimVerify: phone=${phone.take(4)}*** source=$source")
        return withContext(ioDispatcher) {
            try {
                val postBody = JSONObject().apply {
                    put("phone", phone)
                    put("code", verificationCode)
                    put("source", source)
                }
                val request = SessionManagerRequest().also { req ->
                    req.setEndpoint(CLAIM_VERIFY_ENDPOINT)
                    req.setPostBody(postBody.toString())
                    addSessionArgs(req)
                }
                val response = getResponse(request)
                val httpCode = response?.code() ?: PhoneClaimErrorMapper.NETWORK_ERROR
                val body = response?.body()?.string() ?: ""
                log("claimVerify: http status=$httpCode")

                // Only 200, 401 and 409 get their own handling; every other status, including
                // NETWORK_ERROR from a null response, falls to Error.
                when (httpCode) {
                    200 -> {
                        val json = JSONObject(body)
                        val claimed = json.optBoolean("claimed", false)
                        log("claimVerify: claimed=$claimed")
                        if (claimed) {
                            // If the reply omits phone, the number the user submitted is reported
                            // as claimed.
                            val claimedPhone = json.optString("phone", phone)
                            ClaimResult.Success(phone = claimedPhone)
                        } else {
                            // 200 with claimed=false is reported as an invalid code
                            ClaimResult.InvalidCode(PhoneClaimErrorMapper.userFacingMessage(401))
                        }
                    }
                    // The body is not read for 409, and AlreadyClaimed is built with the number
                    // the user submitted.
                    409 -> {
                        logError("claimVerify: 409 reason=${PhoneClaimErrorMapper.FailureReason.CONFLICT.value}")
                        ClaimResult.AlreadyClaimed(phone = phone)
                    }
                    401 -> {
                        val serverError = PhoneClaimErrorMapper.serverErrorCode(body)
                        val reason = PhoneClaimErrorMapper.failureReason(httpCode, serverError)
                        logError("claimVerify: 401 reason=${reason.value}")
                        ClaimResult.InvalidCode(
                            message = PhoneClaimErrorMapper.userFacingMessage(httpCode, serverError),
                            failureReason = reason.value
                        )
                    }
                    else -> {
                        val serverError = PhoneClaimErrorMapper.serverErrorCode(body)
                        val reason = PhoneClaimErrorMapper.failureReason(httpCode, serverError)
                        logError("claimVerify: code=$httpCode error=$serverError reason=${reason.value}")
                        ClaimResult.Error(
                            message = PhoneClaimErrorMapper.userFacingMessage(httpCode, serverError),
                            failureReason = reason.value
                        )
                    }
                }
            } catch (e: Exception) {
                logError("claimVerify: exception=${e.javaClass.simpleName} reason=${PhoneClaimErrorMapper.FailureReason.NETWORK.value}")
                ClaimResult.Error(
                    message = PhoneClaimErrorMapper.userFacingMessage(PhoneClaimErrorMapper.NETWORK_ERROR),
                    failureReason = PhoneClaimErrorMapper.FailureReason.NETWORK.value
                )
            }
        }
    }

    // Claims by signup ticket instead of phone and code, sending the device id and install id
    // along, and adds a Retry outcome for 429.
    override suspend fun claimVerifyWithTicket(ticket: String, source: String): ClaimResult {
        val overrideCode = PhoneClaimErrorSimulator.claimVerifyOverride
        if (overrideCode != 200) {
            log("claimVerifyWithTicket: SIMULATED error code=$overrideCode")
            return when (overrideCode) {
                401 -> ClaimResult.InvalidCode(PhoneClaimErrorMapper.userFacingMessage(401))
                // No phone number is known on the ticket path, so AlreadyClaimed gets an empty
                // string here and on a real 409.
                409 -> ClaimResult.AlreadyClaimed(phone = "")
                429 -> ClaimResult.Retry(retryAfterSeconds = CLAIM_IN_PROGRESS_RETRY_SECONDS)
                else -> ClaimResult.Error(
                    message = PhoneClaimErrorMapper.userFacingMessage(overrideCode),
                    failureReason = PhoneClaimErrorMapper.failureReason(overrideCode).value
                )
            }
        }
        log("claimVerifyWithTicket: source=$source")
        return withContext(ioDispatcher) {
            try {
                val postBody = JSONObject().apply {
                    put("signup_ticket", ticket)
                    put("source", source)
                    // Both providers are called each time a request is built, on ioDispatcher, and
                    // an exception from either one is caught below as a network error.
                    put("device_id", deviceIdProvider())
                    put("uuid", installIdProvider())
                }
                val request = SessionManagerRequest().also { req ->
                    req.setEndpoint(CLAIM_VERIFY_ENDPOINT)
                    req.setPostBody(postBody.toString())
                    addSessionArgs(req)
                }
                val response = getResponse(request)
                val httpCode = response?.code() ?: PhoneClaimErrorMapper.NETWORK_ERROR
                val body = response?.body()?.string() ?: ""
                log("claimVerifyWithTicket: http status=$httpCode")

                when (httpCode) {
                    200 -> {
                        val json = JSONObject(body)
                        val claimed = json.optBoolean("claimed", false)
                        log("claimVerifyWithTicket: claimed=$claimed")
                        // On the ticket path a missing claimed flag is an Error with no
                        // failureReason, where claimVerify returns InvalidCode; a missing phone
                        // becomes "" instead of a submitted number.
                        if (claimed) {
                            val claimedPhone = json.optString("phone", "")
                            ClaimResult.Success(phone = claimedPhone)
                        } else {
                            // 200 with claimed=false is reported as an error
                            ClaimResult.Error(message = PhoneClaimErrorMapper.userFacingMessage(httpCode))
                        }
                    }
                    409 -> {
                        logError("claimVerifyWithTicket: 409 reason=${PhoneClaimErrorMapper.FailureReason.CONFLICT.value}")
                        ClaimResult.AlreadyClaimed(phone = "")
                    }
                    401 -> {
                        val serverError = PhoneClaimErrorMapper.serverErrorCode(body)
                        logError("claimVerifyWithTicket: 401 error=$serverError")
                        ClaimResult.InvalidCode(
                            message = PhoneClaimErrorMapper.userFacingMessage(httpCode, serverError),
                            failureReason = PhoneClaimErrorMapper.failureReason(httpCode, serverError).value
                        )
                    }
                    429 -> {
                        // A body that is not JSON, or JSON without retry_after, falls back to
                        // CLAIM_IN_PROGRESS_RETRY_SECONDS.
                        val retryAfter = try {
                            JSONObject(body).optInt("retry_after", CLAIM_IN_PROGRESS_RETRY_SECONDS)
                        } catch (_: Exception) {
                            CLAIM_IN_PROGRESS_RETRY_SECONDS
                        }
                        logError("claimVerifyWithTicket: 429 retry_after=$retryAfter")
                        // Zero or negative values are replaced as well, so retry_after 12 gives
                        // 12, while 0 or -3 gives 5.
                        ClaimResult.Retry(retryAfterSeconds = if (retryAfter > 0) retryAfter else CLAIM_IN_PROGRESS_RETRY_SECONDS)
                    }
                    else -> {
                        val serverError = PhoneClaimErrorMapper.serverErrorCode(body)
                        logError("claimVerifyWithTicket: code=$httpCode error=$serverError")
                        ClaimResult.Error(
                            message = PhoneClaimErrorMapper.userFacingMessage(httpCode, serverError),
                            failureReason = PhoneClaimErrorMapper.failureReason(httpCode, serverError).value
                        )
                    }
                }
            } catch (e: Exception) {
                // Unlike the other methods, the log line names no reason here, but the returned
                // result still reports NETWORK.
                logError("claimVerifyWithTicket: exception=${e.javaClass.simpleName}")
                ClaimResult.Error(
                    message = PhoneClaimErrorMapper.userFacingMessage(PhoneClaimErrorMapper.NETWORK_ERROR),
                    failureReason = PhoneClaimErrorMapper.FailureReason.NETWORK.value
                )
            }
        }
    }
}
