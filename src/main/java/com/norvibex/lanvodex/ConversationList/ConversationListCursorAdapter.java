/*
 * Adapts a cursor of conversation rows into list cells. Each row's thread id is read from column 1
 * and used to fetch the Conversation from ConversationController, and the cell is filled from that
 * object. getItemViewType and newView apply the same isSingleLineCell test: single-line chats and
 * small broadcasts get the hotline layout, and all others get the group layout with three avatar
 * slots. newView inflates the cell and caches its child views in a ViewHolder tag. bindView then
 * fills in the subject, time, badges, preview and avatars, reading live audio state from
 * Utils.liveConversations and Utils.syncMapLiveMessages under the map's lock.
 */
package com.norvibex.lanvodex.ConversationList;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import androidx.cursoradapter.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.contacts.Team;
import com.norvibex.lanvodex.contacts.TeamsController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

class ConversationListCursorAdapter extends CursorAdapter {
	
	/**
	 * Supplies the click listener that newView attaches to each cell's option button.
	 */
	interface ConversationListInterface {
		View.OnClickListener getOptionButtonOnClickListener();
	}

	static RVLog logger = new RVLog("ConversationListCursorAdapter");
	
	/**
	 * These are the return values of getItemViewType and must stay in the range 0 to
	 * getViewTypeCount() - 1.
	 */
	private final int CELL_TYPE_HOTLINE = 0;
	private final int CELL_TYPE_GROUP_CHAT = 1;
	
	private LayoutInflater inflater;
	/**
	 * Colors and drawable ids are resolved from the theme once in the constructor, so bindView
	 * does no attribute lookups per row.
	 */
	private final int conversationLiveColor;
	private final int primaryLight;
	private final int primaryDark;
	private final int secondaryLight;
	private final int secondaryDark;
	private final int interruptPriorityBadge;
	private final int interruptPriorityBadgeBg;
	private final int unreadTextColor;
	private final int unreadInterPriorColor;
	private Resources.Theme lanvodexTheme;
	private TypedValue lanvodexAttrValue;

	/**
	 * Caches a cell's child views so bindView avoids repeated findViewById calls. threadImage2 and
	 * threadImage3 are set only for group cells and stay null in hotline cells, and threadId is
	 * set on each bind that finds a conversation.
	 */
	class ViewHolder {
		
		ImageView bchatDot;
		RelativeLayout bubble;
		TextView unread;
		ImageView unreadDot;
		TextView subject;
		TextView timestamp;
		ImageView threadImage;
		ImageView threadImage2;
		ImageView threadImage3;
		TextView preview;
		ImageButton optionButton;
		String threadId;
		String imageUrl;
		
	}
	
	private static SimpleDateFormat formatter = Utils.timeFormatter;

	ConversationListInterface clInterface;
	
	/**
	 * When true, newView hides the timestamp, option button and unread badges, and bindView skips
	 * all badge updates. The field is final, so every view this adapter creates follows the same
	 * setting.
	 */
	private final boolean reduceUI;
	
	public ConversationListCursorAdapter(Context context, ConversationListInterface cl, Cursor c, boolean reducingUI) {
		// Passes the application context and autoRequery false to CursorAdapter, while inflation
		// and theme lookups use the given context.
		super(LanvodexApplication.getContext(), c, false);
		inflater = LayoutInflater.from(context);
		clInterface = cl;
		lanvodexTheme = context.getTheme();
		// One TypedValue is reused for every resolveAttribute call below, so each result is read
		// right away, before the next call overwrites it.
		lanvodexAttrValue = new TypedValue();
		reduceUI = reducingUI;
		Resources res = context.getResources();
		
        lanvodexTheme.resolveAttribute(R.attr.chatlistIsVoxingColor, lanvodexAttrValue, true);
		// Each of these attributes must refer to a color resource, since only resourceId is read
		// and handed to getColor.
		conversationLiveColor = res.getColor(lanvodexAttrValue.resourceId);
		
        lanvodexTheme.resolveAttribute(R.attr.chatlistItemPrimaryTextColorUnread, lanvodexAttrValue, true);
		primaryLight = res.getColor(lanvodexAttrValue.resourceId);
		
        lanvodexTheme.resolveAttribute(R.attr.chatlistItemPrimaryTextColor, lanvodexAttrValue, true);
		primaryDark = res.getColor(lanvodexAttrValue.resourceId);
		
        lanvodexTheme.resolveAttribute(R.attr.chatlistItemSecondaryTextColorUnread, lanvodexAttrValue, true);
		secondaryLight = res.getColor(lanvodexAttrValue.resourceId);
		
        lanvodexTheme.resolveAttribute(R.attr.chatlistItemSecondaryTextColor, lanvodexAttrValue, true);
		secondaryDark = res.getColor(lanvodexAttrValue.resourceId);
		
        lanvodexTheme.resolveAttribute(R.attr.chatlistInterruptPriorityIcon, lanvodexAttrValue, true);
		// The interrupt badge attributes keep the drawable resource id itself rather than a color;
		// bindView passes these ids to setImageResource and setBackgroundResource.
		interruptPriorityBadge = lanvodexAttrValue.resourceId;

        lanvodexTheme.resolveAttribute(R.attr.chatlistInterruptPriorityIconBg, lanvodexAttrValue, true);
		interruptPriorityBadgeBg = lanvodexAttrValue.resourceId;

		
		unreadTextColor = res.getColor(android.R.color.white);
		unreadInterPriorColor = res.getColor(R.color.lanvodex_green);

	}
	
	@Override
	public int getViewTypeCount() {
		// Two matches CELL_TYPE_HOTLINE and CELL_TYPE_GROUP_CHAT, which lets the list keep
		// separate recycle pools so a hotline view is never handed over to bind a group row.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		Cursor c = getCursor();
		if(c.moveToPosition(position))
		{
			// Base the type on how many people are involved, link to a cell type
			String threadId = c.getString(1);// Grab the second column data
			
			// This is the same lookup and test as in newView, so the type reported here agrees
			// with the layout inflated there for the same row.
			Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
			
			//NOTE: a null conv is treated as the HotLine type
			return (conv == null || isSingleLineCell(conv )) ? CELL_TYPE_HOTLINE : CELL_TYPE_GROUP_CHAT;
		}
		// Reached when the cursor cannot move to the position, for example past its end; the
		// hotline type serves as the default.
		return CELL_TYPE_HOTLINE;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		int cursorPos = cursor.getPosition();
		
		// Calculate the cell to use based upon the type of conversation item.
		String threadId = cursor.getString(1);
		
		ViewHolder vh = new ViewHolder();
		View v;
		
		// Decide the view to use based on the conversation type data
		Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
		if(conv == null || isSingleLineCell(conv)) {
			// null conversations default to the hotline
			v = inflater.inflate(R.layout.conversation_cell_hotline, parent, false);
		} else {
			// Group type of layout cell to use.
			v = inflater.inflate(R.layout.conversation_cell_group, parent, false);
			// Only the group layout has the second and third avatar views, and bindView reads them
			// only for rows that are not single-line.
			vh.threadImage2 = (ImageView) v.findViewById(R.id.clc_threadImage2);
			vh.threadImage3 = (ImageView) v.findViewById(R.id.clc_threadImage3);
		}
		 
        vh.bubble = (RelativeLayout)v.findViewById(R.id.clc_relativeLayout);
		vh.subject = (TextView) v.findViewById(R.id.clc_subject);
		vh.timestamp = (TextView) v.findViewById(R.id.clc_timestamp);
		vh.preview = (TextView) v.findViewById(R.id.clc_preview);
		vh.threadImage = (ImageView) v.findViewById(R.id.clc_threadImage); // For hotline this will be the icon
		
        vh.optionButton = (ImageButton) v.findViewById(R.id.clc_option);
        vh.optionButton.setOnClickListener(clInterface.getOptionButtonOnClickListener());
        // Not focusable, so the row itself can still receive list item clicks; a focusable child
        // in a list row takes those clicks away.
        vh.optionButton.setFocusable(false);

		vh.unread = (TextView) v.findViewById(R.id.clc_unreadCount);
		vh.unreadDot = (ImageView) v.findViewById(R.id.clc_unreadBackground);
		vh.bchatDot = (ImageView) v.findViewById(R.id.clc_bChatIcon);
		// Starts empty, and bindView sets it back to empty whenever it falls back to a stub
		// avatar.
		vh.imageUrl = "";
		
		if(reduceUI) {
			vh.timestamp.setVisibility(View.GONE);
			vh.optionButton.setVisibility(View.GONE);
            vh.unread.setVisibility(View.GONE);
            vh.unreadDot.setVisibility(View.GONE);
            vh.bchatDot.setVisibility(View.GONE);
		}
        
		// bindView casts the tag back to a ViewHolder, so every view it binds must come from
		// newView.
		v.setTag(vh);
		return v;
	}
	
	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		LanvodexApplication voxApp = LanvodexApplication.getInstance();
		ViewHolder vh = (ViewHolder) v.getTag();
		
		// Column 1 must hold the thread id in every cursor given to this adapter, because
		// getItemViewType, newView and bindView all read it by index.
		String threadId = cursor.getString(1);// Grab the second column data
		
		Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
		// Rows whose conversation is not found are left untouched, so the view keeps whatever
		// content it last showed.
		if(conv != null) {
			
			
			MessageHeader latestMessageHeader = conv.getLatestMessageHeader();
			boolean isSingleChat = isSingleLineCell( conv );
			
			// For a single-line chat the avatar belongs to the other party. For a group it follows
			// the sender of the latest message, or stays empty when there is no latest message.
			// The same id is tried as a team id further down.
			String lastParticipant = "";
			if(isSingleChat) {
				lastParticipant = conv.getSingleLineWith();
			} else {
				if(latestMessageHeader != null) {
					lastParticipant = latestMessageHeader.getFrom();
				}
			}
			Profile lastParticipantProfile = ProfilesController.getInstance().getProfileForUserId(lastParticipant, true);
            
			
			// Timestamps are seconds held as doubles, so they are scaled to milliseconds for Date:
			// 12.5 becomes 12500.
			long longTs = (long) (1000 * conv.getTimestamp());
			String formattedDate = Utils.getFormattedTimeDateString(conv.getTimestamp());
			String longModtime = formatter.format(new Date(longTs));

            Team lastTeam = null;
            if(voxApp.getFeatureManager().isTeamsAvailable())
                lastTeam = TeamsController.getInstance().getTeamForTeamId(lastParticipant);
            

            vh.subject.setText(conv.getSubject());
			// When the date helper returns the localized today text (compared ignoring case), the
			// cell shows the clock time from formatter instead; any other result is shown as is.
			if(LanvodexApplication.getContext().getString(R.string.today).equalsIgnoreCase(formattedDate))
				vh.timestamp.setText(longModtime);
			else
				vh.timestamp.setText(formattedDate);
            vh.threadId = threadId;
            
            // set badges
            // Two filters on unread/unheard message
            // Filter 1 is those who have messages pending which is the counts
            // Filter 2 is those that are interrupt chats
			if(!reduceUI) {
				// Every branch sets background, text and visibility again, because the cell may be
				// a recycled view still showing another row's badge.
				if ( conv.getUnconsumedCount() > 0 )
	            {
					vh.unread.setBackgroundResource(R.drawable.new_msg_dot_orange);
	                vh.unread.setTextColor(unreadTextColor);
	                vh.unread.setText(Integer.toString(conv.getUnconsumedCount()));
	                vh.unread.setVisibility(View.VISIBLE);
	                vh.unreadDot.setImageResource(R.drawable.new_msg_dot_orange);
                    vh.unreadDot.setVisibility(View.VISIBLE);
                    // Any text color from this appearance is replaced by the color block further
                    // down, so only the appearance's styling outlasts the bind.
                    vh.subject.setTextAppearance(LanvodexApplication.getContext(), R.style.TextAppearance_Lanvodex_Widget_Title_Bold);
	           
                } 
	            else 
	            {
	                vh.subject.setTextAppearance(LanvodexApplication.getContext(), R.style.TextAppearance_Lanvodex_Widget_Title_LightBlue);
	                vh.unread.setText("");
	                vh.unread.setVisibility(View.INVISIBLE);
	                vh.unreadDot.setVisibility(View.INVISIBLE);
	            }
	            
	            // Handler for interrupt chats
                if ( ( voxApp.getFeatureManager().isInterruptModeAvailable() || ConversationController.getInstance().hasWalkieList()) && conv.hasInterruptTag() )
                {
	                if (conv.getThreadId().equals(ConversationController.getInstance().getInterruptPriorityThreadId()))
	                {
                    	if ( conv.getUnconsumedCount() > 0 ) {
                            vh.unread.setBackgroundResource(interruptPriorityBadgeBg);
                            vh.unread.setTextColor(unreadInterPriorColor);
                            vh.unreadDot.setImageResource(interruptPriorityBadgeBg);
                    	}
                    	else
                    	{
                    		vh.unreadDot.setImageResource(interruptPriorityBadge);
                    		vh.unreadDot.setVisibility(View.VISIBLE);
                    	}
	                } 
	                else 
	                {
                    	if ( conv.getUnconsumedCount() > 0 ) {
                            vh.unread.setBackgroundResource(R.drawable.interrupt_chat_dot);
                            vh.unread.setTextColor(unreadTextColor);
                            vh.unreadDot.setImageResource(R.drawable.interrupt_chat_dot);
                    	}
                    	else
                    	{
                    		vh.unreadDot.setImageResource(R.drawable.interrupt_badge);
                    		vh.unreadDot.setVisibility(View.VISIBLE);
                    	}
	                }
                }
                
	            vh.bchatDot.setVisibility(conv.isBroadcast() ? View.VISIBLE : View.GONE);
			}
                        
            
            // Holds the live-message map's lock from the emptiness check through the later reads
            // of its values, so, as long as writers lock the same map, the map seen as non-empty
            // is the one iterated below.
            synchronized (Utils.syncMapLiveMessages)
            {
            
                // show conversation in active state here when this conversation has live streamed messages
                boolean isInLiveMode = Utils.liveConversations.contains(threadId) && !Utils.syncMapLiveMessages.isEmpty();
                if ( isInLiveMode )
                {
                    vh.subject.setTextColor(primaryDark);
                    vh.preview.setTextColor(conversationLiveColor);
                    // The whole live map is passed here, without filtering by this thread id.
                    vh.preview.setText(generateLiveModePreview(Utils.syncMapLiveMessages));
                } 
                // show conversation in normal state here, when is no current activity in the audio stream
                else 
                {
	                // Unread conversations get the light colors and read ones the dark colors, and
	                // these override the colors from setTextAppearance above.
	                if(conv.getUnconsumedCount() > 0)
	                {
	                    vh.subject.setTextColor(primaryLight);
	                    vh.preview.setTextColor(secondaryLight);
	                }
	                else
	                {
	                	vh.subject.setTextColor(primaryDark);
	                    vh.preview.setTextColor(secondaryDark);
	                }
                    
                    Utils.setTextWithEmojiSupport(vh.preview, conv.getPreview());
                }
                    
                if(isSingleChat) {
                    if ( isInLiveMode )
                    {
                        // in live mode show the image of the user currently speaking
                        String singleLineLiveUserId = Utils.syncMapLiveMessages.values().iterator().next().getFrom();
                        Profile liveUserProfile = ProfilesController.getInstance().getProfileForUserId(singleLineLiveUserId, true);
                        if (liveUserProfile != null) {
                            
                            String imageUrl = liveUserProfile.getImageUrl();
                            
                            // Fetch from captive cache image for cell
                            ImageCache.getInstance().getImage(imageUrl, vh.threadImage, ImageCache.stubProfileBitmap);
                            
                        } else {
                            vh.threadImage.setImageBitmap(ImageCache.stubProfileBitmap);
                            // With no profile, the stub is shown and the cache is asked to cancel
                            // any download it has pending for this view, so a request made for the
                            // view's earlier row does not replace the stub later.
                            ImageCache.getInstance().cancelDownloadForImageView(vh.threadImage);
                            vh.imageUrl = "";
                        }
                    } else if(lastParticipantProfile != null) {
                        String imageUrl = lastParticipantProfile.getImageUrl();
                        
                        // Fetch from captive cache image for cell
                        ImageCache.getInstance().getImage(imageUrl, vh.threadImage, ImageCache.stubProfileBitmap);
                    } else if(lastTeam != null) {
                    	String imageUrl = lastTeam.getImageUrl();
                    	
                    	// Fetch from captive cache image for cell
                    	ImageCache.getInstance().getImage(imageUrl, vh.threadImage, ImageCache.stubTeamBitmap);
                    } else {
                        vh.threadImage.setImageBitmap(ImageCache.stubProfileBitmap);
                        ImageCache.getInstance().cancelDownloadForImageView(vh.threadImage);
                        vh.imageUrl = "";
                    }
                }

                else {
                	Iterator<String> it;
                	ArrayList<String> orderedParticipantsImageUrls = ProfilesController.getInstance().getOrderedParticipantsImageUrls(conv);
                	try
                	{                          
                		it = orderedParticipantsImageUrls.iterator();    
                		
                		// start with stub profile images
                		vh.threadImage.setImageBitmap(ImageCache.stubProfileBitmap);
                		vh.threadImage2.setImageBitmap(ImageCache.stubProfileBitmap);
                		vh.threadImage3.setImageBitmap(ImageCache.stubProfileBitmap);
                		ImageCache.getInstance().getImage(it.next(), vh.threadImage, ImageCache.stubProfileBitmap);
                        ImageCache.getInstance().getImage(it.next(), vh.threadImage2, ImageCache.stubProfileBitmap);
                        ImageCache.getInstance().getImage(it.next(), vh.threadImage3, ImageCache.stubProfileBitmap);
                	}
                	catch (Exception e){}
               
                }
            }
		}		
	}
	
	/**
	 * A broadcast with one participant and one team sums to 2 and counts as single-line. With two
	 * participants and one team it sums to 3 and uses the group cell.
	 */
	private boolean isSingleLineCell(Conversation conv) {
		
		// need to handle if the convo isBroadcast and has only 1 person in the list, treat as single line chat. Checking for two
		// since the list of participants does not include my own userId and conv.isSingleLine() is not set for a B-Chat with a single
		// conversation.
		return (conv.isSingleLine() || (conv.isBroadcast() && (conv.getParticipantsCount() + conv.getTeamsCount() <= 2)));
	}
	
    /**
     * Builds a comma-separated list of distinct sender first names, in the map's iteration order,
     * followed by a space and the voxing phrase. For example, messages from A, B and A give "A, B"
     * plus are_voxing, since two distinct users speak. With one message, are_voxing is chosen when
     * the sender is the signed-in user and is_voxing otherwise; several messages from a single
     * user choose is_voxing.
     */
    private StringBuilder generateLiveModePreview(Map<String, MessageHeader> liveMessages)
    {
        int liveMessagesCount = liveMessages.size();
        StringBuilder preview = new StringBuilder();
        
        HashSet<String> liveUsers = new HashSet<String>();
        for (MessageHeader mh: liveMessages.values()) {
        	// only do this for participants not already processed
        	if(!liveUsers.contains(mh.getFrom())) {
		        // liveUsers is empty only before the first name is added, so the separator goes
		        // between names and never in front of the first.
		        if (liveUsers.size() > 0)
		            preview.append(", ");
		        preview.append(ProfilesController.getInstance().getFirstNameForUser(mh.getFrom()));
		        
		        // Mark the participant as processed to avoid duplicate name display if they speak again.
		        liveUsers.add(mh.getFrom());
        	}
        }
        
        String phrase;
        if (liveMessagesCount == 1) {
	        MessageHeader  mh = liveMessages.values().iterator().next();
	        if (mh.getFrom().equals(SessionManager.getInstance().getUserId())) {
	            phrase = LanvodexApplication.getContext().getString(R.string.are_voxing);
	        }
	        else {
	        	phrase = LanvodexApplication.getContext().getString(R.string.is_voxing);
	        }
        }
        else {
        	if(liveUsers.size() > 1) {
        		phrase = LanvodexApplication.getContext().getString(R.string.are_voxing);
        	}
        	else {
        		phrase = LanvodexApplication.getContext().getString(R.string.is_voxing);
        	}
        }
        preview.append(" " + phrase);                    
        
        return preview;
    }
}
