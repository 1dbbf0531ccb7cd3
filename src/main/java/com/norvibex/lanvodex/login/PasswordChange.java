/*
 * Lets a user set a new password. The trimmed text is checked for length and hashed with SHA-512,
 * then the digest and the launching email are stored locally. The digest is posted with the stored
 * password id to the change_password endpoint. SessionManager calls this activity back as its
 * delegate. On success it clears the change_password_req flag, stores the digest again, sets
 * RESULT_PASSWORD_SET and closes. On failure it restores the earlier digest and shows a message
 * for the known error codes.
 */
package com.norvibex.lanvodex.login;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordChange extends LanvodexActivity implements RVNetClientDelegate {

	/**
	 * Applied after trimming: 7 characters pass and 6 are rejected.
	 */
	private static final int PASSWORD_MIN_LENGTH = 7;
	private PreferencesCache prefs;
	private EditText passwordEdit;
	private CheckBox showPasswordCheck;
	/**
	 * The last trimmed submission, kept so the success callback can hash it again.
	 */
	private String password = "";
	/**
	 * The digest stored before this attempt, restored on failure. It is null when none was stored.
	 */
	private String previousDigest = null;
	private boolean showPassword;
	/**
	 * Comes from the "email" extra of the launching intent and stays null when there are no
	 * extras.
	 */
	private String emailFromLoginPage = null;
	private Button confirmButton;
	/**
	 * Shown while the request runs. It is dismissed on failure or in onDestroy, which also covers
	 * the finish() on success.
	 */
	private ProgressDialog dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Window features have to be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		prefs = LanvodexApplication.getInstance().getPreferences();
		
		LanvodexApplication.getInstance().
		trackMixPanelEvent("/view_set_password", null);

		// The caller receives 2 unless the server accepts the change, which replaces it with
		// RESULT_PASSWORD_SET.
		setResult(2);
		
		setContentView(R.layout.password_change);

		View rootLayout = findViewById(R.id.pc_password_change_layout);
		if (rootLayout != null) {
			insertSystemBarInsets(rootLayout);
			addPaddingForSystemGestureInsets(rootLayout);
		}
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().hide();
		}

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
		{
			emailFromLoginPage = bundle.getString("email");
		}

		passwordEdit = this.findViewById(R.id.pc_password_change_edit);
		showPasswordCheck =  this.findViewById(R.id.pc_password_show_check);
		showPasswordCheck.setChecked(false);

		// Checked shows plain characters, and unchecked restores the masked text class. The choice
		// is kept in showPassword for the analytics event.
		showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
				showPassword = isChecked;
				if (showPassword)
				{
					passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				else
				{
					passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

		confirmButton = this.findViewById(R.id.pc_password_change_button);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled to block repeat submissions. It is re-enabled for too-short input and
				// on any failure.
				confirmButton.setEnabled(false);
				handleClick();
			}
		});

		dialog = new ProgressDialog(this);

		// Business users get the login background and a dark styling whose colours are resolved
		// from Widget_Lanvodex_EditText_Dark.
		if(LanvodexApplication.getInstance().isBusinessUser()) {
			rootLayout.setBackgroundResource(R.drawable.login_background);

			showPasswordCheck.setTextColor(getResources().getColor(R.color.white));

			int resId = ActivityUtils.resolveStyleAttribute(this, R.style.Widget_Lanvodex_EditText_Dark, android.R.attr.background, R.drawable.edit_text_holo_dark);
			passwordEdit.setBackgroundResource(resId);
			resId = ActivityUtils.resolveStyleAttribute(this, R.style.Widget_Lanvodex_EditText_Dark, android.R.attr.textColor, android.R.color.white);
			passwordEdit.setTextColor(getResources().getColor(resId));
			resId = ActivityUtils.resolveStyleAttribute(this, R.style.Widget_Lanvodex_EditText_Dark, android.R.attr.textColorHint, R.color.lanvodex_grey);
			passwordEdit.setHintTextColor(getResources().getColor(resId));

			TextView text = findViewById(R.id.pc_password_change_txt);
			text.setTextColor(getResources().getColor(android.R.color.white));
			text = findViewById(R.id.pc_password_change_txt_desc);
			text.setTextColor(getResources().getColor(android.R.color.white));
		}
	}

	/**
	 * For example, "  secret1  " trims to "secret1" (7 characters) and is sent. "abc123" (6
	 * characters) shows the length error and re-enables the button.
	 */
	private void handleClick()
	{
		password = passwordEdit.getText().toString().trim();
		if (password.length() < PASSWORD_MIN_LENGTH)
		{
			confirmButton.setEnabled(true);
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.create();
			b.setMessage(this.getString(R.string.signup_error_password_new));
			b.show();
			return;
		}

		// Sent with the new digest and read as "" when no id is stored.
		String prevId = prefs.read("password_id", "");
		String digest = Utils.getDigest(password, "SHA512");

		// The digest and email are stored before the server answers. The digest is written again
		// on success, and the previous digest is written back on failure.
		previousDigest = prefs.read("user_password", null);
		prefs.write("user_password", digest);
		prefs.write("user_email", emailFromLoginPage);

		dialog.setMessage(getResources().getString(R.string.sending_to_server));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		// Cannot be cancelled, so the screen stays blocked until a delegate callback arrives.
		dialog.show();

		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("password", digest);
			jsonObj.put("password_id", prevId);

			SessionManagerRequest sm = new SessionManagerRequest();
			sm.setEndpoint("2/cs/change_password");
			sm.setPostBody(jsonObj.toString());
			sm.setRetryLimit(2);
			sm.setDelegate(this);
			SessionManager.getInstance().request(sm);
		} catch (JSONException ignore) {
		}

		// Records only whether the password was visible. Any failure here is ignored.
		try{
			JSONObject mixpanelObj = new JSONObject();
			mixpanelObj.put("show_password", showPassword);
			LanvodexApplication.getInstance().trackMixPanelEvent("/set_password", mixpanelObj);
		}catch(Exception e){
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void didSuccessfullyConnect(SessionManagerRequest sm) {

	}

	/**
	 * Called when the change succeeds. It hashes the saved password again and stores the digest,
	 * then closes the screen with RESULT_PASSWORD_SET.
	 */
	@Override
	public SessionManager.RequestResult didSucceedWithStatusCode(
			SessionManagerRequest sm, int statusCode, String reasonPhrase) {

		prefs.writeBoolean("change_password_req", false);
		prefs.write("user_password", Utils.getDigest(password, "SHA512"));
		setResult(NewUserSignup.RESULT_PASSWORD_SET);
		finish();
		return null;
	}

	@Override
	public void didReceiveJSONObject(SessionManagerRequest sm, JSONObject jsonObject) {

	}

	@Override
	public void didReceiveChunk(SessionManagerRequest sm, int offset,
			byte[] data) {
	}

	/**
	 * The previous digest, possibly null, is written back on the calling thread before any UI
	 * work. The button is re-enabled even when the activity is finishing, and everything after
	 * that is skipped in that case. Only ERR_PASSWORD_USED_ONCE cancels the request. No network,
	 * server unreachable and any other negative code all show the could-not-connect message. A
	 * positive code outside these only dismisses the progress dialog.
	 */
	@Override
	public void didFailWithError(final SessionManagerRequest sm,
			final String error, final int errorCode)
	{
		prefs.write("user_password", previousDigest);

		this.runOnUiThread(new Runnable(){
			@SuppressLint("NewApi")
			public void run() {
				confirmButton.setEnabled(true);
				if (PasswordChange.this.isFinishing()) {
					return;
				}
				//attempt to close the dialog
				if (dialog != null) {
					dialog.dismiss();
				}

				if (errorCode == Constants.ERR_PASSWORD_USED_ONCE){
					new AlertDialog.Builder(PasswordChange.this)
					.setMessage(PasswordChange.this.getString(R.string.error_password_used_once))
					.show();
					sm.setCancelled(true);
				} else if (errorCode == Constants.ERR_NO_NETWORK) {
					new AlertDialog.Builder(PasswordChange.this)
					.setMessage(PasswordChange.this.getString(R.string.could_not_connect_to_server))
					.show();
				} else if (errorCode == Constants.ERR_CANNOT_CONTACT_SERVER) {
					new AlertDialog.Builder(PasswordChange.this)
					.setMessage(PasswordChange.this.getString(R.string.could_not_connect_to_server))
					.show();
				} else if (errorCode < 0) {
					new AlertDialog.Builder(PasswordChange.this)
					.setMessage(PasswordChange.this.getString(R.string.could_not_connect_to_server))
					.show();
				}
			}
		});
	}
	static RVLog logger = new RVLog("PasswordChange");
}
