/*
 * Collects an email address on a shared input layout and hands it back to the calling activity.
 * onCreate loads the stored address from the Configs singleton into userEmail and prefills the
 * box. onSubmitButton validates the typed text, writes it to Configs only when it differs from
 * that loaded value, then sets RESULT_OK with the address and finishes.
 */
package com.talvivel.android.invites;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talvivel.android.R;
import com.talvivel.android.helpers.Configs;
import com.talvivel.android.helpers.Utils;

/**
 * Asks the user for an email address, prefilled from Configs, and returns it to the caller under
 * the "TalvivelUserEmail" extra with RESULT_OK.
 */
public class GetUserEmailActivity extends Activity {

	/**
	 * Address loaded in onCreate; onSubmitButton compares against it so an unchanged value is not
	 * written back to Configs.
	 */
	private String userEmail = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.talvivel_user_input_layout);

		// Set the label
		TextView label = (TextView) this.findViewById(R.id.talvivel_user_input_textview_label);
		label.setText(R.string.talvivel_user_input_label_enter_email);

		// Set the title
		TextView title = (TextView) this.findViewById(R.id.talvivel_user_input_textview_title);
		title.setText(R.string.talvivel_user_input_title_enter_email);

		EditText textBox = (EditText) this.findViewById(R.id.talvivel_user_input_edittext);
		userEmail = Configs.getInstance().getUserEmail();
		// A null or empty stored address leaves the box blank.
		if (TextUtils.isEmpty(userEmail) == false) {
			textBox.setText(userEmail);
		}

		textBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);

		textBox.requestFocus();
		// Together with the focus request above, this opens the soft keyboard as soon as the
		// screen shows.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

	}

	/**
	 * Finishing without setResult leaves the caller with RESULT_CANCELED and no email extra.
	 */
	@Override
	public void onBackPressed() {
		this.finish();
	}

	public void onSubmitButton(View v) {

		EditText textBox = (EditText) this.findViewById(R.id.talvivel_user_input_edittext);
		String email = textBox.getText().toString();

		// Invalid input keeps the activity open and shows a red error in the status view, so the
		// user can correct it and submit again.
		if (Utils.isValidEmail(email) == false) {
			TextView textView = (TextView) this.findViewById(R.id.talvivel_user_input_textview_status);
			textView.setText(R.string.talvivel_user_input_label_enter_email_invalid);
			textView.setTextColor(Color.RED);
		}
		else {

			if (!TextUtils.isEmpty(email) && !email.equalsIgnoreCase(userEmail)) {
				// Save user Email
				Configs.getInstance().setUserEmail(email);
			}

			// Set result
			Intent returnIntent = new Intent();
			returnIntent.putExtra("TalvivelUserEmail", email);
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		}

	}
}
