/*
 * Shows the account-deletion confirmation screen with the user's username and avatar, and sends
 * the delete request when the user confirms. A remote-config flag read once in onCreate picks one
 * of two paths. With the flag on, a DeleteAccountViewModel supplies the profile, the in-progress
 * state and the result events, and bindViewModel routes them to applyProfile, applyDeletingState
 * and onDeleteResult. With it off, populateUserDetails loads the profile and deleteUserAccount
 * posts the request itself on a single worker thread. On both paths success logs the user out
 * through SSOUtils and failure shows the error dialog.
 */
package com.norvibex.lanvodex.Settings

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.WorkerThread
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.norvibex.lanvodex.ImageControl.ImageCache
import com.norvibex.lanvodex.Network.RVNetClientDelegate
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.BuildConfigUtil
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.LanvodexActivity
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.contacts.ProfilesController
import com.norvibex.lanvodex.login.SSOUtils
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class DeleteUserAccountSetting : LanvodexActivity() {
    /**
     * One worker thread, so legacy delete requests queue and run one at a time off the UI thread;
     * onDestroy shuts it down.
     */
    private val executor: Executor = Executors.newFixedThreadPool(1)
    private val logger = RVLog("DeleteUserAccountSetting")
    /**
     * Used only by the ViewModel path: it is created on the first deleting=true and reused on
     * later toggles, while the legacy path builds its own dialog for each tap.
     */
    private var deleteProgressDialog: ProgressDialog? = null

    /**
     * Every later branch reads this: populateUserDetails, the confirm button and the ViewModel
     * setup.
     */
    private var vmPathEnabled: Boolean = false
    /**
     * Stays null while the flag is off.
     */
    private var viewModel: DeleteAccountViewModel? = null

    /**
     * Older API levels keep the theme's action bar, and newer ones use the layout's own Toolbar
     * set up in onCreate.
     */
    override fun shouldIncludeActionBarInTheme(): Boolean =
        BuildConfigUtil.isLesserThanVanillaIceCream()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before populateUserDetails and setButtonListeners run below, because both
        // branch on it.
        vmPathEnabled = FirebaseRemoteConfigManager.isConversationDetailViewModelEnabled()

        setContentView(R.layout.delete_user_confirmation)
        // Below Vanilla Ice Cream the built-in action bar is used; otherwise the screen draws its
        // own status, gesture and side scrims and installs the layout Toolbar.
        if (BuildConfigUtil.isLesserThanVanillaIceCream()) {
            setupActionBar(R.string.account_settings)
        } else {
            applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim))
            applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim), R.attr.appBackgroundColor)
            applySideScrimsWithCustomBackground(
                findViewById(R.id.ma_left_scrim),
                findViewById(R.id.ma_right_scrim),
                R.attr.appBackgroundColor
            )
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowTitleEnabled(true)
                setTitle(R.string.account_settings)
            }
        }

        // These steps look up views, so they must run after setContentView.
        populateUserDetails()
        setManageSubscriptionPage()
        setButtonListeners()

        if (vmPathEnabled) {
            // ViewModelProvider(this) returns the same instance across configuration changes, so
            // an in-flight delete keeps its state.
            viewModel = ViewModelProvider(this).get(DeleteAccountViewModel::class.java)
            bindViewModel()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets already queued requests finish, then lets the worker thread end.
        (executor as? ExecutorService)?.shutdown()
    }

    private fun bindViewModel() {
        val vm = viewModel ?: return
        // Each ViewModel stream drives exactly one UI method, so this path never touches the
        // executor.
        VmStateBinder.bind(this, vm.myProfile) { applyProfile(it) }
        VmStateBinder.bind(this, vm.deleting) { applyDeletingState(it) }
        VmStateBinder.bind(this, vm.events) { onDeleteResult(it) }
    }

    private fun applyProfile(p: Profile?) {
        val userIdTv = findViewById<TextView>(R.id.userIdTv)
        // A null profile shows "-", the same as the legacy path.
        userIdTv?.text = p?.profileUsername ?: "-"
        val avatarView = findViewById<ImageView>(R.id.profile_avatar)
        if (avatarView != null && p != null) {
            ImageCache.getInstance().getProfileImage(p, avatarView)
        }
    }

    private fun applyDeletingState(deleting: Boolean) {
        if (deleting) {
            // The dialog is built once and cannot be dismissed by the user while the request runs;
            // nothing is created or shown once the activity is finishing.
            if (deleteProgressDialog == null && !isFinishing) {
                deleteProgressDialog = ProgressDialog(this, 0).apply {
                    setMessage(resources.getString(R.string.delete_account_progress))
                    isIndeterminate = true
                    setCancelable(false)
                }
            }
            if (!isFinishing) deleteProgressDialog?.show()
        } else {
            // Cancel on a missing dialog does nothing, and the dialog object is kept for the next
            // deleting=true.
            deleteProgressDialog?.cancel()
        }
    }

    private fun onDeleteResult(result: DeleteAccountResult) {
        when (result) {
            is DeleteAccountResult.Success -> {
                // The Okta event is tracked before logout, matching the legacy success branch.
                if (SSOUtils.isLastLoginMethodOktaSSO()) {
                    LanvodexApplication.getInstance().trackMixPanelEvent("/okta_delete_click", JSONObject())
                }
                SSOUtils.logout(this)
            }
            is DeleteAccountResult.Error -> showErrorDeletingAccountDialog()
        }
    }

    private fun populateUserDetails() {
        // No-op when VM path enabled (avatar + username come from VM observers).
        if (vmPathEnabled) return
        // The id comes from the current session; the !! below throws if it is null, and an empty
        // id skips the lookup so the username view keeps its layout text.
        val myUserId = SessionManager.getInstance().userId
        ProfilesController.getInstance().myProfile.profileUsername
        if (myUserId!!.isNotEmpty()) {
            // The callback's thread is not fixed here, so view updates are posted to the UI
            // thread.
            ProfilesController.getInstance().getProfileForUserId(myUserId, true) { profile ->
                LanvodexApplication.getInstance().runOnUiThread {
                    val userIdTv = findViewById<TextView>(R.id.userIdTv)
                    if (profile != null) {
                        userIdTv?.text = profile.profileUsername
                    } else {
                        userIdTv?.text = "-"
                    }
                    // set profile photo
                    val avatarView = findViewById<ImageView>(R.id.profile_avatar)
                    if (avatarView != null && profile != null) {
                        ImageCache.getInstance().getProfileImage(profile, avatarView)
                    }
                }
            }
        }
    }

    private fun setManageSubscriptionPage() {
        val description2 = findViewById<TextView>(R.id.description_2_tv)!!
        // The string resource is parsed as HTML, and LinkMovementMethod makes its links tappable.
        description2.text = Html.fromHtml(getString(R.string.sample_description_2))
        description2.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun setButtonListeners(){
        addConfirmButtonListener()
        addCancelButtonListener()
    }

    private fun addConfirmButtonListener() {
        // The !! requires the layout to contain this button.
        val confirm_btn = findViewById<Button>(R.id.confirm_account_deletion_button)!!
        confirm_btn.setOnClickListener {
            LanvodexApplication.getInstance().trackMixPanelEvent("/delete_account_request/approve", null)
            // Each tap starts a new request; on the legacy path each tap also gets a new progress
            // dialog.
            if (vmPathEnabled) {
                viewModel?.deleteAccount()
            } else {
                deleteUserAccount(ProgressDialog(this, 0))
            }
        }
    }

    private fun addCancelButtonListener() {
        // The cancel button is optional in the layout; when present it tracks the event and leaves
        // through the back dispatcher, as system back would.
        val cancel_btn = findViewById<Button>(R.id.cancel_button)
        if (cancel_btn != null) {
            cancel_btn.setOnClickListener {
                LanvodexApplication.getInstance().trackMixPanelEvent("/delete_account_request/cancel", null)
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    /**
     * The progress dialog is shown on the calling UI thread, while the payload and request are
     * built on the executor thread.
     */
    private fun deleteUserAccount(pdel: ProgressDialog) {
        try {
            if(!isFinishing) {
                pdel.setMessage(resources.getString(R.string.delete_account_progress))
                pdel.isIndeterminate = true
                pdel.setCancelable(false)
                pdel.show()
            }

            executor.execute(
                object: Runnable {
                    // Adds the credential for the stored login method: "okta_sso" adds sso_token
                    // and "facebook" adds facebook_token. The default "email" adds nothing, so the
                    // body is "{}". A missing preference cache is reported and also leaves the
                    // payload empty.
                    @WorkerThread
                    private fun addFacebookTokenToDeactivatePayload(payload: JSONObject?) {
                        if (payload != null) {
                            try {
                                val pc = LanvodexApplication.getInstance().preferences
                                if(pc == null) {
                                    ErrorReporter.report(Exception("Empty pref cache"))
                                    return
                                }
                                val login_method = pc.read("login_method", "email")
                                val fb_token:String?
                                if(!TextUtils.isEmpty(login_method)) {
                                    if("okta_sso".equals(login_method)){
                                        fb_token = pc.read("sso_token", "")
                                        payload.put("sso_token", fb_token)
                                    }else if("facebook".equals(login_method)) {
                                        fb_token = pc.read("facebook_token", "")
                                        payload.put("facebook_token", fb_token)
                                    }
                                }
                            }catch(ex:Exception) {
                                ErrorReporter.report(ex)
                            }
                        }
                    }

                    override fun run() {
                        // This object, filled by the helper above, becomes the POST body.
                        val jo = JSONObject()
                        addFacebookTokenToDeactivatePayload(jo)
                        val sr = SessionManagerRequest()
                        sr.addQueryArg("Rv_session_key", "")
                        sr.addQueryArg("user_id", SessionManager.getInstance().userId)
                        sr.setEndpoint("2/cs/user_delete_account")
                        sr.setPostBody(jo.toString())
                        sr.setDelegate(object:RVNetClientDelegate {
                            override fun didSuccessfullyConnect(request: SessionManagerRequest) {
                            }

                            // Only status 200 counts as success; any other status, for example
                            // 204, shows the error dialog. Exceptions are reported instead of
                            // reaching the network layer.
                            override fun didSucceedWithStatusCode(rvr: SessionManagerRequest, status: Int, payload: String): SessionManager.RequestResult? {
                                try {
                                    // The progress dialog is dismissed before either outcome is
                                    // handled.
                                    pdel.cancel()
                                    if(status == 200) {
                                        if(SSOUtils.isLastLoginMethodOktaSSO()) {
                                            LanvodexApplication.getInstance().trackMixPanelEvent("/okta_delete_click", JSONObject())
                                        }
                                        SSOUtils.logout(this@DeleteUserAccountSetting)
                                    }else{
                                        // This method posts itself to the UI thread, so it can be
                                        // called from this callback's thread.
                                        showErrorDeletingAccountDialog()
                                    }
                                }catch(ex:Exception) {
                                    ErrorReporter.report(ex)
                                }
                                return null
                            }

                            override fun didReceiveJSONObject(request: SessionManagerRequest, json: JSONObject) {

                            }

                            override fun didReceiveChunk(request: SessionManagerRequest, status: Int, chunk: ByteArray) {

                            }

                            // Covers failures reported through didFailWithError; the status and
                            // error text go to ErrorReporter after the user sees the dialog.
                            override fun didFailWithError(request: SessionManagerRequest, error: String, status: Int) {
                                pdel.cancel()
                                showErrorDeletingAccountDialog()
                                ErrorReporter.report(Throwable("delete account failed with code $status / error $error"))
                            }

                        })

                        // SessionManager performs the request and reports back through the
                        // delegate above.
                        SessionManager.getInstance().request(sr)
                    }

                }
            )
        }catch(ex:Exception) {
            // Also catches a RejectedExecutionException from execute if the executor has already
            // been shut down.
            ErrorReporter.report(ex)
        }

    }

    /**
     * Both paths call this. runOnUiThread runs the block immediately when already on the UI
     * thread, and otherwise queues it.
     */
    fun showErrorDeletingAccountDialog(){
        runOnUiThread( object: Runnable {
            // Each call creates its own dialog, so the OK button always cancels the dialog it
            // belongs to.
            private var errDeleteAccDialog: Dialog? = null

            override fun run() {
                errDeleteAccDialog = Dialog(this@DeleteUserAccountSetting)
                errDeleteAccDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
                errDeleteAccDialog?.setContentView(R.layout.error_delete_account_dialog)
                errDeleteAccDialog?.show()

                val okbtn = errDeleteAccDialog?.findViewById<Button>(R.id.okButton)
                okbtn?.setOnClickListener {
                    errDeleteAccDialog?.cancel()
                }

            }
        })
    }

}
