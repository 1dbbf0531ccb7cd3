/*
 * Lists the conversations recorded as recipients of one message, identified by the "message_id"
 * intent extra, and hands whichever is tapped to the main activity. onCreate asks the
 * conversation-detail cursor for that message's recipient thread ids. It turns them into
 * Conversation objects through ConversationController and shows them with ConversationListAdapter.
 * The inner CellViewBinder fills each cell.
 */
package com.norvibex.lanvodex.ConversationList;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norvibex.lanvodex.Adapters.ConversationListAdapter;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailCursor;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexListActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class RevoxList extends LanvodexListActivity
{
	/**
	 * This array runs parallel to uiToArray: entry i here is bound into view i there, so both must
	 * keep the same length (eight) and order. The four "threadid" entries tie the thread id to the
	 * overlay, timestamp, unread-count and private-chat views.
	 */
	private final static String[] uiFromArray = {"threadid",
												 "threadid",
												 "threadid",
												 "threadid",
												 "subject",
												 "preview",
												 "latest_msgtype",
												 "thread_images"};

	/**
	 * "preview" and "latest_msgtype" both target clc_preview: the first sets its text and the
	 * second its left icon.
	 */
	private final static int[] uiToArray = {R.id.clc_threadImage_overlay,
											R.id.clc_timestamp,
											R.id.clc_unreadCount,
											R.id.clc_privateChatIcon,
											R.id.clc_subject,
											R.id.clc_preview,
											R.id.clc_preview,
											R.id.clc_threadImage_container};

	private ConversationListAdapter adapter;

	@Override public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    final Bundle bundle = getIntent().getExtras();
	    final String msgId = bundle.getString("message_id");
	    
        setContentView(R.layout.revox_list);         
        setupActionBar(R.string.revox_title);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
	        @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
	        {
		        // Items are the Conversation objects passed to the adapter below, so position i
		        // maps straight back to a conversation.
		        Conversation conv = (Conversation) adapter.getItem(i);
		        String convThreadId = conv.getThreadId();
		        Intent homeScreenIntent = new Intent(RevoxList.this, LanvodexApplication.MAIN_ACTIVITY_CLASS);
		        homeScreenIntent.putExtra("thread_id", convThreadId);
		        homeScreenIntent.setAction("Splash.HOTLINE");
		        // CLEAR_TOP drops activities stacked above an existing main activity. finish then
		        // removes this list, so Back does not return here.
		        homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        RevoxList.this.startActivity(homeScreenIntent);
		        finish();
	        }
        });
	    
	    ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();
		// The message's recipient thread ids decide which conversations are listed, in the order
		// getSortedConversations returns.
		String[] recipients = cursor.getRevoxRecipients(msgId);
		List<Conversation> convList = ConversationController.getInstance().getSortedConversations(recipients, null);
	    
		CellViewBinder cellBinder = new CellViewBinder();
		// The list is copied into an ArrayList<Object> for the adapter, and the click handler
		// casts the items back to Conversation.
		adapter = new ConversationListAdapter(this, new ArrayList<Object>(convList),
			                                  R.layout.conversation_cell,
			                                  uiFromArray, uiToArray);
		adapter.setViewBinder(cellBinder);
		setListAdapter(adapter);
	}

	private class CellViewBinder extends ConversationListAdapter.ConversationViewBinder
	{
		@Override public boolean setViewValue(View view, Object obj, String fieldName)
		{
			// Every "threadid" binding only hides its view, so the overlay, timestamp, unread
			// count and private-chat icon never show in this list.
			if(fieldName.equals("threadid"))
			{
				view.setVisibility(View.GONE);
				return true;
			}
			else if(fieldName.equals("preview"))
			{
				Utils.setTextForMessageTextViews((TextView)view, (String)obj);
				return true;
			}
			else if(fieldName.equals("latest_msgtype"))
			{
				TextView previewView = (TextView) view;
				// Only the left slot gets the type icon; a 0 for the other three sides means no
				// drawable there.
				int resId = ConversationListAdapter.getPreviewImageResource((MessageHeader.CONTENT_TYPES) obj);
				previewView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
				return true;
			}
			
			// The remaining fields, subject and thread_images, fall through to the shared binder.
			return super.setViewValue(view, obj, fieldName);
		} 
	}
}
