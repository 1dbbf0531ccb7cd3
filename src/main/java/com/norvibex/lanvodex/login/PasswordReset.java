/*
 * Runs a password-reset screen that asks for an account e-mail, or, for business users, an e-mail
 * or username, and sends it to the forgot_password endpoint. onCreate builds the UI at once if
 * application preferences exist; otherwise a background task polls for them and then builds the UI
 * on the UI thread. A click disables the button, then validates and lowercases the input, checks
 * the network, saves the value as user_email, shows a sending dialog and issues the request. The
 * delegate holds the activity weakly and hands each result to a runnable, which calls the success
 * handler (toast, then finish) or the failure handler (re-enable the button, then show an error).
 */
package com.norvibex.lanvodex.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norvibex.lanvodex.Network.ConnectivityListener;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.SimpleAlertDialog;
import com.norvibex.lanvodex.UIHelpers.SimpleLoadingDialog;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;

import java.lang.ref.WeakReference;

public class PasswordReset extends LanvodexActivity
{
	private static final RVLog logger = new RVLog("PasswordReset");

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//                                          Instance
	//
	////////////////////////////////////////////////////////////////////////////////////////////////

	private Button resetButton;
	/**
	 * Null until application preferences exist, so initializeUI and handleClick must not run
	 * before it is set.
	 */
	PreferencesCache prefs;
	/**
	 * Last validated input, trimmed and lowercased; the result handlers match it against the
	 * username pattern to choose their text.
	 */
	private String email;
	/**
	 * The sending dialog from the latest request, dismissed on failure or before a no-network
	 * alert; null until the first request.
	 */
	private DialogFragment dialog;

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//                                      Activity Methods
	// Description: Standard Android Activity Methods
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	public PasswordReset() {
		email = "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        // Must come before any content view is set, which happens later in initializeUI.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);

		setTheme(R.style.Theme_Lanvodex_NUX_Login);
		this.lanvodexTheme = getTheme();

		prefs = LanvodexApplication.getInstance().getPreferences();

		if (prefs == null) {
			// Wait in the background until preferences are available, then build the UI
			final PasswordReset lambdaRef = this;
			// The loop polls every 100 ms, so the UI appears up to about 100 ms after preferences
			// become available.
			LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
				while (LanvodexApplication.getInstance().getPreferences() == null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// Restores the interrupt flag and gives up, so the UI is not built in this
						// case.
						Thread.currentThread().interrupt();
						return;
					}
				}
				// Views may only be touched on the UI thread, so prefs is assigned and the layout
				// built there.
				LanvodexApplication.getInstance().runOnUiThread(() -> {
					lambdaRef.prefs = LanvodexApplication.getInstance().getPreferences();
					lambdaRef.initializeUI();
				});
			});
		} else {
			initializeUI();
		}
	}

	private void initializeUI() {

		setContentView(R.layout.password_reset);

		if(getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		this.applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));

	    // This local TextView shadows the email field, which is set only in handleClick.
	    TextView email = findViewById(R.id.pr_email);

        Bundle extras = getIntent().getExtras();
        String userEmail = null;
        if (extras != null)
        {
            userEmail = extras.getString("email");
        }
        // A non-empty "email" extra takes precedence; a missing or empty extra falls back to the
        // stored user_email.
        if(!TextUtils.isEmpty(userEmail))
            email.setText(userEmail);
        else
            email.setText(prefs.read("user_email", Preferences.DEFAULT_USER_EMAIL));

        resetButton = findViewById(R.id.pr_reset_button);
        resetButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                LanvodexApplication.getInstance().trackMixPanelEvent("/password/reset_clicked", null);
                // Disabled to block repeat submits; every early return in handleClick and the
                // failure handler turn it back on.
                resetButton.setEnabled(false);
                handleClick();
            }
        });
		// Business users get the title-bar icon and a hint that allows a username.
		if(LanvodexApplication.getInstance().isBusinessUser())
		{
			findViewById(R.id.pr_titleBarIcon).setVisibility(View.VISIBLE);
			email.setHint(R.string.email_username);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//                                          User Input
	// Description: Handles the user initiated actions
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	@UiThread
	private void handleClick()
	{
		final TextView emailView = findViewById(R.id.pr_email);

		String trimmedEmail = emailView.getText().toString().trim();
		email = trimmedEmail.toLowerCase();

		if(LanvodexApplication.getInstance().isBusinessUser())
		{
			// Business users may enter either an e-mail or a username
			if(!Utils.isValidEmail(email) && !email.matches("^\\w{2,30}(?:@\\w{2,30})?$"))
			{
				resetButton.setEnabled(true);
				new BusinessUserEmailInvalidErrorDialog().show(getSupportFragmentManager(), BusinessUserEmailInvalidErrorDialog.TAG);
				return;
			}
		}
		else if (!Utils.isValidEmail(email))
		{
			resetButton.setEnabled(true);
			new NormalUserEmailInvalidErrorDialog().show(getSupportFragmentManager(), NormalUserEmailInvalidErrorDialog.TAG);
			return;
		}

		// Checked before anything is saved or sent, so an offline tap changes no stored state.
		if (!ConnectivityListener.getInstance().hasNetwork())
		{
			if (dialog != null)
			{
				dialog.dismiss();
			}
			new NoNetworkDialog().show(getSupportFragmentManager(), NoNetworkDialog.TAG);
			resetButton.setEnabled(true);
			return;
		}

		// Saved before the request, so the value persists even if the request fails.
		prefs.write("user_email", email);
		dialog = new SendingDialogFragment();
		dialog.show(getSupportFragmentManager(), SendingDialogFragment.TAG);

		final SessionManagerRequest request = new SessionManagerRequest();
		request.setEndpoint("forgot_password");
		// Query values are URL-encoded once when the request is built (RVNetClient.makeQueryArgs).
		request.addQueryArg("email", email);
		request.setDelegate(new ForgotPasswordDelegate(this));
		request.setDontRetry(true);
		SessionManager.getInstance().request(request);
	}

	@UiThread
	private void handlePasswordResetFailure(final int statusCode, final String errorMessage)
	{
		resetButton.setEnabled(true);
		if (dialog != null)
		{
			dialog.dismiss();
		}
		// Negative codes and the two connectivity constants mean the server was not reached; any
		// other code is treated as account not found.
		if (statusCode == Constants.ERR_NO_NETWORK || statusCode == Constants.ERR_CANNOT_CONTACT_SERVER || statusCode < 0)
		{
			new NoConnectivityDialog().show(getSupportFragmentManager(), NoConnectivityDialog.TAG);
		}
		else
		{
			int errorMsgId = R.string.email_not_found;

			if (LanvodexApplication.getInstance().isBusinessUser())
			{
				if (email.matches("^\\w{2,30}(?:@\\w{2,30})?$"))
				{
					errorMsgId = R.string.username_not_found;
				}
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(errorMsgId);
            alert.show();
		}
	}

	@UiThread
	private void handlePasswordResetSuccess()
	{
		// A business username is shown as 'admin' instead of the entered text
		String toastText = email;
		// Example: a business user entering "jsmith" sees the admin string instead of "jsmith" in
		// the toast.
		if (email.matches("^\\w{2,30}(?:@\\w{2,30})?$") && LanvodexApplication.getInstance().isBusinessUser())
		{
			toastText = getString(R.string.admin);
		}
		Toast.makeText(this, String.format("%s %s", getString(R.string.password_reset_text), toastText), Toast.LENGTH_LONG).show();
		// Closes the screen only after a success; failures keep it open for another try.
		finish();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//                                          Dialogs
	//
	////////////////////////////////////////////////////////////////////////////////////////////////

	public static class NoConnectivityDialog extends SimpleAlertDialog
	{
		/**
		 * Each dialog's TAG is the fragment-manager tag it is shown under.
		 */
		private static final String TAG = "NoConnectivityDialog";

		public NoConnectivityDialog()
		{
			super(R.string.could_not_connect_to_server);
		}
	}

	public static class SendingDialogFragment extends SimpleLoadingDialog
	{
		private static final String TAG = "SendingDialogFragment";

		public SendingDialogFragment() {
			super(R.string.sending_to_server, false);
		}
	}

	public static class NoNetworkDialog extends SimpleAlertDialog
	{
		private static final String TAG = "NoNetworkDialog";

		public NoNetworkDialog()
		{
			super(R.string.no_network_connectivity);
		}
	}

	public static class NormalUserEmailInvalidErrorDialog extends SimpleAlertDialog
	{
		private static final String TAG = "NormalUserEmailInvalidErrorDialog";

		public NormalUserEmailInvalidErrorDialog()
		{
			super(R.string.signup_error_email);
		}
	}

	public static class BusinessUserEmailInvalidErrorDialog extends SimpleAlertDialog
	{
		private static final String TAG = "BusinessUserEmailInvalidErrorDialog";

		public BusinessUserEmailInvalidErrorDialog()
		{
			super(R.string.signup_error_email_username);
		}
	}

	/**
	 * Called back by the network layer; the weak reference lets the activity be collected while a
	 * request is pending.
	 */
	private static class ForgotPasswordDelegate extends SimpleRVNetClientDelegate
	{
		// use a weak reference to avoid holding on to an activity after its been destroyed
		private final WeakReference<PasswordReset> activityRef;
		public ForgotPasswordDelegate(@NonNull PasswordReset activity)
		{
			activityRef=new WeakReference<>(activity);
		}

		@Override
		public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest sessionManagerRequest, int statusCode,
																	 String responseString)
		{
			// May be null if the activity was already collected; it is passed as-is to
			// runActionIfActivityAlive.
			PasswordReset activity = activityRef.get();
			ActivityUtils.runActionIfActivityAlive(activity, new ForgotPasswordSuccessActions(activity));
			return null;
		}

		@Override
		public void didFailWithError(SessionManagerRequest sessionManagerRequest, String message, int errorCode)
		{
			PasswordReset activity = activityRef.get();
			ActivityUtils.runActionIfActivityAlive(activity, new ForgotPasswordFailActions(activity, errorCode, message));
		}
	}

	/**
	 * Holds a strong reference only for the lifetime of the runnable built after the weak
	 * reference was read.
	 */
	private static class ForgotPasswordSuccessActions implements Runnable {
		private final PasswordReset activity;
		public ForgotPasswordSuccessActions(PasswordReset activity) { this.activity = activity; }
		@Override
		public void run() {
			activity.handlePasswordResetSuccess();
		}
	}

	/**
	 * Carries the delegate's error code and message into handlePasswordResetFailure, where the
	 * code picks the dialog.
	 */
	private static class ForgotPasswordFailActions implements Runnable {
		private final PasswordReset activity;
		private final int code;
		private final String error;
		public ForgotPasswordFailActions(PasswordReset activity, int code, String error) {
			this.activity = activity;
			this.code = code;
			this.error = error;
		}
		@Override
		public void run() {
			activity.handlePasswordResetFailure(code, error);
		}
	}
}
