/*
 * Callback reporting only whether sending the selected invites succeeded.
 */
package com.talvivel.android.interfaces;

public interface SendInvitesCallback {

	void sendInvitesStatus(boolean success);

}
