package com.norvibex.lanvodex.phoneauth

import org.json.JSONObject

/**
 * recaptcha is nullable only in sendCode. refresh requires deviceId and uuid, and email is
 * optional in signup.
 */
interface PhoneAuthApi {
  suspend fun sendCode(
    phoneE164: String,
    channel: String,
    recaptcha: String?,
  ): ApiResult<SendCodeOk>

  suspend fun verify(
    phoneE164: String,
    otp: String,
    deviceInfo: JSONObject,
  ): ApiResult<VerifyPayload>

  suspend fun signup(
    signupTicket: String,
    firstName: String,
    lastName: String,
    email: String?,
    optInMarketing: Boolean,
    deviceInfo: JSONObject,
  ): ApiResult<SessionPayload>

  suspend fun refresh(
    refreshToken: String,
    deviceId: String,
    uuid: String,
    deviceInfo: JSONObject,
  ): ApiResult<SessionPayload>
}
