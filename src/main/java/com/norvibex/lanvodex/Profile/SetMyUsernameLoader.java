/*
 * Saves a new username for the session's user and reports the outcome as a SaveProfileResult.
 * onStartLoading posts a JSON body holding the username and the session's user id. The delegate
 * maps the server reply to success, name-taken or the catch-all error. An exception while building
 * the request is delivered at once as the catch-all.
 */
package com.norvibex.lanvodex.Profile;

import android.content.Context;

import androidx.annotation.IntDef;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.Utils.BaseNormalLoader;
import com.norvibex.lanvodex.Utils.RVLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

class SetMyUsernameLoader extends BaseNormalLoader<SetMyUsernameLoader.SaveProfileResult>
{
	private final RVLog logger = new RVLog(SetMyUsernameLoader.class.getSimpleName());
	private final String newUsername;

	/**
	 * The result pairs a success flag with one of the three SaveProfileResultErrorCode values;
	 * DEFAULT_VALUE accompanies success.
	 */
	static class SaveProfileResult
	{
		final boolean didSucceed;
		final @SaveProfileResultErrorCode int errorCode;

		static final int DEFAULT_VALUE = 0;

		/**
		 * 403
		 */
		static final int USERNAME_ALREADY_TAKEN = 49;

		/**
		 * Double-secret catch-all.
		 */
		static final int OTHER_ERROR = 50;

		SaveProfileResult(boolean didSucceed, @SaveProfileResultErrorCode int errorCode)
		{
			this.didSucceed = didSucceed;
			this.errorCode = errorCode;
		}

		/**
		 * This source-retained IntDef lets lint flag any int other than the three constants passed
		 * as errorCode. It leaves no trace at runtime.
		 */
		@IntDef({DEFAULT_VALUE, USERNAME_ALREADY_TAKEN, OTHER_ERROR})
		@Retention(RetentionPolicy.SOURCE)
		@interface SaveProfileResultErrorCode{}
	}

	SetMyUsernameLoader(Context context, String newUsername)
	{
		super(context);
		this.newUsername = newUsername;
	}

	@Override protected void onStartLoading()
	{
		super.onStartLoading();

		try
		{
			// JSONObject.put can throw JSONException, which the catch below turns into
			// OTHER_ERROR.
			JSONObject json = new JSONObject()
					.put("username", newUsername)
					.put("user_id", SessionManager.getInstance().getUserId());
			SetUsernameDelegate delegate = new SetUsernameDelegate();
			SessionManagerRequest request = new SessionManagerRequest();
			request.setEndpoint("2/cs/username_for_user_id");
			request.addQueryArg("Rv_session_key", "");
			request.setPostBody(json.toString());
			request.setDelegate(delegate);
			SessionManager.getInstance().request(request);
		}
		catch (Exception e)
		{
			// Delivered directly from onStartLoading, so no request is sent in this case.
			SaveProfileResult result = new SaveProfileResult(false, SaveProfileResult.OTHER_ERROR);
			safeDeliverResult(result);
		}
	}

	private class SetUsernameDelegate extends SimpleRVNetClientDelegate
	{
		@Override
		public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int code, String desc)
		{
			SaveProfileResult result = new SaveProfileResult(true, SaveProfileResult.DEFAULT_VALUE);
			safeDeliverResult(result);
			return null;
		}

		@Override
		public void didFailWithError(SessionManagerRequest request, String friendlyMessage, int statusCode)
		{
			// Only 403 is read as the name being taken. Every other status, e.g. 500, becomes
			// OTHER_ERROR.
			if (statusCode != 403)
			{
				SaveProfileResult result = new SaveProfileResult(false, SaveProfileResult.OTHER_ERROR);
				safeDeliverResult(result);
				return;
			}

			SaveProfileResult result = new SaveProfileResult(false, SaveProfileResult.USERNAME_ALREADY_TAKEN);
			safeDeliverResult(result);
		}
	}
}
