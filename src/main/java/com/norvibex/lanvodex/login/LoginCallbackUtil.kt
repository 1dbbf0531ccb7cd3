/*
 * Shows and removes the log-in dialog kept under the "dialog" fragment tag, sends login analytics
 * events, and supplies the network callbacks for email, Facebook and SSO login. Each callback
 * extends LoginCallbackAbstractImpl. Its didReceiveJSONObject runs shared post-login setup when
 * the server answers with JSON. didSucceedWithStatusCode then tracks events, removes the dialog
 * and opens the chat list or the password change screen. didFailWithError marks the login failed,
 * re-enables the button and shows a connectivity dialog or an error dialog. The Facebook and SSO
 * callbacks save the JSON from didReceiveJSONObject and read new_user_created from it on success,
 * so that JSON must arrive first.
 */
package com.norvibex.lanvodex.login

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.Button
import android.widget.Toast

import androidx.annotation.UiThread
import androidx.fragment.app.DialogFragment

import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.norvibex.lanvodex.AudioControl.Bluetooth.BluetoothController
import com.norvibex.lanvodex.CloudMessaging.LanvodexFCMRegistrationService
import com.norvibex.lanvodex.Network.NetworkUpload.UploadService
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.SystemAudioManager
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.UnitTestableUtils
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.LanvodexActivity
import com.norvibex.lanvodex.billing.BillingUtil
import com.norvibex.lanvodex.contacts.ContactsHandlerInterface

import org.json.JSONException
import org.json.JSONObject

object LoginCallbackUtil {
    private val logger = RVLog("LoginCallbackUtil")
    @UiThread
    fun handleLoginError(activity: LanvodexActivity, errorCode: Int, error: String) {
        // Any earlier dialog under the same tag is dismissed first, so only one login dialog is
        // shown at a time; state loss is allowed so this also works after the activity has saved
        // its state.
        val previousFragment =
            activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment?
        if (previousFragment != null) {
            previousFragment.dismissAllowingStateLoss()
        }
        // Nothing is added while the activity is finishing, since the new dialog would be attached
        // to an activity that is going away.
        if (!activity.isFinishing) {
            val newFragment = LoginLanding.LoginLandingDialogFragment()
            // A non-empty server message is shown as it is, with the server-error flag false. An
            // empty message falls back to the generic login_error string with the flag set to
            // true.
            if (!TextUtils.isEmpty(error)) {
                newFragment.setFragmentType(error, false)
                newFragment.setLoginServerError(false)
            } else {
                newFragment.setFragmentType(
                    activity.getString(R.string.login_error), false
                )
                newFragment.setLoginServerError(true)
            }
            val transaction = activity.supportFragmentManager.beginTransaction()
            transaction.add(newFragment, "dialog")
            // commitAllowingStateLoss avoids an exception when this runs after
            // onSaveInstanceState; in that case the dialog may not come back when the activity is
            // restored.
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * Replaces whatever sits under the "dialog" tag with a fresh dialog of the given type, and
     * returns early when the activity is finishing.
     */
    fun showDialogFragment(activity: LanvodexActivity, fragmentType: Int) {

        if (activity.isFinishing) {
            return
        }
        val previousFragment =
            activity.supportFragmentManager
                .findFragmentByTag("dialog") as LoginLanding.LoginLandingDialogFragment?
        previousFragment?.dismissAllowingStateLoss()
        val newFragment = LoginLanding.LoginLandingDialogFragment()
        newFragment.setFragmentType(fragmentType)
        // The connecting dialog is made non-cancelable, so back and outside touches cannot dismiss
        // it while the request is running.
        if (fragmentType == LoginLanding.LoginLandingDialogFragment.DIALOG_CONNECTING) newFragment.isCancelable =
            false
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.add(newFragment, "dialog")
        transaction.commitAllowingStateLoss()
    }

    fun removeDialogFragment(activity: LanvodexActivity) {
        // Runs on the UI thread so network callbacks can call it from any thread. Only a
        // LoginLandingDialogFragment is dismissed; any other fragment under the tag is left in
        // place.
        activity.runOnUiThread {
            val fragment =
                activity.supportFragmentManager.findFragmentByTag("dialog")
            val dialogFragment =
                if (fragment is LoginLanding.LoginLandingDialogFragment) fragment
                else null
            dialogFragment?.dismissAllowingStateLoss()
        }
    }

    /**
     * A new user (new_user_created true) gets welcome_page_shown false and
     * first_time_mixpanel_flags reset to 0, and the "$born" event is sent in place of
     * /login_success. A null responseDict, as on the email path, skips the new-user check and
     * always sends /login_success. Any exception is swallowed, so an analytics failure never stops
     * the login.
     */
    fun trackLoginSucceededMixpanelEvent(
        responseDict: JSONObject?,
        loginType: String,
        autoFbLogin: Boolean
    ) {
        try {
            var new_user = false
            val instance = LanvodexApplication.getInstance()
            if (responseDict != null) {
                new_user =
                    responseDict.optBoolean("new_user_created")
                // This is written for every non-null response: an existing user gets true and a
                // new user gets false.
                LanvodexApplication.getInstance().preferences.writeBoolean(
                    "welcome_page_shown",
                    !new_user
                )
                if (new_user) {
                    LanvodexApplication.getInstance()
                        .preferences.writeInt("first_time_mixpanel_flags", 0)

                    // mixpanel event
                    val event_data =
                        JSONObject().put("login_type", loginType)
                    LanvodexApplication.getInstance()
                        .trackMixPanelEvent("\$born", event_data)
                    return
                }
            }

            // otherwise, send login succeeded mixpanel event
            val preferences = instance?.preferences
            val eventData = JSONObject()
            // For email the event also says whether an address was already stored. For example, a
            // stored user_email of "" or none gives "first", and any non-empty value gives
            // "cached".
            if (loginType == "email") {
                val email =
                    preferences?.read("user_email", null) ?: ""
                eventData.putOpt(
                    "login_status",
                    if (!TextUtils.isEmpty(email)) "cached" else "first"
                )
            }
            eventData.putOpt("login_type", loginType)
            eventData.putOpt(
                "login_Method",
                if (autoFbLogin) "auto" else "manual"
            )
            LanvodexApplication.getInstance()
                .trackMixPanelEvent("/login_success", eventData)
        } catch (e: Exception) {
            // ignored
        }
    }

    @JvmStatic
    fun isConnectivityFailure(errorCode: Int): Boolean {
        return errorCode == Constants.ERR_NO_NETWORK ||
                errorCode == Constants.ERR_CANNOT_CONTACT_SERVER ||
                errorCode < 0
    }

    /**
     * The result comes back to the activity under PASSWORD_RESET_REQUEST_CODE.
     */
    internal fun changePasswordPage(activity: LanvodexActivity, email: String) {
        val intent = Intent(activity, PasswordChange::class.java)
        intent.putExtra(
            "email",
            email
        )
        activity.startActivityForResult(intent, LoginLanding.PASSWORD_RESET_REQUEST_CODE)
    }

    /**
     * email is only the fallback used when preferences hold no user_email.
     */
    open class EmailLoginCallback(
        activity: LanvodexActivity,
        button: Button?,
        private val autoFbLogin: Boolean,
        private val email: String
    ) : LoginCallbackAbstractImpl(activity, button) {
        override fun didSucceedWithStatusCode(
            request: SessionManagerRequest, statusCode: Int,
            response: String
        ): SessionManager.RequestResult? {
            removeDialogFragment(activity)
            try {
                // Passing null means the email path is never counted as a new user and always
                // sends /login_success.
                trackLoginSucceededMixpanelEvent(
                    null,
                    "email",
                    autoFbLogin
                )
                val preferences = LanvodexApplication.getInstance().preferences
                // A missing flag or null preferences gives false.
                val changePasswordRequired = preferences?.readBoolean(
                    "change_password_req",
                    false
                ) == true
                // This is written only when the key is absent. Business users get true, which
                // skips the welcome page, and all others get false.
                if (preferences != null && !preferences.contains("welcome_page_shown")) {
                    preferences.writeBoolean(
                        "welcome_page_shown",
                        !LanvodexApplication.getInstance().isBusinessUser
                    )
                }
                // A password reset by the server is changed first (PasswordChange); the log-in
                // screen logs in again with the new password when it returns. The address logged
                // in with is the one the session stored (the field may have changed since).
                if (changePasswordRequired) {
                    // preferences is non-null here, because changePasswordRequired can only be
                    // true after a successful read from it.
                    changePasswordPage(activity, preferences!!.read("user_email", email))
                } else {
                    LoginLanding.launchChatlist("LoginLanding.LOGIN", activity)
                }
            } catch (e: Exception) {
                // Any failure in the success path is reported and then sent through the normal
                // failure path with code -1, which isConnectivityFailure treats as a connectivity
                // failure.
                ErrorReporter.report(e)
                removeDialogFragment(activity)
                didFailWithError(
                    request, "Lanvodex Login, cannot start session",
                    -1
                )
            }
            return null
        }
    }

    open class FacebookLoginCallback(
        activity: LanvodexActivity,
        button: Button?,
        private val autoFbLogin: Boolean
    ) : LoginCallbackAbstractImpl(activity, button) {
        /**
         * Set by didReceiveJSONObject. didSucceedWithStatusCode dereferences it with !!, so a
         * success with no JSON before it throws.
         */
        private var responseJSON: JSONObject? = null

        override fun didReceiveJSONObject(
            request: SessionManagerRequest,
            json: JSONObject
        ) {
            // super runs first so the shared post-login setup runs before the response is saved.
            super.didReceiveJSONObject(request, json)
            responseJSON = json
        }

        override fun didSucceedWithStatusCode(
            request: SessionManagerRequest, statusCode: Int,
            response: String
        ): SessionManager.RequestResult? {
            trackLoginSucceededMixpanelEvent(
                responseJSON,
                "facebook",
                autoFbLogin
            )
            removeDialogFragment(activity)
            trackLoginMixpanelEvent()
            // A newly created account starts the periodic phone-book upload and tracks that job
            // with the FB_LOGIN initiator. Failures here are reported but do not stop navigation
            // to the chat list.
            if (responseJSON!!.optBoolean("new_user_created")) {
                try {
                    val contactHandler = Utils.contactsComponent
                    val appContext = LanvodexApplication.getContext()
                    val requestId = contactHandler.getContactsHandlerImpl()
                        .initPeriodicPhoneBookUpload(appContext)
                    contactHandler.getContactsHandlerImpl().trackJobStatus(
                        requestId,
                        ContactsHandlerInterface.firebaseEventInitiatorValues.FB_LOGIN.value,
                        UnitTestableUtils.JobTypes.PERIODIC.value
                    )

                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }
            }
            LoginLanding.launchChatlist("FacebookLogin.LOGIN", activity)
            return null
        }

        /**
         * Sends /login/login_clicked with login_type "facebook"; the JSON put can hardly fail, so
         * its exception is ignored.
         */
        private fun trackLoginMixpanelEvent() {
            val value = JSONObject()
            try {
                value.putOpt("login_type", "facebook")
            } catch (e: Exception) {
                // unlikely - swallow exception
            }
            LanvodexApplication.getInstance().trackMixPanelEvent(
                "/login/login_clicked", value
            )
        }

        override fun didFailWithError(
            request: SessionManagerRequest, error: String,
            errorCode: Int
        ) {
            // A 401 opens the dedupe dialog with the server's error text under "error_msg_tag" and
            // returns before the base handling. In that case the login is not marked failed, no
            // "Signin Error" event is sent and the button is not re-enabled.
            if (unintendedAccountCreationDetected(errorCode)) {
                activity.runOnUiThread {
                    removeDialogFragment(activity)
                    LoginLanding.FacebookLoginDedupeAccountCreationDialog().let {
                        it.arguments = Bundle().also { bundle ->
                            bundle.putString("error_msg_tag", error)
                        }
                        it.show(activity.supportFragmentManager, "fb_login")
                    }
                }
                return
            }
            // Otherwise any live Facebook token is logged out, so the Facebook SDK keeps no valid
            // session after a failed login.
            val token = AccessToken.getCurrentAccessToken()
            if (token != null && !token.isExpired) {
                LoginManager.getInstance().logOut()
            }
            super.didFailWithError(request, error, errorCode)
        }

        protected fun unintendedAccountCreationDetected(errorCode: Int): Boolean {
            return errorCode == 401
        }
    }

    class SSOLoginCallback(
        activity: LanvodexActivity,
        button: Button?,
        private val displayUIMessageUponCompletion: Boolean
    ) : LoginCallbackAbstractImpl(activity, button) {
        private var responseJSON: JSONObject? = null

        override fun didReceiveJSONObject(
            request: SessionManagerRequest,
            json: JSONObject
        ) {
            super.didReceiveJSONObject(request, json)
            responseJSON = json
        }

        override fun didSucceedWithStatusCode(
            request: SessionManagerRequest, statusCode: Int,
            response: String
        ): SessionManager.RequestResult? {
            // The whole success path is inside one try, so if an earlier step throws, the error is
            // reported and launchChatlist does not run. Passing false gives login_Method "manual".
            try {
                trackLoginSucceededMixpanelEvent(
                    responseJSON,
                    "sso",
                    false
                )
                trackLoginMixpanelEvent()
                // Same new-account phone-book upload as the Facebook path, tracked with the
                // SSO_LOGIN initiator.
                if (responseJSON!!.optBoolean("new_user_created")) {
                    val contactHandler = Utils.contactsComponent
                    val appContext = LanvodexApplication.getContext()
                    val requestId = contactHandler.getContactsHandlerImpl()
                        .initPeriodicPhoneBookUpload(appContext)
                    contactHandler.getContactsHandlerImpl().trackJobStatus(
                        requestId,
                        ContactsHandlerInterface.firebaseEventInitiatorValues.SSO_LOGIN.value,
                        UnitTestableUtils.JobTypes.PERIODIC.value
                    )
                }
                LoginLanding.launchChatlist("SSOLoginLanding.LOGIN", activity)
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
            return null
        }

        private fun showSuccessToast(ssoLoginCallback: SSOLoginCallback) {
            Toast.makeText(ssoLoginCallback.activity, "SSO Login succeeded", Toast.LENGTH_LONG).show()
        }

        private fun trackLoginMixpanelEvent() {
            val value = JSONObject()
            try {
                value.putOpt("login_type", "facebook")
            } catch (e: Exception) {
                // unlikely - swallow exception
            }
            LanvodexApplication.getInstance().trackMixPanelEvent(
                "/login/login_clicked", value
            )
        }

        override fun didFailWithError(
            request: SessionManagerRequest, error: String,
            errorCode: Int
        ) {
            // A 401 returns silently: no dialog, no event, no login result, and the button stays
            // disabled.
            if (unintendedAccountCreationDetected(errorCode)) {
                return
            }
            val token = AccessToken.getCurrentAccessToken()
            if (token != null && !token.isExpired) {
                LoginManager.getInstance().logOut()
            }

            super.didFailWithError(request, error, errorCode)
        }

        private fun showFailureToast(ssoLoginCallback: SSOLoginCallback, error: String, errorCode: Int) {
            Toast.makeText(
                ssoLoginCallback.activity,
                "SSO Login failed. Error=" + error + ", Code=" + errorCode,
                Toast.LENGTH_LONG
            ).show()
        }

        private fun unintendedAccountCreationDetected(errorCode: Int): Boolean {
            return errorCode == 401
        }
    }

    /**
     * Used to track login results from server responses and login errors
     */
    abstract class LoginCallbackAbstractImpl(
        val activity: LanvodexActivity,
        private val lanvodexLoginButton: Button?
    ) : SimpleRVNetClientDelegate() {
        /**
         * Runs whenever a login response arrives as JSON. It runs application setup, marks the
         * login as successful, registers the FCM token according to whether credentials are
         * stored, registers the purchase listener and starts the upload service, tagged with this
         * class's simple name.
         */
        override fun didReceiveJSONObject(
            request: SessionManagerRequest,
            json: JSONObject
        ) {
            LanvodexApplication.getInstance().handleOnCreate()
            SessionManager.getInstance().setLogInResult(true)
            LanvodexFCMRegistrationService.registerFCMToken(
                SessionManager.getInstance().hasLoginCredentials()
            )
            LanvodexApplication.getInstance()
                .registerForPurchaseListener(BillingUtil.dummyPurchaseListener)
            UploadService.startUploadService(
                activity,
                LoginCallbackAbstractImpl::class.simpleName
            )
            // After 500 ms on the main looper, a background job checks the audio outputs. The
            // turn_off_media_session preference is written synchronously before the media session
            // is toggled.
            Handler(Looper.getMainLooper()).postDelayed({
                LanvodexApplication.getInstance().submitGeneralBackgroundJob {
                    // Media session is only re-enabled when a headset or bluetooth play/pause button is present
                    if (SystemAudioManager.getInstance().hasHeadphonesPlugged() ||
                        BluetoothController.getInstance().isPlayPauseButtonConnected
                    ) {
                        LanvodexApplication.getInstance().preferences?.writeBooleanSync(
                            "turn_off_media_session",
                            false
                        )
                        Utils.toggleMediaSession(
                            LanvodexApplication.getContext(),
                            false
                        )
                    } // End if
                }
            }, 500)
        } // End didReceiveJSONObject

        /**
         * Marks the login as failed and sends "Signin Error". If the JSON put throws, the event is
         * sent with empty data. UI work is then posted to the UI thread, because this can be
         * called off it.
         */
        override fun didFailWithError(
            request: SessionManagerRequest, error: String,
            errorCode: Int
        ) {
            SessionManager.getInstance().setLogInResult(false)
            val errorData = JSONObject()
            try {
                errorData.put("Error", error)
            } catch (e: JSONException) {
                //ignored
            }
            LanvodexApplication.getInstance().trackMixPanelEvent("Signin Error", errorData)
            activity.runOnUiThread {
                if (lanvodexLoginButton != null)
                    lanvodexLoginButton.isEnabled = true
                showLoginFailure(request, error, errorCode)
            }
        }

        /**
         * A connectivity failure shows the failed-connect dialog and leaves the request alone. Any
         * other code shows the error dialog and cancels the request; a null request is skipped.
         */
        @UiThread
        protected open fun showLoginFailure(
            request: SessionManagerRequest?, error: String,
            errorCode: Int
        ) {
            if (isConnectivityFailure(errorCode)) {
                showDialogFragment(
                    activity,
                    LoginLanding.LoginLandingDialogFragment.DIALOG_FAILED_CONNECT
                )
                return
            }
            handleLoginError(activity, errorCode, error)
            request?.setCancelled(true)
        }
    }

}
