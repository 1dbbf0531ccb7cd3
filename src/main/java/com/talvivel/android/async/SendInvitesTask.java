/*
 * Sends invites through the server API on a background thread and then reports to a callback
 * whether the API answered. When the response carries SMS text, the task sends it to every
 * phone-number key of _smsInvitees. It sends one shared message when the text has no placeholders,
 * and otherwise a personalised message per invitee.
 */
package com.talvivel.android.async;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.talvivel.android.Constants;
import com.talvivel.android.TalvivelService;
import com.talvivel.android.helpers.Api;
import com.talvivel.android.helpers.Sms;
import com.talvivel.android.interfaces.SendInvitesCallback;

import java.util.HashMap;
import java.util.Map;

public class SendInvitesTask extends AsyncTask<Void, Void, Boolean> {
	private final SendInvitesCallback _callback;
	private final String _inviterName;
	private final String _email;
	/**
	 * Each inner map holds details for one invitee; the personalised SMS loop reads its "name"
	 * entry.
	 */
	private final HashMap<String, HashMap<String, String>> _smsInvitees; // key, value pairs - key is phone number
	private final HashMap<String, HashMap<String, String>> _emailInvitees; // key, value pairs - key is email address
	private final String _rewardId;
		
	public SendInvitesTask(String name, String email, HashMap<String, HashMap<String, String>> smsInvitees, HashMap<String, HashMap<String, String>> emailInvitees, String rewardId, SendInvitesCallback callback) {
		super();
		_inviterName = name;
		_email = email;
		_smsInvitees = smsInvitees;
		_emailInvitees = emailInvitees;
		_rewardId = rewardId;
		_callback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		HashMap<String, String> result = Api.getInstance().sendInvites(_inviterName, _email, _smsInvitees, _emailInvitees, _rewardId);
				
		if (result == null) {
			return false;
		} else {
			String sms = result.get("sms");
			
			if (sms != null) {
				// With neither placeholder in the text, every invitee gets the same message, so
				// all numbers go in one call.
				if (sms.indexOf("${INVITEE_NAME}") == -1 && sms.indexOf("${INVITER_NAME}") == -1) {
					Object[] inviteePhoneNumbers = _smsInvitees.keySet().toArray();
					Sms.sendSms(inviteePhoneNumbers, sms);
				} else {
					for (Map.Entry<String, HashMap<String, String>> entry : _smsInvitees.entrySet()) {
						String smsTemplate = sms;
						String inviteePhone = entry.getKey();
						String inviteeName = entry.getValue().get("name").trim(); 
						
						// A name that starts with "+" or a digit, or contains "@", is taken to be
						// a number or address rather than a real name, so the placeholder is
						// blanked instead. For example, "+15551234" turns "Hi ${INVITEE_NAME},
						// join" into "Hi , join".
						if (inviteeName.startsWith("+") || inviteeName.matches("^[0-9].*") || inviteeName.indexOf("@") > -1) {
							smsTemplate = smsTemplate.replace("${INVITEE_NAME}", "");
						} else {
							smsTemplate = smsTemplate.replace("${INVITEE_NAME}", inviteeName);
						}
						if (TextUtils.isEmpty(_inviterName)) {
							smsTemplate = smsTemplate.replace("${INVITER_NAME}", "");
						} else {
							smsTemplate = smsTemplate.replace("${INVITER_NAME}", _inviterName);
						}
						// Tidies the gaps a blanked placeholder leaves: "Hi , join" becomes "Hi,
						// join". It is a single pass, so three spaces only shrink to two.
						smsTemplate = smsTemplate.replace("  ", " ").replace(" ,", ",");
						Sms.sendSingleSms(inviteePhone, smsTemplate);
                        TalvivelService.log(Constants.LOG_LEVEL.INFO, "sendinviteTasks - doinbackground - sms - "+sms);
						}					
					}								
				}
			
			// True means the API answered; it says nothing about whether any SMS was sent.
			return true;
		}
	}

	@Override
	protected void onPostExecute(Boolean status) {
		if (_callback != null) {
			_callback.sendInvitesStatus(status);
		}
	}
	
	
}
