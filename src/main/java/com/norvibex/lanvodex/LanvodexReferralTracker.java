/*
 * Receives a broadcast intent, turns the whole intent into its URI string form and logs that
 * string; nothing is stored, forwarded or acted on.
 */
package com.norvibex.lanvodex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvibex.lanvodex.util.Logger;

public class LanvodexReferralTracker extends BroadcastReceiver {
	public static Logger LOG = new Logger("LanvodexReferralTracker");

	@Override
	public void onReceive(Context context, Intent intent) {
		// The URI form carries the intent's action, data and extras, so the log line shows the
		// full referral payload.
		String referral = intent.toURI();

		LOG.log("SA AD> Here is the Referral URI: "+referral);

		if (referral!=null&&referral.length()>0) {
			return;
		}
	}
}
