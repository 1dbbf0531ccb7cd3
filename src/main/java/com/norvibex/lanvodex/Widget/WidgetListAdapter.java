/*
 * Binds a list of conversations into chooser rows for the widget. How each row behaves depends on
 * the adapter mode. In add and search modes, tapping a row toggles the conversation in or out of
 * the widget list, within a thread limit. In reorder mode, rows show a drag icon and may be
 * swapped. In delete mode, a tap on the icon removes the conversation. Membership and order are
 * kept through the MaintainWidgetList listener, while the rows are drawn from the adapter's own
 * list. getView reuses rows through a holder, and fillUpViews fills in the subject colour and the
 * images. For single-line conversations, the team lookup runs on a background executor and the
 * result is posted back to the UI thread.
 */
package com.norvibex.lanvodex.Widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.SwappableOperations;
import com.norvibex.lanvodex.contacts.BasicProfile;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.contacts.Team;
import com.norvibex.lanvodex.contacts.TeamsController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WidgetListAdapter extends ArrayAdapter<Conversation> implements SwappableOperations {

	/**
	 * Stored as the row view's tag. In delete mode it is also the action icon's tag. convObj is
	 * rebound on every getView, so listeners and the async callbacks read the conversation
	 * currently shown.
	 */
	static class NormalCellHolder { 
		ImageView teamImage1;
		ImageView teamImage2;
		ImageView teamImage3;
		ImageView profilePicture;
		TextView subject;
		/**
		 * Captured once when the row is inflated. fillUpViews resets to these colours first, so a
		 * reused row does not keep the green or orange set in reorder mode.
		 */
		ColorStateList defaultSubjectColors;
		ImageView cellAction;
		Conversation convObj;
	}

	/**
	 * Holds the caller's list reference directly. The delete listener and swapElements change it
	 * in place, so the caller's list changes too.
	 */
	private List<Conversation> mConversations = new ArrayList<Conversation>();
	private LayoutInflater mInflater;
	private Context mActivityContext;
	private MaintainWidgetList mWidgetListMaintainer;
	private int mAdapterMode = ADAPTER_ADD_MODE;
	/**
	 * Returned by getItemId for positions outside the list.
	 */
	final int INVALID_ID = -1; 

	/* possible adapter modes */
	public static final int ADAPTER_ADD_MODE = 1010;
	/**
	 * Search mode binds rows exactly as add mode does, in both getView and fillUpViews.
	 */
	public static final int ADAPTER_SEARCH_MODE = 1011;
	public static final int ADAPTER_REORDER_MODE = 1020;
	public static final int ADAPTER_DELETE_MODE = 1030;
	/**
	 * Read by isItemSwappable. getView overwrites it for the current mode each time a row is
	 * bound, so a value from setCanSwapList lasts only until the next bind.
	 */
	private boolean canSwapList = true;

	public WidgetListAdapter(Context context, List<Conversation> values,
			MaintainWidgetList listener, int adapterMode) {
		// Only the row layout goes to the superclass. The count and ids are read from
		// mConversations through the overrides below.
		super(context, R.layout.widget_chooser_cell);
		this.mActivityContext = context;

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.mConversations = values;
		this.mWidgetListMaintainer = listener;
		this.mAdapterMode = adapterMode;
	}

	public void setAdapterMode(int mode) {
		this.mAdapterMode = mode;
	}

	public int getAdapterMode() {
		return this.mAdapterMode;
	}

	public List<Conversation> getList() {
		return this.mConversations;
	}

	/**
	 * Replaces the backing list reference only; the caller must trigger notifyDataSetChanged to
	 * redraw.
	 */
	public void setList(List<Conversation> list) {
		this.mConversations = list;
	}

	public void setCanSwapList(boolean canSwap) {
		this.canSwapList = canSwap;
	}

	@Override
	public int getCount() {
		return this.mConversations.size();
	}

	@Override
	public long getItemId(int position) {
		// Out-of-range positions map to INVALID_ID (-1). Valid positions use the conversation's
		// hashCode as the id, and hasStableIds declares those ids stable.
		if (position < 0 || position >= mConversations.size())
			return INVALID_ID;

		Conversation item = mConversations.get(position);
		return item.hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;

		// A row is inflated and a holder built only when no recycled view is supplied; otherwise
		// the holder is read back from the tag.
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.widget_chooser_cell, parent, false);
			NormalCellHolder vh = new NormalCellHolder();

			vh.subject = (TextView) rowView.findViewById(R.id.wdgt_txt_subject);
			vh.defaultSubjectColors = vh.subject.getTextColors();
			vh.profilePicture = (ImageView) rowView.findViewById(R.id.wdgt_img_profilePicture);
			vh.teamImage1 = (ImageView) rowView.findViewById(R.id.wdgt_img_teamImage1);
			vh.teamImage2 = (ImageView) rowView.findViewById(R.id.wdgt_img_teamImage2);
			vh.teamImage3 = (ImageView) rowView.findViewById(R.id.wdgt_img_teamImage3);
			vh.cellAction = (ImageView) rowView.findViewById(R.id.wdgt_img_action);
			rowView.setTag(vh);
		}
		NormalCellHolder vh = (NormalCellHolder) rowView.getTag();
		vh.convObj = mConversations.get(position);

		// In add and search modes the whole row is the click target. selectListener then reads the
		// holder from the row tag.
		if (this.mAdapterMode == ADAPTER_ADD_MODE || this.mAdapterMode == ADAPTER_SEARCH_MODE) {
			vh.cellAction.setImageResource(R.drawable.plus_circular_icon_darkgrey1);
			canSwapList = false;
			rowView.setOnClickListener(selectListener);

		} else if (this.mAdapterMode == ADAPTER_REORDER_MODE) {
			vh.cellAction = (ImageView) rowView.findViewById(R.id.wdgt_img_action);
			vh.cellAction.setImageResource(R.drawable.drag_drop_icon);
			vh.cellAction.setOnClickListener(dragListener);
			canSwapList = true;

		} else if (this.mAdapterMode == ADAPTER_DELETE_MODE) {
			vh.cellAction = (ImageView) rowView.findViewById(R.id.wdgt_img_action);
			vh.cellAction.setImageResource(R.drawable.deletecircle_icon_red);
			vh.cellAction.setOnClickListener(deleteListener);
			// The holder is tagged onto the action icon because deleteListener receives the icon,
			// not the row.
			vh.cellAction.setTag(vh);
			canSwapList = false;
		} 

		fillUpViews(vh);

		return rowView;
	}

	private void fillUpViews(final NormalCellHolder vh) {
		if (vh.convObj == null) return;
		
		Conversation currentConv = vh.convObj;
		final String lastParticipant;
		final Profile lastParticipantProfile;
		final Team lastTeam[] = {null};
		currentConv.getThreadId();
		MessageHeader messageHeaderAgainstThreadId = currentConv.getLatestMessageHeader();

		// The participant is the single-line partner, otherwise the sender of the latest message
		// header, otherwise an empty string. That id is then used for the profile lookup and the
		// team lookup.
		if (currentConv.isSingleLine()) {
			lastParticipant = currentConv.getSingleLineWith();
		} else if (messageHeaderAgainstThreadId != null) {
			lastParticipant = messageHeaderAgainstThreadId.getFrom();
		} else {
			lastParticipant = "";
		}
		lastParticipantProfile = ProfilesController.getInstance().getProfileForUserId(lastParticipant, false);

		// Managing Thread subject color
		vh.subject.setTextColor(vh.defaultSubjectColors);
		// In reorder mode a conversation already in the widget list is green at index 0 and orange
		// at any other index; for example, index 2 is shown orange.
		if (this.mAdapterMode == ADAPTER_REORDER_MODE) {
			if (mWidgetListMaintainer.containsWidgetObject(vh.convObj)) {
				int index = mWidgetListMaintainer.getWidgetIndexNumber(vh.convObj);
				// The colour resource is read as a string and parsed by Color.parseColor.
				String strColor = (index == 0)? mActivityContext.getString(R.color.lanvodex_green):mActivityContext.getString(R.color.lanvodex_orange);
				vh.subject.setTextColor(Color.parseColor(strColor));
			}
		}

		// Managing check buttons for selected threads
		if (this.mAdapterMode == ADAPTER_ADD_MODE || this.mAdapterMode == ADAPTER_SEARCH_MODE) {
			// The action icon's tag holds the selected state as a Boolean, which selectListener
			// reads later. If the conversation is not selected, the plus icon set in getView
			// stays.
			boolean isSelected = mWidgetListMaintainer.containsWidgetObject(vh.convObj);
			vh.cellAction.setTag(Boolean.valueOf(isSelected));
			if (isSelected) {
				vh.cellAction.setImageResource(R.drawable.checkcircle_transp_green);
			}
		}

		/*
		 * view rendering
		 */
		vh.subject.setText(currentConv.getSubject());

		// lastTeam is a one-element array so the background runnable can store the team it finds
		// for the UI-thread runnable to read.
		if (currentConv.isSingleLine()) {
			LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(new Runnable() {
				@Override
				public void run() {
					try {
						// A team is looked up only when teams are available. Any exception is
						// reported and leaves lastTeam[0] null.
						Boolean isTeamsAvailable = LanvodexApplication.getInstance().getFeatureManager().isTeamsAvailable();
						if (isTeamsAvailable) {
							lastTeam[0] = TeamsController.getInstance().getTeamForTeamId(lastParticipant);
						}
					} catch (Exception e) {
						ErrorReporter.report(e);
					}

					LanvodexApplication.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// By the time this runs the row may have been recycled for another
							// conversation. If convObj no longer matches, the images are not
							// touched.
							if (vh.convObj != currentConv) return;
							try {
								vh.profilePicture.setVisibility(View.VISIBLE);
								vh.teamImage1.setVisibility(View.INVISIBLE);
								vh.teamImage2.setVisibility(View.INVISIBLE);
								vh.teamImage3.setVisibility(View.INVISIBLE);
								// Image precedence is: the profile image if a profile was found,
								// else the team image with a team stub as fallback, else the stub
								// profile bitmap.
								if (lastParticipantProfile != null) {
									ImageCache.getInstance().getProfileImage(lastParticipantProfile, vh.profilePicture);
								} else if (lastTeam[0] != null) {
									ImageCache.getInstance().getImage(lastTeam[0].getImageUrl(), vh.profilePicture, ImageCache.stubTeamBitmap);
								} else {
									vh.profilePicture.setImageBitmap(ImageCache.stubProfileBitmap);
								}
							} catch (Exception e) {
								ErrorReporter.report(e);
							}
						}
					});
				}
			});
		} else {
			/*
			 * TODO: this is operating on the UI thread, need to fix this case
			 */
			vh.profilePicture.setVisibility(View.INVISIBLE);
			vh.teamImage1.setVisibility(View.VISIBLE);
			vh.teamImage2.setVisibility(View.VISIBLE);
			vh.teamImage3.setVisibility(View.VISIBLE);
			// Group conversations show up to three participant images in order from
			// getOrderedParticipants.
			List<BasicProfile> bpList = ProfilesController.getInstance().getOrderedParticipants(currentConv);
			try {
				// With fewer than three participants, next() throws and the catch stops here. The
				// remaining team images stay cleared.
				vh.teamImage1.setImageDrawable(null);
				vh.teamImage2.setImageDrawable(null);
				vh.teamImage3.setImageDrawable(null);
				Iterator<BasicProfile> listIter = bpList.iterator();
				ImageCache.getInstance().getProfileImage(listIter.next(), vh.teamImage1);
				ImageCache.getInstance().getProfileImage(listIter.next(), vh.teamImage2);
				ImageCache.getInstance().getProfileImage(listIter.next(), vh.teamImage3);
			} catch (Exception e) {
				/* do nothing */
			}

		}
	}

	private void addToList(Conversation conv) {
		mWidgetListMaintainer.addToWidgetList(conv);
	}

	private void removeFromList(Conversation conv) {
		mWidgetListMaintainer.removeFromWidgetList(conv);
	}

	/**
	 * Attached to the whole row, whose tag is the holder. The current selected state is read from
	 * the action icon's Boolean tag.
	 */
	private View.OnClickListener selectListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			NormalCellHolder holder = (NormalCellHolder) v.getTag();
			if (holder != null) {
				boolean isCheck = ((Boolean) holder.cellAction.getTag()).booleanValue();
				// The row is reset to unselected first. A row that was selected is then removed
				// from the widget list. A row that was not selected becomes checked and is added
				// only if canAddInterruptThread allows it; otherwise it stays unselected and the
				// limit alert is shown.
				holder.cellAction.setTag(Boolean.FALSE);
				holder.cellAction.setImageResource(R.drawable.plus_circular_icon_darkgrey1);

				if (!isCheck) {
					if (ConversationController.getInstance().canAddInterruptThread(null)) {
						holder.cellAction.setTag(Boolean.TRUE);
						holder.cellAction.setImageResource(R.drawable.checkcircle_transp_green);
						addToList(holder.convObj);
					} else {
						alertOverTheLimit();
					}
				} else {
					removeFromList(holder.convObj);
				}
			}
		}
	};

	/**
	 * Shows a cancelable alert whose message is formatted with the controller's maximum thread
	 * count.
	 */
	private void alertOverTheLimit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivityContext);
		builder.setTitle(R.string.wdgt_exceed_limit); 
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(mActivityContext.getString(R.string.wdgt_exceed_limit_desc,
        		Integer.valueOf(ConversationController.getInstance().getMaxInterruptThreads())));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        	}
        });

        builder.show();
	}

	private View.OnClickListener dragListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * Removes the conversation from the widget list and from the adapter list, shows a toast
	 * naming it, then redraws the rows.
	 */
	private View.OnClickListener deleteListener = new View.OnClickListener() {
		public void onClick(View v) {
			NormalCellHolder holder = (NormalCellHolder) v.getTag();
			if (holder != null) {
				removeFromList(holder.convObj);
				mConversations.remove(holder.convObj);
				
				createToastNotif(holder.convObj);
				notifyDataSetChanged();
			}
		}
	};

	/**
	 * Inflates the banner layout without a parent and hides its content line. The title shows the
	 * subject followed by "has been deleted", wrapped to at most two lines, as a short custom
	 * toast.
	 */
	private void createToastNotif(Conversation conv) {
		LayoutInflater inflater = (LayoutInflater) mActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
		View layout = inflater.inflate(R.layout.inapp_notification_banner,		null);

		((TextView) layout.findViewById(R.id.notification_title)).setMaxLines(2);
		layout.findViewById(R.id.notification_content).setVisibility(View.GONE);
		((TextView) layout.findViewById(R.id.notification_title)).setText(conv.getSubject() + " " +
				"has been deleted");

		Toast toast = new Toast(mActivityContext);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Each conversation's order number is first set to its new index, then the two list slots are
	 * exchanged. For example, with A at 0 and C at 2, swapElements(0, 2) records A at 2 and C at
	 * 0, and the list becomes C, …, A.
	 */
	@Override
	public void swapElements(int indexOne, int indexTwo) {
		Conversation temp = mConversations.get(indexOne);
        Conversation other = mConversations.get(indexTwo);
        mWidgetListMaintainer.setOrderNumber(temp, indexTwo);
        mWidgetListMaintainer.setOrderNumber(other, indexOne);
        mConversations.set(indexOne, other);
        mConversations.set(indexTwo, temp);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isItemSwappable(int position) {
		// Returns false for out-of-range positions; otherwise it returns the flag set by the last
		// getView, which is true only in reorder mode.
		if (position < 0 || position >= mConversations.size())
			return false;

		return canSwapList;
	}
}
