package com.norvibex.lanvodex.phoneauth

import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.LanvodexActivity
import com.norvibex.lanvodex.login.LoginCallbackUtil
import org.json.JSONObject

/**
 * Login callback for phone sign-in. Reuses the base implementation's
 * `didReceiveJSONObject` post-login path.
 */
class PhoneLoginCallback(activity: LanvodexActivity) : LoginCallbackUtil.LoginCallbackAbstractImpl(activity, null) {

    /**
     * Run the post-login path after a successful phone login / signup.
     * `newUser` controls the Mixpanel `new_user_created` flag.
     */
    fun onSignedIn(newUser: Boolean) {
        PhoneAuthLog.i("callback", "signed_in", "newUser=$newUser")

        // Runs the shared post-login path with an empty response.
        try {
            // Passes an empty request and JSON body, so the base path runs without server response
            // fields.
            didReceiveJSONObject(SessionManagerRequest(), JSONObject())
        } catch (e: Exception) {
            // Failures are logged and reported, not rethrown, so onSignedIn itself never throws an
            // Exception.
            PhoneAuthLog.e("callback", "post_login_failed", "error=${e.javaClass.simpleName}")
            ErrorReporter.report(e)
        }

        // A separate try means the login event is still tracked even when the post-login path
        // throws.
        try {
            val props = JSONObject().put("new_user_created", newUser)
            LoginCallbackUtil.trackLoginSucceededMixpanelEvent(props, LOGIN_TYPE_PHONE, false)
        } catch (e: Exception) {
            PhoneAuthLog.e("callback", "track_failed", "error=${e.javaClass.simpleName}")
            ErrorReporter.report(e)
        }
    }

    companion object {
        const val LOGIN_TYPE_PHONE = "phone"
    }
}
