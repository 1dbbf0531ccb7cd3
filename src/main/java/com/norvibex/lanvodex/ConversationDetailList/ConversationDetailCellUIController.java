/*
 * Binds and refreshes the per-message cells of a conversation detail list. It hands out shared
 * click, long-click, touch and seek listeners, and each one finds its message through the view
 * holder stored as a tag on the tapped view. Its update methods find cells only through the bridge
 * set with setCellUIBridge, and redraw status text, likes, star, bubble and audio controls when a
 * message changes. Playback progress and live-bubble durations come from self-reposting runnables
 * on the UI handler, kept in maps by message id so they can be cancelled. AudioCellUIReceiver
 * turns UPDATE_UI broadcasts into these updates, and video downloads report back through weakly
 * held listeners.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvibex.lanvodex.AudioControl.AudioCache;
import com.norvibex.lanvodex.AudioControl.AudioMessageCache;
import com.norvibex.lanvodex.ConversationDetailList.ViewHolders.ViewHolderAudio;
import com.norvibex.lanvodex.ConversationDetailList.ViewHolders.ViewHolderBase;
import com.norvibex.lanvodex.ConversationDetailList.ViewHolders.ViewHolderChatSummary;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessageControl.RecallOperationState;
import com.norvibex.lanvodex.MessageControl.RecallOperationStateManager;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.MessagingUtilities.GenericDownloadListener;
import com.norvibex.lanvodex.MessagingUtilities.VideoMessagingUtilities;
import com.norvibex.lanvodex.Network.DownloadStatus;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Profile.PublicProfileActivity;
import com.norvibex.lanvodex.Profile.TeamProfile;
import com.norvibex.lanvodex.Profile.ViewHolders.AudioViewHolderInterface;
import com.norvibex.lanvodex.Profile.ViewHolders.BaseViewHolderInterface;
import com.norvibex.lanvodex.Profile.ViewHolders.FileViewHolderInterface;
import com.norvibex.lanvodex.Profile.ViewHolders.ImageViewHolderInterface;
import com.norvibex.lanvodex.Profile.ViewHolders.TimelineAudioViewHolder;
import com.norvibex.lanvodex.Profile.ViewHolders.VideoViewHolderInterface;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.ThemeUtils;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BillingUtils;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.summarization.SummarizationUtils;
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgrInterface;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationDetailCellUIController {

	private static final RVLog logger = new RVLog("ConversationDetailCellUIController");

	/**
	 * Fallback bridge that never finds a cell. Until setCellUIBridge installs a real bridge, every
	 * update method that looks a cell up by message id gets null and returns without touching any
	 * view.
	 */
	private static class DefaultBridge implements ConversationDetailCellUIBridge {

		@Override
		public View getCellViewFromMessageId(String messageId, String msg) {
			return null;
		}

	}

	@NonNull
	private final Conversation conv;
	@NonNull
	private final Activity mActivity;
	@NonNull
	private final Handler uiHandler;
	@NonNull
	private final String threadId;
	@NonNull
	private final ConversationDetailAudioController audioController;
	@NonNull
	private final BasicMessagingDefaultImpl videoMessagingUtilities;

	/**
	 * Not final because setCellUIBridge replaces it. It starts as DefaultBridge, so it is never
	 * null and callers need no null check.
	 */
	@NonNull
	private ConversationDetailCellUIBridge cdlCellBridge;


	/**
	 * Maps a message id to the cell view currently showing it, or null when that message is not on
	 * screen. Each caller in this class passes its own label string as the second argument.
	 */
	public interface ConversationDetailCellUIBridge {
		public View getCellViewFromMessageId(String messageId,String str);
	}

	/**
	 * Notified when the play/pause button starts or stops playback. It is also called when a
	 * play_prog broadcast finds the message playing or stopped.
	 */
	public interface AudioMessageEventCallback {
		public void audioMessagePlay();
		public void audioMessageStop();
	}
	/**
	 * Starts as the no-op implementation so it is never null; setAudioMsgEventCallback replaces
	 * it.
	 */
	private AudioMessageEventCallback audioMsgEventCallback;

	private static final class DefaultAudioMessageEventCallbackImplementation implements AudioMessageEventCallback {
		@Override
		public void audioMessagePlay() {
		}

		@Override
		public void audioMessageStop() {
		}

	}

	@SuppressLint("SyntheticAccessor")
	public ConversationDetailCellUIController(@NonNull Conversation conv, @NonNull Activity mActivity, @NonNull String threadId, @NonNull Handler uiHandler, @NonNull MessageTranscriptionStatusMgrInterface mtsmi) {
		// Resolves each bubble, button, check-mark and text-color theme attribute once into a
		// resource id, so later redraws only pick among ints. A single TypedValue is reused
		// because each resolveAttribute call overwrites it before resourceId is read. The audio
		// controller is taken from the conversation, so cell state follows that conversation's
		// playback.
		audioMsgEventCallback = new DefaultAudioMessageEventCallbackImplementation();
		this.mActivity = mActivity;
		this.threadId = threadId;
		this.uiHandler = uiHandler;
		this.conv = conv;
		audioController = this.conv.getAudioController();
		this.videoMessagingUtilities = BasicMessagingDefaultImpl.getInstance();
		this.cdlCellBridge = new DefaultBridge();

		Resources.Theme theme = this.mActivity.getTheme();
		TypedValue tv = new TypedValue();
		theme.resolveAttribute(R.attr.chatdetailBubbleIn, tv, true);
		resourceBubbleIncoming = tv.resourceId;

		theme.resolveAttribute(R.attr.chatdetailBubbleInPlaying, tv, true);
		resourceBubbleIncomingPlaying = tv.resourceId;

		theme.resolveAttribute(R.attr.chatdetailBubbleOut, tv, true);
		resourceBubbleOutgoing = tv.resourceId;

		theme.resolveAttribute(R.attr.chatdetailBubbleOutPlaying, tv, true);
		resourceBubbleOutgoingPlaying = tv.resourceId;

		theme.resolveAttribute(R.attr.chatdetailBubbleOutLive, tv, true);
		resourceBubbleOutgoingLive = tv.resourceId;

		theme.resolveAttribute(R.attr.timelineBubbleColor, tv, true);
		resourceBubbleTimeline = tv.resourceId;

		theme.resolveAttribute(R.attr.timelineBubbleLiveColor, tv, true);
		resourceBubbleTimelineLive = tv.resourceId;

		theme.resolveAttribute(R.attr.chatdetailBubbleOutGrouped, tv, true);
		resourceBubbleOutgoingGrouped = tv.resourceId;

		theme.resolveAttribute(R.attr.chatdetailBubbleOutPlayingGrouped, tv, true);
		resourceBubbleOutgoingPlayingGrouped = tv.resourceId;

		theme.resolveAttribute(R.attr.chatdetailBubbleInGrouped, tv, true);
		resourceBubbleIncomingGrouped =  tv.resourceId;

		theme.resolveAttribute(R.attr.chatdetailBubbleInPlayingGrouped, tv, true);
		resourceBubbleIncomingPlayingGrouped = tv.resourceId;

		theme.resolveAttribute(R.attr.chatdetailBubbleOutSummary, tv, true);
		resourceBubbleChatSummary = tv.resourceId;

		theme.resolveAttribute(R.attr.chatdetailPlayButton, tv, true);
		resourcePlayButton = tv.resourceId;

		theme.resolveAttribute(R.attr.chatdetailPlayButtonOut, tv, true);
		resourcePlayButtonOut = tv.resourceId;

		theme.resolveAttribute(R.attr.chatdetailPlayButtonUnread, tv, true);
		resourcePlayButtonUnread = tv.resourceId;

		theme.resolveAttribute(R.attr.chatdetailPauseButton, tv, true);
		resourcePauseButton = tv.resourceId;

		theme.resolveAttribute(R.attr.chatdetailPauseButtonOut, tv, true);
		resourcePauseButtonOut = tv.resourceId;

		theme.resolveAttribute(R.attr.chatdetailPauseButtonVoxing, tv, true);
		resourcePauseButtonVoxing = tv.resourceId;

		theme.resolveAttribute(R.attr.chatdetailCheckMark, tv, true);
		resourceCheckMark = tv.resourceId;

		theme.resolveAttribute(R.attr.chatdetailBubbleInLive, tv, true);
		resourceBubbleIncomingLive = tv.resourceId;

		theme.resolveAttribute(R.attr.chatdetailOutgoingAudioDurationTextColor, tv, true);
		resourceAudioMsgDurationTextColor = tv.resourceId;
	}


	/**
	 * Tick period for the playback and live-bubble runnables. startPlaybackProgressBar divides it
	 * by the play speed for the first tick; at 2.0x, for example, 50 / 2.0 gives a 25 ms delay.
	 */
	private static final int PLAYBACK_TIMER_FREQUENCY_MS = 50; // 20 Hz

	/**
	 * Theme-resolved resource ids filled in by the constructor. setMessageBubbleState and
	 * refreshMeta choose among them by direction, grouping, and playing, live or recording state.
	 */
	private final int resourceBubbleIncoming ;
	private final int resourceBubbleIncomingPlaying ;
	private final int resourceBubbleOutgoing ;
	private final int resourceBubbleOutgoingPlaying ;
	private final int resourceBubbleOutgoingLive ;
	private final int resourceBubbleTimeline ;
	private final int resourceBubbleTimelineLive ;
	private final int resourceBubbleOutgoingGrouped ;
	private final int resourceBubbleOutgoingPlayingGrouped ;
	private final int resourceBubbleIncomingGrouped ;
	private final int resourceBubbleIncomingPlayingGrouped ;
	@DrawableRes private final int resourceBubbleChatSummary;
	private final int resourcePlayButton ;
	private final int resourcePlayButtonOut ;
	private final int resourcePlayButtonUnread ;
	private final int resourcePauseButton ;
	private final int resourcePauseButtonOut ;
	private final int resourcePauseButtonVoxing ;
	private final int resourceCheckMark ;
	private final int resourceBubbleIncomingLive ;
	private final int resourceAudioMsgDurationTextColor;

	/**
	 * Offset and time of the last play-speed change, both written by setGearChanges.
	 * PlaybackTimerRunnable reads them on its next tick with a changed speed and resets both to 0,
	 * and its constructor also clears them. They are volatile so the tick sees the latest write.
	 */
	private volatile int gearChangeOffsetMs;
	private volatile long gearChangeTime;
	/**
	 * Id of the last video whose play button was pressed. When that video's download finishes
	 * while its cell is visible, DownloadFinishedAction plays it instead of only resetting the
	 * view.
	 */
	private volatile String lastClickedVideoMessageId;

	/**
	 * Holds at most one progress runnable per message id. startPlaybackProgressBar reuses an
	 * existing entry and stopPlaybackProgressBar removes and unposts it.
	 */
	private final HashMap<String,PlaybackTimerRunnable> playbackTimers  = new HashMap<String,PlaybackTimerRunnable>();
	/**
	 * One elapsed-time runnable per live message. The entry is removed by stopLiveBubbleTimer, or
	 * by the runnable itself once the message stops being live or the activity goes away.
	 */
	private final HashMap<String,LiveBubbleTimerRunnable> liveBubbleTimers = new HashMap<String,LiveBubbleTimerRunnable>();
	/**
	 * Records which message, if any, holds the playback bar in its forced live state.
	 * ensureLivePlaybackBarState compares against this pair so the UPDATE_UI broadcast goes out
	 * once per change rather than on every bubble redraw.
	 */
	private String livePlaybackBarMid = "";
	private boolean livePlaybackBarForced = false;
	/**
	 * Pending spinner runnables by message id. An entry's presence is the flag that a spinner is
	 * still wanted, and every access is synchronized on the map itself.
	 */
	private final HashMap<String,Runnable> loadingSpinners  = new HashMap<String,Runnable>();

	/**
	 * Download listeners created from the play button, one per message, so repeated taps reuse the
	 * same one. An entry is removed when its download fails or finishes while the cell is visible.
	 */
	private final HashMap<String,VideoMessageDownloadListener> videoDownloadListeners = new HashMap<String, VideoMessageDownloadListener>();

	/**
	 * Message whose context menu was opened by a long press on a cell of type 0 or 3.
	 * dismissContextMenuIfOpen compares against it to close that menu when the message's playback
	 * stops.
	 */
	private volatile String contextMenuOpenForMessageId = null;

	/**
	 * Reads the target user id from the view's plain tag and does nothing when it is the signed-in
	 * user. Otherwise it opens the public profile for a result and then finishes this activity.
	 */
	View.OnClickListener viewProfileListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			String myUserId = SessionManager.getInstance().getUserId();
			String toId = (String)v.getTag();

			if(myUserId.equals(toId)) {
				return ;
			}
			Intent intent = new Intent(mActivity, PublicProfileActivity.class);
			intent.putExtra("username", toId);
			mActivity.startActivityForResult(intent, ConversationDetail.VIEW_PUBLIC_PROFILE);

			mActivity.finish();
		}
	};

	/**
	 * Reads the team id from the view's plain tag and opens the team profile for a result. Unlike
	 * viewProfileListener, it leaves this activity running.
	 */
	View.OnClickListener viewTeamProfileListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			String teamId = (String)v.getTag();

			// Show Team Profile
			Intent intent = new Intent(mActivity, TeamProfile.class);
			intent.setAction("ConversationDetail.VIEW_TEAM_PROFILE");
			intent.putExtra("team_id", teamId);
			mActivity.startActivityForResult(intent, ConversationDetail.VIEW_PUBLIC_PROFILE);
		}
	};


	/**
	 * Toggles playback for the tapped cell's message. Stopping also notifies the event callback
	 * and closes a context menu opened for that same message. Starting calls startPlayback with
	 * the fixed arguments shown and notifies the callback.
	 */
	View.OnClickListener playPauseMessageOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {


			BaseViewHolderInterface bvhi = getViewHolder(v);

			// Views with no holder stored under the cell tag key are ignored.
			if(bvhi == null) {
				return;
			}
			String messageId = bvhi.getMessageId();
			if(audioController.isPlaying(messageId)) {
				audioController.stopPlayback();
				if(audioMsgEventCallback != null) {
					audioMsgEventCallback.audioMessageStop();
				}
				dismissContextMenuIfOpen(messageId);
			}else {
				audioController.startPlayback(messageId, true, false,0,false);
				if(audioMsgEventCallback != null) {
					audioMsgEventCallback.audioMessagePlay();
				}
			}
		}
	};

	/**
	 * Opens ImageFlipper for the tapped image with its image, message and thread ids. The sender
	 * label comes from the holder's from view, or the localized "you" string when the holder has
	 * none.
	 */
	View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {

			//to avoid consecutive clicks made consecutively
			v.setClickable(false);

			// The cast assumes the view carries an image holder; a missing holder makes the
			// getters below throw.
			ImageViewHolderInterface ivhi = (ImageViewHolderInterface)getViewHolder(v);
			Intent vintent = new Intent(mActivity, ImageFlipper.class);
			vintent.putExtra("image_id", ivhi.getImageId());
			vintent.putExtra("message_id", ivhi.getMessageId());
			vintent.putExtra("thread_id", ivhi.getThreadId());
			if(ivhi.getFrom() != null) {
				vintent.putExtra("from", ivhi.getFrom().getText());
			}else {
				vintent.putExtra("from", mActivity.getString(R.string.you));
			}

			mActivity.startActivity(vintent);

			// Re-enables the view 100 ms later, so a second tap inside that window is dropped
			// while the viewer starts.
			v.postDelayed(new Runnable() {

				@Override
				public void run() {
					//make it clickable again
					v.setClickable(true);
				}
			}, 100);
		}
	};

	View.OnClickListener imagePlayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageViewHolderInterface ivhi = (ImageViewHolderInterface)getViewHolder(v);
		}
	};

	/**
	 * Opens the file_link_uri value from the contents JSON that setupFileShareMessage stored on
	 * the holder, using any app that handles ACTION_VIEW. Incoming messages are then marked read;
	 * outgoing ones are left alone.
	 */
	View.OnClickListener fileShareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FileViewHolderInterface fvhi = (FileViewHolderInterface)getViewHolder(v);
			String messageId  = fvhi.getMessageId();
			JSONObject jContents = fvhi.getFileContentsObj();
			String data = jContents.optString("file_link_uri");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(data));
			mActivity.startActivity(intent);

			if(!fvhi.isOutgoing()) {
				ConversationController.getInstance().markSingleMessageAsRead(threadId, messageId, true);
			}
		}
	};

	/**
	 * Acts only on hidden messages when isLanvodexPro() is false, and then sends the user to the
	 * recall purchase screen with the "chatScreen" source label.
	 */
	View.OnClickListener recallClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewHolderBase vhb = (ViewHolderBase)getViewHolder(v);
			if (vhb != null && vhb.isHidden() && !LanvodexApplication.getInstance().isLanvodexPro()) {
				BillingUtils.navigateToPurchaseRecall(mActivity, "chatScreen");
			}
		}
	};

	@SuppressLint("NewApi")
	View.OnLongClickListener debugModeLongClickListener = new View.OnLongClickListener() {

		@SuppressLint("SyntheticAccessor")
		@Override
		public boolean onLongClick(View v) {
			String display = (String)v.getTag();
			ClipboardManager clipboard = (ClipboardManager) LanvodexApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("debug",display);
			clipboard.setPrimaryClip(clip);

			AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);
			ab.create();
			ab.setTitle("Message Id:");
			ab.setMessage(display);
			if (!mActivity.isFinishing()) {
				ab.show();
			}
			return true;
		}
	};

	/**
	 * On devices whose Build.BRAND matches the checked string, ignoring case, hides the soft
	 * keyboard before the context menu opens.
	 */
	View.OnLongClickListener textLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (Build.BRAND.equalsIgnoreCase("samsung")) {
				InputMethodManager imm = (InputMethodManager) LanvodexApplication.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			//Not returning true as we still want to show context menu
			return false;
		}
	};

	/**
	 * Opens the activity's context menu for the pressed view. For cells of type 0 or 3 it also
	 * records the message, so a later stop of that message's playback can close the menu. It
	 * returns false only when there is no activity.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (mActivity != null) {
				BaseViewHolderInterface bvhi = getViewHolder(v);
				if (bvhi != null
						&& (bvhi.getCellType() == 0 || bvhi.getCellType() == 3)) {
					// Remember which message the context menu belongs to
					contextMenuOpenForMessageId = bvhi.getMessageId();
				}

				mActivity.openContextMenu(v);
				return true;
			} else
				return false;
		}
	};

	/**
	 * Registers the view for a context menu right before opening it, so any view given this
	 * listener works without being registered when it is bound.
	 */
	View.OnClickListener moreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mActivity != null) {
				mActivity.registerForContextMenu(v);
				mActivity.openContextMenu(v);
			}
		}
	};

	/**
	 * Opens MessageDetailActivity for non-system messages. It first saves the list's first visible
	 * position and the first child's top minus the list's top padding on the activity, so the
	 * scroll can be restored later; a child top of 40 px with 8 px padding stores 32. The cast
	 * requires the host activity to be a ConversationDetail.
	 */
	View.OnClickListener messageDetailsClickListener = new View.OnClickListener() {
		@SuppressLint("SyntheticAccessor")
		@Override
		public void onClick(View v) {
			BaseViewHolderInterface bvhi = getViewHolder(v);
			if (bvhi != null) {
				// System messages are ignored
				MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(bvhi.getMessageId());
				if (messageHeader != null && messageHeader.isSystemTextMessage()) {
					return;
				}
				
				ConversationDetail cd = (ConversationDetail)mActivity;
				if(cd != null && cd.getListView() != null) {
					cd.currentListPosition = cd.getListView().getFirstVisiblePosition();
					View v0 = cd.getListView().getChildAt(0);
					if (v0 != null) {
						cd.currentListTopOffset = v0.getTop() - cd.getListView().getPaddingTop();
					}else {
						cd.currentListTopOffset = 0;
					}
				}
				Intent intent = new Intent(mActivity, MessageDetailActivity.class);
				intent.putExtra("thread_id", threadId);
				intent.putExtra("message_id", bvhi.getMessageId());
				intent.putExtra("is_outgoing", bvhi.isOutgoing());
				mActivity.startActivityForResult(intent, ConversationDetail.VOX_DETAIL);
			}
		}
	};

	/**
	 * Follows the same path as messageDetailsClickListener without saving the scroll position. It
	 * adds start_transcription so the detail screen is asked to transcribe. clickAction is the
	 * hook this subclass supplies to the base listener, which is built with the
	 * "conversation_detail" label.
	 */
	private class TranscriptionClickListener extends TranscriptionUtils.BaseTranscriptionClickListener {

		public TranscriptionClickListener() {
			super("conversation_detail");
		}

		protected void clickAction(@NonNull View v) {
			BaseViewHolderInterface bvhi = getViewHolder(v);
			if (bvhi != null) {
				// System messages are ignored
				MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(bvhi.getMessageId());
				if (messageHeader != null && messageHeader.isSystemTextMessage()) {
					return;
				}

				Intent intent = new Intent(mActivity, MessageDetailActivity.class);
				intent.putExtra("thread_id", threadId);
				intent.putExtra("message_id", bvhi.getMessageId());
				intent.putExtra("is_outgoing", bvhi.isOutgoing());
				intent.putExtra("start_transcription", true);
				mActivity.startActivityForResult(intent, ConversationDetail.VOX_DETAIL);
			}
		}
	}

	View.OnClickListener transcriptionButtonClickListener = new TranscriptionClickListener();

	/**
	 * Mirrors TranscriptionClickListener, but sets start_summarization so the detail screen is
	 * asked to summarize the message.
	 */
	private class SummarizationClickListener extends SummarizationUtils.BaseSummarizationClickListener {

		public SummarizationClickListener() {
			super("conversation_detail");
		}

		protected void clickAction(@NonNull View v) {
			BaseViewHolderInterface bvhi = getViewHolder(v);
			if (bvhi != null) {
				// System messages are ignored
				MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(bvhi.getMessageId());
				if (messageHeader != null && messageHeader.isSystemTextMessage()) {
					return;
				}

				Intent intent = new Intent(mActivity, MessageDetailActivity.class);
				intent.putExtra("thread_id", threadId);
				intent.putExtra("message_id", bvhi.getMessageId());
				intent.putExtra("is_outgoing", bvhi.isOutgoing());
				intent.putExtra("start_summarization", true);
				mActivity.startActivityForResult(intent, ConversationDetail.VOX_DETAIL);
			}
		}
	}

	View.OnClickListener summarizationButtonClickListener = new SummarizationClickListener();


	/**
	 * Likes the tapped message unless it is a system message. Any exception raised while liking is
	 * swallowed, so the tap then has no visible effect.
	 */
	private View.OnClickListener likeClickListener = new View.OnClickListener() {
		@SuppressLint("SyntheticAccessor")
		@Override
		public void onClick(View v) {
			BaseViewHolderInterface bvhi = getViewHolder(v);
			if (bvhi != null) {
				// System messages cannot be liked
				MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(bvhi.getMessageId());
				if (messageHeader != null && messageHeader.isSystemTextMessage()) {
					return;
				}
				try {
					BasicMessagingDefaultImpl.getInstance().likeMessage(messageHeader, new String[]{messageHeader.getMessageId()});
				}catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Gesture state for one seek bar, kept from ACTION_DOWN until the gesture ends. It holds
	 * whether the long press already fired, the progress at touch-down, and the pending long-press
	 * runnable.
	 */
	private static class SeekBarTouchState {
		boolean longPressTriggered;
		int initialProgress;
		Runnable longPressRunnable;
	}

	/**
	 * Keyed by the seek bar view itself. Entries are removed on UP or CANCEL, except for an UP
	 * that arrives with no prior DOWN entry.
	 */
	private final HashMap<View, SeekBarTouchState> seekBarTouchStates = new HashMap<>();

	/**
	 * Tells three gestures apart on an audio seek bar. A hold of 500 ms without a progress change
	 * opens the context menu through performLongClick. A tap that leaves progress unchanged starts
	 * playback at that progress if the message is not playing. A drag marks the holder as dragged,
	 * so onStopTrackingTouch seeks. Returning false lets the SeekBar keep its normal handling.
	 */
	View.OnTouchListener seekBarOnTouchListener = new View.OnTouchListener() {

		static final long LONG_PRESS_TIMEOUT = 500;

		@SuppressLint("SyntheticAccessor")
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			AudioViewHolderInterface bvhi = (AudioViewHolderInterface)getViewHolder(v);
			if(bvhi != null) {
				final String messageId = bvhi.getMessageId();
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					// Start long press timer
					SeekBarTouchState state = seekBarTouchStates.get(v);
					if (state == null) {
						state = new SeekBarTouchState();
						seekBarTouchStates.put(v, state);
					}

					// Progress at touch-down is the baseline for telling a tap from a drag. The
					// flag is cleared because the state object is reused across gestures on the
					// same bar.
					state.initialProgress = ((SeekBar) v).getProgress();
					state.longPressTriggered = false;

					state.longPressRunnable = new Runnable() {
						@Override
						public void run() {
							SeekBarTouchState currentState = seekBarTouchStates.get(v);
							if (currentState != null) {
								currentState.longPressTriggered = true;
								BaseViewHolderInterface vhi = getViewHolder(v);
								if(vhi != null && (vhi.getCellType() == 0 || vhi.getCellType() == 3 )) {
									// Remember which message the context menu belongs to
									contextMenuOpenForMessageId = vhi.getMessageId();
								}

								v.performLongClick();
							}
						}
					};
					// The long press is run on the UI handler; MOVE with a progress change, UP and
					// CANCEL each unpost it.
					uiHandler.postDelayed(state.longPressRunnable, LONG_PRESS_TIMEOUT);
					return false; // Let the event continue so the slider can move

				}else if(event.getAction() == MotionEvent.ACTION_MOVE) {
					// Cancel long press timer once the progress changes
					SeekBarTouchState state = seekBarTouchStates.get(v);
					// Any change from the touch-down progress, for example 40 to 41, counts as a
					// drag and cancels the pending long press.
					if (state != null && Math.abs(state.initialProgress - ((SeekBar) v).getProgress()) > 0) {
						if (state.longPressRunnable != null) {
							uiHandler.removeCallbacks(state.longPressRunnable);
							state.longPressRunnable = null;
						}
						state.longPressTriggered = false;
					}
					return false; // still in progress
				}else if(event.getAction() == MotionEvent.ACTION_UP) {
					// Cancel long press timer
					SeekBarTouchState state = seekBarTouchStates.get(v);
					if (state != null) {
						if (state.longPressRunnable != null) {
							uiHandler.removeCallbacks(state.longPressRunnable);
							state.longPressRunnable = null;
						}
						// The long press already opened the menu. Returning true consumes this UP,
						// so the bar does not also start playback or finish a seek.
						if (state.longPressTriggered) {
							// long press already handled
							seekBarTouchStates.remove(v);
							return true;
						}
						ProgressBar pbar = (SeekBar) v;
						// Unchanged progress means a tap. If the message is not playing, playback
						// starts at that progress and the event is consumed. If it is playing, the
						// event goes on to the SeekBar.
						if(state.initialProgress - pbar.getProgress() == 0) {
							bvhi.setSeekBarDragged(false);
							if(!audioController.isPlaying(messageId)) {
								audioController.startPlayback(messageId, true, false, pbar.getProgress(), false);
								seekBarTouchStates.remove(v);
								return true;
							}else {
								seekBarTouchStates.remove(v);
								return false;
							}
						}else {
							// A drag. The flag is read by onStopTrackingTouch, which the SeekBar
							// calls after this listener, because a View's OnTouchListener sees
							// each event before onTouchEvent.
							bvhi.setSeekBarDragged(true);
							seekBarTouchStates.remove(v);
						}
					}
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
					// A cancelled gesture drops the pending long press and the state without
					// starting playback.
					SeekBarTouchState state = seekBarTouchStates.get(v);
					if (state != null) {
						if (state.longPressRunnable != null) {
							uiHandler.removeCallbacks(state.longPressRunnable);
							state.longPressRunnable = null;
						}
						seekBarTouchStates.remove(v);
					}
				}
			}
			return false;
		}
	};

	SeekBar.OnSeekBarChangeListener seekBarOnChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@SuppressLint("SyntheticAccessor")
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Grabbing the thumb stops playback and its progress timer. It also marks the holder
			// as seeking, so a redraw from setMessageBubbleState shows the pause icon until the
			// thumb is released.
			AudioViewHolderInterface bvhi = (AudioViewHolderInterface)getViewHolder(seekBar);
			bvhi.setSeeking(true);
			stopPlaybackProgressBar (bvhi.getMessageId());
			audioController.stopPlayback();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		}

		@SuppressLint("SyntheticAccessor")
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Restarts playback of the message. For a drag, the start value is the dropped
			// progress clamped by computeScrubClampPercent against the share of audio already
			// downloaded. For a tap, maxDur stays 0. This runs only when seekBarOnTouchListener
			// did not consume the UP, since a consumed event never reaches the SeekBar.
			AudioViewHolderInterface bvhi = (AudioViewHolderInterface)getViewHolder(seekBar);
			String messageId = bvhi.getMessageId();
			bvhi.setSeeking(false);
			int maxDur = 0;
			if(bvhi.isSeekBarDragged()) {
				int percentPlayed = seekBar.getProgress();
				MessageHeader mHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
				int durationBytes = mHeader.getDurationBytes();
				int percentDownloaded = AudioMessageCache.getPercentageDownloaded(messageId, durationBytes);
				maxDur = AudioMessageCache.computeScrubClampPercent(percentPlayed, percentDownloaded);
			}
			audioController.startPlayback(messageId, true, bvhi.isSeekBarDragged(), maxDur, false);
		}
	};



	/**
	 * Must be called before any update can reach a cell, because the default bridge finds none.
	 */
	public void setCellUIBridge(@NonNull ConversationDetailCellUIBridge cdlCellBridge) {
		this.cdlCellBridge = cdlCellBridge;
	}

	public void setAudioMsgEventCallback(@NonNull AudioMessageEventCallback audioMsgEventCallback) {
		this.audioMsgEventCallback = audioMsgEventCallback;
	}


    /**
     * Applies a download status to an audio cell. The seek bar's secondary progress always takes
     * the status percentage, and the code then chooses what else changes. Codes 1, 1002, 1001 and
     * 1004 refresh the status line and show the duration. Codes 1009 and 0 only set download
     * progress. The codes 404, 206, -2, -7 and -11 reset progress to 0, show the duration and fall
     * through to the default refresh. Any other code just refreshes the status.
     */
    public void updateOnDownload(@NonNull String messageId,@NonNull DownloadStatus ds, int durationMs) {
        int status = ds.getCode();
        MessageHeader mHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);

        View v = cdlCellBridge.getCellViewFromMessageId(messageId, "updateConsume");

        // No cell on screen for the message means nothing to update.
        if(v == null)
            return;

        BaseViewHolderInterface bvhi = getViewHolder(v);
        if(bvhi instanceof AudioViewHolderInterface) {
            if(bvhi.getCellType() == 3) {
                ((AudioViewHolderInterface)bvhi).getSeekBar().setSecondaryProgress(ds.getPercentage());
            }else {
                ((AudioViewHolderInterface)bvhi).getSeekBar().setSecondaryProgress(ds.getPercentage());
            }

            String dur = Utils.getFormattedDuration(durationMs);
            switch (status) {

                case 1:
                case 1002:
                case 1001:
                case 1004:
                    refreshMeta(mHeader, bvhi, status);
                    ((AudioViewHolderInterface)bvhi).getDuration().setText(dur);
                    break;
                case 1009:
                case 0:
                    updateDownloadProgressBar(messageId, ds.getPercentage());
                    break;

                case 404:
                case 206:
                case -2:
                case -7:
                case -11:
                    // Failed download: reset progress, then refresh the status below
                    updateDownloadProgressBar(messageId, 0);
                    ((AudioViewHolderInterface)bvhi).getDuration().setText(dur);

                // Reached directly and by fall-through from the case above. The code is passed as
                // the download-status override, so for an incoming message any code other than 0,
                // 1 and 1009 shows the error icon when status is shown.
                default:
                    refreshMeta(mHeader, bvhi, status);
            }
        }
    }

	@Nullable
	public static BaseViewHolderInterface getViewHolder(@Nullable View view) {
		// Holders are stored by setViewHolder under the R.id.cdl_mainRelativeLayout tag key, which
		// is how the listeners find their message. A view without that tag yields null.
		if (view == null) {
			return null;
		} else {
			return (BaseViewHolderInterface) view.getTag(R.id.cdl_mainRelativeLayout);
		}
	}

	/**
	 * Counterpart of getViewHolder. A null view is ignored, and a null holder clears the tag.
	 */
	public void setViewHolder(@Nullable View view, @Nullable BaseViewHolderInterface viewHolder) {
		if (view == null) {
			return;
		}
		view.setTag(R.id.cdl_mainRelativeLayout, viewHolder);
	}

    public void refreshMeta(@NonNull String messageId) {
        // Looks up the header and redraws its status line. Any exception thrown along the way is
        // dropped, so the cell simply keeps its old status.
        try {
            MessageHeader mHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
            refreshMeta(mHeader);
        }catch (Exception e) {
		}
    }

    /**
     * Passes a null code, so the header's own download status is used. An unknown header or an
     * off-screen cell does nothing.
     */
    public void refreshMeta(@Nullable MessageHeader mHeader) {
         View v = null;
         if(mHeader != null) {
             v = cdlCellBridge.getCellViewFromMessageId(mHeader.getMessageId(), "updatePostResult");
         }
         if(v != null) {
             refreshMeta(mHeader, getViewHolder(v), null);
         }
    }

    //updateStatus
    public void refreshMeta(@NonNull final MessageHeader mHeader, @Nullable final BaseViewHolderInterface bvhi, final @Nullable Integer codeO) {
         // Redraws the status text under a cell. Hidden cells, and cells that should not show
         // status, get the text hidden and its icon cleared. For outgoing messages, a recall that
         // succeeded, is in progress or failed overrides everything else. Otherwise the text moves
         // from SENDING to SENT, then to delivered or read wording, with a check mark once the
         // message is uploaded, delivered or read. Incoming messages only ever show an error icon.
         if(bvhi == null) return;
        if(bvhi.isHidden() || !bvhi.shouldShowStatus()) {
            bvhi.getUlDlText().setVisibility(View.GONE);
            bvhi.getUlDlText().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            return;
        }
        if(bvhi.isOutgoing() ) {
            RecallOperationState recallState = RecallOperationStateManager.getInstance().getRecallOperationState(mHeader.getMessageId());
            // A successful recall hides the status entirely. In-progress and failed recalls show
            // their own wording with no icon and skip the delivery states below.
            if (recallState == RecallOperationState.SUCCESS) {
                bvhi.getUlDlText().setVisibility(View.GONE);
                bvhi.getUlDlText().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                return;
            } else if (recallState == RecallOperationState.IN_PROGRESS) {
                // An in-progress recall reads as waiting while there is no network, and as in
                // progress otherwise.
                if (Utils.hasNetwork()) {
                    bvhi.getUlDlText().setText(LanvodexApplication.getContext().getString(R.string.recall_in_progress));
                } else {
                    bvhi.getUlDlText().setText(LanvodexApplication.getContext().getString(R.string.recall_waiting));
                }
                bvhi.getUlDlText().setVisibility(View.VISIBLE);
                bvhi.getUlDlText().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                return;
            } else if (recallState == RecallOperationState.FAILED) {
                bvhi.getUlDlText().setText(LanvodexApplication.getContext().getString(R.string.recall_failed_retry));
                bvhi.getUlDlText().setVisibility(View.VISIBLE);
                bvhi.getUlDlText().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                return;
            }
        }

        int uploadStatus = mHeader.getUploadStatus();
        int downloadStatus = mHeader.getDownloadStatus();
        // A code passed from updateOnDownload replaces the stored download status, so the cell
        // shows the status just reported.
        if(codeO != null) {
            downloadStatus = codeO;
        }
        boolean bConsumed = mHeader.getMeta().isRead();
        boolean bDelivered = mHeader.getMeta().isDelivered();
        MessageHeader.CONTENT_TYPES type = mHeader.getType();

        if( bvhi.isOutgoing()) {
            boolean enableView = false;
            if( uploadStatus == 1) { //Indicates Upload is success.
            	bvhi.getUlDlText().setText(LanvodexApplication.getContext().getString(R.string.SENT));
                enableView = true;
            }else {
                bvhi.getUlDlText().setText(LanvodexApplication.getContext().getString(R.string.SENDING));
            }
            // Read takes precedence over delivered, so a consumed message never shows delivered
            // text. One-to-one style threads use a bare word: HEARD for audio or update types,
            // SEEN for images and video, READ for text. Other threads fill reader names from
            // getReceiptString into the format string. Other content types keep the SENT or
            // SENDING text but still gain the check mark.
            if( bConsumed) { //Indicates Message is Consumed.
                if(isSingleConversation()) {
                    if(type.isAudioOrUpdate()) {
                        bvhi.getUlDlText().setText(R.string.HEARD);
                    } else if(MessageHeader.CONTENT_TYPES.IMAGE.equals(type) || MessageHeader.CONTENT_TYPES.VIDEO.equals(type)) {
                        bvhi.getUlDlText().setText(R.string.SEEN);
                    } else if(MessageHeader.CONTENT_TYPES.TEXT.equals(type)) {
                        bvhi.getUlDlText().setText(R.string.READ);
                    }

                }else {
                    String names = getReceiptString(mHeader.getMeta().getReaders());
                    if(type.isAudioOrUpdate()) {
                        //"heard by TEXT"
                        bvhi.getUlDlText().setText(LanvodexApplication.getContext().getString(R.string.heard_by, names));
                    } else if(MessageHeader.CONTENT_TYPES.IMAGE.equals(type) || MessageHeader.CONTENT_TYPES.VIDEO.equals(type)) {
                        //"seen by TEXT"
                        bvhi.getUlDlText().setText(LanvodexApplication.getContext().getString(R.string.seen_by,names));
                    } else if(MessageHeader.CONTENT_TYPES.TEXT.equals(type)) {
                        //"read by TEXT
                        bvhi.getUlDlText().setText(LanvodexApplication.getContext().getString(R.string.read_by,names));
                    }
                }
                enableView = true;
            } else if( bDelivered ) { //Indicates Message is Delivered.
                // Delivery receipts are turned into names the same way as read receipts. Single
                // threads ignore the names and show the plain DELIVERED text.
                String names = getReceiptString(mHeader.getMeta().getDeliveries());
                if(isSingleConversation()) {
                    //"delivered"
                    bvhi.getUlDlText().setText(R.string.DELIVERED);
                }else {
                    //"delivered to " + first names
                    bvhi.getUlDlText().setText(LanvodexApplication.getContext().getString(R.string.delivered_to,names));
                }
                enableView = true;
            }

            if(bvhi.shouldShowStatus()) {
                bvhi.getUlDlText().setVisibility(View.VISIBLE);
                // The check mark appears only when at least one of sent, read or delivered was
                // reached; SENDING shows no icon.
                bvhi.getUlDlText().setCompoundDrawablesWithIntrinsicBounds(enableView ? resourceCheckMark : 0, 0, 0, 0);
            } else {
                bvhi.getUlDlText().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                bvhi.getUlDlText().setVisibility(View.GONE);
            }

        } else {
            // Incoming cells start cleared and hidden every time, so a reused cell never keeps
            // outgoing wording.
            bvhi.getUlDlText().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            bvhi.getUlDlText().setText("");
            bvhi.getUlDlText().setVisibility(View.GONE);

            if(downloadStatus != 1) {
                // With status shown, a download status other than 0, 1 or 1009 makes the view
                // visible with only the message_error icon and no text. A status of 0 or 1009
                // keeps it hidden.
                if(bvhi.shouldShowStatus() && (downloadStatus != 0) && (downloadStatus != 1009)) {
                    bvhi.getUlDlText().setVisibility(View.VISIBLE);
                    bvhi.getUlDlText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.message_error, 0, 0, 0);
                } else {
                    bvhi.getUlDlText().setVisibility(View.GONE);
                    bvhi.getUlDlText().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        }
    }



    public void refreshLikes(@NonNull String messageId) {
        // The header may be null here, and the overload below then does nothing.
        MessageHeader mHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
        refreshLikes(mHeader);
    }



    /**
     * Timeline threads go to refreshTimelineLikes and others to refreshLikes. Nothing happens when
     * the header is unknown or its cell is off screen.
     */
    public void refreshLikes(MessageHeader mHeader) {
        View v = null;
        if(mHeader != null) {
            v = cdlCellBridge.getCellViewFromMessageId(mHeader.getMessageId(), "refreshLikes");
        }
         if(v != null) {
            if(Utils.isTimeline(mHeader.getThreadId())) {
                refreshTimelineLikes(mHeader, getViewHolder(v));
            }else {
                refreshLikes(mHeader, getViewHolder(v));
            }
        }
    }

    public void refreshLikes(@NonNull final MessageHeader mHeader, final BaseViewHolderInterface bvhi) {
        if(mHeader.isSystemTextMessage() || ((mHeader.getLikesCount() == 0 && bvhi.isOutgoing()) || bvhi.isHidden()))
            bvhi.getLikeLayout().setVisibility(View.GONE);
        else {
            bvhi.getLikeLayout().setVisibility(View.VISIBLE);
            bvhi.getLikeCounter().setVisibility(mHeader.getLikesCount() != 0 ? View.VISIBLE : View.GONE);
            bvhi.getLikeButton().setActivated( mHeader.isLikedByMe() && !bvhi.isOutgoing() );
            bvhi.getLikeCounter().setText(""+mHeader.getLikesCount());
        }
    }
    public void refreshTimelineLikes(@NonNull final MessageHeader mHeader, final BaseViewHolderInterface bvhi) {
        // Timeline
        if(mHeader.isSystemTextMessage() || (mHeader.getLikesCount() == 0 || bvhi.isHidden())) {
            if(Utils.isMyTimeline(mHeader.getThreadId())) {
                bvhi.getLikeLayout().setVisibility(View.GONE);
            }else {
                bvhi.getLikeCounter().setVisibility(View.GONE);
                bvhi.getLikeButton().setActivated( false );
            }
        }else {
            bvhi.getLikeLayout().setVisibility(View.VISIBLE);
            bvhi.getLikeCounter().setVisibility(mHeader.getLikesCount() != 0 ? View.VISIBLE : View.GONE);
            bvhi.getLikeButton().setActivated( mHeader.isLikedByMe() );
            bvhi.getLikeCounter().setText(""+mHeader.getLikesCount());
        }
    }


    public void refreshStar(String messageId, boolean flagged) {
        // Shows the cell's favorite star when flagged and hides it otherwise. An unknown header or
        // an off-screen cell does nothing.
        MessageHeader mHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
        View v = null;
        if(mHeader != null) {
        	v = cdlCellBridge.getCellViewFromMessageId(mHeader.getMessageId(), "refreshStar");
        }
        if(v != null) {
            getViewHolder(v).getFavStar().setVisibility(flagged ? View.VISIBLE : View.GONE);
        }
    }


    private boolean isSingleConversation() {
        // Looks the thread up again by id rather than using the conversation passed to the
        // constructor. Because && binds tighter than ||, the size limit applies only to
        // broadcasts. For example, a broadcast with 1 participant and 1 team counts as single,
        // while one with 2 participants and 1 team does not.
        Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
        return conv.isSingleLine() || conv.isFavorites() || conv.isBroadcast() && conv.getParticipantsCount() + conv.getTeamsCount() <= 2;
    }

    /**
     * Builds the names for the status line from receipt keys. It uses up to two first names,
     * joined by " & " when the map has exactly two entries and by ", " otherwise, then adds the
     * "and x others" plural for the rest. Users with no first name are skipped but still counted
     * among the others. For example, three named receipts give "A, B" plus the plural for 1. Which
     * names appear follows the map's iteration order, and a null map gives null.
     */
    private String getReceiptString(Map<String, Double> receipts) {
        if(receipts != null) {
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for(String recp : receipts.keySet()) {
                String name = ProfilesController.getInstance().getFirstNameForUser(recp);
                if(!TextUtils.isEmpty(name)) {
                    count++;
                    //Append two names max
                    if(sb.length() > 0) {
                        if(receipts.size() == 2) {
                            sb.append(" & ");
                        }else {
                            sb.append(", ");
                        }
                    }
                    sb.append(name);
                }
                if(count == 2) {
                    break;
                }
            }
            int others = receipts.size() - count;
            if(others > 0) {
                //"and x others"
                sb.append(mActivity.getResources().getQuantityString(R.plurals.and_x_others, others, others));
            }
            return sb.toString();
        }else {
            return null;
        }
    }


	public void updateMessageConsumed(String messageId, int status) {
	    // Acts only for status 1, hiding the unread dot on cells of type 0, 1, 2, 6 and 8. Other
	    // statuses and cell types are left untouched.
	    if(status == 1) {
    		View v = cdlCellBridge.getCellViewFromMessageId(messageId, "updateConsumed");
            if(v != null) {
                BaseViewHolderInterface bvhi = getViewHolder(v);
                if(bvhi != null) {
                	int ctype = bvhi.getCellType();
                    if(ctype == 0 ||
                	    ctype == 1 ||
                	    ctype == 2 ||
                	    ctype == 6 ||
                	    ctype == 8
                	    ) {
                	    bvhi.getUnreadDot().setVisibility(View.GONE);
                    }
                }

            }
	    }
	}

	public void updatePostResult(String messageId, boolean success) {
		View v = cdlCellBridge.getCellViewFromMessageId(messageId, "updatePostResult");
		if(v != null) {
			BaseViewHolderInterface bvhi = getViewHolder(v);
			// Success upgrades a cell that still reads SENDING to SENT with the check mark. Later
			// states such as DELIVERED are left alone, because the test compares the displayed
			// text. Failure resets the text to SENDING and leaves any icon as it is.
			if(bvhi.isOutgoing()) {
				if(success) {
					if(TextUtils.equals(bvhi.getUlDlText().getText(), LanvodexApplication.getContext().getString(R.string.SENDING))) {
						bvhi.getUlDlText().setText(LanvodexApplication.getContext().getString(R.string.SENT));
						bvhi.getUlDlText().setCompoundDrawablesWithIntrinsicBounds(resourceCheckMark, 0, 0, 0);
					}
				}else {
					bvhi.getUlDlText().setText(LanvodexApplication.getContext().getString(R.string.SENDING));
				}
			}
		}
	}

	public void updateDuration(String messageId, int duration, int oldDur) {
		// Only audio cells change. They get the new formatted duration and a full bubble redraw,
		// and then the shared audio controller is reset to 1x speed and 0 dB gain.
		View v = cdlCellBridge.getCellViewFromMessageId(messageId, "updateConsume");
			BaseViewHolderInterface bvhi = getViewHolder(v);
			if(bvhi instanceof AudioViewHolderInterface) {
				((AudioViewHolderInterface) bvhi).getDuration().setText(Utils.getFormattedDuration(duration));
				setMessageBubbleState(messageId, v);
                audioController.setPlaySpeed(ConversationDetailAudioController.PLAY_SPEEDS.SPEED_1X);
                audioController.setPlayLoudness(ConversationDetailAudioController.PLAY_LOUDNESS.LOUDNESS_GAIN_0dB);

			}
    }

	public void updateBody(String messageId, String body) {
		View v = cdlCellBridge.getCellViewFromMessageId(messageId, "updateBody");
		// Only audio cells are redrawn. setMessageBubbleState reads the stored header's body
		// itself to decide the transcribe button's activated state.
		BaseViewHolderInterface bvhi = getViewHolder(v);
		if(bvhi instanceof AudioViewHolderInterface) {
			setMessageBubbleState(messageId, v);
		}
	}


	/**
	 * Updates the bubble background, play button and progress state of the cell for the given message.
	 */
	@SuppressLint("SyntheticAccessor")
	public void setMessageBubbleState(final String messageId, View v) {
		// A null view gives a null holder, and then no branch below applies. The base background
		// is set first from direction and grouping. Later branches override it for recording,
		// playing, live or summary cells, so the order of these blocks decides the final look.
		final BaseViewHolderInterface bvhi = getViewHolder(v);
		int paddingSmall = this.mActivity.getResources().getDimensionPixelSize(R.dimen.bubble_grouped_padding);

		if(bvhi instanceof ViewHolderBase) {
			if(bvhi.isOutgoing()) {
				bvhi.getBubble().setBackgroundResource(bvhi.isGrouped() ? this.resourceBubbleOutgoingGrouped :this.resourceBubbleOutgoing);
			}else {
				bvhi.getBubble().setBackgroundResource(bvhi.isGrouped() ? this.resourceBubbleIncomingGrouped : this.resourceBubbleIncoming);
			}
		}

		if(bvhi instanceof AudioViewHolderInterface) {
			AudioViewHolderInterface vha = (AudioViewHolderInterface)bvhi;
			// State is read from the conversation's audio controller at call time. For type 3
			// cells recording is checked before playing, so a message being recorded gets the live
			// bubble even while it plays.
			boolean bPlaying = this.audioController.isPlaying(messageId);
			boolean bLoading = this.audioController.isLoading(messageId);
			boolean bRecording = this.audioController.isRecording(messageId);
			boolean bLive = this.conv != null && this.conv.isLive(messageId);
			int playButtonID 	 = this.resourcePlayButton;
			int pauseButtonID 	 = this.resourcePauseButton;

			// Type 3 cells switch to the outgoing play and pause icons when the holder is a
			// ViewHolderBase. They then pick the bubble by recording, playing or stopped, with
			// bubble and text-color changes only for ViewHolderAudio holders.
			if(vha.getCellType() == 3) {
				if(bvhi instanceof ViewHolderBase) {
					playButtonID 	 = this.resourcePlayButtonOut;
					pauseButtonID 	 = this.resourcePauseButtonOut;
				}
				if(bRecording) {
					if(bvhi instanceof ViewHolderAudio) {
						vha.getBubble().setBackgroundResource(this.resourceBubbleOutgoingLive);
						// While recording, only the duration stays visible; the seek bar and play
						// button are hidden until the record_timer stop broadcast restores them.
						vha.getDuration().setTextColor(this.mActivity.getResources().getColor(R.color.black));
						vha.getDuration().setVisibility(View.VISIBLE);
						vha.getSeekBar().setVisibility(View.GONE);
						vha.getPlayButton().setVisibility(View.GONE);
					}
				}
				else if(bPlaying) {
					if(bvhi instanceof ViewHolderAudio) {
						vha.getBubble().setBackgroundResource(vha.isGrouped() ? this.resourceBubbleOutgoingPlayingGrouped : this.resourceBubbleOutgoingPlaying);
						vha.getDuration().setTextColor(this.mActivity.getResources().getColor(R.color.white));
						vha.setSummarizeUIColor(threadId, messageId, false);
						vha.setTranscribeUIColor(threadId, messageId, false);
					}

					vha.getDuration().setVisibility(View.VISIBLE);

					vha.getSeekBar().setVisibility(View.VISIBLE);
					vha.getPlayButton().setVisibility(View.VISIBLE);

				}else { //stopped
					if(bvhi instanceof ViewHolderAudio) {
						vha.getBubble().setBackgroundResource(vha.isGrouped() ? this.resourceBubbleOutgoingGrouped : this.resourceBubbleOutgoing);
						vha.getDuration().setTextColor(this.mActivity.getResources().getColor(resourceAudioMsgDurationTextColor));
						// When stopped, the summarize and transcribe controls get their alternate
						// coloring only for outgoing cells in the light theme.
						vha.setSummarizeUIColor(threadId, messageId, vha.isOutgoing() && !ThemeUtils.isDarkThemeSelected());
						vha.setTranscribeUIColor(threadId, messageId, vha.isOutgoing() && !ThemeUtils.isDarkThemeSelected());
					}

					vha.getDuration().setVisibility(View.VISIBLE);

					vha.getSeekBar().setVisibility(View.VISIBLE);
					vha.getPlayButton().setVisibility(View.VISIBLE);

				}
			}
			// A live message hides its seek bar, forces the playback bar into live state and stops
			// the progress timer. The elapsed-time bubble timer runs only while the controller has
			// no playing entry for this message. The receiver's playback_timer branch also stops
			// that timer and shows the broadcast time instead.
			if(bLive) {
                vha.getSeekBar().setVisibility(View.GONE);
                ensureLivePlaybackBarState(messageId, true);
                stopPlaybackProgressBar(messageId);
                if(audioController != null && audioController.getPlayingMessage(messageId) != null) {
                    stopLiveBubbleTimer(messageId);
                }else {
                    startLiveBubbleTimer(messageId);
                }
				// Incoming live cells show the wave animation, avatar and sender, and hide
				// transcribe and summarize. The play button is hidden in both branches; only its
				// image differs, pause while playing or loading and play otherwise.
				if(vha.getCellType() == 0) {
                        vha.getBubble().setBackgroundResource(this.resourceBubbleIncomingLive);
				    	vha.getWaveAnimationView().setVisibility(View.VISIBLE);
					    vha.getWaveAnimationView().startAnimation();
					    vha.getProfilePictureFrame().setVisibility(View.VISIBLE);

						vha.getTranscribeButton().setVisibility((View.GONE));
						vha.getSummarizeButton().setVisibility((View.GONE));

						vha.getFrom().setVisibility(View.VISIBLE);

                    if(bPlaying || bLoading) {
						vha.getPlayButton().setVisibility(View.GONE);
						vha.getPlayButton().setImageResource(this.resourcePauseButtonVoxing);
						vha.getUnreadDot().setVisibility(View.GONE);
					}else {
						vha.getPlayButton().setVisibility(View.GONE);
						vha.getPlayButton().setImageResource(playButtonID);
					}
				}else {
					// Other live cells keep the play button visible, showing pause and hiding any
					// unread dot while playing or loading.
					vha.getPlayButton().setVisibility(View.VISIBLE);
					if(bPlaying || bLoading) {
						vha.getPlayButton().setImageResource(pauseButtonID);
						if (vha.getUnreadDot() != null) {
							vha.getUnreadDot().setVisibility(View.GONE);
						}
					}else {
						vha.getPlayButton().setImageResource(playButtonID);
					}
				}
			}else {
				// When not live, this releases the forced live bar if this message held it, and
				// stops any bubble timer the live branch started.
				ensureLivePlaybackBarState(messageId, false);
				stopLiveBubbleTimer(messageId);

				if(vha.getCellType() == 0) {
					vha.getWaveAnimationView().stopAnimation();
					vha.getWaveAnimationView().setVisibility(View.GONE);
					// Grouped incoming cells hide the avatar with INVISIBLE, which keeps its
					// space, and remove the sender name.
					if(vha.isGrouped()) {
						vha.getProfilePictureFrame().setVisibility(View.INVISIBLE);
						vha.getFrom().setVisibility(View.GONE);
					}

					// Transcribe and summarize buttons are hidden in private chats, and each
					// without its feature (as bindViewTranscriptionSetup and
					// bindViewSummarizationSetup decide). Their activated state marks messages
					// with no transcript body or no non-blank summary yet.
					View transcribeButton = vha.getTranscribeButton();
					MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
					if (transcribeButton != null) {
						if((messageHeader != null && Utils.isPrivateChat(messageHeader.getThreadId()))
								|| !LanvodexApplication.getInstance().getFeatureManager().isTranscriptionAvailable()) {
							transcribeButton.setVisibility((View.GONE));
						} else {
							transcribeButton.setVisibility((View.VISIBLE));
							if(messageHeader != null) {
								if(StringUtils.isEmpty(messageHeader.getBody())) {
									transcribeButton.setActivated(true);
								} else {
									transcribeButton.setActivated(false);
								}
							}
						}
					}

					View summarizeButton = vha.getSummarizeButton();
					if (summarizeButton != null) {
						boolean isAIHiddenForBusiness = LanvodexApplication.getInstance().getFeatureManager().isAiHiddenForBusiness();
						if((messageHeader != null && Utils.isPrivateChat(messageHeader.getThreadId())) || isAIHiddenForBusiness) {
							summarizeButton.setVisibility((View.GONE));
						} else {
							summarizeButton.setVisibility((View.VISIBLE));
							if(messageHeader != null) {
								String summarizedText = messageHeader.getSummarizedText();
								// A null summary becomes "" so the trim below cannot fail, and a
								// summary of only whitespace counts as missing.
								if(summarizedText == null) {
									summarizedText = "";
								}
								if(StringUtils.isEmpty(summarizedText.trim())) {
									summarizeButton.setActivated(true);
								} else {
									summarizeButton.setActivated(false);
								}
							}
						}
					}
				}

				// When not recording, the play button and seek bar are shown. Incoming cells get
				// the plain incoming bubble and play icon here, which the playing branch below may
				// replace.
				if(!bRecording) {
					vha.getPlayButton().setVisibility(View.VISIBLE);
					vha.getSeekBar().setVisibility(View.VISIBLE);
					if(vha.getCellType() == 0) {
						vha.getBubble().setBackgroundResource(vha.isGrouped() ? this.resourceBubbleIncomingGrouped : this.resourceBubbleIncoming);
						vha.getPlayButton().setVisibility(View.VISIBLE);
						vha.getPlayButton().setImageResource(playButtonID);
					}
					// When stopped, the saved position is restored. The percentage is computed in
					// a background job and applied on the UI thread, where any pending progress
					// timer is stopped.
					if(!bPlaying && !bLoading) {
						// Look up the saved position off the UI thread
                        final int finalResourcePlayButtonID = playButtonID;
                        final int finalResourcePauseButtonID = pauseButtonID;
                        LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
                            @Override
                            public void run() {
                                MessageHeader mHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
                                int playPosition = audioController.getSavedPositionForMessageId(messageId);
                                int percent = (mHeader != null) ? AudioCache.getPercentage(playPosition,
                                        mHeader.getDurationBytes(), messageId) : 0;
                                int finalProgress = percent;
                                LanvodexApplication.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopPlaybackProgressBar(messageId);
                                        boolean reset = false;
                                        // If the bar shows other drawables, such as the unread or
                                        // playing ones, the standard drawable and thumb are
                                        // swapped back in with the old bounds. In that case
                                        // progress is set to 0 before the saved value, because
                                        // ProgressBar ignores a set to its current value and the
                                        // new drawable would otherwise not be updated.
                                        if (vha.getSeekBar().getVisibility() == View.VISIBLE && vha.getSeekBar().getProgressDrawable() == vha.getStandardProgressDrawable()) {
                                            reset = false;
                                        } else {
                                            reset = true;
                                            vha.getStandardProgressDrawable().setBounds(vha.getSeekBar().getProgressDrawable().getBounds());
                                            vha.getSeekBar().setProgressDrawable(vha.getStandardProgressDrawable());
                                            vha.getStandardThumb().setBounds(new Rect(0, 0, vha.getStandardThumb().getIntrinsicWidth(), vha.getStandardThumb().getIntrinsicHeight()));
                                            vha.getSeekBar().setThumb(vha.getStandardThumb());
                                            vha.getPlayButton().setVisibility(View.VISIBLE);
                                            vha.getSeekBar().setVisibility(View.VISIBLE);
                                        }
                                        // A holder still being scrubbed keeps the pause icon,
                                        // matching onStartTrackingTouch.
                                        if(!vha.isSeeking()) {
                                            vha.getPlayButton().setImageResource(finalResourcePlayButtonID);
                                        } else {
                                            vha.getPlayButton().setImageResource(finalResourcePauseButtonID);
                                        }
                                        if (reset) {
                                            vha.getSeekBar().setProgress(0);
                                        }
                                        vha.getSeekBar().setProgress(finalProgress);
                                    }
                                });

                            }
                        });
					} else {
						// While playing or loading, incoming cells get the playing bubble, and the
						// bar switches to the playing drawables unless it already shows them. The
						// play button shows pause and the unread dot is hidden.
						if(vha.getCellType() == 0) {
							vha.getBubble().setBackgroundResource(vha.isGrouped() ? this.resourceBubbleIncomingPlayingGrouped : this.resourceBubbleIncomingPlaying);
						}
						if(vha.getSeekBar().getVisibility() == View.VISIBLE && vha.getSeekBar().getProgressDrawable() == vha.getPlayingProgressDrawable()) {
							// already showing the playing drawables
						}else{
							vha.getPlayingThumb().setBounds(new Rect(0, 0, vha.getPlayingThumb().getIntrinsicWidth(), vha.getPlayingThumb().getIntrinsicHeight()));
							vha.getSeekBar().setThumb(vha.getPlayingThumb());
							// Copying the current drawable's bounds keeps the bar drawn at the
							// same size before the next layout pass.
							vha.getPlayingProgressDrawable().setBounds(vha.getSeekBar().getProgressDrawable().getBounds());
							vha.getSeekBar().setProgressDrawable(vha.getPlayingProgressDrawable());
						}
						PlayingMessage pmfal = audioController.getPlayingMessage(messageId);

						vha.getPlayButton().setImageResource(pauseButtonID);
						if (vha.getUnreadDot() != null) {
							vha.getUnreadDot().setVisibility(View.GONE);
						}
						// While loading, the progress timer stays stopped. While playing, the
						// timer starts from the playing message's millisecond offset. When the
						// controller has no playing entry, the timer is stopped.
						if(bLoading && pmfal != null) {
                            stopPlaybackProgressBar(messageId);
						} else {
							if(pmfal != null) {
								final int offset = pmfal.getOffsetMs();
								final int byteOffsetFinal = pmfal.getByteOffset();
								final int durationBytesFinal = pmfal.getDurationBytes();
								final int durationInMsFinal = pmfal.getDurationMs();
                                LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
                                    @Override
                                    public void run() {
                                        int pos = AudioCache.getPercentage(byteOffsetFinal, durationBytesFinal, messageId);
                                        LanvodexApplication.getInstance().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                int startOffsetMS = offset;
                                                // An offset of 0 falls back to the byte percentage
                                                // times the duration. For example, a pos of 25 on a
                                                // 40000 ms message gives 0.25 * 40000 = 10000 ms.
                                                if(offset == 0) {
                                                    float percentagePlayed = ((float)pos/ 100.0f);
                                                    startOffsetMS = (int)(percentagePlayed*durationInMsFinal);
                                                }
                                                startPlaybackProgressBar(messageId, startOffsetMS);
                                            }
                                        });
                                    }
                                });
							}else {
								stopPlaybackProgressBar(messageId);
							}
						}
					}
				}
			}
			if(bvhi instanceof TimelineAudioViewHolder) {
				TimelineAudioViewHolder vbti = (TimelineAudioViewHolder)bvhi;
				// Timeline holders change only their audio body background, using the live color
				// while recording.
				vbti.getAudioBody().setBackgroundResource(bRecording ? this.resourceBubbleTimelineLive : this.resourceBubbleTimeline);
			}
		}

		if(bvhi instanceof ViewHolderBase) {
			if(bvhi.isOutgoing()) {
				// Outgoing bubbles get the small padding on the right and incoming ones on the
				// left, with every other side set to 0.
				bvhi.getBubble().setPadding(0, 0, paddingSmall, 0);
			} else {
				bvhi.getBubble().setPadding(paddingSmall, 0, 0, 0);
			}
		}
		if(bvhi instanceof ViewHolderChatSummary) {
			// Summary cells always take the summary background, overriding anything set above.
			bvhi.getBubble().setBackgroundResource(resourceBubbleChatSummary);
		}
	}

    public void showLoadingSpinner(final String messageId, boolean show) {
        // Show posts a runnable that reveals the spinner 500 ms later only if the id is still in
        // loadingSpinners, so a load that ends sooner never shows one. Hide unposts it, removes
        // the entry, and sets the spinner INVISIBLE, keeping its space, but only if a spinner had
        // been requested.
        if(show) {
            // Spinner is shown only if it is still requested after the delay
            Runnable spinnerDelayRunnable = new Runnable() {
                @SuppressLint("SyntheticAccessor")
                @Override
                public void run() {
                    synchronized(loadingSpinners) {
                        if(loadingSpinners.containsKey(messageId)) {
                            View v = cdlCellBridge.getCellViewFromMessageId(messageId, "showLoadingSpinner");
                            if(v == null) {
                                return;
                            }
                            View spinner = v.findViewById(R.id.cdl_loading_spinner);
                            if(spinner != null){
                                spinner.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            };
            synchronized(loadingSpinners) {
                loadingSpinners.put(messageId, spinnerDelayRunnable);
                uiHandler.postDelayed(spinnerDelayRunnable, 500);
            }
        }else {
            synchronized(loadingSpinners) {
                Runnable r = loadingSpinners.get(messageId);
                if(r != null) {
                    uiHandler.removeCallbacks(r);
                    View v = cdlCellBridge.getCellViewFromMessageId(messageId, "showLoadingSpinner");
                    if(v == null) {
                        return;
                    }
                    View spinner = v.findViewById(R.id.cdl_loading_spinner);
                    if(spinner != null){
                        spinner.setVisibility(View.INVISIBLE);
                    }

                }

                loadingSpinners.remove(messageId);
            }

        }
    }

    private void updateDownloadProgressBar(String messageId, int value) {
	    // Sets the seek bar's secondary (download) progress for an audio cell. Any exception,
	    // including one from an off-screen cell, is ignored.
	    try {
		    View v = cdlCellBridge.getCellViewFromMessageId(messageId, "getSeekBarProgress");
		    BaseViewHolderInterface bvhi = getViewHolder(v);
		    if(bvhi instanceof AudioViewHolderInterface) {
                ProgressBar pbar = ((AudioViewHolderInterface) bvhi).getSeekBar();

                if (pbar != null) {
                    pbar.setSecondaryProgress(value);
                }
            }

	    }catch(Exception e) {

	    }
	}

	private void startPlaybackProgressBar(String messageId, int offsetMs) {
	    // Keeps at most one timer per message. A new timer starts from offsetMs, with the playing
	    // message's click time as its time origin (0 when none) and the current speed as its
	    // starting speed. An existing timer is only rescheduled, so it keeps its accumulated
	    // offset and the offsetMs argument is not applied.
	    if(!playbackTimers.containsKey(messageId)) {
	        PlaybackTimerRunnable ptr = new PlaybackTimerRunnable(messageId, offsetMs);
            PlayingMessage pmZ = audioController.getPlayingMessage(messageId);
            ptr.TZero = pmZ != null ? pmZ.getClickTime() : 0;
            ptr.VZero = this.audioController.getPlaySpeed();
            playbackTimers.put(messageId, ptr);
            // The first delay shrinks with speed: at 1.5x, 50 / 1.5 = 33.3, cast to a 33 ms delay.
            uiHandler.postDelayed(ptr, (long)(PLAYBACK_TIMER_FREQUENCY_MS / audioController.getPlaySpeedAsFloat()));
        } else {
            PlaybackTimerRunnable ptr = playbackTimers.get(messageId);
            uiHandler.removeCallbacks(ptr);
            uiHandler.postDelayed(ptr, (long)(PLAYBACK_TIMER_FREQUENCY_MS / audioController.getPlaySpeedAsFloat()));
        }
    }

    public void stopPlaybackProgressBar(String messageId) {
        // Removes the entry and unposts the runnable. Later ticks then stop, because only a posted
        // run reposts itself.
        if(playbackTimers.containsKey(messageId)) {
            PlaybackTimerRunnable ptr = playbackTimers.remove(messageId);
            uiHandler.removeCallbacks(ptr);
        }
    }

	private void startLiveBubbleTimer(String messageId) {
		// Does nothing when a timer already runs, so repeated bubble redraws keep counting from
		// the first start instead of resetting the elapsed time.
		if (liveBubbleTimers.containsKey(messageId)) {
			return;
		}

		LiveBubbleTimerRunnable liveBubbleTimer = new LiveBubbleTimerRunnable(messageId, SystemClock.elapsedRealtime());
		liveBubbleTimers.put(messageId, liveBubbleTimer);
		uiHandler.postDelayed(liveBubbleTimer, PLAYBACK_TIMER_FREQUENCY_MS);
	}

	private void stopLiveBubbleTimer(String messageId) {
		LiveBubbleTimerRunnable liveBubbleTimer = liveBubbleTimers.remove(messageId);
		if (liveBubbleTimer != null) {
			uiHandler.removeCallbacks(liveBubbleTimer);
		}
	}

	private void ensureLivePlaybackBarState(String messageId, boolean bIsLive) {
		// Sends UPDATE_UI with playback_in_progress 0 when a live message takes the bar, or when a
		// different live message takes it over. It sends 1 when the holding message is no longer
		// live and is not playing. Repeated calls in the same state send nothing, and empty ids
		// are ignored.
		if (TextUtils.isEmpty(messageId)) {
			return;
		}

		if (bIsLive) {
			if (!livePlaybackBarForced || !messageId.equals(livePlaybackBarMid)) {
				livePlaybackBarForced = true;
				livePlaybackBarMid = messageId;
				Intent intent = new Intent("com.norvibex.lanvodex.intent.action.UPDATE_UI");
				intent.putExtra("playback_in_progress", 0);
				LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
			}
		} else if (livePlaybackBarForced && messageId.equals(livePlaybackBarMid)) {
			if (!audioController.isPlaying(messageId)) {
				livePlaybackBarForced = false;
				livePlaybackBarMid = "";
				Intent intent = new Intent("com.norvibex.lanvodex.intent.action.UPDATE_UI");
				intent.putExtra("playback_in_progress", 1);
				LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
			}
		}
	}

	/**
	 * Estimates the playback position from the clock rather than from the player. Each tick adds
	 * the elapsed milliseconds times the current speed to offsetMs, and shows offsetMs as a
	 * percentage of the message duration. It reposts itself while the message is playing. Once
	 * playback is no longer reported it stops reposting but stays in playbackTimers until
	 * stopPlaybackProgressBar removes it, and it removes its own entry once the activity is gone.
	 */
	private class PlaybackTimerRunnable implements Runnable {
        String messageId;
        long offsetMs;
        int durationMs;
        long prevTime;
        private float prevSpeed;
        /**
         * Set by startPlaybackProgressBar before the first run. They become the first prevTime and
         * prevSpeed, so the first tick counts from the click time.
         */
        public long TZero;
        public float VZero;

        @Override
		public String toString() {
			return "PlaybackTimerRunnable [messageId=" + messageId + ", offsetMs=" + offsetMs + ", durationMs="
					+ durationMs + ", prevTime=" + prevTime + ", prevSpeed=" + prevSpeed + ", TZero=" + TZero
					+ ", VZero=" + VZero + ", getClass()=" + getClass() + ", hashCode()=" + hashCode() + "gearChangeTime=" + gearChangeTime + ", gearChangeOffsetMs="+gearChangeOffsetMs+"  HC: "+ hashCode()+" ]";
		}

		/**
		 * The duration is read from the header when available; 0 means unknown, and run retries
		 * the lookup. The pending speed change is cleared so a change recorded for an earlier
		 * playback is not applied to this one.
		 */
		public PlaybackTimerRunnable(String messageId, int offsetMs) {
            this.messageId = messageId;
            this.offsetMs = offsetMs;
            MessageHeader mHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
            if(mHeader != null) {
                durationMs = mHeader.getDurationMs();
            }
            gearChangeOffsetMs = 0;
            gearChangeTime = 0;
        }

        @Override
        public void run() {
            if(mActivity != null && !mActivity.isDestroyed() && !mActivity.isFinishing()) {
                if(audioController.isPlaying(messageId)) {

                    if(durationMs == 0) {
                        MessageHeader mHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
                        if(mHeader != null) {
                            durationMs = mHeader.getDurationMs();
                        }
                    }
                    boolean unknownDur = durationMs == 0;
                    View v = cdlCellBridge.getCellViewFromMessageId(messageId, "updatePlaybackProgressBar");
                    BaseViewHolderInterface bvhi = getViewHolder(v);

                    if(bvhi instanceof AudioViewHolderInterface) {
                        ProgressBar pbar = ((AudioViewHolderInterface)bvhi).getSeekBar();

                        if(prevSpeed == 0.0f) {
                            prevSpeed = VZero;
                        }

                        // Milliseconds from nanoTime, the same base the receiver passes to
                        // setGearChanges, so gear-change times compare directly with T.
                        long T = System.nanoTime()/(1000*1000);
                        float V = audioController.getPlaySpeedAsFloat();
                        if(prevTime == 0) {
                            prevTime = TZero;
                        }
                        long deltaT0 = (T - prevTime);
                        // Recompute the offset when the play speed changed since the last tick
                        if(V != prevSpeed && gearChangeTime != 0 && gearChangeOffsetMs != 0) {
                            // When the speed changed and a gear change was recorded, offsetMs is
                            // rebuilt from the offset reported at the change. If the change came
                            // after the previous tick, time before it counts at the old speed and
                            // time after at the new. Example: prevTime 1000, change at 1030 with
                            // offset 5000, T 1050, speed 1.0 then 2.0 gives 5000 + 30 + 40 = 5070
                            // ms.
                            if(gearChangeTime >= prevTime) {
                                long qp = (gearChangeTime - prevTime);
                                long np = T -  gearChangeTime;
                                long deltaT = (long)gearChangeOffsetMs + (long)(prevSpeed*qp) + (long)(V*np);
                                offsetMs = deltaT;
                            }else {
                                // When the change was recorded before the previous tick, the whole
                                // interval since that tick counts at the new speed. Both arms then
                                // add the absolute speed difference times the gap between change
                                // and tick. Example: offset 5000, change at 1030, prevTime 1050, T
                                // 1100, speed 1.0 then 2.0 gives 5000 + 100 + 20 = 5120 ms.
                                long qp = prevTime - gearChangeTime;
                                    if(prevSpeed < V) {
                                        long dT = (long)gearChangeOffsetMs + (long)(deltaT0*V) + (long)((V-prevSpeed)*qp);
                                        offsetMs = dT;
                                    }else {
                                        long dT = (long)gearChangeOffsetMs + (long)(deltaT0*V) - (long)((V- prevSpeed)*qp);
                                        offsetMs = dT;
                                    }
                            }
                            // Clearing the gear change and adopting the new speed makes the
                            // following ticks use the plain path.
                            gearChangeOffsetMs = 0;
                            gearChangeTime = 0;
                            prevSpeed = V;
                        }else {
                            // Each tick's advance is rounded up; at 1.5x over 33 ms, 49.5 becomes
                            // 50.
                            long deltaT = (long) Math.ceil(V * deltaT0);
                            offsetMs += deltaT;
                        }
                        prevTime = T;

                        // With the duration unknown, no percentage can be formed, so the duration
                        // text shows the running offset instead and the timer keeps ticking.
                        if(unknownDur) {
                            try {
                                TextView duration = ((AudioViewHolderInterface) bvhi).getDuration();
                                if(duration != null) {
                                    duration.setText(Utils.getFormattedDuration((int)offsetMs));
                                }
                            }catch (Throwable t) {
                            }
                            uiHandler.postDelayed(this, PLAYBACK_TIMER_FREQUENCY_MS);
                            return;
                        }

                        // Example: an offset of 10000 in a 40000 ms message gives 25.
                        int perVal = (int)((float)offsetMs/durationMs*100.0);

                        PlayingMessage pm = audioController.getPlayingMessage(messageId);
                        if(pm != null) {
                            // The percentage is also stored on the playing message, so other code
                            // can read the last progress from it.
                            pm.setProgress(perVal);
                        }
                        pbar.setProgress(perVal);
                        uiHandler.postDelayed(this, PLAYBACK_TIMER_FREQUENCY_MS);
                    }else {
                        // Off screen, or a non-audio holder: the timer keeps ticking, but prevTime
                        // is not updated, so the next tick with a visible cell adds the whole gap
                        // at the speed current at that tick.
                        uiHandler.postDelayed(this, PLAYBACK_TIMER_FREQUENCY_MS);
                    }
                }
            }else {
            playbackTimers.remove(messageId);
            }
        }
    }

	/**
	 * Shows the time since startedAt on a live message's duration text. It uses elapsedRealtime,
	 * which wall-clock changes do not move. It removes itself once the activity is going away or
	 * the message is no longer live, and otherwise reposts even while the cell is off screen.
	 */
	private class LiveBubbleTimerRunnable implements Runnable {
		final String messageId;
		final long startedAt;

		LiveBubbleTimerRunnable(String messageId, long startedAt) {
			this.messageId = messageId;
			this.startedAt = startedAt;
		}

		@Override
		public void run() {
			if (mActivity == null || mActivity.isDestroyed() || mActivity.isFinishing()) {
				liveBubbleTimers.remove(messageId);
				return;
			}

			if (conv == null || !conv.isLive(messageId)) {
				liveBubbleTimers.remove(messageId);
				return;
			}

			View v = cdlCellBridge.getCellViewFromMessageId(messageId, "liveBubbleTimer");
			BaseViewHolderInterface bvhi = getViewHolder(v);

			if (bvhi instanceof AudioViewHolderInterface) {
				try {
					TextView duration = ((AudioViewHolderInterface) bvhi).getDuration();
					if (duration != null) {
						long elapsed = SystemClock.elapsedRealtime() - startedAt;
						// Clamped at 0 so the text never shows a negative time.
						if (elapsed < 0) {
							elapsed = 0;
						}
						duration.setText(Utils.getFormattedDuration((int) elapsed));
					}
				} catch (Throwable t) {
				}
			}

			uiHandler.postDelayed(this, PLAYBACK_TIMER_FREQUENCY_MS);
		}
	}




    /**
     * Handles a video cell's play and cancel buttons. Being a static class holding the controller
     * weakly, it does not keep the controller or its activity reachable after they are gone.
     */
    private static final class ConversationVideoMessageEventListener implements VideoMessageView.EventListener {

	    private final VideoMessagingUtilities videoMessagingUtilities = BasicMessagingDefaultImpl.getInstance();
        private MessageHeader messageHeader;
        private WeakReference<ConversationDetailCellUIController> cellUIControllerRef;

        ConversationVideoMessageEventListener(MessageHeader messageHeader,
                                              ConversationDetailCellUIController cellUIController) {
            this.messageHeader = messageHeader;
            cellUIControllerRef = new WeakReference<ConversationDetailCellUIController>(cellUIController);
        }

        @Override
        public void onCancelButtonClicked() {
            // Cancel goes straight to the messaging utilities for this message's download. It does
            // not need the controller, so it works even after the controller is gone.
            if (videoMessagingUtilities != null) {
                videoMessagingUtilities.cancelDownload(messageHeader.getMessageId());
            }
        }

        @Override
        public void onPlayButtonClicked() {
            // Records the id so DownloadFinishedAction autoplays this video, then marks it read
            // and tracks the play. If the file exists locally it plays fullscreen. Otherwise the
            // cell switches to its downloading state and the download starts with the shared
            // per-message listener. An off-screen cell at that point cancels the tap without
            // downloading.
            String messageId = messageHeader.getMessageId();

            ConversationDetailCellUIController cellUIController = cellUIControllerRef.get();
            if (cellUIController == null) {
                return;
            }
            cellUIController.lastClickedVideoMessageId = messageId;

            trackVideoPlayback();

            if (videoMessagingUtilities.doesVideoFileExist(messageHeader)) {
                videoMessagingUtilities.getLocalVideoFilePath(messageHeader);
                VideoMessageView.playVideoFullscreen(messageId, cellUIController.mActivity);
            } else {
                VideoViewHolderInterface vvhi = cellUIController.getViewHolderVideo(messageId);
                if (vvhi == null) {
                    return;
                }

                VideoMessageView videoMessageView = vvhi.getVideoMessageView();
                videoMessageView.setupDownloadingState();

                videoMessagingUtilities.downloadVideoMessage(messageHeader,
                        getVideoDownloadListenerForMessageId(cellUIController, messageId));
            }
        }

        private static VideoMessageDownloadListener getVideoDownloadListenerForMessageId(
                ConversationDetailCellUIController cellUIController, String messageId) {
            VideoMessageDownloadListener listener = cellUIController.videoDownloadListeners.get(messageId);
            if (listener == null) {
                listener = new VideoMessageDownloadListener(messageId, cellUIController);
                cellUIController.videoDownloadListeners.put(messageId, listener);
            }

            return listener;
        }

        /**
         * Marks incoming unread videos read, then sends a /play analytics event with the duration
         * in whole seconds as a string; for example, a video_duration_ms of 12500 gives "12".
         */
        private void trackVideoPlayback() {
            if (!messageHeader.isFromSelf() && !messageHeader.isConsumed()) {
                ConversationController.getInstance().markSingleMessageAsRead(messageHeader.getThreadId(),
                        messageHeader.getMessageId(), true);
            }

            JSONObject param = new JSONObject();
            try {
                param.put("media_type", "video");
                param.put("duration", messageHeader.getContentJson().optInt("video_duration_ms", 0) / 1000 + "");
                param.put("mode", "fullscreen");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LanvodexApplication.getInstance().trackMixPanelEvent("/play", param);
        }
    }

    /**
     * Forwards download callbacks to the video cell on the UI thread through
     * RunActionIfMessageVisible subclasses. Progress is limited to one update per 500 ms, counted
     * from construction, so the first update arrives no earlier than 500 ms after the listener is
     * created.
     */
    private static final class VideoMessageDownloadListener implements GenericDownloadListener {

        private static final int PROGRESS_UPDATE_PERIOD_MS = 500;
        private WeakReference<ConversationDetailCellUIController> cellUIControllerRef;
        private long previousProgressPostTime;
        private String messageId;

        VideoMessageDownloadListener(String messageId, ConversationDetailCellUIController cellUIController) {
            this.messageId = messageId;
            previousProgressPostTime = System.currentTimeMillis();
            cellUIControllerRef = new WeakReference<>(cellUIController);
        }

        @Override
        public void onProgress(int progress) {
            long now = System.currentTimeMillis();
            if (now - previousProgressPostTime < PROGRESS_UPDATE_PERIOD_MS) {
                return;
            }

            previousProgressPostTime = now;
            new UpdateProgressAction(messageId, progress).tryAction(cellUIControllerRef);
        }

        @Override
        public void onFailed(String msg, int code) {
            // A failure with code 3002 changes nothing; the cell keeps its current state and the
            // listener stays registered.
            if (code == 3002) {
                return;
            }

            new DownloadFailedAction(messageId).tryAction(cellUIControllerRef);
        }

        @Override
        public void onDownloaded(Uri videoUri) {
            new DownloadFinishedAction(messageId, videoUri).tryAction(cellUIControllerRef);
        }
    }

    /**
     * Drops the listener so the next play tap creates a new one, then shows the error state on the
     * cell.
     */
    private static final class DownloadFailedAction extends RunActionIfMessageVisible {
        DownloadFailedAction(String messageId) {
            super(messageId);
        }

        @Override
        protected void performAction(VideoViewHolderInterface vvhi) {
            cellUIController.videoDownloadListeners.remove(messageId);
            vvhi.getVideoMessageView().setDownloadErrorState();
        }
    }

    /**
     * Shows the throttled download percentage on the cell's video view.
     */
    private static final class UpdateProgressAction extends RunActionIfMessageVisible {
        final int progress;

        UpdateProgressAction(String messageId, int progress) {
            super(messageId);
            this.progress = progress;
        }

        @Override
        protected void performAction(VideoViewHolderInterface vvhi) {
            vvhi.getVideoMessageView().setProgress(progress);
        }
    }

    /**
     * Drops the listener and gives the view its file. The video plays at once only if it was the
     * last one whose play button was pressed; otherwise the view returns to its idle interactive
     * state.
     */
    private static final class DownloadFinishedAction extends RunActionIfMessageVisible {

        final Uri videoUri;

        DownloadFinishedAction(String messageId, Uri videoUri) {
            super(messageId);
            this.videoUri = videoUri;
        }

        @Override
        protected void performAction(VideoViewHolderInterface vvhi) {
            cellUIController.videoDownloadListeners.remove(messageId);

            vvhi.getVideoMessageView().setVideoUri(videoUri);
            if (messageId.equals(cellUIController.lastClickedVideoMessageId)) {
                vvhi.getVideoMessageView().playVideo();
            } else {
                vvhi.getVideoMessageView().resetInteractiveState();
            }
        }
    }

    /**
     * Base class for download callbacks. tryAction resolves the weakly held controller and skips
     * everything once the activity is finishing. On the UI thread it runs performAction only if
     * the message's video cell is still on screen. When the cell is gone the action is dropped, so
     * a finished or failed download then keeps its entry in videoDownloadListeners.
     */
    private static abstract class RunActionIfMessageVisible {
        protected String messageId;
        protected ConversationDetailCellUIController cellUIController;

        RunActionIfMessageVisible(String messageId) {
            this.messageId = messageId;
        }

        void tryAction(WeakReference<ConversationDetailCellUIController> cellUIControllerWeakReference) {
            final
            ConversationDetailCellUIController cellUIController = cellUIControllerWeakReference.get();
            if (cellUIController == null) {
                return;
            }
            // Stored before posting, so the subclasses' performAction can reach the controller's
            // maps and fields.
            this.cellUIController = cellUIController;

            if (cellUIController.mActivity.isFinishing()) {
                return;
            }

            cellUIController.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VideoViewHolderInterface vvhi = cellUIController.getViewHolderVideo(messageId);
                    if (vvhi == null) {
                        // Don't draw if cell is not visible anymore
                        return;
                    }
                    performAction(vvhi);
                }
            });
        }

        protected abstract void performAction(VideoViewHolderInterface vvhi);
    }

    private VideoViewHolderInterface getViewHolderVideo(String messageId) {
        // Returns null for an empty id, an off-screen cell, or a cell whose holder is not a video
        // holder, so callers need only one null check.
        if (TextUtils.isEmpty(messageId)) {
            return null;
        }
        View v = cdlCellBridge.getCellViewFromMessageId(messageId, "getViewHolderVideo");
        if (v == null) {
            return null;
        }
        BaseViewHolderInterface bvhi = getViewHolder(v);
        if (bvhi == null || !(bvhi instanceof VideoViewHolderInterface)) {
            return null;
        }
        return (VideoViewHolderInterface)bvhi;
    }

    public void setupVideoMessage(MessageHeader mHeader,
                                  VideoViewHolderInterface
                                          vvhi) {
        // Binds the play and cancel listener. If a download is already running for this message,
        // it puts the view in its downloading state and attaches a new progress listener. That
        // listener is not added to videoDownloadListeners.
        String messageId = mHeader.getMessageId();

        vvhi.getVideoMessageView().setEventListener(new ConversationVideoMessageEventListener(mHeader, this));
        if (videoMessagingUtilities.isVideoFileDownloading(messageId)) {
            VideoMessageView videoMessageView = vvhi.getVideoMessageView();
            videoMessageView.setupDownloadingState();
            videoMessagingUtilities.attachVideoUIListener(messageId,
                    new VideoMessageDownloadListener(messageId, this));
        }
    }



	public String setupAudioMessage(@NonNull MessageHeader mHeader, final AudioViewHolderInterface vha, final int downloaded, boolean bRead) {
		// Binds an audio cell's static parts and returns the formatted duration it set.
		final String messageId = mHeader.getMessageId();
		boolean bPlaying = this.audioController.isPlaying(messageId);
		boolean bLoading = this.audioController.isLoading(messageId);
		boolean bLoadingOrPlaying = bLoading || bPlaying;

		// Unread styling (the unread icon, thumb and drawable, plus the dot) applies only while
		// the message is unconsumed, bRead is false and the message is neither loading nor
		// playing. A consumed message under the same conditions gets the standard look. With bRead
		// true or playback active, the icon and drawables are left as they are here.
		if(!mHeader.isConsumed()) {
			if(!bRead && !bLoadingOrPlaying) {
				vha.getPlayButton().setImageResource(this.resourcePlayButtonUnread);
				final SeekBar pbar = vha.getSeekBar();
				pbar.setThumb(vha.getUnreadThumb());
				pbar.setProgressDrawable(vha.getUnreadProgressDrawable());
				vha.getUnreadDot().setVisibility(View.VISIBLE);
			}
		}else {
			if(!bRead && !bLoadingOrPlaying) {
				vha.getPlayButton().setImageResource(this.resourcePlayButton);
				final SeekBar pbar = vha.getSeekBar();
				pbar.setThumb(vha.getStandardThumb());
				pbar.setProgressDrawable(vha.getStandardProgressDrawable());
				vha.getUnreadDot().setVisibility(View.GONE);
			}
		}

		if(vha instanceof ViewHolderAudio) {
			// The duration text is black only for a read message that is not playing, and white
			// otherwise.
			int colorRsc = R.color.white;
			if(bRead && !bPlaying) {
				colorRsc = R.color.black;
			}
			vha.getDuration().setTextColor(LanvodexApplication.getContext().getResources().getColor(colorRsc));
		}

        // The spinner is synced only when the controller has a playing entry for this message.
        PlayingMessage pm = audioController.getPlayingMessage(messageId);
        if(pm != null) {
            if(pm.isLoading()) {
                showLoadingSpinner(messageId, true);
            }else {
                showLoadingSpinner(messageId, false);
            }
        }

        final int durationMs = mHeader.getDurationMs();
        final int durationBytes = mHeader.getDurationBytes();
        final String durationText = Utils.getFormattedDuration(durationMs);
        vha.getDuration().setText(durationText);

		// A downloaded value of 1 fills the secondary progress at once. Any other value has the
		// percentage computed by a background job and applied on the UI thread.
		if(downloaded == 1){
			vha.getSeekBar().setSecondaryProgress(100);

		}else {
			// Downloaded percentage is computed off the UI thread
			LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
				@Override
				public void run() {
						final int percentageDownloaded = AudioMessageCache.getPercentageDownloaded
								(messageId,durationBytes);
						LanvodexApplication.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								vha.getSeekBar().setSecondaryProgress(percentageDownloaded);
							}
						});
				}
			});
		}
		return durationText;
	}

    public void setupFileShareMessage(@NonNull MessageHeader mHeader, FileViewHolderInterface fvhi, boolean isOutgoing) {
        // Fills a file cell from its content JSON and stores that JSON on the holder for
        // fileShareClickListener. Any exception, such as a missing file_name, stops binding where
        // it happened and leaves the rest of the cell unchanged.
        try {
            JSONObject jContents = mHeader.getContentJson();
            Bitmap defaultImageBitmap = isOutgoing ? ImageCache.stubMsgOutBitmap : ImageCache.stubMsgInBitmap;

            fvhi.setFileContentsObj(jContents);

            String filename = jContents.getString("file_name");
            int dotIndex = filename.lastIndexOf(".");
            // file_extension takes precedence. Otherwise the part from the last dot is used, dot
            // included, so "report.pdf" gives ".pdf".
            String extension = jContents.optString("file_extension", dotIndex >= 0 ? filename.substring(dotIndex, filename.length()) : "");

            int filesize = jContents.optInt("file_size", 0);
            String remoteUriStr = jContents.optString("file_icon_uri");
            JSONObject filethumbnailurilist = jContents.optJSONObject("file_thumbnail_uri_list");

            // A non-empty thumbnail list wins over the icon uri, and its 64x64 entry is loaded.
            // The stub bitmap is chosen by direction.
            if(filethumbnailurilist != null && filethumbnailurilist.length()>0) {
                remoteUriStr = (String) filethumbnailurilist.opt("64x64");
                ImageCache.getInstance().getImage(remoteUriStr, fvhi.getFileIcon(), defaultImageBitmap);
            }else if(!TextUtils.isEmpty(remoteUriStr)) {
                ImageCache.getInstance().getImage(remoteUriStr, fvhi.getFileIcon(), defaultImageBitmap);
            }

            // Names over 18 characters show the first 16, then " ...", then the extension. For
            // example, "quarterly_report_final.pdf" becomes "quarterly_report ....pdf".
            if(filename.length() > 18)
                fvhi.getFileName().setText(filename.substring(0, 16) +" ..." +extension);
            else fvhi.getFileName().setText(filename);


            fvhi.getFileName().setOnClickListener(fileShareClickListener);
            // The holder is tagged on the file name view so fileShareClickListener can find the
            // message through getViewHolder.
            setViewHolder(fvhi.getFileName(), fvhi);

            // The size is shown in whole units rounded down; 1500000 bytes, for example, shows "1
            // MB".
            String filesizetext = FileUtils.byteCountToDisplaySize(filesize);
            fvhi.getFileSize().setText(filesizetext);

        }catch (Exception e) {
        }

    }

	public View.OnClickListener getViewProfileOnClickListener() {
		return viewProfileListener;
	}

	public View.OnClickListener getViewTeamProfileOnClickListener() {
		return viewTeamProfileListener;
	}

	public View.OnClickListener getPlayPauseMessageOnClickListener() {
		return this.playPauseMessageOnClickListener;
	}

	public SeekBar.OnSeekBarChangeListener getSeekBarOnChangeListener() {
		return this.seekBarOnChangeListener;
	}

	public View.OnTouchListener getSeekBarOnTouchListener() {
		return this.seekBarOnTouchListener;
	}

	public View.OnClickListener getMessageDetailsClickListener() {
		return messageDetailsClickListener;
	}

	public View.OnClickListener getLikeOnClickListener() {
		return likeClickListener;
	}

	public View.OnLongClickListener getDebugOnLongClickListener() {
		return debugModeLongClickListener;
	}

	public View.OnClickListener getImageBodyOnClickListener() {
		return imageClickListener;
	}

	public View.OnLongClickListener  getTextLongClickListener() {
		return textLongClickListener;
	}

	public View.OnClickListener getFileShareClickListener() {
		return fileShareClickListener;
	}

	public View.OnClickListener getRecallClickListener() {
		return recallClickListener;
	}

	public View.OnLongClickListener getLongClickListener() {
		return longClickListener;
	}

    public View.OnClickListener getMoreClickListener() {
        return moreClickListener;
    }
    
    private void dismissContextMenuIfOpen(String messageId) {
	    // Closes the menu only when it was opened for this message, and forgets it afterwards.
	    // runOnUiThread runs at once when already on the UI thread and posts otherwise.
	    if(messageId != null && messageId.equals(contextMenuOpenForMessageId)) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.closeContextMenu();
                    contextMenuOpenForMessageId = null;
                }
            });
	    }
    }
    
    public void clearContextMenuTracking() {
	    // Clearing the tracked id stops a later playback stop from closing a menu that belongs to
	    // something else.
	    contextMenuOpenForMessageId = null;
    }

    public View.OnClickListener getGiphyImageClickListener() {
        // Opens the same image viewer as a regular image tap.
        return imageClickListener;
    }

    public View.OnClickListener getGiphyPlayClickListener() {
	    return imagePlayClickListener;
    }

    public View.OnClickListener getTranscriptionButtonClickListener() {
		return transcriptionButtonClickListener;
    }

    public View.OnClickListener getSummarizationButtonClickListener() {
		return summarizationButtonClickListener;
    }

    public void setGearChanges(int offset,long clickTime) {
        // Records the offset and the time, in milliseconds from nanoTime, of a play-speed change
        // for PlaybackTimerRunnable's next tick. The timer uses them only when both are non-zero.
        gearChangeOffsetMs = offset;
        gearChangeTime = clickTime;
    }

    public void setNumPages(int mPages) {
    }

    public class AudioCellUIReceiver extends BroadcastReceiver {
		@SuppressLint("SyntheticAccessor")
		@Override
		public void onReceive(Context context, final Intent intent) {
			// One UPDATE_UI intent may carry several independent extras. Each is read with -1 as
			// the absent value and skipped when absent, so the blocks below act separately.
			if (intent.getAction().equals("com.norvibex.lanvodex.intent.action.UPDATE_UI")) {

				// For playspeed 0, the playspeed_d3 string is parsed as the gear-change offset and
				// paired with the current time in the timer's millisecond base. A non-numeric
				// value throws NumberFormatException.
				int playSpeedState = intent.getIntExtra("playspeed", -1);
				if (playSpeedState != -1) {
					if (playSpeedState == 0) {
							mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								String speedChangeMessageId = intent.getStringExtra("playspeed_d2");
								String speedCode = intent.getStringExtra("playspeed_d3");
								if (speedChangeMessageId != null && speedCode != null) {
									setGearChanges( Integer.parseInt(speedCode), System.nanoTime()/(1000*1000));
								}
							}
						});

					}
				}

				// A loading_spinner value of 0 shows the spinner after its delay; any other value
				// hides it.
				int loadingSpinnerState = intent.getIntExtra("loading_spinner", -1);
				if (loadingSpinnerState != -1) {
					String messageId = intent.getStringExtra("spinner_d1");
					if (loadingSpinnerState == 0) {
						showLoadingSpinner(messageId, true);
					} else {
						showLoadingSpinner(messageId, false);
					}
				}

				int playbackTimerState = intent.getIntExtra("playback_timer", -1);
				// Applies only to live messages. It stops the local bubble timer so the two do not
				// overwrite each other, then shows playback_timer_d2 formatted as is.
				if (playbackTimerState == 0) {
					final String messageId = intent.getStringExtra("playback_timer_d1");
					int timeOfSec = intent.getIntExtra("playback_timer_d2", -1);
					if (timeOfSec != -1 && messageId != null && conv.isLive(messageId)) {
						stopLiveBubbleTimer(messageId);
						mActivity.runOnUiThread(new Runnable() {
							@SuppressLint("SyntheticAccessor")
							@Override
							public void run() {
								View v = cdlCellBridge.getCellViewFromMessageId(messageId, "updatePlaybackTime");
								BaseViewHolderInterface bvhi = getViewHolder(v);
								if (bvhi instanceof AudioViewHolderInterface) {
									((AudioViewHolderInterface) bvhi).getDuration().setText(Utils.getFormattedDurationAsMinutesAndSeconds(timeOfSec));
								}
							}
						});
					}
				}

				int recordTimerState = intent.getIntExtra("record_timer", -1);
				// record_timer 0 shows record_timer_d2 seconds converted to milliseconds; for
				// example, 7 becomes 7000. Any other value restores the seek bar, play button and
				// duration that the recording branch of setMessageBubbleState hid.
				if (recordTimerState != -1) {
					final String messageId = intent.getStringExtra("record_timer_d1");
					final int timeOfSec = intent.getIntExtra("record_timer_d2", -1);
					if (recordTimerState == 0) {
						mActivity.runOnUiThread(new Runnable() {

							@Override
							@SuppressLint("SyntheticAccessor")
							public void run() {
								View v = cdlCellBridge.getCellViewFromMessageId(messageId, "updateRecordingTime");
								BaseViewHolderInterface bvhi = getViewHolder(v);
								if (bvhi instanceof AudioViewHolderInterface) {
									((AudioViewHolderInterface) bvhi).getDuration().setText(Utils.getFormattedDurationAsMinutesAndSeconds((timeOfSec * 1000)));
								}
							}
						});
					} else {
						mActivity.runOnUiThread(new Runnable() {

							@Override
							@SuppressLint("SyntheticAccessor")
							public void run() {
								View v = cdlCellBridge.getCellViewFromMessageId(messageId, "removePlayingBG");
								BaseViewHolderInterface bvhi = getViewHolder(v);
								if (bvhi instanceof AudioViewHolderInterface) {
									AudioViewHolderInterface vha = (AudioViewHolderInterface) bvhi;
									vha.getSeekBar().setVisibility(View.VISIBLE);
									vha.getPlayButton().setVisibility(View.VISIBLE);
									vha.getDuration().setVisibility(View.VISIBLE);
								}

							}
						});
					}
				}
				int playProgressState = intent.getIntExtra("play_prog", -1);
				// Only the value 0 acts. It redraws the cell's bubble, notifies the event callback
				// of play or stop by asking the controller, and on stop closes a context menu
				// opened for that message.
				if (playProgressState != -1) {
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							String messageId = intent.getStringExtra("play_prog_d1");
							int latestPlayProgressState = intent.getIntExtra("play_prog", -1);

							if (messageId == null || messageId.length() == 0) {
								return;
							}
							if (latestPlayProgressState == 0) {
								View v = cdlCellBridge.getCellViewFromMessageId(messageId, "startPlayback");
								if (v != null) {
									setMessageBubbleState(messageId, v);
									if (audioController.isPlaying(messageId)) {
										audioMsgEventCallback.audioMessagePlay();
									} else {
										audioMsgEventCallback.audioMessageStop();
										dismissContextMenuIfOpen(messageId);
									}
								}
							}
						}
					});
				}
			}
		}
	}

}
