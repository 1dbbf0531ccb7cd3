/*
 * Sends the phone sign-in requests (send code, verify, signup, refresh) as JSON POSTs and turns
 * each HTTP reply into an ApiResult. Each public method builds a body and calls post, which runs
 * on the injected dispatcher. post first asks the simulator for a canned reply for that endpoint
 * and otherwise executes through the transport, reducing the reply to a Wire holding status, body
 * text and the Retry-After header. Failed replies go to PhoneAuthErrorMapper.map, and transport
 * failures become NETWORK_ERROR with an empty body.
 */
package com.norvibex.lanvodex.phoneauth

import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.phoneauth.debug.PhoneAuthErrorSimulator
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The default simulator returns null for every endpoint, so unless one is injected every call
 * reaches the transport.
 */
class NetworkPhoneAuthApi(
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val transport: PhoneAuthTransport = SessionManagerPhoneAuthTransport,
    private val simulator: (String) -> PhoneAuthErrorSimulator.Simulated? = { null }
) : PhoneAuthApi {
    // Success needs both HTTP 200 and a JSON status of "pending". The recaptcha key is sent only
    // when the token is non-empty.
    override suspend fun sendCode(phone: String, channel: String, recaptcha: String?): ApiResult<SendCodeOk> {
        val body = JSONObject().put(KEY_PHONE, phone).put(KEY_CHANNEL, channel)
        if (!recaptcha.isNullOrEmpty()) body.put(KEY_RECAPTCHA, recaptcha)
        // Logs a hash of the phone number and only whether a captcha was given, not the token
        // itself.
        PhoneAuthLog.i("api", "send_code", "phone=${PhoneAuthLog.hash(phone)} channel=$channel captcha=${!recaptcha.isNullOrEmpty()}")
        val response = post("3/cs/phone/send_code", body, includeSystemName = true)
        val json = parse(response.body)
        if (response.status == HttpURLConnection.HTTP_OK && json?.optString(KEY_STATUS) == STATUS_PENDING) {
            return ApiResult.Ok(SendCodeOk)
        }
        // A 200 whose body is unparsable or whose status is not "pending" becomes Unknown,
        // carrying whatever server error code the mapper extracts from the body.
        if (response.status == HttpURLConnection.HTTP_OK) return ApiResult.Err(PhoneAuthError.Unknown(response.status, PhoneAuthErrorMapper.serverErrorCode(response.body)))
        return ApiResult.Err(PhoneAuthErrorMapper.map(response.status, response.body, response.retryAfter))
    }

    // The caller's body is copied before phone and code are added, so the passed object keeps its
    // original keys.
    override suspend fun verify(phone: String, code: String, body: JSONObject): ApiResult<VerifyPayload> {
        val requestBody = body.copy().put(KEY_PHONE, phone).put(KEY_CODE, code)
        PhoneAuthLog.i("api", "verify", "phone=${PhoneAuthLog.hash(phone)}")
        val response = post("3/cs/phone/verify", requestBody, includeSystemName = true)
        val json = parse(response.body)
        // Any parseable JSON body on 200 is taken as a session.
        if (response.status == HttpURLConnection.HTTP_OK && json != null) {
            return ApiResult.Ok(VerifyPayload.Session(SessionPayload(json)))
        }
        // A verified phone without an account comes back as 404 with a signup ticket
        if (response.status == HttpURLConnection.HTTP_NOT_FOUND && json?.optBoolean(KEY_VERIFIED) == true && json.optString(KEY_SIGNUP_TICKET).isNotEmpty()) {
            // This path needs a 404 with verified true and a non-empty ticket; any other 404 falls
            // through to the error mapper.
            val matches = MatchingAccount.listFromJson(json.optJSONArray(KEY_MATCHING_ACCOUNTS))
            PhoneAuthLog.i("api", "needs_signup", "matches=${matches.size}")
            // getString cannot fail here because the ticket was checked non-empty above. A missing
            // expiry defaults to 600 seconds.
            return ApiResult.Ok(VerifyPayload.NeedsSignup(
                json.getString(KEY_SIGNUP_TICKET),
                json.optInt(KEY_SIGNUP_TICKET_EXPIRES_IN, DEFAULT_TICKET_TTL_SECONDS),
                matches
            ))
        }
        return ApiResult.Err(PhoneAuthErrorMapper.map(response.status, response.body, response.retryAfter))
    }

    override suspend fun signup(
        signupTicket: String,
        first: String,
        last: String,
        email: String?,
        optInMarketing: Boolean,
        body: JSONObject
    ): ApiResult<SessionPayload> {
        val requestBody = body.copy()
            .put(KEY_SIGNUP_TICKET, signupTicket)
            .put(KEY_FIRST, first)
            .put(KEY_LAST, last)
            .put(KEY_OPT_IN_MARKETING, optInMarketing)
        // A null or blank email is left out of the request rather than sent as an empty string.
        if (!email.isNullOrBlank()) requestBody.put(KEY_EMAIL, email)
        PhoneAuthLog.i("api", "signup", "email=${!email.isNullOrBlank()} optIn=$optInMarketing")
        return session(post("3/cs/phone/signup", requestBody, includeSystemName = true))
    }

    // Unlike the other three calls, refresh does not add the system_name query argument.
    override suspend fun refresh(refreshToken: String, deviceId: String, uuid: String, body: JSONObject): ApiResult<SessionPayload> {
        val requestBody = body.copy().put(KEY_REFRESH_TOKEN, refreshToken).put(KEY_DEVICE_ID, deviceId).put(KEY_UUID, uuid)
        PhoneAuthLog.i("api", "refresh", "device=${PhoneAuthLog.hash(deviceId)}")
        return session(post("3/cs/phone/refresh", requestBody, includeSystemName = false))
    }

    // Shared by signup and refresh: only a 200 with parseable JSON is a session, and everything
    // else goes through the error mapper with the status, raw body and Retry-After value.
    private fun session(response: Wire): ApiResult<SessionPayload> {
        val json = parse(response.body)
        if (response.status == HttpURLConnection.HTTP_OK && json != null) return ApiResult.Ok(SessionPayload(json))
        return ApiResult.Err(PhoneAuthErrorMapper.map(response.status, response.body, response.retryAfter))
    }
    private suspend fun post(endpoint: String, body: JSONObject, includeSystemName: Boolean): Wire = withContext(ioDispatcher) {
        // When the simulator returns a reply, no request is built. Its status, body and
        // Retry-After header are used as they stand.
        val simulated = simulator(endpoint)
        if (simulated != null) {
            PhoneAuthLog.i("api", "simulated", "endpoint=$endpoint status=${simulated.status}")
            return@withContext Wire(simulated.status, simulated.body, simulated.retryAfterHeader)
        }
        try {
            val request = SessionManagerRequest().apply {
                setEndpoint(endpoint)
                setPostBody(body.toString())
                if (includeSystemName) addQueryArg("system_name", "Android")
            }
            // A null response from the transport is treated the same as a thrown exception:
            // NETWORK_ERROR with an empty body.
            val response = transport.execute(request)
                ?: run {
                    PhoneAuthLog.e("api", "null_response", "endpoint=$endpoint")
                    return@withContext Wire(PhoneAuthErrorMapper.NETWORK_ERROR, "", null)
                }
            // A missing response body is read as an empty string, so parse later yields null.
            val text = response.body()?.string().orEmpty()
            PhoneAuthLog.i("api", "response", "endpoint=$endpoint status=${response.code()} len=${text.length}")
            Wire(response.code(), text, response.header(HEADER_RETRY_AFTER))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only the exception class name is logged, not its message.
            PhoneAuthLog.e("api", "exception", "endpoint=$endpoint type=${e::class.java.simpleName}")
            Wire(PhoneAuthErrorMapper.NETWORK_ERROR, "", null)
        }
    }
    // Copies by serializing and re-parsing, so the result shares no objects with the receiver.
    private fun JSONObject.copy() = JSONObject(toString())
    // Returns null for null, blank or malformed text instead of throwing, so callers test json
    // against null.
    private fun parse(value: String?): JSONObject? =
        if (value.isNullOrBlank()) null else try { JSONObject(value) } catch (e: Exception) { null }

    private companion object {
        const val KEY_PHONE = "phone"
        const val KEY_CHANNEL = "channel"
        const val KEY_CODE = "code"
        const val KEY_STATUS = "status"
        const val KEY_VERIFIED = "verified"
        const val KEY_SIGNUP_TICKET = "signup_ticket"
        const val KEY_SIGNUP_TICKET_EXPIRES_IN = "signup_ticket_expires_in"
        const val KEY_MATCHING_ACCOUNTS = "matching_accounts"
        const val KEY_RECAPTCHA = "recaptcha"
        const val KEY_FIRST = "first"
        const val KEY_LAST = "last"
        const val KEY_EMAIL = "email"
        const val KEY_OPT_IN_MARKETING = "opt_in_marketing"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_UUID = "uuid"
        const val STATUS_PENDING = "pending"
        const val DEFAULT_TICKET_TTL_SECONDS = 600
        const val HEADER_RETRY_AFTER = "Retry-After"
    }
}
