/*
 * Runs a disclosure screen shown before Facebook login. The skip button opens the signup activity
 * and closes this screen. The login button asks Facebook for read permissions. Facebook's result
 * comes back through onActivityResult into the callback manager, which calls fbCallback. On
 * success, fbCallback posts a connecting dialog and starts a session with the access token,
 * reporting to the delegate built in setupFacebookLoginButton.
 */
package com.norvibex.lanvodex.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.norvibex.lanvodex.Network.RVNetClientDelegate
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.LanvodexActivity
import java.lang.ref.WeakReference
import org.json.JSONObject

class FacebookProminentDisclosure : LanvodexActivity() {
    private var facebookLoginCallback: RVNetClientDelegate? = null
    private var callbackManager: CallbackManager? = null
    private var autoFbLogin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTheme(R.style.Theme_Lanvodex_NUX_Login)
        setContentView(R.layout.activity_facebook_prominent_disclosure)
        applyStatusBarTopScrim(findViewById<android.view.View?>(R.id.cdl_status_bar_scrim))

        // Must be read before setupFacebookLoginButton runs, since setup passes it to the login
        // delegate and uses it to trigger an automatic click; missing extras give false.
        autoFbLogin = intent.extras?.getBoolean("autoFbLogin") ?: false

        LanvodexApplication.getInstance().trackMixPanelEvent("prominent_disclosure_social_account_page_view", JSONObject())

        setupFacebookLoginButton()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forward, the Facebook SDK never delivers the login result to fbCallback;
        // before setup creates the manager the call is skipped.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    private fun setupFacebookLoginButton() {
        val facebookButton = findViewById<Button>(R.id.ll_fb_login_button)
        val noFbButton = findViewById<Button>(R.id.skipped_facebook_login)!!
        noFbButton.setOnClickListener() {
            Utils.trackContactsDialogMixpanelEvent("prominent_disclosure_social_account_page", "cancel")
            val i = Intent(this, LanvodexSignup::class.java)
            i.putExtra("app_behavior", NewUserSignup.BEGIN_APPLICATION_WITH_SIGNUP)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
            finish()
        }

        // The delegate and manager are created before the availability check, so both exist even
        // when the button ends up hidden.
        facebookLoginCallback = LoginCallbackUtil.FacebookLoginCallback(this, facebookButton, autoFbLogin)
        callbackManager = CallbackManager.Factory.create()
        try {
            val app = LanvodexApplication.getInstance()
            // On this path the button gets no click listener and fbCallback is never registered,
            // so neither a tap nor autoFbLogin can start a Facebook login.
            if (app == null || app.isBusinessUser() || !app.isFacebookSDKEnabled()) {
                facebookButton!!.visibility = View.GONE
                return
            }
            LoginManager.getInstance().registerCallback(callbackManager, fbCallback)
            facebookButton!!.setOnClickListener {
                LoginManager.getInstance().logInWithReadPermissions(this@FacebookProminentDisclosure, FACEBOOK_PERMISSIONS)
                Utils.trackContactsDialogMixpanelEvent("prominent_disclosure_social_account_page", "ok")
            }
            if (autoFbLogin) {
                // callOnClick runs the listener set just above at once, starting the login and
                // tracking the same "ok" event as a real tap.
                facebookButton.callOnClick()
            }
        } catch (e: Exception) {
            // Any exception during registration hides the button, leaving skip as the only way
            // forward.
            facebookButton?.visibility = View.GONE
        }
    }

    /**
     * Read permissions requested at Facebook login.
     */
    private val FACEBOOK_PERMISSIONS = mutableListOf<String>("public_profile", "email", "user_friends")

    private val fbCallback = object : FacebookCallback<LoginResult> {

        override fun onSuccess(result: LoginResult) {
            try {
                // Posted through a weak reference so the pending task does not keep the activity
                // alive; the task checks the activity again when it runs.
                Utils.getMainHandler().post(ShowConnectingDialogTask(WeakReference(this@FacebookProminentDisclosure)))
                SessionManager.getInstance().startSessionWithFacebook(facebookLoginCallback, result.accessToken.token, false)
            } catch (e: Exception) {
                // A failure to start the session is reported through the same delegate as a
                // network failure, with a null request and code -1.
                facebookLoginCallback?.didFailWithError(null, "Facebook login, could not start session", -1)
            }
        }

        override fun onCancel() {}

        override fun onError(error: FacebookException) {}
    }

    companion object {
        private val logger = RVLog(FacebookProminentDisclosure::class.java.simpleName)
    }

    /** Shows the connecting dialog if the activity is still alive. */
    class ShowConnectingDialogTask(private val activityRef: WeakReference<LanvodexActivity>) : Runnable {
        override fun run() {
            val activity = activityRef.get()
            // Skips the dialog when the activity was collected or is finishing by the time the
            // main thread runs this task.
            if (activity != null && !activity.isFinishing) {
                LoginCallbackUtil.showDialogFragment(activity, LoginLanding.LoginLandingDialogFragment.DIALOG_CONNECTING)
            }
        }
    }
}
