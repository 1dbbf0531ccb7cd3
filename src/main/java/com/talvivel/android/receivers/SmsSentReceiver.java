/*
 * Turns the result of an SMS send attempt into an analytics event, mapping the broadcast's result
 * code to success, one of four SmsManager error kinds, or unknown. Each event carries the raw code
 * as text; the failure itself is only recorded.
 */
package com.talvivel.android.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.talvivel.android.TalvivelService;

/**
 * Receives the result of an sent sms attempt
 */
public class SmsSentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Kept as an int so each branch can attach it as text, e.g. "-1" for RESULT_OK.
		int resultCode = getResultCode();

		switch (getResultCode()) {
			case Activity.RESULT_OK:
				TalvivelService.getInstance().trackEvent("sms_sent_result_ok", Integer.toString(resultCode), null, false);
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				TalvivelService.getInstance().trackEvent("sms_sent_result_generic_failure", Integer.toString(resultCode), null, false);
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				TalvivelService.getInstance().trackEvent("sms_sent_result_radio_off", Integer.toString(resultCode), null, false);
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				TalvivelService.getInstance().trackEvent("sms_sent_result_error_null_pdu", Integer.toString(resultCode), null, false);
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				TalvivelService.getInstance().trackEvent("sms_sent_result_no_service", Integer.toString(resultCode), null, false);
				break;
			// Any code not listed above is logged here with its number, so unfamiliar failures
			// still show up in the events.
			default:
				TalvivelService.getInstance().trackEvent("sms_sent_result_unknown_error", Integer.toString(resultCode), null, false);
				break;
		}
	}
}
