package com.norvibex.lanvodex.phoneauth

import org.json.JSONObject

/**
 * deviceId is nullable only in sendCode. refresh requires deviceId and packageName, and avatarId
 * is optional in signup.
 */
interface PhoneAuthApi {
  suspend fun sendCode(
    phoneE164: String,
    smsRetrieverNonce: String,
    deviceId: String?,
  ): ApiResult<SendCodeOk>

  suspend fun verify(
    phoneE164: String,
    otp: String,
    deviceInfo: JSONObject,
  ): ApiResult<VerifyPayload>

  suspend fun signup(
    verificationToken: String,
    firstName: String,
    lastName: String,
    avatarId: String?,
    acceptTerms: Boolean,
    deviceInfo: JSONObject,
  ): ApiResult<SessionPayload>

  suspend fun refresh(
    refreshToken: String,
    deviceId: String,
    packageName: String,
    deviceInfo: JSONObject,
  ): ApiResult<SessionPayload>
}
