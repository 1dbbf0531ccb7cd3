package com.norvibex.lanvodex.ConversationList;

import android.content.Context;

import com.norvibex.lanvodex.Utils.BaseLoader;

import java.util.concurrent.CountDownLatch;

/**
 * Loads one conversation by thread id, from the local controller if it is there and otherwise from
 * the server.
 */
public class ConversationDetailsLoader extends BaseLoader<Conversation> 
{
	private final String threadId;
	/**
	 * The server answer for the load waiting in loadInBackground; a loader runs one load at a time.
	 */
	private Conversation fetched;
	private CountDownLatch fetchDone;

	private ConversationController.ConversationLoadCallback callback = new ConversationController.ConversationLoadCallback()
	{
		@Override public void onConversationLoaded(Conversation conv)
		{
			fetched = conv;
			fetchDone.countDown();
		}

		@Override public void onConversationLoadFailed()
		{
			fetchDone.countDown();
		}
	};

	public ConversationDetailsLoader(Context context, String threadId)
	{
		super(context);
		this.threadId = threadId;
	}

	/**
	 * When the conversation is not stored yet, waits for the server answer and returns it; a failed
	 * fetch returns null.
	 */
	@Override public Conversation loadInBackground()
	{
		Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
		if (conv != null)
		{
			return conv;
		}

		fetched = null;
		fetchDone = new CountDownLatch(1);
		ConversationController.getInstance().fetchConvInfoFromServer(threadId, callback);
		try
		{
			fetchDone.await();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return fetched;
	}
}
