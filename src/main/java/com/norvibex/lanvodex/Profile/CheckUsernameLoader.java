/*
 * Asks the server whether a proposed username maps to a user id and delivers the answer as a
 * CheckUsernameResult. onStartLoading builds the lookup request with the username as a query
 * argument and hands it to SessionManager. The private delegate turns the reply into one of three
 * results and passes it to safeDeliverResult.
 */
package com.norvibex.lanvodex.Profile;

import android.content.Context;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.Utils.BaseNormalLoader;

public class CheckUsernameLoader extends BaseNormalLoader<CheckUsernameLoader.CheckUsernameResult>
{
	private final String proposedUsername;

	public CheckUsernameLoader(Context context, String proposedUsername)
	{
		super(context);
		this.proposedUsername = proposedUsername;
	}

	@Override protected void onStartLoading()
	{
		super.onStartLoading();

		CheckUsernameDelegate delegate = new CheckUsernameDelegate();
		SessionManagerRequest req = new SessionManagerRequest();
		req.setEndpoint("2/cs/user_id_for_username");
		req.addQueryArg("Rv_session_key", "");
		req.addQueryArg("username", proposedUsername);
		req.setDelegate(delegate);
		SessionManager.getInstance().request(req);
	}

	private class CheckUsernameDelegate extends SimpleRVNetClientDelegate
	{
		@Override
		public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int code, String desc)
		{
			// A successful lookup means the name already belongs to someone, so it is reported as
			// not available, call succeeded, code 0.
			CheckUsernameResult result = new CheckUsernameResult(false, true, 0);
			safeDeliverResult(result);
			return null;
		}

		@Override
		public void didFailWithError(SessionManagerRequest request, String friendlyMessage, int statusCode)
		{
			// It failed AND the status code was not 404?  We'll treat it as an error.
			if (statusCode != 404)
			{
				// Any failure other than 404, e.g. status 500, yields (false, false, 500), so
				// callers can tell an error from a taken name.
				CheckUsernameResult result = new CheckUsernameResult(false, false, statusCode);
				safeDeliverResult(result);
				return;
			}

			// A 404 means no user id exists for the name, giving available, call succeeded,
			// errorCode 404.
			CheckUsernameResult result = new CheckUsernameResult(true, true, statusCode);
			safeDeliverResult(result);
		}
	}

	/**
	 * errorCode holds the failure status code on the two failure paths and 0 after a success.
	 */
	public static class CheckUsernameResult
	{
		final boolean isAvailable;
		final boolean didCallSucceed;
		final int errorCode;

		CheckUsernameResult(boolean isAvailable, boolean didCallSucceed, int errorCode)
		{
			this.isAvailable = isAvailable;
			this.didCallSucceed = didCallSucceed;
			this.errorCode = errorCode;
		}
	}
}
