package com.norvibex.lanvodex.ConversationDetailList;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.snackbar.Snackbar;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.CameraManager;
import com.norvibex.lanvodex.ImageControl.ImagePicker;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.MessageOperationsUIHelper;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.replyTo.ReplyUiUtil;
import com.norvibex.lanvodex.LanvodexListActivity;
import com.norvibex.lanvodex.LanvodexSignal.ActivateDevice;
import com.norvibex.lanvodex.LanvodexSignal.PrivateChatActivationDialog;
import com.norvibex.lanvodex.billing.PurchaseProAiActivity;
import com.norvibex.lanvodex.bulksummarize.BulkAiSummaryGate;
import com.norvibex.lanvodex.bulksummarize.BulkChatSummaryEvents;
import com.norvibex.lanvodex.bulksummarize.BulkSummarizeViewModel;
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgrInterface;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ConversationDetail extends LanvodexListActivity
        implements ActivateDevice, NativeMessageObserver,
                ConversationDetailCellUIController.ConversationDetailCellUIBridge, MessageOperationsUIHelper.MessageOperationUIListener,
                LoaderManager.LoaderCallbacks<Conversation>,
                ConversationActionBarInterface, ConversationController.AddMemberCallback, ImagePicker.ImagePickerReplyToBundleRetrieverInterface,
        CameraManager.CameraManagerReplyToBundleRetrieverInterface {
    private static RVLog logger = new RVLog("ConversationDetail");
    public static boolean resumed=false;

    private static final String STATE_SELECTED_MESSAGE_IDX = "cdl_detail_view_selected";
    private static final String STATE_NUMPAGES = "cdl_detail_view_numpages";
    private static final String STATE_TEXT_MSG_BOX_OPEN="text_msg_box_open";
    private static final String STATE_THREAD_ID="thread_id";
    private static final String EXTRA_REPLIED_TO_BUNDLE = "extra_reply_to_bundle";


    private ConversationDetailListCursorAdapter adapter;
	private StickyListHeadersListView listView;
    private final ConversationFeatureReceiver conversationFeatureReceiver = new ConversationFeatureReceiver();
    private final ConversationUiUpdater uiUpdater = new ConversationUiUpdater();

    private boolean vmPathEnabled;
    private ConversationDetailCellUIController uiController;
    private AtomicInteger numPages=new AtomicInteger(1);
    int currentListPosition=-1;
    int currentListTopOffset=0;
	private TextToSpeech tts=null;
    private boolean isViewDimmed=false;
	private ConversationActionBar conversationActionBar;
	private String threadId;
	private volatile Conversation conv = null;
	private volatile boolean isInitialized = false;
    protected volatile MessageTranscriptionStatusMgrInterface messageTranscriptionStatusMgr;
	private ProfileContentObserver profileContentObserver;
	private NativeMessageObserver checkWhenConversationLoaded;
	private boolean isRestored;
	private AlertDialog tapToTalkForcedAlert;
	private ConversationDetailAudioController audioController;
	private MessageOperationsUIHelper messageOperationsUIHelper;
	private String userId;
	private TextView privateChatStateView;
	private BulkSummarizeViewModel bulkSummarizeViewModel;
	private Runnable reinitActivityRunnable;
	private boolean backExitMarkerLogged;

	/**
	 * Shows the activation dialog as non-cancelable, so back or an outside tap cannot dismiss it
	 * without a choice.
	 */
	private void showPrivateChatFeatureActivationDialog() {
		PrivateChatActivationDialog dialog = new PrivateChatActivationDialog();
		dialog.setActivateDeviceImpl(this);
		dialog.show(getSupportFragmentManager(), "e2e_dialog_tag");
		dialog.setCancelable(false);
	}


	@Override
	public void activatePrivateChatIcon() {
		setPrivateChatUIState();
	}

	/**
	 * Does nothing until the list view exists. The click listener is cleared so an action from an
	 * earlier state is not left on the view.
	 */
	private void setPrivateChatStateViewText(@StringRes int messageRes) {
		if(listView==null || privateChatStateView==null)
			return;
		privateChatStateView.setText(messageRes, TextView.BufferType.SPANNABLE);
		privateChatStateView.setVisibility(View.VISIBLE);
		privateChatStateView.setOnClickListener(null);
	}

	private void hidePrivateChatStateView() {
		if(privateChatStateView==null)
			return;
		privateChatStateView.setVisibility(View.GONE);
	}

    @UiThread
    private void disableConversationPage() {
		if (conversationActionBar != null) {
			conversationActionBar.initializeEncryptionDisabledUI();
		}
    }

	@Override
	public void onPause() {
		super.onPause();

		// The false flag removes this activity as an observer. It stops receiving these native
		// messages while paused.
		MessageBroker.registerObserverForNativeMessage(ConversationDetail.this, "proximity sensor blocked", false);
        // The hidden and recall observers are touched only on the non-vmPath branch. onDestroy
        // uses the same condition for uiUpdater.
        if(!vmPathEnabled) {
            MessageBroker.registerObserverForNativeMessage(this, "hidden", threadId, false);
            MessageBroker.registerObserverForNativeMessage(this, "recall_operation_state_changed", false, false);
        }
        int logLevel = Debug.ConversationDetail.logLevel;
		if (listView != null) {
			currentListPosition = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			// Saves the first visible row and its pixel offset below the list padding, so the
			// exact scroll position can be restored. With a child top of 40 and padding of 16, the
			// offset is 24.
			currentListTopOffset = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

		}

		// audioController and uiController are only usable once initialization has finished.
		if (isInitialized) {
			String messageId = audioController.getPlayingMessageId();
			if (!TextUtils.isEmpty(messageId)) {
				uiController.stopPlaybackProgressBar(messageId);
			}
			goingToBackground();
		}

		// Leaves the conversation only on a real finish. A rotation or other configuration change
		// also finishes the activity but must keep the conversation open.
		if (isFinishing() && !isChangingConfigurations()) {
			// The up button already logs its own exit marker and sets this flag, which keeps the
			// back marker from being logged twice.
			if (!backExitMarkerLogged) {
				logPredictiveBackState("BACK_EXIT:peek");
			}
			exitConversation();
		}

		resumed = false;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		int logLevel=Debug.ConversationDetail.logLevel;
		if(listView!=null) {
			outState.putInt(STATE_SELECTED_MESSAGE_IDX, listView.getFirstVisiblePosition());
		}
		// The page count is saved so the same number of loaded pages can be restored after
		// recreation.
		outState.putInt(STATE_NUMPAGES,numPages.get());
		outState.putBoolean(STATE_TEXT_MSG_BOX_OPEN,conversationActionBar.getTextMsgBox().isShown());
		outState.putString(STATE_THREAD_ID,threadId);
        // The reply-to bundle is saved only when a reply is in progress. On restore, a missing
        // bundle arrives as null and clears the reply state.
        if(ReplyUiUtil.getReplyToMessage()!=null) {
            outState.putBundle(EXTRA_REPLIED_TO_BUNDLE, ReplyUiUtil.getReplyToMessage());
        }
	}

	@Override
	public void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			currentListPosition = savedInstanceState
                    .getInt(STATE_SELECTED_MESSAGE_IDX, ListView.INVALID_POSITION);
			numPages.set(savedInstanceState
                    .getInt(STATE_NUMPAGES, ListView.INVALID_POSITION));
			isRestored=true;
			// A thread id already set for this instance wins over the saved one.
			if(threadId==null || threadId.isEmpty()) {
				this.threadId = savedInstanceState.getString(STATE_THREAD_ID);
			}
			if(savedInstanceState.getBoolean(STATE_TEXT_MSG_BOX_OPEN,false)) {
				conversationActionBar.getTextMsgBox().setVisibility(View.VISIBLE);
			}
			else{
				conversationActionBar.getTextMsgBox().setVisibility(View.GONE);
			}
            ReplyUiUtil.handleReplyToMessage(savedInstanceState.getBundle(EXTRA_REPLIED_TO_BUNDLE));
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Acts only when focus returns while audio is incoming. The incoming status is then
		// refreshed because it may have changed while the window was unfocused.
		if(hasFocus && ConversationDetailAudioController.isAudioIncoming()) {
			if(Debug.ConversationDetail.logLevel<=2)
				logger.info("CDL> Window focus changed");
			updateIncomingMessageStatus(ConversationDetailAudioController.isAudioIncoming());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        int logLevel=Debug.ConversationDetail.logLevel;

		LocalBroadcastManager.getInstance(LanvodexApplication.getContext()).unregisterReceiver(conversationFeatureReceiver);
        if(!vmPathEnabled) {
            LocalBroadcastManager.getInstance(LanvodexApplication.getContext()).unregisterReceiver(uiUpdater);
        }
		// Passing false removes the conversation_loaded observer for this thread before the
		// reference is dropped.
		MessageBroker.registerObserverForNativeMessage(checkWhenConversationLoaded,
                "conversation_loaded", threadId, false);
       	checkWhenConversationLoaded=null;

		if (profileContentObserver != null) {
			getContentResolver().unregisterContentObserver(profileContentObserver);
		}

		if(adapter!=null) {
			adapter.notifyDataSetInvalidated();
            adapter.setAudioController(null);
			// Release the transcription status manager on a background thread.
			LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
				messageTranscriptionStatusMgr.destroy();
				messageTranscriptionStatusMgr = null;
			});
            adapter.setUIController(null);
		}
		if (tapToTalkForcedAlert != null) {
			try {
				tapToTalkForcedAlert.dismiss();
			} catch (Exception ignore) {
			}
		}

		// Stops any speech in progress, then releases the text-to-speech engine.
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		reinitActivityRunnable =null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        final int drawableResId = R.drawable.setting_icon_orange;
		getMenuInflater().inflate(R.menu.conversation_detail_menu, menu);
        MenuItem item = menu.findItem(R.id.chat_menu);
        // The overflow icon comes from the theme's overflow button style, with the orange settings
        // drawable as the fallback.
        item.setIcon(ActivityUtils.resolveStyleAttribute(this,
                R.attr.actionOverflowButtonStyle, android.R.attr.src, drawableResId));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SystemAudioManager systemAudioManager = SystemAudioManager.getInstance();
		int speakerMode = systemAudioManager.getConversationSpeakerOption();
		// Speaker options 0 to 3 each map to a themed icon. Any other value leaves the icon as it
		// is.
		switch (speakerMode) {
			case 0:
				lanvodexTheme.resolveAttribute(R.attr.chatdetailSpeakerAutoDetect, lanvodexAttrValue, true);
				menu.findItem(R.id.speaker_mode).setIcon(lanvodexAttrValue.resourceId);
				break;
			case 1:
				lanvodexTheme.resolveAttribute(R.attr.chatdetailSpeakerIconNormal, lanvodexAttrValue, true);
				menu.findItem(R.id.speaker_mode).setIcon(lanvodexAttrValue.resourceId);
				break;
			case 2:
				lanvodexTheme.resolveAttribute(R.attr.chatdetailSpeakerIconLoud, lanvodexAttrValue, true);
				menu.findItem(R.id.speaker_mode).setIcon(lanvodexAttrValue.resourceId);
				break;
			case 3:
				lanvodexTheme.resolveAttribute(R.attr.chatdetailSpeakerIconHeadphones, lanvodexAttrValue, true);
				menu.findItem(R.id.speaker_mode).setIcon(lanvodexAttrValue.resourceId);
				break;
		}


        // Share link visibility is decided only for group chats that are not private. It is shown
        // to admins, or to everyone when control is not limited to admins. For other chats the
        // item keeps its existing visibility.
        if (conv != null && !conv.isSingleLine() && !conv.isPrivate()) {
        	boolean isAdmin = conv.isAdministrator(userId);
        	boolean isControlAdminOnly = conv.isAdminControl();
        	final boolean b = isAdmin || !isControlAdminOnly;
        	menu.findItem(R.id.share_link).setVisible(b);
		}
		// While the view is dimmed, the speaker and chat menus are disabled so they cannot be
		// used.
		if (isViewDimmed) {
			menu.findItem(R.id.speaker_mode).setEnabled(false);
			menu.findItem(R.id.chat_menu).setEnabled(false);
		} else {
			menu.findItem(R.id.speaker_mode).setEnabled(true);
			menu.findItem(R.id.chat_menu).setEnabled(true);
		}
		final String threadId = getThreadId();
		final boolean isPrivate = Utils.isPrivateChat(threadId);
		final boolean aiHiddenForBusiness = LanvodexApplication.getInstance().getFeatureManager().isAiHiddenForBusiness();
		menu.findItem(R.id.bulk_ai_summary).setVisible(BulkAiSummaryGate.shouldShowMenu(isPrivate, aiHiddenForBusiness));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				logPredictiveBackState("BACK_EXIT:up");
				// Tells onPause that the exit marker has already been logged for this finish.
				backExitMarkerLogged=true;
				exitConversation();
				finish();
				return true;
			case R.id.share_link:
				shareLinkClick();
				return true;
			case R.id.speaker_mode:

				int logLevel=Debug.ConversationDetail.logLevel;
				// The speaker mode choice is only offered without headphones plugged in.
				if(!SystemAudioManager.getInstance().hasHeadphonesPlugged()) {
					new SpeakerModeDialogFragment().show(getSupportFragmentManager(), "speaker_mode_dialog");
				}
				return true;
			case R.id.chat_menu: {
				Intent in = new Intent(ConversationDetail.this, ConversationDetailMenuActivity.class);
				in.putExtra("thread_id", threadId);
				startActivityForResult(in, 6999);
				// This case and bulk_ai_summary break instead of returning, so
				// super.onOptionsItemSelected still runs for them.
				break;
			}
			case R.id.bulk_ai_summary:
				BulkChatSummaryEvents.trackButtonClickEvent(getThreadId());
				final boolean paid = LanvodexApplication.getInstance().getFeatureManager().isAiAccessAvailable();
				// Users without AI access are sent to the purchase screen. With access, the dialog
				// opens only when there is a network connection.
				if (!BulkAiSummaryGate.shouldOpenSummarizeDialog(paid)) {
					startActivity(new Intent(ConversationDetail.this, PurchaseProAiActivity.class));
				} else if (hasNetwork()) {
					bulkSummarizeViewModel.showBulkSummarizeDialog(ConversationDetail.this, getThreadId(),
								messageRes -> Snackbar.make(findViewById(R.id.cdl_action_bar_container), messageRes, Snackbar.LENGTH_SHORT).show())
							.show();
				} else {
					Snackbar.make(findViewById(R.id.cdl_action_bar_container), R.string.no_connectivity_try_again, Snackbar.LENGTH_SHORT)
							.show();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		if(uiController!=null) {
			uiController.clearContextMenuTracking();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	messageOperationsUIHelper.startMessageOperation(conv, item.getItemId());
		return true;
	}


	@Override
	public void onInteractionCompleted(final Bundle result) {
    	// The result may arrive off the UI thread, and every handler below touches views, so the
    	// work is posted to the UI thread.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (result.getInt("choice")) {
					case 9601: {
						handleShareMessage(result);
						break;
					}
					case 9602:
					case 9604:
					case 9607: {
						handleRevoxResultFromServer(result);
						break;
					}
					case 9603: {
						handleRecallResponse(result);
						break;
					}
					case 9605: {
						handleUnstarOfMessage(result);
						break;
					}
                    case 9609: {
						// A false replied_to_selected means the same message was tapped again, so
						// the reply is cleared. When the key is absent, the bundle is treated as a
						// new selection.
						if (result.containsKey("replied_to_selected") && !result.getBoolean("replied_to_selected", false)) {
							// Case of un-selecting the same message.
							handleReplyToMessage(null);
							break;
						}
						handleReplyToMessage(result);
                        break;
                    }

				}
			}
		});
	}

	public void setupReplyToClickListener(View cellView,final String replyToMessageId) {
		if(cellView==null || TextUtils.isEmpty(replyToMessageId))
			return;
		cellView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				MessageController messageController = MessageController.getInstance();
				int pos=messageController.getCursorPositionForMessageId(replyToMessageId);
				// A negative position means the replied-to message is not in the current cursor,
				// so the tap does nothing.
				if(pos>=0) {
					jumpToNext(pos);
					final View replyToParentLayout = getCellParentLayout(replyToMessageId, "replyToClicked");
					if(replyToParentLayout!=null) {
						// Fades the target cell from half opacity to full over 500 ms so the user
						// can see where the jump landed.
						Animation animation = new AlphaAnimation(0.5f, 1.0f);
						animation.setDuration(500L);
						replyToParentLayout.startAnimation(animation);
					}
				}
			}
		});
	}

    private void handleReplyToMessage(Bundle replyToBundle) {
        ReplyUiUtil.handleReplyToMessage(replyToBundle);
    }

    @Override
    public Bundle getReplyToBundle() {
        return ReplyUiUtil.getReplyToMessage();
    }

    @Override
    public void markMessageSuccessfullyRepliedWithAudio() {
        // hideReplyToUI sets this flag while keeping the reply bundle. Once the audio reply has
        // been sent, the reply is fully cancelled and the flag is reset.
        if(ReplyUiUtil.getMessageRepliedWithAudio()) {
            cancelReplyToUI();
            ReplyUiUtil.handleMessageRepliedWithAudio(false);
        }
    }

    @Override
	public void hideReplyToUI() {
    	ReplyUiUtil.handleMessageRepliedWithAudio(true);
		messageOperationsUIHelper.cancelReplyToUI();
		scrollToEndOfList();
	}
	@Override
	public void cancelReplyToUI() {
		ReplyUiUtil.handleReplyToMessage(null);
		messageOperationsUIHelper.cancelReplyToUI();
		scrollToEndOfList();
	}

	private void scrollToEndOfList() {
		if (listView != null && adapter != null) {
			int itemsCount = listView.getCount();
			if (itemsCount > 0) {
				listView.smoothScrollToPosition(itemsCount - 1);
				// ALWAYS_SCROLL keeps the list pinned to the bottom as new items arrive.
				listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			}
		}
	}

    private boolean isAtBottomOfList() {
        // An empty list counts as being at the bottom. With 10 rows, a last visible position of 9
        // returns true.
        if (listView != null && listView.getCount() != 0) {
            return listView.getLastVisiblePosition() >= listView.getCount() - 1;
        }
        return true;
    }

	private void handleShareMessage(Bundle result) {
		String messageId = conv.getSelectedMessageId();
		MessageHeader header = MessageController.getInstance().messageHeaderForMessageId(messageId);
		ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();
		String url = result.getString("url");
		conv.appendSharedUrls(messageId, url);

		// The share event is always tracked from the finally block. If building the properties
		// fails, it is sent with whatever was added before the failure.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("message_type", header.getType());
			String revoxId = MessageOperationsUIHelper.getRevoxMessageIDFromMessageHeader(header);
			String[] revoxRecipient = cursor.getRevoxRecipients(revoxId);
			jsonObject.put("favorite", messageOperationsUIHelper.isMessageFavorited(conv.getThreadId(), revoxRecipient));
		} catch (Exception ignore) {
		} finally {
			LanvodexApplication.getInstance().trackMixPanelEvent("/share", jsonObject);
		}
	}

	@UiThread
	private void handleUnstarOfMessage(Bundle result) {
		int result_code = result.getInt("result_code");
		if (adapter != null) {
			// Only result code 1010 refreshes the list. Any other code shows a failure toast, but
			// only when the adapter exists.
			if(result_code == 1010) {
				try {
					ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();
					// In a starred chat, the messages are queried again so the unstarred message
					// drops out of the list.
					if (Utils.isStarredChat(threadId)) {
						cursor = conv.requeryConversationMessages(1, true);
					}
					if (cursor != null) {
						// The adapter receives the result of cloneCursor rather than the cursor
						// held by MessageController.
						adapter.changeCursor(cursor.cloneCursor());
					}
					String messageId = conv.getSelectedMessageId();
					JSONObject mpEventProperties = MessageOperationsUIHelper.createMpPropertyJson(MessageController.getInstance().messageHeaderForMessageId(messageId), "chatScreen");
					LanvodexApplication.getInstance().trackMixPanelEvent("/unfavorite", mpEventProperties);
				} catch (Exception e) {
					String errorMessage = "Unable to un star the message. " + e.getMessage();
					logger.error(errorMessage);
					ErrorReporter.report(e);
				}
			}
			else
				Toast.makeText(ConversationDetail.this, "Unable to un star the message", Toast.LENGTH_SHORT).show();
		}
	}

}
