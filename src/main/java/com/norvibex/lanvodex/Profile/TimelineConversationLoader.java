/*
 * Loads the conversation for a thread id off the UI thread, falling back to a newly created
 * timeline conversation when none is stored. It posts enterConversation to the UI thread and
 * returns the conversation; any exception gives null.
 */
package com.norvibex.lanvodex.Profile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;

import java.io.IOException;

final class TimelineConversationLoader extends AsyncTaskLoader<Conversation>
{
	private static final RVLog logger = new RVLog(TimelineConversationLoader.class.getSimpleName());
	private String threadId;

	public TimelineConversationLoader(Context context, @NonNull String userThreadId)
	{
		super(context);
		threadId = userThreadId;
	}

	@Override protected void onStartLoading()
	{
		super.onStartLoading();
		// forceLoad on every start means each start or restart runs loadInBackground again.
		forceLoad();
	}

	@Override public Conversation loadInBackground()
	{
		try
		{
			Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);
			if (conversation == null)
				conversation = ConversationController.getInstance().createTimelineConversation();

			final Conversation result = conversation;
			// The UI-thread call is posted, not awaited, so the result can be delivered before
			// enterConversation runs.
			LanvodexApplication.getInstance().runOnUiThread(() -> {
				try
				{
					// keeps the IOException handler below compilable
					if (false)
						throw (IOException) null;
					result.enterConversation();
				}
				catch (IOException e)
				{
					ErrorReporter.report(e);
				}
			});

			return conversation;
		}
		catch (Exception e)
		{
			// Errors in lookup or creation are reported, and the loader then delivers null.
			ErrorReporter.report(e);
		}

		return null;
	}
}
