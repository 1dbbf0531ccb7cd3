/*
 * Collects a person's name on the same shared input layout and returns it to the calling activity.
 * The name stored in Configs is loaded in onCreate and prefilled. On submit the text is checked
 * with Utils.isValidName, saved to Configs only if it differs from the loaded name, and sent back
 * as a RESULT_OK extra before the activity finishes.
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
 * Asks the user for a name, prefilled from Configs, and returns it to the caller under the
 * "TalvivelUserName" extra with RESULT_OK.
 */
public class GetUserNameActivity extends Activity {

	/**
	 * Name loaded from Configs in onCreate, kept so submit can skip saving an unchanged value.
	 */
	private String userName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.talvivel_user_input_layout);

		// Set the label
		TextView label = (TextView) this.findViewById(R.id.talvivel_user_input_textview_label);
		label.setText(R.string.talvivel_user_input_label_enter_name);

		// Set the title
		TextView title = (TextView) this.findViewById(R.id.talvivel_user_input_textview_title);
		title.setText(R.string.talvivel_user_input_title_enter_name);

		EditText textBox = (EditText) this.findViewById(R.id.talvivel_user_input_edittext);
		userName = Configs.getInstance().getUserName();

		// Null or empty means no prefill.
		if (TextUtils.isEmpty(userName) == false) {
			textBox.setText(userName);
		}

		// Person-name variation asks the keyboard for input suited to names.
		textBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

		textBox.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

	}

	/**
	 * Leaving by back sets no result, so the caller sees RESULT_CANCELED without a name.
	 */
	@Override
	public void onBackPressed() {
		this.finish();
	}

	public void onSubmitButton(View v) {

		EditText textBox = (EditText) this.findViewById(R.id.talvivel_user_input_edittext);
		String name = textBox.getText().toString();

		// On failure the status view turns red and the activity stays open for another try.
		if (Utils.isValidName(name) == false) {
			TextView textView = (TextView) this.findViewById(R.id.talvivel_user_input_textview_status);
			textView.setText(R.string.talvivel_user_input_label_enter_name_invalid);
			textView.setTextColor(Color.RED);
		}
		else {

			// Case-insensitive: "ann" over a stored "Ann" is returned but not saved; a null stored
			// name never matches, so the first entry is always saved.
			if (!TextUtils.isEmpty(name) && !name.equalsIgnoreCase(userName)) {
				// Save user name
				Configs.getInstance().setUserName(name);
			}

			// Set result
			Intent returnIntent = new Intent();
			returnIntent.putExtra("TalvivelUserName", name);
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		}

	}
}
