package com.talvivel.android.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.talvivel.android.Constants;
import com.talvivel.android.TalvivelService;

import java.util.ArrayList;

/**
 * Sends SMS invites from the device. The sent and delivered results come back as "SMS_SENT" and
 * "SMS_DELIVERED" broadcasts (see SmsSentReceiver and SmsDeliverReceiver).
 */
public class Sms {

	private Sms() {}

	public static void sendSms(Object[] phoneNumbers, String text) {
		for (Object phoneNumber : phoneNumbers) {
			sendSingleSms(String.valueOf(phoneNumber), text);
		}
	}

	public static void sendSingleSms(String phoneNumber, String text) {
		Context context = TalvivelService.getInstance().getContext();
		SmsManager smsManager = SmsManager.getDefault();
		PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0,
				new Intent("SMS_SENT").setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		PendingIntent deliveredIntent = PendingIntent.getBroadcast(context, 0,
				new Intent("SMS_DELIVERED").setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		try {
			ArrayList<String> parts = smsManager.divideMessage(text);
			if (parts.size() > 1) {
				ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
				ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
				for (int i = 0; i < parts.size(); i++) {
					sentIntents.add(sentIntent);
					deliveredIntents.add(deliveredIntent);
				}
				smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, deliveredIntents);
			} else {
				smsManager.sendTextMessage(phoneNumber, null, text, sentIntent, deliveredIntent);
			}
			TalvivelService.log(Constants.LOG_LEVEL.INFO, "Sms - sent invite to " + phoneNumber);
		} catch (RuntimeException e) {
			TalvivelService.log(Constants.LOG_LEVEL.ERROR, "Sms - failed to send to " + phoneNumber + ": " + e.toString());
		}
	}
}
