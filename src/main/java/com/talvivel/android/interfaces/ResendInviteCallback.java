package com.talvivel.android.interfaces;

/**
 * Callback for resending a single invite to one phone number.
 */
public interface ResendInviteCallback {
	
	/**
	 * Receives the phone number, whether the resend succeeded, and the reason and message text.
	 */
	void resendInviteStatus(String phone, boolean success, String reason, String msg);
	
}
