/*
 * Asks the server API on a background thread to resend one invite. It then passes the outcome to a
 * callback on the UI thread, along with any SMS text and phone number the server returned.
 */
package com.talvivel.android.async;

import android.os.AsyncTask;

import com.talvivel.android.helpers.Api;
import com.talvivel.android.interfaces.ResendInviteCallback;

import java.util.HashMap;

public class ResendInviteTask extends AsyncTask<Void, Void, Boolean> {
	private final ResendInviteCallback _callback;
	private final String _inviteId;
	private String _sms;
	private String _phoneNumber;
	
	public ResendInviteTask(String inviteId, ResendInviteCallback callback) {
		super();
		_inviteId = inviteId;
		_sms = null;
		_phoneNumber = null;
		_callback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		HashMap<String, Object> result = Api.getInstance().resendInvite(_inviteId);
		
		if (result == null) {
			return false;
		} else {
			// These fields are set here and read in onPostExecute, which runs afterwards. On a
			// null result they stay null, so the callback gets false with null text and number.
			_sms = (String) result.get("sms");
			_phoneNumber = (String) result.get("to_phone");
			return true;
		}
	}

	@Override
	protected void onPostExecute(Boolean status) {
		if (_callback != null) {
			_callback.resendInviteStatus(_inviteId, status, _sms, _phoneNumber);
		}
	}
}
