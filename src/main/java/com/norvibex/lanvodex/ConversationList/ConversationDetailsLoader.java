package com.norvibex.lanvodex.ConversationList;

import android.content.Context;

import com.norvibex.lanvodex.Utils.BaseLoader;

/**
 * Loads one conversation by thread id, from the local controller if it is there and otherwise from
 * the server.
 */
public class ConversationDetailsLoader extends BaseLoader<Conversation> 
{
	private final String threadId;

	private ConversationController.ConversationLoadCallback callback = new ConversationController.ConversationLoadCallback()
	{
		@Override public void onConversationLoaded(Conversation conv)
		{
			safeCallDeliverResult(conv);
		}

		@Override public void onConversationLoadFailed()
		{
			safeCallDeliverResult(null);
		}
	};

	public ConversationDetailsLoader(Context context, String threadId)
	{
		super(context);
		this.threadId = threadId;
	}

	/**
	 * Returns null when the conversation is not stored yet. The server answer arrives later
	 * through the callback, and a failed fetch is delivered as null.
	 */
	@Override public Conversation loadInBackground()
	{
		Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
		if (conv != null)
		{
			return conv;
		}

		ConversationController.getInstance().fetchConvInfoFromServer(threadId, callback);
		return null;
	}
}
