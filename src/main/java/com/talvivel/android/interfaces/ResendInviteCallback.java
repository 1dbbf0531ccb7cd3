package com.talvivel.android.interfaces;

/**
 * Callback for resending a single invite to one phone number.
 */
public interface ResendInviteCallback {
	
	/**
	 * Receives the invite id, whether the resend succeeded, and the SMS text and phone number.
	 */
	void resendInviteStatus(String inviteId, boolean success, String sms, String phoneNumber);
	
}
