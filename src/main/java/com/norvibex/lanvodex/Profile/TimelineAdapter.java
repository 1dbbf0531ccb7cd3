/*
 * Feeds message rows from a cursor into a RecyclerView timeline, picking one view-holder class per
 * kind of message. getItemViewType reads the row's type columns to choose a type code, and
 * onCreateViewHolder builds the matching holder from the shared timeline_cell layout.
 * onBindViewHolder fills the common fields in bindBaseType, then calls the binder for that type.
 * Listeners and media setup go through a ConversationDetailCellUIController, which must be set
 * with setUIController before the first bind, since bindBaseType uses it unchecked.
 */
package com.norvibex.lanvodex.Profile;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailCellUIController;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailCursor;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Profile.ViewHolders.TimelineAudioViewHolder;
import com.norvibex.lanvodex.Profile.ViewHolders.TimelineBaseViewHolder;
import com.norvibex.lanvodex.Profile.ViewHolders.TimelineFileViewHolder;
import com.norvibex.lanvodex.Profile.ViewHolders.TimelineGiphyViewHolder;
import com.norvibex.lanvodex.Profile.ViewHolders.TimelineImageViewHolder;
import com.norvibex.lanvodex.Profile.ViewHolders.TimelineTextViewHolder;
import com.norvibex.lanvodex.Profile.ViewHolders.TimelineVideoViewHolder;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.util.Date;

public class TimelineAdapter extends RecyclerView.Adapter<TimelineBaseViewHolder>
{
	/**
	 * This code is returned both for rows flagged in column 8 and for any row the other checks do
	 * not match.
	 */
	private static final int CELL_TYPE_EMPTY = 12;

	// View types: 3 audio, 4 text, 5 image, 7 file share, 9 video, 11 gif, 12 empty
	public @interface TimelineViewType
	{
	}

	private RVLog logger = new RVLog(TimelineAdapter.class.getSimpleName());

	private ConversationDetailCellUIController uiController;

	private Context mContext;
	private String threadId;
	private Cursor mCursor;

	public TimelineAdapter(Context context, String cellThreadId, Cursor cursor)
	{
		mContext = context;
		threadId = cellThreadId;
		mCursor = cursor;
	}

	@Override @TimelineViewType public int getItemViewType(int position)
	{
		// If the cursor cannot reach the position, the row falls through to the empty type.
		if (mCursor.moveToPosition(position))
		{
			MessageHeader.CONTENT_TYPES content_type = MessageHeader.getContentTypeFromString(mCursor.getString(16));
			MessageHeader.CONTENT_TYPES original_content_type = MessageHeader.getContentTypeFromString(mCursor.getString(17));

			// This flag is checked first, so a flagged row is empty whatever its content type.
			if (mCursor.getInt(8) == 1)
				return CELL_TYPE_EMPTY;

			// Audio and update types win before the file-share test, which is why the order of
			// these checks matters.
			if (content_type.isAudioOrUpdate())
				return 3;

			// Either column counts. A row with content TEXT and original FILE_SHARE returns 7, not
			// 4.
			if (MessageHeader.CONTENT_TYPES.FILE_SHARE.equals(content_type) ||
				MessageHeader.CONTENT_TYPES.FILE_SHARE.equals(original_content_type))
				return 7;

			if (MessageHeader.CONTENT_TYPES.TEXT.equals(content_type))
				return 4;

			if (MessageHeader.CONTENT_TYPES.IMAGE.equals(content_type))
			{
				String contentBundle = mCursor.getString(30);
				// A missing "fmt" defaults to "jpg" and gives 5, while "GIF" in any case gives 11.
				String fmt = MessageHeader.getContentJsonFromString(contentBundle).optString("fmt", "jpg");
				if ("gif".equalsIgnoreCase(fmt))
					return 11;

				return 5;
			}

			if (MessageHeader.CONTENT_TYPES.VIDEO.equals(content_type))
				return 9;
		}
		
		return CELL_TYPE_EMPTY;
	}

	@Override public TimelineBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Every type inflates the same layout. Inflating against the parent gives the view
		// RecyclerView layout params, which hideViewHolder's cast relies on.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_cell, parent, false);

		// These codes must match getItemViewType and the casts in onBindViewHolder. A mismatch
		// would hand a binder the wrong holder class.
		if (viewType == 3)
		{
			return new TimelineAudioViewHolder(view);
		}
		else if (viewType == 4)
		{
			return new TimelineTextViewHolder(view);
		}
		else if (viewType == 5)
		{
			return new TimelineImageViewHolder(view);
		}
		else if (viewType == 11)
		{
			return new TimelineGiphyViewHolder(view);
		}
		else if (viewType == 9)
		{
			return new TimelineVideoViewHolder(view);
		}
		else if (viewType == 7)
		{
			return new TimelineFileViewHolder(view);
		}
		else
		{
			// The empty code 12, and any code not listed, gets the plain base holder.
			return new TimelineBaseViewHolder(view);
		}
	}

	@Override public void onBindViewHolder(final TimelineBaseViewHolder holder, int position)
	{
		try
		{
			// The cursor is moved to the position argument before the header is read from it.
			mCursor.moveToPosition(position);
			MessageHeader header = MessageController.createMessageHeader(mCursor);
			// Common fields are bound before the type switch, so a hidden message still reaches
			// its per-type binder after bindBaseType returns early.
			bindBaseType(holder, header);

			@TimelineViewType int type = getItemViewType(position);

			holder.setCellType(type);
			switch (type)
			{
				case 3:
				{
					bindAudioType((TimelineAudioViewHolder) holder, header);
					break;
				}
				case 5:
					bindImageType((TimelineImageViewHolder) holder, header);
					break;
				case 11:
					bindGiphyType((TimelineGiphyViewHolder) holder, header);
					break;
				case 9:
					bindVideoType((TimelineVideoViewHolder) holder, header);
					break;
				case 4:
					bindTextType((TimelineTextViewHolder) holder, header);
					break;
				case 7:
					bindFileType((TimelineFileViewHolder) holder, header);
					break;
				default:
					bindUnknownType(holder, header);
					break;
			}
		}
		catch (NullPointerException npe)
		{
			// A NullPointerException during binding is reported, and the row keeps whatever was
			// bound before it.
			ErrorReporter.report(npe);
		}
	}

	private void bindBaseType(TimelineBaseViewHolder holder, MessageHeader header)
	{
		// The view tag and the holder both carry the message id, and each clickable view is passed
		// to the controller together with its holder.
		holder.getItemView().setTag(header.getMessageId());
		uiController.setViewHolder(holder.getItemView(), holder);
		uiController.setViewHolder(holder.getLikeLayout(), holder);
		uiController.setViewHolder(holder.getMoreButton(), holder);
		uiController.setViewHolder(holder.getTimestamp(), holder);

		holder.setMessageId(header.getMessageId());
		// This is the own-timeline thread id; the image and GIF binders later replace it with the
		// adapter's threadId.
		holder.setThreadId(Utils.getMyTimelineThreadId());
		// For a hidden message, the more button stays INVISIBLE so it keeps its space, the like
		// row and star are removed, and no timestamp or listeners are set.
		if (header.getMeta().isHidden())
		{
			holder.getMoreButton().setVisibility(View.INVISIBLE);
			holder.getLikeLayout().setVisibility(View.GONE);
			holder.getFavStar().setVisibility(View.GONE);
			return;
		}

		holder.getLikeLayout().setVisibility(View.VISIBLE);
		uiController.refreshTimelineLikes(header, holder);

		ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();
		String starId = header.getRevoxMessageID();
		// The star is looked up under the revox message id when present, otherwise under the
		// message's own id.
		starId = TextUtils.isEmpty(starId) ? header.getMessageId() : starId;
		holder.getFavStar().setVisibility(cursor != null && cursor.isRecipientFound(starId, Utils.getStarredChatThreadId()) ? View.VISIBLE : View.GONE);

		// populate the timestamp/sent date
		long timeSec = (long) header.getTimestamp();
		// The header timestamp is in seconds and is truncated to a long before scaling. For
		// example, 1.5 becomes 1, then 1000 ms.
		Date dt = new Date(timeSec * 1000L);
		holder.getTimestamp().setText(Utils.timelineDateTimeFormatter.format(dt));
		holder.getMoreButton().setVisibility(View.VISIBLE);

		// The like listener is attached only when the adapter's thread is not the own timeline;
		// the more button always gets its listener.
		if (!Utils.isMyTimeline(threadId))
			holder.getLikeLayout().setOnClickListener(uiController.getLikeOnClickListener());
		holder.getMoreButton().setOnClickListener(uiController.getMoreClickListener());
	}

	private void bindTextType(TimelineTextViewHolder holder, MessageHeader header)
	{
		if (header.getMeta().isHidden())
			holder.getBody().setText(mContext.getString(R.string.message_recall));
		else
			holder.getBody().setText(header.getBody());
	}

	private void bindAudioType(TimelineAudioViewHolder holder, MessageHeader header)
	{
		setAudioHolderViews(holder);
		int downloadStatus = header.getDownloadStatus();
		uiController.setViewHolder(holder.getSeekBar(), holder);
		uiController.setViewHolder(holder.getPlayButton(), holder);
		uiController.setViewHolder(holder.getBubble(), holder);
		uiController.setupAudioMessage(header, holder, downloadStatus, true);
		uiController.setMessageBubbleState(header.getMessageId(), holder.getBubble());
		holder.getSeekBar().setOnSeekBarChangeListener(uiController.getSeekBarOnChangeListener());
		holder.getSeekBar().setOnTouchListener(uiController.getSeekBarOnTouchListener());
		holder.getPlayButton().setOnClickListener(uiController.getPlayPauseMessageOnClickListener());
		holder.getBubble().setOnClickListener(uiController.getPlayPauseMessageOnClickListener());
	}

	private void bindImageType(TimelineImageViewHolder holder, MessageHeader header)
	{
		uiController.setViewHolder(holder.getImageView(), holder);
		holder.setImageId(header.getMessageId());
		holder.setThreadId(threadId);
		// The image is fetched by the original message id, with the stub bitmap shown until it
		// arrives.
		ImageCache.getInstance().getImage(header.getOriginalMessageId(),
										  holder.getImageView(),
										  ImageCache.stubMsgOutBitmap);
		holder.getImageView().setOnClickListener(uiController.getImageBodyOnClickListener());
	}

	private void bindVideoType(TimelineVideoViewHolder holder, MessageHeader header)
	{
		uiController.setupVideoMessage(header, holder);
		holder.getVideoMessageView().resetState();
		holder.getVideoMessageView().setMessageInfo(header, false);
	}

	private void bindGiphyType(TimelineGiphyViewHolder holder, MessageHeader header)
	{
		uiController.setViewHolder(holder.getBubble(), holder);
		holder.setImageId(header.getMessageId());
		holder.setThreadId(threadId);
		holder.getGifMessageView().load(header, ImageCache.stubMsgOutDrawable, false);
		holder.getBubble().setOnClickListener(uiController.getGiphyImageClickListener());
	}

	private void bindFileType(TimelineFileViewHolder holder, MessageHeader header)
	{
		uiController.setupFileShareMessage(header, holder, true);
		holder.getFileName().setOnClickListener(uiController.getFileShareClickListener());
	}

	private void bindUnknownType(TimelineBaseViewHolder holder, MessageHeader header)
	{
		hideViewHolder(holder);
	}

	private void setAudioHolderViews(TimelineAudioViewHolder holder)
	{
		// Fresh drawables are fetched on each audio bind, so holders do not share drawable state.
		holder.setPlayingThumb(ContextCompat.getDrawable(mContext, R.drawable.bubble_icon_handle));
		holder.setStandardThumb(ContextCompat.getDrawable(mContext, R.drawable.bubble_icon_handle));
		holder.setUnreadThumb(ContextCompat.getDrawable(mContext, R.drawable.bubble_icon_handle));
		holder.setPlayingProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.seekbar_holo_drawable_gray_white));
		holder.setStandardProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.seekbar_holo_drawable_lightgray));
		holder.setUnreadProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.seekbar_holo_drawable_gray_orange));
	}

	private void hideViewHolder(TimelineBaseViewHolder holder)
	{
		// Zero height and margins plus GONE make the row take no space. RecyclerView reuses
		// holders by view type, so a collapsed holder only comes back for other empty rows.
		ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) holder.getItemView().getLayoutParams();
		layoutParams.height = 0;
		layoutParams.setMargins(0, 0, 0, 0);
		holder.getItemView().setVisibility(View.GONE);
	}

	@Override public int getItemCount()
	{
		// With no cursor the list is empty rather than failing.
		if (mCursor != null)
			return mCursor.getCount();

		return 0;
	}

	public void setCursor(Cursor cursor)
	{
		// This only swaps the reference; no notify call is made here.
		mCursor = cursor;
	}

	public void setUIController(ConversationDetailCellUIController controller)
	{
		uiController = controller;
	}
}
