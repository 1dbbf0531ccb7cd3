/*
 * Shows the "invite.splash" page through the web view base activity and records a view event each
 * time the activity is created.
 */
package com.talvivel.android.invites;

import android.os.Bundle;

import com.talvivel.android.TalvivelService;
import com.talvivel.android.helpers.TalvivelWebViewActivity;

public class InviteSplashActivity extends TalvivelWebViewActivity {

	@Override
	protected String getPageName() throws Exception {
		return "invite.splash";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TalvivelService.getInstance().trackEvent("user_viewed_invite_splash", null, null, true);
	}
}
