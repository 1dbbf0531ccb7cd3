/*
 * Implements DeleteAccountRepository by turning callback-based profile and network APIs into
 * suspend functions. fetchMyProfile looks up the signed-in user's profile, and deleteAccount posts
 * a deletion request whose body may carry a login token read from preferences. Each suspension
 * resumes at most once, guarded by isActive, so a late or repeated callback after cancellation or
 * completion is ignored.
 */
package com.norvibex.lanvodex.Settings

import android.text.TextUtils
import com.norvibex.lanvodex.Network.RVNetClientDelegate
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.contacts.ProfilesController
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

internal class ControllerDeleteAccountRepository : DeleteAccountRepository {
    override suspend fun fetchMyProfile(): Profile? {
        val myUserId = SessionManager.getInstance().userId
        // Without a signed-in user id, null is returned at once and no lookup is started.
        if (myUserId.isNullOrEmpty()) return null
        return suspendCancellableCoroutine { cont ->
            ProfilesController.getInstance().getProfileForUserId(myUserId, true) { profile ->
                if (cont.isActive) cont.resume(profile)
            }
        }
    }

    /**
     * Requests account deletion; a 200 status code means success, anything else is an error.
     */
    override suspend fun deleteAccount(): DeleteAccountResult = suspendCancellableCoroutine { cont ->
        val postBody = JSONObject()
        // The token is added before the body is serialized in setPostBody below; adding it
        // afterwards would leave it out of the request.
        addFacebookTokenToDeactivatePayload(postBody)
        val request = SessionManagerRequest().apply {
            addQueryArg("Rv_session_key", "")
            addQueryArg("user_id", SessionManager.getInstance().userId)
            endpoint = "2/cs/user_delete_account"
            setPostBody(postBody.toString())
            // Only the failure and status code callbacks resume the coroutine; the other three are
            // left empty.
            delegate = object : RVNetClientDelegate {
                override fun didSuccessfullyConnect(request: SessionManagerRequest) {
                }

                // A failure is reported with its code and message, then mapped to
                // DeleteAccountResult.Error.
                override fun didFailWithError(request: SessionManagerRequest, error: String, errorCode: Int) {
                    val refErr : Throwable = Throwable("delete account failed with code $errorCode / error $error")
                    ErrorReporter.report(refErr)
                    if (cont.isActive) cont.resume(DeleteAccountResult.Error)
                }

                override fun didReceiveJSONObject(request: SessionManagerRequest, jsonObject: JSONObject) {
                }

                override fun didSucceedWithStatusCode(request: SessionManagerRequest, statusCode: Int, response: String): SessionManager.RequestResult? {
                    // Any status other than 200, for example 204 or 500, is treated as Error.
                    val result = if (statusCode == 200) DeleteAccountResult.Success else DeleteAccountResult.Error
                    if (cont.isActive) cont.resume(result)
                    return null
                }

                override fun didReceiveChunk(request: SessionManagerRequest, size: Int, b: ByteArray) {
                }
            }
        }
        SessionManager.getInstance().request(request)
    }

    /**
     * add user sso_token/ facebook_token to account delete payload
     */
    private fun addFacebookTokenToDeactivatePayload(postBody: JSONObject?) {
        if (null == postBody) return
        try {
            val preferences = LanvodexApplication.getInstance().preferences
            // A missing preference store is reported and the body is sent without a token.
            if (null == preferences) {
                val refErr: Throwable = Exception("Empty pref cache")
                ErrorReporter.report(refErr)
                return
            }
            // An unset login method reads as "email", which matches neither branch below, so no
            // token is added.
            val lastLoginMethod = preferences.read("login_method","email")
            if (TextUtils.isEmpty(lastLoginMethod)) {
                logger.debug("No last login method found")
                return
            }
            // A missing token is read as an empty string and still put into the body.
            if ("okta_sso" == lastLoginMethod) {
                val oktaSsoToken = preferences.read("sso_token","")
                postBody.put("sso_token", oktaSsoToken)
            } else if ("facebook" == lastLoginMethod) {
                val facebookToken = preferences.read("facebook_token","")
                postBody.put("facebook_token", facebookToken)
            } else {
                logger.debug ("Other login method found")
            }
        } catch (e: Exception) {
            // Exceptions are reported and swallowed, so deletion proceeds with whatever was added
            // to the body.
            ErrorReporter.report(e)
        }
    }

    companion object {
        private val logger = RVLog("DeleteAccountRepository")
    }
}
