/*
 * Turns an SMS delivery report broadcast into an analytics event, sorting its result code into ok,
 * canceled or unknown.
 */
package com.talvivel.android.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvivel.android.TalvivelService;

/**
 * Receives the result of an deliver sms attempt
 */
public class SmsDeliverReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// The raw code is also sent as the event's text, e.g. RESULT_OK as "-1".
		int resultCode = getResultCode();

		switch (resultCode) {
			case Activity.RESULT_OK:
				TalvivelService.getInstance().trackEvent("sms_deliver_result_ok", Integer.toString(resultCode), null, false);
				break;
			case Activity.RESULT_CANCELED:
				TalvivelService.getInstance().trackEvent("sms_deliver_result_canceled", Integer.toString(resultCode), null, false);
				break;
			// Every other code lands here, still logged with its number.
			default:
				TalvivelService.getInstance().trackEvent("sms_deliver_result_unknown_error", Integer.toString(resultCode), null, false);
				break;
		}
	}
}
