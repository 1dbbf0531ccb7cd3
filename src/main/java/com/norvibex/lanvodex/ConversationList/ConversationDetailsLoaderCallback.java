/*
 * Connects LoaderManager to a ConversationLoadCallback. It builds a ConversationDetailsLoader for
 * the "thread_id" in the load arguments, then reports a null result as a failure and any other
 * result as a loaded conversation.
 */
package com.norvibex.lanvodex.ConversationList;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.norvibex.lanvodex.System.LanvodexApplication;

public class ConversationDetailsLoaderCallback implements LoaderManager.LoaderCallbacks<Conversation>
{
	private final ConversationController.ConversationLoadCallback callback;

	public ConversationDetailsLoaderCallback(ConversationController.ConversationLoadCallback callback)
	{
		this.callback = callback;
	}

	@Override public Loader<Conversation> onCreateLoader(int id, Bundle args)
	{
		// The args bundle must be non-null and carry "thread_id", because it is read without a
		// check.
		String threadId = args.getString("thread_id");
		return new ConversationDetailsLoader(LanvodexApplication.getContext(), threadId);
	}

	@Override public void onLoadFinished(Loader<Conversation> loader, Conversation data)
	{
		// Null covers a failed server fetch, since the loader returns its unset result in that
		// case.
		if (data == null)
		{
			callback.onConversationLoadFailed();
			return;
		}

		callback.onConversationLoaded(data);
	}

	@Override public void onLoaderReset(Loader<Conversation> loader)
	{ }
}
