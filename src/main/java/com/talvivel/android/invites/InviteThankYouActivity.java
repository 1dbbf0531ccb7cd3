/*
 * Shows the "thank.you" page through the web view base activity and records a view event on every
 * creation.
 */
package com.talvivel.android.invites;

import android.os.Bundle;

import com.talvivel.android.TalvivelService;
import com.talvivel.android.helpers.TalvivelWebViewActivity;

public class InviteThankYouActivity extends TalvivelWebViewActivity {

	@Override
	protected String getPageName() throws Exception {
		return "thank.you";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TalvivelService.getInstance().trackEvent("user_viewed_invite_thank_you", null, null, false);
	}
}
