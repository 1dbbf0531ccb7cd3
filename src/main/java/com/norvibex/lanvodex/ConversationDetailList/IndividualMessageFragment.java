/*
 * Shows one message of a conversation on its own: it renders the message's cell through the
 * conversation cursor adapter and drives three AI sections in or under it, transcription,
 * summarization and translation, each with a progress state, result text, show more/less and
 * thumbs feedback. Requests arrive through a view model when the hosting activity enables that
 * path, or otherwise through local broadcasts and message broker observers registered in onStart
 * and removed in onStop. Results come back through view model streams or through three loaders
 * told apart by their IDs. Per-message status strings ("initiated", "completed", "failed") held by
 * status managers decide, when the screen opens, whether to show progress, a failure or stored
 * text. The shared messageHeader field is refreshed from the controller or storage by many paths
 * and supplies the text and the colour choices; onCreate must set the cursor, position and header
 * before onCreateView builds the cell.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.ThemeUtils;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.System.LanvodexLocalBroadcastManager;
import com.norvibex.lanvodex.UIHelpers.ExitOnDismissAlertDialog;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.feedback.FeedbackCacheManager;
import com.norvibex.lanvodex.Utils.feedback.FeedbackHelper;
import com.norvibex.lanvodex.billing.ProPlusAiUtil;
import com.norvibex.lanvodex.summarization.MessageSummarizationLoader;
import com.norvibex.lanvodex.summarization.MessageSummarizationStatusMgr;
import com.norvibex.lanvodex.summarization.MessageSummarizationStatusMgrInterface;
import com.norvibex.lanvodex.summarization.SummarizationResult;
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgr;
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgrInterface;
import com.norvibex.lanvodex.translate.MessageTranslationLoader;
import com.norvibex.lanvodex.translate.MessageTranslationStatusMgr;
import com.norvibex.lanvodex.translate.RealMessageTranslationStatusMgr;
import com.norvibex.lanvodex.translate.TranslationResult;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

import java.lang.ref.WeakReference;

import kotlin.Unit;

import org.apache.commons.lang3.StringUtils;

/**
 * The fragment is itself the loader callback for transcription and the broadcast receiver's event
 * listener. Summarization and translation use the separate callback objects declared near the end
 * of the class.
 */
public class IndividualMessageFragment extends LanvodexFragment implements LoaderManager.LoaderCallbacks<MessageTranscriptionLoader.TranscriptionResult>, IndividualMessageFragLocalBroadcastReceiver.EventListener {

    static final String TAG = "IndividualMessageFragment";
    static final RVLog logger = new RVLog(TAG);
    /**
     * The three loader IDs must differ so that LoaderManager keeps each loader apart. Restarting
     * or destroying one ID leaves the other two running.
     */
    private static final int MSG_TRANSCRIPTION_LOADER_ID = 933;
    private static final int MSG_SUMMARIZATION_LOADER_ID = 934;
    private static final int MSG_TRANSLATION_LOADER_ID = 935;
    /**
     * This receiver is static and so shared by every instance. onStart replaces its listener with
     * a weak reference to the fragment being started, so events reach the most recently started
     * fragment.
     */
    private static final IndividualMessageFragLocalBroadcastReceiver individualMessageFragLocalBroadcastReceiver = new IndividualMessageFragLocalBroadcastReceiver();
    @VisibleForTesting
    public static boolean printDummyLongMessage = true;
    String threadId;
    ConversationDetailCellUIController conversationDetailCellUIController;
    ConversationDetailListCursorAdapter mCursorAdapter;
    MessageHeader messageHeader;
    String messageId;
    View cellView;
    /**
     * The handler and runnable form the pending 30 second translation poll. Both are null when no
     * poll is pending, and cancelTranslationStatusCheck clears them together.
     */
    Handler translationStatusCheckHandler;
    Runnable translationStatusCheckRunnable;
    /**
     * These managers are filled in onCreate from their singletons. The transcription manager is
     * fetched again in onCreateView when the exception path in onCreate left it null.
     */
    @Nullable
    protected MessageTranslationStatusMgr messageTranslationStatusMgr;
    @Nullable
    protected MessageTranscriptionStatusMgrInterface messageTranscriptionStatusMgr;
    @Nullable
    protected MessageSummarizationStatusMgrInterface messageSummarizationStatusMgr;
    private Conversation mConv;
    private Cursor mChatCursor;
    private int messagePosition;
    /**
     * Each flag holds the current show more/less state of its section. The click listeners store
     * the value returned by toggleTextExpansion back into it.
     */
    private boolean isTranscriptionExpanded = false;
    private boolean isSummarizationExpanded = false;
    private boolean isTranslateExpanded = false;
    private ConstraintLayout transcriptionLayout;
    private TextView transcriptionTextView;
    private ImageView transcribeThumbsUpIcon;
    private ImageView transcribeThumbsDownIcon;
    private ImageView transcribeIconId;
    private TextView transcriptionShowMoreLess;
    private TextView transcriptionWarningTextView;
    private ProgressBar imfTranscribeProgressBar;
    private ProgressBar imfSummarizeProgressBar;
    private TextView summarizationTextView, summarizationShowMoreLess;
    private TextView summarizeWarningTextView;
    private ImageView summarizeThumbsUpIcon;
    private ImageView summarizeThumbsDownIcon;
    private ImageView summarizeIconId;
    private ConstraintLayout summarizationLayout;
    /**
     * Broker callbacks can arrive on any thread, so each update is posted to the UI thread. The
     * header is reloaded first so the section methods read fresh text. Only the three AI update
     * types redraw a section; "revox", "unstarred", "like" and "read_or_delivered" fall to the
     * default branch and only refresh the header.
     */
    private NativeMessageObserver msgChangeObserver = new NativeMessageObserver() {
        @Override
        public void handleMessage(final String type, final Object data) {
            // cellView is set only once onCreateView has added the message cell. Before that there
            // are no section views to update.
            if (cellView == null)
                return;

            LanvodexApplication.getInstance().runOnUiThread(() -> {
                // The posted task can run after the fragment is detached, and the colour helpers
                // call requireContext, which throws when the fragment is not attached.
                if (!isAdded())
                    return;

                // Reload the header so the AI sections show the latest state
                MessageHeader header = MessageController.getInstance().messageHeaderForMessageId(messageId);
                // A failed lookup keeps the previous header rather than clearing it, so the
                // sections still have text to draw.
                if (header != null) {
                    messageHeader = header;
                }

                switch (type) {
                    case "transcription_update":
                        showTranscriptionIfApplicable("completed_by_backend");
                        break;
                    case "summarization_update":
                        showSummarizationIfApplicable("completed_by_backend");
                        break;
                    case "translation_update":
                        showTranslationIfApplicable("completed_by_backend");
                        break;
                    default:
                        break;
                }
            });
        }
    };
    @Nullable
    private ConversationDetailCellUIController.AudioCellUIReceiver mAcReceiver;
    private AppCompatTextView translationShowMoreLess;
    private AppCompatTextView translationTextView;
    private ConstraintLayout translationLayout;
    private AppCompatTextView translationWarningTextView;
    private AppCompatImageView translateIconId;
    private AppCompatTextView translateLanguageTextView;
    private AppCompatImageView translateThumbsUpIcon;
    private AppCompatImageView translateThumbsDownIcon;
    private ProgressBar imfTranslateProgressBar;
    /**
     * This flag is written to the saved state under IS_EXPANDED and read back in onViewCreated.
     */
    private boolean isExpanded = false;
    private final String IS_EXPANDED = "is_expanded";

    @Nullable
    private MessageDetailViewModel viewModel;
    /**
     * Set only in onAttach. It stays false when the host is not a MessageDetailActivity, and then
     * broadcasts and loaders carry requests instead of the view model.
     */
    private boolean vmPathEnabled;

    public void refreshFragment() {
    }

    final void logError(Exception e) {
        ErrorReporter.report(e);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MessageDetailActivity) {
            MessageDetailActivity activity = (MessageDetailActivity) context;
            vmPathEnabled = activity.isVmPathEnabled();
            viewModel = activity.getViewModel();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            threadId = String.valueOf(arguments.getCharSequence("thread_id"));
            messageId = String.valueOf(arguments.getCharSequence("message_id"));

            try {
                mConv = ConversationController.getInstance().getConversationWithThreadId(threadId);
                // Enters the conversation when it is not yet in the conversing state, so the
                // detail screen has the same conversation state the list screen uses.
                if (!mConv.isConversing()) {
                    mConv.enterConversation();
                }
                ConversationDetailCursor conversationDetailCursor = MessageController.getInstance().getConversationDetailCursor();
                // Without the shared detail cursor there is no row to render, so the activity is
                // closed instead of showing an empty screen.
                if (conversationDetailCursor == null) {
                    requireActivity().finish();
                    return;
                }
                messagePosition = conversationDetailCursor.getCursorPositionForMessageId(messageId);

                // This fragment keeps the cursor returned by cloneCursor and closes it in
                // onDestroy. moveToPosition returns false for a position outside the cursor's
                // rows, and that also finishes the activity.
                mChatCursor = conversationDetailCursor.cloneCursor();
                if (mChatCursor == null || !mChatCursor.moveToPosition(messagePosition)) {
                    requireActivity().finish();
                    return;
                }

                // Retrieve messageHeader
                messageHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
                // Loading goes on after a null header so the status managers are still set; the
                // availability checks all return false for a null header.
                if (messageHeader == null) {
                    showErrorMessage();
                }
                messageTranscriptionStatusMgr = MessageTranscriptionStatusMgr.Companion.getInstance();
                messageSummarizationStatusMgr = MessageSummarizationStatusMgr.Companion.getInstance();
                messageTranslationStatusMgr = RealMessageTranslationStatusMgr.getInstance();
            } catch (Exception e) {
                String errorMessage = "Failed to load message and chat data due to exception: " + e.getMessage();
                Utils.handleException(logger, new Exception(errorMessage));
                showErrorMessage();
            }
        } else {
            // Without arguments there is no thread or message id to show.
            requireActivity().finish();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the general expansion flag is saved; the per-section flags start collapsed again
        // after recreation.
        outState.putBoolean(IS_EXPANDED, isExpanded);
    }

    @UiThread
    private void showErrorMessage() {
        if (getFragmentManager() != null) {
            try {
                new MessageLoadErrorDialog().show(getFragmentManager(), MessageLoadErrorDialog.TAG);
            } catch (Exception e) {
                logError(e);
                try {
                    Toast.makeText(LanvodexApplication.getContext(),
                            R.string.message_detail_message_load_error,
                            Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    logError(ex);
                }
            }
        } else {
            Toast.makeText(LanvodexApplication.getContext(),
                    R.string.message_detail_message_load_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    @SuppressLint("SyntheticAccessor")
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.indmessagefrag, container, false);
        setupTranscribe(view);
        setupSummarize(view);
        setupTranslate(view);
        // The adapter is built on this fragment's cursor and is used only to produce the single
        // cell view below.
        mCursorAdapter = new ConversationDetailListCursorAdapter(getActivity(), mChatCursor, threadId);
        if (messageTranscriptionStatusMgr == null)
            messageTranscriptionStatusMgr = MessageTranscriptionStatusMgr.Companion.getInstance();
        // The exception path in onCreate can leave mConv unset, so the conversation is looked up
        // again here.
        if (mConv == null)
            mConv = ConversationController.getInstance().getConversationWithThreadId(threadId);
        if (mConv != null) {
            conversationDetailCellUIController = new ConversationDetailCellUIController(mConv,
                    requireActivity(), mConv.getThreadId(), Utils.getMainHandler(), messageTranscriptionStatusMgr);

            // The bridge hands the controller this fragment's one cell view whenever it asks for
            // the view of a message.
            conversationDetailCellUIController.setCellUIBridge(new CellUIBridge());

            // An inner-class receiver of the controller. It is registered for UI update broadcasts
            // in onStart on the broadcast path, or fed audio events by bindViewModel on the view
            // model path.
            mAcReceiver = conversationDetailCellUIController.new AudioCellUIReceiver();

            mCursorAdapter.setUIController(conversationDetailCellUIController);

            mCursorAdapter.setAudioController(mConv.getAudioController());
        } else
            ErrorReporter.report(new Exception("Empty conversation"));

        // Add message cell view
        ViewGroup cellContainer = view.findViewById(R.id.imf_message_cell_container);
        // The cursor must sit on the message row before getView reads from it. If the move fails,
        // no cell is added, cellView stays null and broker updates are ignored.
        if (mChatCursor != null && mChatCursor.moveToPosition(messagePosition)) {
            cellView = mCursorAdapter.getView(messagePosition, null, cellContainer, true);
            cellContainer.addView(cellView);
            boolean isFromSelf = messageHeader != null && messageHeader.isFromSelf();
            setupTranscriptionUI(cellView);
            setupSummarizeUI(cellView);
            setupTranslateUI(cellView);
            // Translation feedback
            if (translateThumbsUpIcon != null && translateThumbsDownIcon != null) {
                FeedbackHelper.setupFeedbackUI(threadId, messageId, "translate", translateThumbsUpIcon, translateThumbsDownIcon, isFromSelf);
            }

            // Transcription feedback
            if (transcribeThumbsUpIcon != null && transcribeThumbsDownIcon != null) {
                FeedbackHelper.setupFeedbackUI(threadId, messageId, "transcribe", transcribeThumbsUpIcon, transcribeThumbsDownIcon, isFromSelf);
            }

            // Summarization feedback
            if (summarizeThumbsUpIcon != null && summarizeThumbsDownIcon != null) {
                FeedbackHelper.setupFeedbackUI(threadId, messageId, "summarize", summarizeThumbsUpIcon, summarizeThumbsDownIcon, isFromSelf);
            }
        }
        // When there is no transcription to show, the parent MessageDetailFragment is asked to
        // size this fragment for the plain message layout.
        if (!isTranscriptionAvailableForMessage()) {
            // Let the parent size the fragment for a message without transcription UI
            if (getParentFragment() != null) {
                ((MessageDetailFragment) getParentFragment()).setFragmentHeightForNonTranscriptionUI();
            }
        }
        return view;
    }

    /**
     * Binds the transcription views from the given view and, only when a transcription is
     * available, shows the section with the header's body collapsed to MAX_LINES_COLLAPSED lines
     * and wires the feedback buttons. It is called from onCreateView and again from
     * showTranscriptionIfApplicable, so the listeners are set again each time.
     */
    private void setupTranscriptionUI(View view) {
        transcriptionTextView = view.findViewById(R.id.transcribed_text_id);
        transcriptionShowMoreLess = view.findViewById(R.id.transcribed_show_more_id);
        transcriptionWarningTextView = view.findViewById(R.id.transcription_warning_text_id);
        transcriptionLayout = view.findViewById(R.id.transcription_cl_id);
        transcribeThumbsUpIcon = view.findViewById(R.id.transcribe_thumbs_up_icon);
        transcribeThumbsDownIcon = view.findViewById(R.id.transcribe_thumbs_down_icon);
        transcribeIconId = view.findViewById(R.id.transcribe_icon_id);

        imfTranscribeProgressBar = view.findViewById(R.id.imf_transcribe_progress);

        // Whether a transcription exists for this message
        boolean isTranscribed = isTranscriptionAvailableForMessage();
        // The show more/less listener is attached even when the section stays hidden, so it
        // already works once a transcription arrives later.
        if (transcriptionShowMoreLess != null) {
            transcriptionShowMoreLess.setOnClickListener((View v) -> isTranscriptionExpanded = toggleTextExpansion(transcriptionTextView,
                    transcriptionShowMoreLess, isTranscriptionExpanded, MAX_LINES_COLLAPSED, MAX_LINES_EXPANDED));
        }

        if (transcriptionLayout != null && isTranscribed) {
            transcriptionLayout.setVisibility(View.VISIBLE);
            if (transcriptionTextView != null && messageHeader != null) {
                transcriptionTextView.setText(messageHeader.getBody());
                transcriptionTextView.setMaxLines(MAX_LINES_COLLAPSED);
            }

            boolean isFromSelf = messageHeader != null && messageHeader.isFromSelf();

            // A thumbs up sends rating 5 through Utils and records the choice through
            // FeedbackHelper. The up icon becomes filled, black for outgoing messages in the light
            // theme and white otherwise. Both buttons are then disabled, so one vote is possible
            // for each setup of the view.
            transcribeThumbsUpIcon.setOnClickListener((v) -> {
                Utils.submitFeedback("transcribe", 5, "", messageId);
                FeedbackHelper.submitFeedback(threadId, messageId, "transcribe", true,
                        transcribeThumbsUpIcon, transcribeThumbsDownIcon, isFromSelf);

                // Set colors based on selection
                if (isFromSelf && !ThemeUtils.isDarkThemeSelected()) {
                    // For outgoing messages in light theme
                    transcribeThumbsUpIcon.setImageResource(R.drawable.thumbs_up_black_filled);
                    transcribeThumbsDownIcon.setImageResource(R.drawable.summarize_thumbs_down_black_icon);
                } else {
                    // For incoming messages or outgoing in dark theme
                    transcribeThumbsUpIcon.setImageResource(R.drawable.thumbs_up_white_filled);
                    transcribeThumbsDownIcon.setImageResource(R.drawable.summarize_thumbs_down_icon);
                }

                // Disable both buttons after selection
                transcribeThumbsUpIcon.setEnabled(false);
                transcribeThumbsDownIcon.setEnabled(false);
            });

            // A thumbs down sends rating 1 and fills the down icon instead, with the same black or
            // white choice. Both buttons are then disabled.
            transcribeThumbsDownIcon.setOnClickListener((v) -> {
                Utils.submitFeedback("transcribe", 1, "", messageId);
                FeedbackHelper.submitFeedback(threadId, messageId, "transcribe", false,
                        transcribeThumbsUpIcon, transcribeThumbsDownIcon, isFromSelf);

                // Set colors based on selection
                if (isFromSelf && !ThemeUtils.isDarkThemeSelected()) {
                    // For outgoing messages in light theme
                    transcribeThumbsUpIcon.setImageResource(R.drawable.summarize_thumbs_up_black_icon);
                    transcribeThumbsDownIcon.setImageResource(R.drawable.thumbs_down_black_filled);
                } else {
                    // For incoming messages or outgoing in dark theme
                    transcribeThumbsUpIcon.setImageResource(R.drawable.summarize_thumbs_up_icon);
                    transcribeThumbsDownIcon.setImageResource(R.drawable.thumbs_down_white_filled);
                }

                // Disable both buttons after selection
                transcribeThumbsUpIcon.setEnabled(false);
                transcribeThumbsDownIcon.setEnabled(false);
            });

            // The spinner tint and the label colours follow the message bubble: outgoing text
            // colour for own messages in the light theme, the default colour otherwise.
            ColorStateList colorStateList = ColorStateList.valueOf(getCurrentTextColor());
            if (imfTranscribeProgressBar != null)
                imfTranscribeProgressBar.setIndeterminateTintList(colorStateList);

            this.transcriptionShowMoreLess.setTextColor(getCurrentTextColor());
            transcriptionWarningTextView.setTextColor(getWarningTextColor());

        }
    }

    /**
     * The summary counterpart of setupTranscriptionUI. It shows the section only when
     * isSummarizationAvailableForMessage passes, so messageHeader is known to be non-null when its
     * summary text is read. It is called from onCreateView and again from
     * showSummarizationIfApplicable.
     */
    private void setupSummarizeUI(View view) {
        summarizationTextView = view.findViewById(R.id.summarize_text_id);
        summarizationShowMoreLess = view.findViewById(R.id.summarize_show_more_id);
        summarizeWarningTextView = view.findViewById(R.id.summarize_warning_text_id);
        summarizationLayout = view.findViewById(R.id.summarization_cl_id);

        summarizeThumbsUpIcon = view.findViewById(R.id.summarize_thumbs_up_icon);
        summarizeThumbsDownIcon = view.findViewById(R.id.summarize_thumbs_down_icon);
        summarizeIconId = view.findViewById(R.id.summarize_icon_id);
        imfSummarizeProgressBar = view.findViewById(R.id.imf_summarize_progress);
        if (summarizationLayout != null && isSummarizationAvailableForMessage()) {
            summarizationLayout.setVisibility(View.VISIBLE);
            summarizationTextView.setText(messageHeader.getSummarizedText());
            summarizationTextView.setMaxLines(MAX_LINES_COLLAPSED);
            if (summarizationShowMoreLess != null) {
                summarizationShowMoreLess.setOnClickListener(
                        (View v) -> isSummarizationExpanded = toggleTextExpansion(summarizationTextView,
                                summarizationShowMoreLess, isSummarizationExpanded,
                                MAX_LINES_COLLAPSED, MAX_LINES_EXPANDED)
                );
            }

            boolean isFromSelf = messageHeader != null && messageHeader.isFromSelf();

            // A thumbs up sends rating 5 under the "summarize" key and fills the up icon in black
            // for outgoing light-theme messages, white otherwise. Both buttons are then disabled.
            summarizeThumbsUpIcon.setOnClickListener((v) -> {
                Utils.submitFeedback("summarize", 5, "", messageId);
                FeedbackHelper.submitFeedback(threadId, messageId, "summarize", true,
                        summarizeThumbsUpIcon, summarizeThumbsDownIcon, isFromSelf);

                // Set colors based on selection
                if (isFromSelf && !ThemeUtils.isDarkThemeSelected()) {
                    // For outgoing messages in light theme
                    summarizeThumbsUpIcon.setImageResource(R.drawable.thumbs_up_black_filled);
                    summarizeThumbsDownIcon.setImageResource(R.drawable.summarize_thumbs_down_black_icon);
                } else {
                    // For incoming messages or outgoing in dark theme
                    summarizeThumbsUpIcon.setImageResource(R.drawable.thumbs_up_white_filled);
                    summarizeThumbsDownIcon.setImageResource(R.drawable.summarize_thumbs_down_icon);
                }

                // Disable both buttons after selection
                summarizeThumbsUpIcon.setEnabled(false);
                summarizeThumbsDownIcon.setEnabled(false);
            });

            // A thumbs down sends rating 1 under "summarize", fills the down icon and disables
            // both buttons.
            summarizeThumbsDownIcon.setOnClickListener((v) -> {
                Utils.submitFeedback("summarize", 1, "", messageId);
                FeedbackHelper.submitFeedback(threadId, messageId, "summarize", false,
                        summarizeThumbsUpIcon, summarizeThumbsDownIcon, isFromSelf);

                // Set colors based on selection
                if (isFromSelf && !ThemeUtils.isDarkThemeSelected()) {
                    // For outgoing messages in light theme
                    summarizeThumbsUpIcon.setImageResource(R.drawable.summarize_thumbs_up_black_icon);
                    summarizeThumbsDownIcon.setImageResource(R.drawable.thumbs_down_black_filled);
                } else {
                    // For incoming messages or outgoing in dark theme
                    summarizeThumbsUpIcon.setImageResource(R.drawable.summarize_thumbs_up_icon);
                    summarizeThumbsDownIcon.setImageResource(R.drawable.thumbs_down_white_filled);
                }

                // Disable both buttons after selection
                summarizeThumbsUpIcon.setEnabled(false);
                summarizeThumbsDownIcon.setEnabled(false);
            });

            ColorStateList colorStateList = ColorStateList.valueOf(getCurrentTextColor());
            if (imfSummarizeProgressBar != null)
                imfSummarizeProgressBar.setIndeterminateTintList(colorStateList);

            this.summarizationShowMoreLess.setTextColor(getCurrentTextColor());
            summarizeWarningTextView.setTextColor(getWarningTextColor());
        }
    }

    /**
     * Binds the translation views from the given view, then reads the header from persistent
     * storage on a background executor. The rest of the setup continues on the UI thread with that
     * header, or with the current one when storage returns null. Nothing else happens when the
     * cell has no translation layout.
     */
    private void setupTranslateUI(View view) {
        translationLayout = view.findViewById(R.id.translate_cl_id);
        translationWarningTextView = view.findViewById(R.id.translate_warning_text_id);
        translateIconId = view.findViewById(R.id.translate_icon_id);
        translateLanguageTextView = view.findViewById(R.id.translate_language_text_id);
        imfTranslateProgressBar = view.findViewById(R.id.imf_translate_progress);
        translationTextView = view.findViewById(R.id.translated_text_id);
        translateThumbsUpIcon = view.findViewById(R.id.translate_thumbs_up_icon);
        translateThumbsDownIcon = view.findViewById(R.id.translate_thumbs_down_icon);
        translationShowMoreLess = view.findViewById(R.id.translated_show_more_id);

        // If layout view is null, return early
        if (translationLayout == null) {
            return;
        }
        // Refresh messageHeader from storage before finishing the UI setup
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
            MessageHeader mh = MessageController.getInstance()
                    .messageHeaderForMessageIdFromPersistentStorage(messageId);
            LanvodexApplication.getInstance().runOnUiThread(() -> {
                if (mh != null) {
                    messageHeader = mh;
                }
                // Continue with UI setup on main thread
                setupTranslateUIAfterRefresh(view);
            });
        });
    }

    @UiThread
    private void setupTranslateUIAfterRefresh(View view) {

        // Translation is offered only to Pro Plus AI users; for everyone else the section is
        // hidden and no listeners are attached.
        if (!ProPlusAiUtil.isProPlusAiUser()) {
            if (translationLayout != null) {
                translationLayout.setVisibility(View.GONE);
            }
            return;
        }

        // Set up show more/less functionality for translation
        if (translationShowMoreLess != null) {
            translationShowMoreLess.setOnClickListener((View v) ->
                    isTranslateExpanded = toggleTextExpansion(translationTextView,
                            translationShowMoreLess, isTranslateExpanded,
                            MAX_LINES_COLLAPSED, MAX_LINES_EXPANDED));
        }

        // isFromSelf is read once here, so the feedback listeners keep the colour choice from the
        // time of setup even when messageHeader is replaced later.
        boolean isFromSelf = messageHeader != null && messageHeader.isFromSelf();

        // Set up thumbs up icon functionality
        translateThumbsUpIcon.setOnClickListener((v) -> {
            Utils.submitFeedback("translate", 5, "", messageId);
            FeedbackHelper.submitFeedback(threadId, messageId, "translate", true,
                    translateThumbsUpIcon, translateThumbsDownIcon, isFromSelf);

            // Set colors based on selection
            if (isFromSelf && !ThemeUtils.isDarkThemeSelected()) {
                // For outgoing messages in light theme
                translateThumbsUpIcon.setImageResource(R.drawable.thumbs_up_black_filled);
                translateThumbsDownIcon.setImageResource(R.drawable.summarize_thumbs_down_black_icon);
            } else {
                // For incoming messages or outgoing in dark theme
                translateThumbsUpIcon.setImageResource(R.drawable.thumbs_up_white_filled);
                translateThumbsDownIcon.setImageResource(R.drawable.summarize_thumbs_down_icon);
            }

            // Disable both buttons after selection
            translateThumbsUpIcon.setEnabled(false);
            translateThumbsDownIcon.setEnabled(false);
        });

        // Set up thumbs down icon functionality
        translateThumbsDownIcon.setOnClickListener((v) -> {
            Utils.submitFeedback("translate", 1, "", messageId);
            FeedbackHelper.submitFeedback(threadId, messageId, "translate", false,
                    translateThumbsUpIcon, translateThumbsDownIcon, isFromSelf);

            // Set colors based on selection
            if (isFromSelf && !ThemeUtils.isDarkThemeSelected()) {
                // For outgoing messages in light theme
                translateThumbsUpIcon.setImageResource(R.drawable.summarize_thumbs_up_black_icon);
                translateThumbsDownIcon.setImageResource(R.drawable.thumbs_down_black_filled);
            } else {
                // For incoming messages or outgoing in dark theme
                translateThumbsUpIcon.setImageResource(R.drawable.summarize_thumbs_up_icon);
                translateThumbsDownIcon.setImageResource(R.drawable.thumbs_down_white_filled);
            }

            // Disable both buttons after selection
            translateThumbsUpIcon.setEnabled(false);
            translateThumbsDownIcon.setEnabled(false);
        });

        // No translated text yet: show the layout only if a translation was initiated
        if (!isTranslationAvailableForMessage() && messageHeader != null) {
            boolean hasTranslation = messageHeader.isTranslationInitiated();

            // The section is made visible and then hidden again when no translation was initiated,
            // so it ends up visible only for an initiated translation that has no text yet.
            translationLayout.setVisibility(View.VISIBLE);

            if (!hasTranslation) {
                translationLayout.setVisibility(View.GONE);
            }

            // The warning label notes that the translation is visible only to this user; it is
            // tinted with the bubble's warning colour below.
            translationWarningTextView.setText(R.string.translation_only_you_can_see);

            // Set translation text from messageHeader
            String translationText = messageHeader.getTranslateText();
            translationTextView.setText(translationText);
            translationTextView.setMaxLines(MAX_LINES_COLLAPSED);

            // Apply color based on message type
            ColorStateList colorStateList = ColorStateList.valueOf(getCurrentTextColor());
            if (imfTranslateProgressBar != null) {
                imfTranslateProgressBar.setIndeterminateTintList(colorStateList);
            }
            translationShowMoreLess.setTextColor(getCurrentTextColor());
            translationWarningTextView.setTextColor(getWarningTextColor());
        }
    }

    /**
     * Flips one section between collapsed and expanded and returns the new state for the caller to
     * store. Example: called with isExpanded false, it sets maxLines to Integer.MAX_VALUE, changes
     * the label to show_less and returns true; the next click sets 3 lines, show_more and returns
     * false. A missing view is reported and false (collapsed) is returned.
     */
    private boolean toggleTextExpansion(TextView textView, TextView buttonView, boolean isExpanded,
                                        int collapsedLines, int expandedLines) {
        if (buttonView == null || textView == null) {
            Utils.handleException(logger, new Exception("View is null"));
            return false;
        }
        buttonView.setTextColor(getCurrentTextColor());
        if (isExpanded) {
            // When expanded, clicking will collapse
            textView.setMaxLines(collapsedLines);
            buttonView.setText(R.string.show_more);
        } else {
            // When collapsed, clicking will expand
            textView.setMaxLines(expandedLines);
            buttonView.setText(R.string.show_less);
        }
        return !isExpanded;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        updateTranscriptionStateUI(bundle);
        updateSummarizationStateUI(bundle);
        updateTranslateStateUI(bundle);
    }

    /**
     * A start_translation flag starts a request at once. Otherwise the saved status is checked
     * only when translated text already exists. The check runs in the background on the activity's
     * status manager through a weak reference, so a finishing or collected activity simply skips
     * it.
     */
    private void updateTranslateStateUI(Bundle bundle) {
        if (messageHeader == null) return;

        // Check if translation should be started
        if (bundle != null && bundle.getBoolean("start_translation", false)) {
            updateTranslationState(R.string.translation_initiated, true);
            return;
        }

        // Only proceed if translation is available for this message
        if (!isTranslationAvailableForMessage()) {
            return;
        }

        // Get weak reference to the activity to prevent memory leaks
        final WeakReference<MessageDetailActivity> activityRef =
                new WeakReference<>((MessageDetailActivity) requireActivity());

        // Check the status in the background
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
            try {
                // Check if activity is still valid
                MessageDetailActivity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // Get translation status
                final String status = activity.messageTranslationStatusMgr.getStatus(messageId);

                // Update UI on main thread
                LanvodexApplication.getInstance().runOnUiThread(() -> {
                    try {
                        if (status != null) {
                            // Maps the stored status to the UI: "completed" shows the header's
                            // translated text, "failed" shows the failure, and "initiated" shows
                            // progress. A null or any other status leaves the section as setup
                            // left it.
                            if (status.equals("completed")) {
                                showTranslationResults(messageHeader.getTranslateText(), TranslationResult.SUCCESS, "previously_completed");
                            } else if (status.equals("failed")) {
                                updateTranslationStateUI(R.string.translation_failed, false);
                            } else if (status.equals("initiated")) {
                                updateTranslationStateUI(R.string.translation_initiated, true);
                            }
                        }
                    } catch (Exception e) {
                        logError(e);
                    }
                });
            } catch (Exception e) {
                logError(e);
            }
        });
    }

    /**
     * Three cases: a start request with an empty body starts transcription; a start request with a
     * body already present shows that text; without a start request, the saved status is checked
     * only when a transcription is available.
     */
    private void updateTranscriptionStateUI(Bundle bundle) {
        boolean startTranscription = bundle != null && bundle.getBoolean("start_transcription", false);
        if (startTranscription && messageHeader != null && messageHeader.getBody().isEmpty()) {
            updateTranscriptionState(R.string.transcription_initiated, true);
            return;
        }

        if (startTranscription && messageHeader != null && !messageHeader.getBody().isEmpty()) {
            showTranscriptionIfApplicable("previously_completed");
            return;
        }

        if (isTranscriptionAvailableForMessage()) {
            // Get weak reference to the activity
            final WeakReference<MessageDetailActivity> activityRef =
                    new WeakReference<>((MessageDetailActivity) requireActivity());

            // Execute status check in background
            LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
                try {
                    // Check if activity is still valid
                    MessageDetailActivity activity = activityRef.get();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    // Get status
                    final String status = activity.messageTranscriptionStatusMgr.getStatus(messageId);

                    // Update UI on main thread
                    LanvodexApplication.getInstance().runOnUiThread(() -> {
                        try {
                            // Unlike translation, a null status still tries to show the stored
                            // transcription, under the source "unknown".
                            if (status == null)
                                showTranscriptionIfApplicable("unknown");
                            else if (status.equals("completed")) {
                                showTranscriptionIfApplicable("previously_completed");
                            } else if (status.equals("failed")) {
                                updateTranscriptionStateUI(R.string.transcription_failed, false);
                            } else if (status.equals("initiated")) {
                                updateTranscriptionStateUI(R.string.transcription_initiated, true);
                            }
                        } catch (Exception e) {
                            logError(e);
                        }
                    });
                } catch (Exception e) {
                    logError(e);
                }
            });
        }

    }

    /**
     * Clears the saved summarization status for the current message and, blocking, its cached
     * "summarize" feedback. Any exception is logged, including the one thrown when messageHeader
     * is null.
     */
    private void clearPreviousState() {
        try {
            MessageSummarizationStatusMgrInterface statusManager =
                    ((MessageDetailActivity) requireActivity()).messageSummarizationStatusMgr;
            statusManager.removeStatus(messageHeader.getMessageId());
            FeedbackCacheManager.Companion.getInstance().clearFeedbackBlocking(messageHeader.getThreadId(), messageHeader.getMessageId(),
                    "summarize");
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Same pattern as transcription: a start_summarization flag with a header starts a request;
     * otherwise the saved status is read in the background when a summary already exists.
     */
    private void updateSummarizationStateUI(Bundle bundle) {
        // Check if we should start summarization from bundle
        if (bundle != null && bundle.getBoolean("start_summarization", false)
                && messageHeader != null) {
            updateSummarizationState(R.string.summarization_initiated, true);
            return;
        }

        // Only proceed if summarization is available for this message
        if (isSummarizationAvailableForMessage()) {
            // Get weak reference to the activity
            final WeakReference<MessageDetailActivity> activityRef =
                    new WeakReference<>((MessageDetailActivity) requireActivity());

            // Execute status check in background
            LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
                try {
                    // Check if activity is still valid
                    MessageDetailActivity activity = activityRef.get();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    // Get status
                    final String status = activity.messageSummarizationStatusMgr.getStatus(messageId);

                    // Update UI on main thread
                    LanvodexApplication.getInstance().runOnUiThread(() -> {
                        try {
                            // A null status still shows the stored summary when one exists;
                            // "completed" shows the header's summary text directly.
                            if (status == null)
                                showSummarizationIfApplicable("unknown");
                            else if (status.equals("completed")) {
                                showSummarizationResults(messageHeader.getSummarizedText(), SummarizationResult.SUMMARIZATION_SUCCEEDED, "previously_completed");
                            } else if (status.equals("failed")) {
                                updateSummarizationStateUI(R.string.summarization_failed, false);
                            } else if (status.equals("initiated")) {
                                updateSummarizationStateUI(R.string.summarization_initiated, true);
                            }
                        } catch (Exception e) {
                            logError(e);
                        }
                    });
                } catch (Exception e) {
                    logError(e);
                }
            });
        }
    }

    /**
     * True only for a Pro user, an audio message and a summary that is not blank. Example: a
     * summary of "   " trims to empty and gives false.
     */
    final boolean isSummarizationAvailableForMessage() {
        if (messageHeader == null) return false;

        boolean isLanvodexPro = LanvodexApplication.getInstance().isLanvodexPro();
        String summarizedText = messageHeader.getSummarizedText();
        boolean isSummarized = summarizedText != null ? StringUtils.isNotEmpty(summarizedText.trim()) : false;
        boolean audioContent = messageHeader.getType().equals(MessageHeader.CONTENT_TYPES.AUDIO);

        return isLanvodexPro && audioContent && isSummarized;
    }

    /**
     * True only for a Pro Plus AI user whose message is translatable and already has non-blank
     * translated text; a translation that is only initiated gives false.
     */
    private boolean isTranslationAvailableForMessage() {
        if (messageHeader == null) return false;
        if (!ProPlusAiUtil.isProPlusAiUser()) return false;
        String translationText = messageHeader.getTranslateText();
        boolean isTranslated = translationText != null ? StringUtils.isNotEmpty(translationText.trim()) : false;

        // Translatable message that already has translated text
        return TranslationUtils.isTranslatable(messageHeader) && isTranslated;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            isExpanded = savedInstanceState.getBoolean(IS_EXPANDED);
        }

        if (vmPathEnabled && viewModel != null) {
            bindViewModel();
        }
    }

    /**
     * Binds every view model stream to this fragment's lifecycle through VmStateBinder. The start
     * requests call the same receivers the broadcasts would, with matching actions, so both paths
     * share one start code path. Detail events are fed into msgChangeObserver as if the broker had
     * sent them.
     */
    private void bindViewModel() {
        VmStateBinder.bind(this, viewModel.getDetailEvents(), event -> {
            applyDetailEvent(event);
        });
        VmStateBinder.bind(this, viewModel.getAudioUiEvents(), event -> {
            if (mAcReceiver != null) {
                mAcReceiver.onReceive(LanvodexApplication.getContext(), event.getIntent());
            }
        });
        VmStateBinder.bind(this, viewModel.getStartTranscriptionRequests(), unit -> {
            transcriptionReceiver.onReceive(requireContext(), new Intent("start_transcription"));
        });
        VmStateBinder.bind(this, viewModel.getStartSummarizationRequests(), unit -> {
            summarizationReceiver.onReceive(requireContext(), new Intent("start_summarization"));
        });
        VmStateBinder.bind(this, viewModel.getStartTranslationRequests(), unit -> {
            translationReceiver.onReceive(requireContext(), new Intent("start_translation"));
        });
        VmStateBinder.bind(this, viewModel.getNewMessageOrderedEvents(), event -> {
            onNewEventReceived(event);
        });
        VmStateBinder.bind(this, viewModel.getTranscriptionResults(), result -> {
            applyTranscriptionResult(result);
        });
        VmStateBinder.bind(this, viewModel.getSummarizationResults(), result -> {
            applySummarizationResult(result);
        });
        VmStateBinder.bind(this, viewModel.getTranslationResults(), result -> {
            applyTranslationResult(result);
        });
    }

    /**
     * onDestroy sets msgChangeObserver to null, so events arriving afterwards are dropped here.
     * Each event type is handed on under the same type string the broker uses.
     */
    private void applyDetailEvent(@NonNull MessageDetailEvent event) {
        if (msgChangeObserver == null) return;
        if (event instanceof MessageDetailEvent.Revox) {
            msgChangeObserver.handleMessage("revox",
                    ((MessageDetailEvent.Revox) event).getHeader());
        } else if (event instanceof MessageDetailEvent.Unstarred) {
            msgChangeObserver.handleMessage("unstarred",
                    ((MessageDetailEvent.Unstarred) event).getHeader());
        } else if (event instanceof MessageDetailEvent.Like) {
            msgChangeObserver.handleMessage("like", null);
        } else if (event instanceof MessageDetailEvent.TranscriptionUpdate) {
            msgChangeObserver.handleMessage("transcription_update",
                    ((MessageDetailEvent.TranscriptionUpdate) event).getValues());
        } else if (event instanceof MessageDetailEvent.SummarizationUpdate) {
            msgChangeObserver.handleMessage("summarization_update",
                    ((MessageDetailEvent.SummarizationUpdate) event).getValues());
        } else if (event instanceof MessageDetailEvent.TranslationUpdate) {
            msgChangeObserver.handleMessage("translation_update",
                    ((MessageDetailEvent.TranslationUpdate) event).getValues());
        } else if (event instanceof MessageDetailEvent.ReadOrDelivered) {
            msgChangeObserver.handleMessage("read_or_delivered",
                    ((MessageDetailEvent.ReadOrDelivered) event).getValues());
        }
    }

    /**
     * Only final transcription codes redraw the section; any other status code leaves the current
     * progress state showing.
     */
    private void applyTranscriptionResult(AiOperationResult result) {
        try {
            if (result.getStatusCode() == BrokerMessageDetailRepository.TRANSCRIPTION_FAILED
                    || result.getStatusCode() == BrokerMessageDetailRepository.TRANSCRIPTION_SUCCEEDED) {
                showTranscriptionResults(result.getBody(), result.getStatusCode(),
                        result.getStatusCodeSubString());
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * A failed result shows the failure text; every other code, in-progress included, is shown as
     * result text.
     */
    private void applySummarizationResult(SummarizationResult result) {
        try {
            if (result.getStatusCode() == SummarizationResult.SUMMARIZATION_FAILED) {
                updateSummarizationStateUI(R.string.summarization_failed, false);
            } else {
                showSummarizationResults(result.getBody(), result.getStatusCode(),
                        result.getStatusCodeSubString());
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Mirrors the translation loader's onLoadFinished. A non-null result cancels the pending poll
     * and is shown unless it is still in progress. A null result falls back on the status manager:
     * "failed", no network, or an unknown status shows failure; "initiated" shows failure once
     * timed out, or otherwise polls again after 30 seconds.
     */
    private void applyTranslationResult(@Nullable TranslationResult result) {
        try {
            if (result != null) {
                cancelTranslationStatusCheck();
                messageTranslationStatusMgr.getStatus(messageId);

                if (result.getStatusCode() == TranslationResult.FAILED) {
                    updateTranslationStateUI(R.string.translation_failed, false);
                } else if (result.getStatusCode() == TranslationResult.IN_PROGRESS) {
                    // Skipped - no changes
                } else {
                    showTranslationResults(result.getBody(), result.getStatusCode(), result.getStatusCodeSubString());
                }
                return;
            }

            String status = messageTranslationStatusMgr.getStatus(messageId);
            boolean timeout = messageTranslationStatusMgr.hasRequestTimedOut(messageId);
            boolean hasNetwork = Utils.hasNetwork();

            if (status != null && status.equals("failed")) {
                cancelTranslationStatusCheck();
                updateTranslationStateUI(R.string.translation_failed, false);
            } else if (!hasNetwork) {
                cancelTranslationStatusCheck();
                updateTranslationStateUI(R.string.translation_failed, false);
            } else if (status != null && status.equals("initiated")) {
                if (timeout) {
                    updateTranslationStateUI(R.string.translation_failed, false);
                } else {
                    scheduleTranslationStatusCheck();
                }
            } else {
                cancelTranslationStatusCheck();
                updateTranslationStateUI(R.string.translation_failed, false);
            }
        } catch (Exception e) {
            // Any exception also ends in the failure state, so the spinner does not stay up.
            logError(e);
            updateTranslationStateUI(R.string.translation_failed, false);
        }
    }

    /**
     * The collapsed limit is also the threshold canTextFit uses to decide whether show more is
     * needed; Integer.MAX_VALUE stands for no line limit.
     */
    private final int MAX_LINES_COLLAPSED = 3;
    private final int MAX_LINES_EXPANDED = Integer.MAX_VALUE;

    public boolean canTextFit(@NonNull String text, @NonNull TextView textView, int maxLines) {
        try {
            Paint paint = textView.getPaint();
            int textViewWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();

            String[] lines = text.split("\n");
            int totalLines = 0;
            for (String line : lines) {
                // An empty or whitespace-only paragraph still takes up one line of height.
                if (line.trim().isEmpty()) {
                    totalLines++;
                    continue;
                }
                String[] words = line.split("\\s+");
                float lineWidth = 0;
                int lineCount = 1;
                for (String word : words) {
                    float wordWidth = paint.measureText(word + " ");
                    lineWidth += wordWidth;
                    // On overflow the current word starts the next line, so its width becomes the
                    // new running width.
                    if (lineWidth > textViewWidth) {
                        lineCount++;
                        lineWidth = wordWidth;
                    }
                }
                totalLines += lineCount;
                if (totalLines > maxLines) {
                    return false;
                }
            }
            return totalLines <= maxLines;
        } catch (Exception e) {
            logError(e);
            return false;
        }
    }

    // Helper method to set up transcribe elements
    @UiThread
    private void setupTranscribe(@NonNull View view) {
        transcriptionLayout = view.findViewById(R.id.transcription_cl_id);
        transcriptionTextView = view.findViewById(R.id.transcribed_text_id);
        transcribeThumbsUpIcon = view.findViewById(R.id.transcribe_thumbs_up_icon);
        transcribeThumbsDownIcon = view.findViewById(R.id.transcribe_thumbs_down_icon);
        transcribeIconId = view.findViewById(R.id.transcribe_icon_id);
        transcriptionShowMoreLess = view.findViewById(R.id.transcribed_show_more_id);
        transcriptionWarningTextView = view.findViewById(R.id.transcription_warning_text_id);
        imfTranscribeProgressBar = view.findViewById(R.id.imf_transcribe_progress);
    }

    // Helper method to set up summarize elements
    @UiThread
    private void setupSummarize(@NonNull View view) {
        summarizationLayout = view.findViewById(R.id.summarization_cl_id);
        summarizationTextView = view.findViewById(R.id.summarize_text_id);
        summarizeThumbsUpIcon = view.findViewById(R.id.summarize_thumbs_up_icon);
        summarizeThumbsDownIcon = view.findViewById(R.id.summarize_thumbs_down_icon);
        summarizeWarningTextView = view.findViewById(R.id.summarize_warning_text_id);
        summarizeIconId = view.findViewById(R.id.summarize_icon_id);
        summarizationShowMoreLess = view.findViewById(R.id.summarize_show_more_id);
        imfSummarizeProgressBar = view.findViewById(R.id.imf_summarize_progress);
    }

    // Helper method to set up translate elements
    @UiThread
    private void setupTranslate(@NonNull View view) {
        translationLayout = view.findViewById(R.id.translate_cl_id);
        translationWarningTextView = view.findViewById(R.id.translate_warning_text_id);
        translateIconId = view.findViewById(R.id.translate_icon_id);
        imfTranslateProgressBar = view.findViewById(R.id.imf_translate_progress);
        translationTextView = view.findViewById(R.id.translated_text_id);
        translateThumbsUpIcon = view.findViewById(R.id.translate_thumbs_up_icon);
        translateThumbsDownIcon = view.findViewById(R.id.translate_thumbs_down_icon);
        translationShowMoreLess = view.findViewById(R.id.translated_show_more_id);

    }

    @UiThread
    private void updateSummarizationState(int stringRes, boolean showProgressBar) {
        updateSummarizationStateUI(stringRes, showProgressBar);
        if (vmPathEnabled && viewModel != null) {
            viewModel.summarize(threadId, messageSummarizationStatusMgr);
        } else {
            Bundle bundle = new Bundle();
            getLoaderManager().restartLoader(MSG_SUMMARIZATION_LOADER_ID,
                    bundle, summarizationLoaderCallbacks).forceLoad();
        }


    }

    @UiThread
    private void updateTranslationState(final int stringRes, final boolean showProgressBar) {
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
            final MessageHeader mh = MessageController.getInstance()
                    .messageHeaderForMessageIdFromPersistentStorage(messageId);
            LanvodexApplication.getInstance().runOnUiThread(() -> {
                if (isAdded()) {
                    MessageHeader messageHeaderToUse = mh;
                    if (messageHeaderToUse == null) {
                        messageHeaderToUse = this.messageHeader;
                    } else {
                        this.messageHeader = mh;
                    }
                    continueUpdateTranslationState(stringRes, showProgressBar, messageHeaderToUse);
                }
            });
        });
    }

    @UiThread
    private void continueUpdateTranslationState(final int stringRes, final boolean showProgressBar, final MessageHeader messageHeaderToUse) {
        if (!isAdded()) {
            return;
        }

        if (messageHeaderToUse != null && messageHeaderToUse.isTranslationCompleted()) {
            String translationText = messageHeaderToUse.getTranslateText();
            String translationLanguage = messageHeaderToUse.getTranslationLanguage();

            if (translationText != null && !translationText.trim().isEmpty() &&
                    translationLanguage != null && !translationLanguage.isEmpty()) {

                String currentLanguageCode = Utils.getTranslationLanguage(LanvodexApplication.getContext());
                String currentLanguageTag = convertLanguageDisplayNameToCode(currentLanguageCode);

                if (translationLanguage.equals(currentLanguageTag)) {
                    showTranslationResults(translationText, TranslationResult.SUCCESS, "");
                    return;
                }
            }
        }

        String status = messageTranslationStatusMgr.getStatus(messageId);
        boolean hasNetwork = Utils.hasNetwork();
        boolean timeout = messageTranslationStatusMgr.hasRequestTimedOut(messageId);

        // A "completed" status while the in-memory header has no matching translation triggers a
        // second read, with messageHeaderForMessageId(messageId, true), in the background before a
        // new request is sent.
        if (status != null && status.equals("completed")) {
            LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
                final MessageHeader freshMessageHeader = MessageController.getInstance()
                        .messageHeaderForMessageId(messageId, true);

                LanvodexApplication.getInstance().runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }

                    if (freshMessageHeader != null && freshMessageHeader.isTranslationCompleted()) {
                        String freshTranslationText = freshMessageHeader.getTranslateText();
                        String freshTranslationLanguage = freshMessageHeader.getTranslationLanguage();

                        if (freshTranslationText != null && !freshTranslationText.trim().isEmpty() &&
                                freshTranslationLanguage != null && !freshTranslationLanguage.isEmpty()) {

                            String currentLanguageCode = Utils.getTranslationLanguage(LanvodexApplication.getContext());
                            String currentLanguageTag = convertLanguageDisplayNameToCode(currentLanguageCode);

                            // A fresh header in the current language replaces messageHeader so
                            // that later colour and badge lookups use it.
                            if (freshTranslationLanguage.equals(currentLanguageTag)) {
                                this.messageHeader = freshMessageHeader;
                                showTranslationResults(freshTranslationText, TranslationResult.SUCCESS, "");
                                return;
                            }
                        }
                    }

                    // The fresh header did not settle it, so the values captured before the
                    // background read are used to decide on a new request.
                    continueUpdateTranslationStateAfterDbCheck(stringRes, showProgressBar, status, hasNetwork, timeout);
                });
            });
            return;
        }

        continueUpdateTranslationStateAfterDbCheck(stringRes, showProgressBar, status, hasNetwork, timeout);
    }

    @UiThread
    private void continueUpdateTranslationStateAfterDbCheck(final int stringRes, final boolean showProgressBar, String status, boolean hasNetwork, boolean timeout) {
        if (!isAdded()) {
            return;
        }

        if (status != null) {
            if (status.equals("failed")) {
                messageTranslationStatusMgr.removeStatus(messageId);
            } else if (status.equals("initiated")) {
                if (timeout) {
                    messageTranslationStatusMgr.removeStatus(messageId);
                } else if (!hasNetwork) {
                    messageTranslationStatusMgr.removeStatus(messageId);
                }
            }
        }

        updateTranslationStateUI(stringRes, showProgressBar);

        if (vmPathEnabled && viewModel != null) {
            viewModel.translate(threadId, messageTranslationStatusMgr);
        } else {
            getLoaderManager().restartLoader(MSG_TRANSLATION_LOADER_ID, null, translationLoaderCallbacks).forceLoad();
        }
    }

    /**
     * Maps a display name to a code through two string arrays that line up by index, so the name
     * at index i gives the code at index i. A name not in the list, a codes array shorter than
     * that index, or a detached fragment, which cannot read resources, all give "en-US".
     */
    private String convertLanguageDisplayNameToCode(String displayName) {
        if (!isAdded()) {
            return "en-US";
        }

        String[] languageOptions = getResources().getStringArray(R.array.translation_options_title);
        String[] languageCodes = getResources().getStringArray(R.array.translation_options_codes);

        int index = -1;
        for (int i = 0; i < languageOptions.length; i++) {
            if (languageOptions[i].equals(displayName)) {
                index = i;
                break;
            }
        }

        if (index >= 0 && index < languageCodes.length) {
            return languageCodes[index];
        }

        return "en-US";
    }

    /**
     * True when the header's translation language differs from the code of the currently chosen
     * language. A header with no language is never stale.
     */
    final boolean isStaleTranslationLanguage(@NonNull MessageHeader messageHeader) {
        String messageTranslationLanguage = messageHeader.getTranslationLanguage();
        if (!StringUtils.isNotEmpty(messageTranslationLanguage)) {
            return false;
        }
        String currentLanguageCode = Utils.getTranslationLanguage(LanvodexApplication.getContext());
        String currentLanguageTag = convertLanguageDisplayNameToCode(currentLanguageCode);
        return !messageTranslationLanguage.equals(currentLanguageTag);
    }

    /**
     * Cancels any earlier poll so that at most one is pending. After 30000 ms on the main looper
     * it restarts the translation loader, whose onLoadFinished may schedule the next poll, but
     * only while the fragment is still attached.
     */
    private void scheduleTranslationStatusCheck() {
        cancelTranslationStatusCheck();

        translationStatusCheckHandler = new Handler(Looper.getMainLooper());
        translationStatusCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                // Ask the loader for the translation status again
                getLoaderManager().restartLoader(MSG_TRANSLATION_LOADER_ID, null, translationLoaderCallbacks).forceLoad();
            }
        };

        translationStatusCheckHandler.postDelayed(translationStatusCheckRunnable, 30000L);
    }

    /**
     * Removes the posted runnable and clears both fields, so the next schedule starts clean;
     * nothing happens when no poll is pending.
     */
    private void cancelTranslationStatusCheck() {
        if (translationStatusCheckHandler != null && translationStatusCheckRunnable != null) {
            translationStatusCheckHandler.removeCallbacks(translationStatusCheckRunnable);
            translationStatusCheckHandler = null;
            translationStatusCheckRunnable = null;
        }
    }

    /**
     * Draws the translation status line. Non Pro Plus users get a hidden section. The section is
     * changed only when its layout, text and progress views all exist. With a spinner, the icon,
     * language badge, thumbs, show more and warning are hidden; without one, the spinner and badge
     * are hidden and the thumbs, show more and warning are shown.
     */
    final void updateTranslationStateUI(int stringRes, boolean showProgressBar) {
        if (!ProPlusAiUtil.isProPlusAiUser()) {
            if (translationLayout != null) {
                translationLayout.setVisibility(View.GONE);
            }
            return;
        }

        if (translationLayout != null && translationTextView != null && imfTranslateProgressBar != null) {
            translationLayout.setVisibility(View.VISIBLE);
            translationTextView.setVisibility(View.VISIBLE);
            translationTextView.setText(stringRes);
            translationTextView.setTextColor(getCurrentTextColor());

            if (showProgressBar) {
                imfTranslateProgressBar.setVisibility(View.VISIBLE);
                ColorStateList colorStateList = ColorStateList.valueOf(getCurrentTextColor());
                imfTranslateProgressBar.setIndeterminateTintList(colorStateList);

                if (translateIconId != null) {
                    translateIconId.setVisibility(View.GONE);
                }
                if (translateLanguageTextView != null) {
                    translateLanguageTextView.setVisibility(View.GONE);
                }
                if (translateThumbsUpIcon != null) {
                    translateThumbsUpIcon.setVisibility(View.GONE);
                }
                if (translateThumbsDownIcon != null) {
                    translateThumbsDownIcon.setVisibility(View.GONE);
                }
                if (translationShowMoreLess != null) {
                    translationShowMoreLess.setVisibility(View.GONE);
                }
                if (translationWarningTextView != null) {
                    translationWarningTextView.setVisibility(View.GONE);
                }
            } else {
                imfTranslateProgressBar.setVisibility(View.GONE);
                if (translateLanguageTextView != null) {
                    // Language text will be set in showTranslationResults
                    translateLanguageTextView.setVisibility(View.GONE);
                }

                if (translateThumbsUpIcon != null) {
                    translateThumbsUpIcon.setVisibility(View.VISIBLE);
                }
                if (translateThumbsDownIcon != null) {
                    translateThumbsDownIcon.setVisibility(View.VISIBLE);
                }
                if (translationShowMoreLess != null) {
                    translationShowMoreLess.setVisibility(View.VISIBLE);
                }
                if (translationWarningTextView != null) {
                    translationWarningTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Summary counterpart of updateTranslationStateUI without null checks, so the summary views
     * must have been bound by setupSummarize or setupSummarizeUI. The status text goes in the
     * summary text view; the spinner and the result controls are shown in opposite states.
     */
    final void updateSummarizationStateUI(int stringRes, boolean showProgressBar) {
        // Set the visibility and content
        summarizationLayout.setVisibility(View.VISIBLE);
        summarizationTextView.setVisibility(View.VISIBLE);
        summarizationTextView.setText(stringRes);
        summarizationTextView.setTextColor(getCurrentTextColor());

        if (showProgressBar) {
            imfSummarizeProgressBar.setVisibility(View.VISIBLE);
            ColorStateList colorStateList = ColorStateList.valueOf(getCurrentTextColor());
            if (imfSummarizeProgressBar != null) {
                imfSummarizeProgressBar.setIndeterminateTintList(colorStateList);
            }
            summarizeIconId.setVisibility(View.GONE);
            summarizeThumbsUpIcon.setVisibility(View.GONE);
            summarizeThumbsDownIcon.setVisibility(View.GONE);
            summarizationShowMoreLess.setVisibility(View.GONE);
            summarizeWarningTextView.setVisibility(View.GONE);
        } else {
            imfSummarizeProgressBar.setVisibility(View.GONE);
            summarizeIconId.setVisibility(View.VISIBLE);
            // Restores the icon variant that fits the bubble, since the progress state hid the
            // icon.
            summarizeIconId.setImageResource(getCurrentSummarizeIconRes());
            summarizeThumbsUpIcon.setVisibility(View.VISIBLE);
            summarizeThumbsDownIcon.setVisibility(View.VISIBLE);
            summarizationShowMoreLess.setVisibility(View.VISIBLE);
            summarizeWarningTextView.setVisibility(View.VISIBLE);
        }
    }

    @UiThread
    private void showSummarizationResults(@NonNull String summarizedText,
                                          int statusCode,
                                          String statusCodeSubString) {
        summarizedText = summarizedText.trim();
        // The listener below needs an effectively final value, and summarizedText is reassigned by
        // the trim, so a separate copy is kept.
        String finalSummarizedText = summarizedText;
        summarizationLayout.setVisibility(View.VISIBLE);
        imfSummarizeProgressBar.setVisibility(View.GONE);

        summarizationTextView.setText(finalSummarizedText);
        summarizationTextView.setTextColor(getCurrentTextColor());
        summarizationTextView.setVisibility(View.VISIBLE);

        summarizeIconId.setVisibility(View.VISIBLE);
        summarizeIconId.setImageResource(getCurrentSummarizeIconRes());

        summarizeThumbsUpIcon.setVisibility(View.VISIBLE);
        summarizeThumbsDownIcon.setVisibility(View.VISIBLE);


        // Hide show more/less initially
        summarizationShowMoreLess.setVisibility(View.GONE);

        summarizeWarningTextView.setVisibility(View.GONE);

        summarizationTextView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first makes this run once; without it every later
                        // layout pass would recompute show more.
                        summarizationTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        if (summarizationTextView.getVisibility() == View.VISIBLE
                                && !canTextFit(finalSummarizedText, summarizationTextView, MAX_LINES_COLLAPSED)) {
                            // Text will be truncated, show "show more"
                            summarizationShowMoreLess.setVisibility(View.VISIBLE);
                        } else {
                            // Text is not long enough, hide "show more"
                            summarizationShowMoreLess.setVisibility(View.GONE);
                        }
                        summarizeWarningTextView.setVisibility(View.VISIBLE);
                    }
                });

        // Showing an AI result counts as reading the message, so an unread message is marked read
        // through the conversation controller.
        if (!messageHeader.getMeta().isRead()) {
            ConversationController.getInstance()
                    .markSingleMessageAsRead(threadId, messageId, true);
        }
    }

    @UiThread
    final void showTranslationResults(@NonNull String translatedText,
                                      int statusCode,
                                      String statusCodeSubString) {

        if (!ProPlusAiUtil.isProPlusAiUser()) {
            if (translationLayout != null) {
                translationLayout.setVisibility(View.GONE);
            }
            return;
        }

        translatedText = translatedText.trim();
        String finalTranslatedText = translatedText;
        translationLayout.setVisibility(View.VISIBLE);
        imfTranslateProgressBar.setVisibility(View.GONE);

        translationTextView.setText(finalTranslatedText);
        translationTextView.setTextColor(getCurrentTextColor());
        translationTextView.setVisibility(View.VISIBLE);

        translateIconId.setVisibility(View.VISIBLE);
        translateIconId.setImageResource(getCurrentTranslateIconRes());

        // The badge appears only when a language is stored and getDisplayLanguageCode returns a
        // value; in every other case it is hidden so an old badge does not remain.
        if (translateLanguageTextView != null && messageHeader != null && messageHeader.getTranslationLanguage() != null) {
            String languageCode = messageHeader.getTranslationLanguage();
            String formattedCode = getDisplayLanguageCode(languageCode);

            if (formattedCode != null) {
                translateLanguageTextView.setText(formattedCode);
                translateLanguageTextView.setTextColor(getCurrentTextColor());
                translateLanguageTextView.setVisibility(View.VISIBLE);
            } else {
                translateLanguageTextView.setVisibility(View.GONE);
            }
        } else if (translateLanguageTextView != null) {
            translateLanguageTextView.setVisibility(View.GONE);
        }

        translateThumbsUpIcon.setVisibility(View.VISIBLE);
        translateThumbsDownIcon.setVisibility(View.VISIBLE);

        // Hide show more/less initially
        translationShowMoreLess.setVisibility(View.GONE);

        translationWarningTextView.setVisibility(View.GONE);

        translationTextView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        translationTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        if (translationTextView.getVisibility() == View.VISIBLE
                                && !canTextFit(finalTranslatedText, translationTextView, MAX_LINES_COLLAPSED)) {
                            // Text will be truncated, show "show more"
                            translationShowMoreLess.setVisibility(View.VISIBLE);
                            // The label colour is set again because the label may have been tinted
                            // for a different bubble before.
                            translationShowMoreLess.setTextColor(getCurrentTextColor());
                        } else {
                            // Text is not long enough, hide "show more"
                            translationShowMoreLess.setVisibility(View.GONE);
                        }

                        translationWarningTextView.setVisibility(View.VISIBLE);
                    }
                });

        // Same read marking as for summaries.
        if (!messageHeader.getMeta().isRead()) {
            ConversationController.getInstance()
                    .markSingleMessageAsRead(threadId, messageId, true);
        }
    }

    /**
     * Shortens a language code to its uppercase primary part. Example: "es-MX" becomes "ES" and
     * "fr" becomes "FR". A hyphen at index 0 does not count, so "-x" becomes "-X"; null or empty
     * input gives null, which hides the badge.
     */
    private String getDisplayLanguageCode(String languageCode) {
        if (languageCode == null || languageCode.isEmpty()) {
            return null;
        }

        int hyphenIndex = languageCode.indexOf('-');
        if (hyphenIndex > 0) {
            return languageCode.substring(0, hyphenIndex).toUpperCase();
        }

        // If no hyphen, return the code as is (capitalized)
        return languageCode.toUpperCase();
    }

    /**
     * True only for a Pro user, an audio message and a non-blank body, since the transcription is
     * stored as the message body.
     */
    final boolean isTranscriptionAvailableForMessage() {
        if (messageHeader == null) return false;

        boolean isLanvodexPro = LanvodexApplication.getInstance().isLanvodexPro();
        String transcriptionText = messageHeader.getBody();
        boolean audioContent = messageHeader.getType().equals(MessageHeader.CONTENT_TYPES.AUDIO);
        boolean isTranscribed = transcriptionText != null ?
                StringUtils.isNotEmpty(transcriptionText.trim()) : false;
        return isLanvodexPro && audioContent && isTranscribed;
    }

    /**
     * The source string is passed on as the result's status substring. When the summary is
     * available, the views are bound again from the cell before showing it; otherwise the parent
     * MessageDetailFragment is asked to adjust its layout.
     */
    final void showSummarizationIfApplicable(String source) {
        if (messageHeader == null) {
            return;
        }
        final String summaryOfMessage = messageHeader.getSummarizedText();
        if (isSummarizationAvailableForMessage()) {
            setupSummarizeUI(cellView);
            showSummarizationResults(summaryOfMessage, SummarizationResult.SUMMARIZATION_SUCCEEDED, source);
        } else {
            Fragment parent = getParentFragment();
            if (parent instanceof MessageDetailFragment) {
                MessageDetailFragment messageDetailFragment = (MessageDetailFragment) parent;
                messageDetailFragment.adjustViewWhenTranscriptionDataAvailable();
            }
        }
    }

    /**
     * Unlike the other two, this does not bind the views again before showing the result; the
     * unavailable case also asks the parent to adjust.
     */
    final void showTranslationIfApplicable(String source) {
        if (messageHeader == null) {
            return;
        }
        final String translationOfMessage = messageHeader.getTranslateText();
        if (isTranslationAvailableForMessage()) {
            // For translation, show the results directly without setting up the UI
            showTranslationResults(translationOfMessage, TranslationResult.SUCCESS, source);
        } else {
            // If translation is not available, try to adjust UI
            Fragment parent = getParentFragment();
            if (parent instanceof MessageDetailFragment) {
                MessageDetailFragment messageDetailFragment = (MessageDetailFragment) parent;
                messageDetailFragment.adjustViewWhenTranscriptionDataAvailable();
            }
        }
    }

    /**
     * Binds the transcription views again from the cell, so a body that arrived later is shown in
     * the cell's views; otherwise the parent adjusts its layout.
     */
    final void showTranscriptionIfApplicable(String source) {
        if (messageHeader == null) {
            return;
        }
        final String transcriptionOfMessage = messageHeader.getBody();
        if (isTranscriptionAvailableForMessage()) {
            setupTranscriptionUI(cellView);
            showTranscriptionResults(transcriptionOfMessage, MessageTranscriptionLoader.TranscriptionResult.TRANSCRIPTION_SUCCEEDED, source);
        } else {
            Fragment parent = getParentFragment();
            if (parent instanceof MessageDetailFragment) {
                MessageDetailFragment messageDetailFragment = (MessageDetailFragment) parent;
                messageDetailFragment.adjustViewWhenTranscriptionDataAvailable();
            }
        }
    }

    @UiThread
    private void updateTranscriptionState(int stringRes, boolean showProgressBar) {

        updateTranscriptionStateUI(stringRes, showProgressBar);
        if (vmPathEnabled && viewModel != null) {
            final MessageDetailActivity activity = (MessageDetailActivity) requireActivity();
            viewModel.transcribe(threadId, activity.messageTranscriptionStatusMgr);
        } else {
            getLoaderManager().initLoader(MSG_TRANSCRIPTION_LOADER_ID, null, this)
                    .forceLoad();
        }
    }

    /**
     * Hides every transcription control first, then shows one of three states. A spinner shows the
     * given text with progress. The failed resource shows only the failure text. Any other
     * resource shows the header's body with icon, thumbs, warning and show more, and the resource
     * text is not used.
     */
    final void updateTranscriptionStateUI(int stringRes, boolean showProgressBar) {

        transcriptionLayout.setVisibility(View.VISIBLE);
        transcriptionTextView.setVisibility(View.VISIBLE);

        transcribeIconId.setVisibility(View.GONE);
        transcribeThumbsUpIcon.setVisibility(View.GONE);
        transcribeThumbsDownIcon.setVisibility(View.GONE);
        transcriptionShowMoreLess.setVisibility(View.GONE);
        transcriptionWarningTextView.setVisibility(View.GONE);
        imfTranscribeProgressBar.setVisibility(View.GONE);
        transcriptionTextView.setTextColor(getCurrentTextColor());

        if (showProgressBar) {
            transcriptionTextView.setText(stringRes);
            imfTranscribeProgressBar.setVisibility(View.VISIBLE);
            ColorStateList colorStateList = ColorStateList.valueOf(getCurrentTextColor());
            if (imfTranscribeProgressBar != null)
                imfTranscribeProgressBar.setIndeterminateTintList(colorStateList);
        } else {
            // Example: (R.string.transcription_failed, false) leaves only the layout and the
            // failure text visible, with the icon and thumbs hidden.
            if (stringRes == R.string.transcription_failed) {
                transcriptionTextView.setText(stringRes);
            } else {
                this.transcriptionTextView.setVisibility(View.VISIBLE);
                transcribeIconId.setVisibility(View.VISIBLE);
                transcribeIconId.setImageResource(getCurrentTranscribeIconRes());
                transcribeThumbsUpIcon.setVisibility(View.VISIBLE);
                transcribeThumbsDownIcon.setVisibility(View.VISIBLE);
                transcriptionWarningTextView.setVisibility(View.VISIBLE);

                transcriptionShowMoreLess.setVisibility(View.VISIBLE);
                if (transcriptionShowMoreLess != null && transcriptionTextView != null) {
                    transcriptionTextView.setMaxLines(MAX_LINES_COLLAPSED);
                    transcriptionShowMoreLess.setOnClickListener((View v) -> isTranscriptionExpanded = toggleTextExpansion(transcriptionTextView,
                            transcriptionShowMoreLess, isTranscriptionExpanded, MAX_LINES_COLLAPSED, MAX_LINES_EXPANDED));
                }
                if (messageHeader != null) {
                    this.transcriptionTextView.setText(messageHeader.getBody());
                } else {
                    this.transcriptionTextView.setText("");
                }
            }
        }
    }

    @UiThread
    @Override
    public void onNewEventReceived(@Nullable Intent intent) {

        if (intent != null) {
            String threadId = intent.getStringExtra("thread_id");
            String messageId = intent.getStringExtra("message_id");

            if (messageId != null && messageId.equals(this.messageId)) {
                messageHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
                if (messageHeader == null) {
                    showErrorMessage();
                    return;
                }

                // Handle transcription status
                if (isTranscriptionAvailableForMessage()) {
                    if (threadId == null || threadId.isEmpty()) {
                        threadId = messageHeader.getThreadId();
                    }

                    if (messageHeader.isTranscriptionFailed()) {
                        updateTranscriptionStateUI(R.string.transcription_failed, false);
                        ((MessageDetailActivity) requireActivity()).messageTranscriptionStatusMgr
                                .addOrUpdateStatus(threadId, messageId, "failed");
                    } else if (messageHeader.isTranscriptionCompleted()) {
                        showTranscriptionIfApplicable("completed_by_backend");
                        ((MessageDetailActivity) requireActivity()).messageTranscriptionStatusMgr
                                .addOrUpdateStatus(threadId, messageId, "completed");
                    } else if (messageHeader.isTranscriptionInitiated()) {
                        updateTranscriptionStateUI(R.string.transcription_initiated, true);
                        ((MessageDetailActivity) requireActivity()).messageTranscriptionStatusMgr
                                .addOrUpdateStatus(threadId, messageId, "initiated");
                    } else {
                        ((MessageDetailActivity) requireActivity()).messageTranscriptionStatusMgr
                                .addOrUpdateStatus(threadId, messageId, "unknown");
                    }
                }

                // Handle summarization status
                if (isSummarizationAvailableForMessage()) {
                    if (threadId == null || threadId.isEmpty()) {
                        threadId = messageHeader.getThreadId();
                    }

                    // Check in order of precedence to ensure only one path executes
                    if (messageHeader.isSummarizationFailed()) {
                        updateSummarizationStateUI(R.string.summarization_failed, false);
                        ((MessageDetailActivity) requireActivity()).messageSummarizationStatusMgr
                                .addOrUpdateStatus(threadId, messageId, "failed");
                    } else if (messageHeader.isSummarizationCompleted()) {
                        showSummarizationIfApplicable("completed_by_backend");
                        ((MessageDetailActivity) requireActivity()).messageSummarizationStatusMgr
                                .addOrUpdateStatus(threadId, messageId, "completed");
                    } else if (messageHeader.isSummarizationInitiated()) {
                        updateSummarizationStateUI(R.string.summarization_initiated, true);
                        ((MessageDetailActivity) requireActivity()).messageSummarizationStatusMgr
                                .addOrUpdateStatus(threadId, messageId, "initiated");
                    } else {
                        ((MessageDetailActivity) requireActivity()).messageSummarizationStatusMgr
                                .addOrUpdateStatus(threadId, messageId, "unknown");
                    }
                }
            }
        } else {
            // A null intent has no ids, so it is only reported.
            ErrorReporter.report(new Exception("Intent is null. Cannot show transcription results."));
        }
    }

    /**
     * These receivers start an operation. Broadcasts reach them on the broadcast path, and
     * bindViewModel calls them directly on the view model path.
     */
    private final BroadcastReceiver transcriptionReceiver = new BroadcastReceiver() {
        @SuppressLint("SyntheticAccessor")
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTranscriptionState(R.string.transcription_initiated, true);
        }
    };

    /**
     * The Pro Plus AI check sits here so that a request from either path is ignored for other
     * users.
     */
    private final BroadcastReceiver translationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Translation is only for Pro Plus AI users
            if (!ProPlusAiUtil.isProPlusAiUser())
                return;
            updateTranslationState(R.string.translation_initiated, true);
        }
    };

    private final BroadcastReceiver summarizationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSummarizationState(R.string.summarization_initiated, true);
        }
    };

    /**
     * The fragment shows exactly one message, so every request gets the same cell view whatever
     * ids are passed.
     */
    private class CellUIBridge implements ConversationDetailCellUIController.ConversationDetailCellUIBridge {

        @Override
        @SuppressLint("SyntheticAccessor")
        public View getCellViewFromMessageId(String messageGuid, String threadId) {
            return cellView;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!vmPathEnabled) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireActivity());
            lbm.registerReceiver(mAcReceiver, new IntentFilter(
                    "com.norvibex.lanvodex.intent.action.UPDATE_UI"));
            lbm.registerReceiver(transcriptionReceiver,
                    new IntentFilter("start_transcription"));

            // Register message change observer
            MessageBroker.registerObserverForNativeMessage(msgChangeObserver, "revox",
                    messageId, true, true);

            MessageBroker.registerObserverForNativeMessage(msgChangeObserver, "unstarred",
                    messageId, true, false);

            MessageBroker
                    .registerObserverForNativeMessage(msgChangeObserver, "like", messageId,
                            true,
                            false);

            MessageBroker.registerObserverForNativeMessage(msgChangeObserver,
                    "transcription_update", messageId, true, false);
            MessageBroker.registerObserverForNativeMessage(msgChangeObserver,
                    "summarization_update", messageId, true, false);
            MessageBroker.registerObserverForNativeMessage(msgChangeObserver,
                    "translation_update", messageId, true, false);
            MessageBroker.registerObserverForNativeMessage(msgChangeObserver,
                    "read_or_delivered", messageId, true, false);

            // Priority-based receiver for new messages
            LanvodexLocalBroadcastManager vlbm = LanvodexLocalBroadcastManager.getInstance(requireActivity());
            IntentFilter intentFilter = new IntentFilter("com.norvibex.lanvodex.NEW_MESSAGE");
            intentFilter.setPriority(10);
            intentFilter.addCategory(requireActivity().getPackageName());
            // A weak reference, so the static receiver does not keep a stopped fragment alive.
            individualMessageFragLocalBroadcastReceiver.setEventListener(new WeakReference<>(this));
            vlbm.registerReceiver(individualMessageFragLocalBroadcastReceiver, intentFilter);

            lbm = LocalBroadcastManager.getInstance(requireActivity());

            lbm.registerReceiver(summarizationReceiver,
                    new IntentFilter("start_summarization"));
            lbm.registerReceiver(translationReceiver, new IntentFilter("start_translation"));

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        cancelTranslationStatusCheck();
        super.onDestroy();

        msgChangeObserver = null;

        // Clear cursor adapter reference
        mCursorAdapter = null;

        // Close cursor if it's still open
        if (mChatCursor != null && !mChatCursor.isClosed()) {
            mChatCursor.close();
        }
    }

    @Override
    public void onStop() {
        cancelTranslationStatusCheck();
        super.onStop();
        if (!vmPathEnabled) {
            LocalBroadcastManager llbm = LocalBroadcastManager.getInstance(requireActivity());
            llbm.unregisterReceiver(mAcReceiver);
            llbm.unregisterReceiver(transcriptionReceiver);

            // Unregister observers when the fragment goes away
            MessageBroker.registerObserverForNativeMessage(msgChangeObserver, "revox",
                    messageId, false, false);

            MessageBroker.registerObserverForNativeMessage(msgChangeObserver, "unstarred",
                    false, false);

            MessageBroker
                    .registerObserverForNativeMessage(msgChangeObserver, "like", messageId,
                            false, false);
            MessageBroker.registerObserverForNativeMessage(msgChangeObserver,
                    "transcription_update", messageId, false, false);
            MessageBroker.registerObserverForNativeMessage(msgChangeObserver,
                    "summarization_update", messageId, false, false);
            MessageBroker.registerObserverForNativeMessage(msgChangeObserver,
                    "translation_update", messageId, false, false);
            MessageBroker.registerObserverForNativeMessage(msgChangeObserver,
                    "read_or_delivered", messageId, false, false);

            LanvodexLocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(individualMessageFragLocalBroadcastReceiver);
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(summarizationReceiver);
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(translationReceiver);

        }
    }

    @NonNull
    @Override
    public Loader<MessageTranscriptionLoader.TranscriptionResult> onCreateLoader(int id, @Nullable Bundle args) {
        MessageDetailActivity activity = (MessageDetailActivity) requireActivity();
        return new MessageTranscriptionLoader(requireActivity(), messageId, activity.messageTranscriptionStatusMgr, threadId);
    }

    @Override
    public void onLoadFinished(@Nullable Loader<MessageTranscriptionLoader.TranscriptionResult> loader,
                               @Nullable MessageTranscriptionLoader.TranscriptionResult result) {
        if (loader != null && result != null) {
            try {
                if (result.destroyLoader) {
                    getLoaderManager().destroyLoader(loader.getId());
                }

                int statusCode = result.statusCode;
                if (statusCode == MessageTranscriptionLoader.TranscriptionResult.TRANSCRIPTION_FAILED || statusCode == MessageTranscriptionLoader.TranscriptionResult.TRANSCRIPTION_SUCCEEDED) {
                    showTranscriptionResults(result.body,
                            statusCode,
                            result.statusCodeSubString);
                }
            } catch (Exception e) {
                logError(e);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<MessageTranscriptionLoader.TranscriptionResult> loader) {
    }

    @UiThread
    private void showTranscriptionResults(@NonNull String transcribedText,
                                          int statusCode,
                                          String statusCodeSubString) {
        String finalText = transcribedText.trim();
        transcriptionLayout.setVisibility(View.VISIBLE);
        transcriptionTextView.setVisibility(View.VISIBLE);
        transcriptionTextView.setTextColor(getCurrentTextColor());
        transcribeIconId.setVisibility(View.VISIBLE);
        transcribeIconId.setImageResource(getCurrentTranscribeIconRes());

        // Show thumbs up/down
        transcribeThumbsUpIcon.setVisibility(View.VISIBLE);
        transcribeThumbsDownIcon.setVisibility(View.VISIBLE);

        transcriptionShowMoreLess.setVisibility(View.VISIBLE);
        transcriptionWarningTextView.setVisibility(View.VISIBLE);
        imfTranscribeProgressBar.setVisibility(View.GONE);
        // Set up show more/less functionality
        if (transcriptionShowMoreLess != null && transcriptionTextView != null) {
            transcriptionTextView.setMaxLines(MAX_LINES_COLLAPSED);// Start with collapsed state
            transcriptionShowMoreLess.setOnClickListener((View v) -> isTranscriptionExpanded = toggleTextExpansion(transcriptionTextView,
                    transcriptionShowMoreLess, isTranscriptionExpanded, MAX_LINES_COLLAPSED, MAX_LINES_EXPANDED));
        }

        transcriptionTextView.setText(finalText);

        // Mark as read if not read yet
        if (!messageHeader.getMeta().isRead()) {
            ConversationController.getInstance()
                    .markSingleMessageAsRead(threadId, messageId, true);
        }
    }

    /**
     * Black icons are used only for own messages in the light theme; incoming messages and the
     * dark theme use the white set. The two icon helpers below follow the same rule.
     */
    private int getCurrentSummarizeIconRes() {
        if (messageHeader != null && messageHeader.isFromSelf() && !ThemeUtils.isDarkThemeSelected()) {
            return R.drawable.summarize_active_small_black_icon;
        } else {
            return R.drawable.summarize_active_small_white_icon;
        }
    }

    private int getCurrentTranscribeIconRes() {
        if (messageHeader != null && messageHeader.isFromSelf() && !ThemeUtils.isDarkThemeSelected()) {
            return R.drawable.transcribe_icon_black;
        } else {
            return R.drawable.transcribe_icon_white;
        }
    }

    private int getCurrentTranslateIconRes() {
        if (messageHeader != null && messageHeader.isFromSelf() && !ThemeUtils.isDarkThemeSelected()) {
            return R.drawable.ic_translate_dark;
        } else {
            return R.drawable.ic_translate;
        }
    }

    /**
     * The colour follows the same rule: outgoing text colour only for own messages in the light
     * theme. requireContext throws when the fragment is detached.
     */
    private int getCurrentTextColor() {
        int textColorRes = R.color.default_message_text_color;
        if (messageHeader != null && messageHeader.isFromSelf() && !ThemeUtils.isDarkThemeSelected()) {
            textColorRes = R.color.outgoing_message_text_color;
        }
        return ContextCompat.getColor(requireContext(), textColorRes);
    }

    /**
     * Picks the warning text colour by the same own-message, light-theme rule as the other colour
     * helpers.
     */
    private int getWarningTextColor() {
        int textColorRes = R.color.lanvodex_light_grey4;
        if (messageHeader != null && messageHeader.isFromSelf() && !ThemeUtils.isDarkThemeSelected()) {
            textColorRes = R.color.lanvodex_light_grey;
        }
        return ContextCompat.getColor(requireContext(), textColorRes);
    }

    /**
     * The summarization loader is built with the fragment's summarization status manager. A failed
     * result shows the failure text, any other result is shown as the summary, and the loader is
     * destroyed afterwards when the result asks for it.
     */
    private final LoaderManager.LoaderCallbacks<SummarizationResult>
            summarizationLoaderCallbacks = new LoaderManager.LoaderCallbacks<SummarizationResult>() {

        @NonNull
        @Override
        public Loader<SummarizationResult> onCreateLoader(int loaderId,
                                                          @Nullable Bundle bundle) {

            return new MessageSummarizationLoader(requireActivity(), messageId,
                    messageSummarizationStatusMgr, threadId);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<SummarizationResult> loader,
                                   SummarizationResult result) {
            // A null result leaves the current UI as it is.
            if (loader == null || result == null) return;

            try {
                if (result.getStatusCode() == SummarizationResult.SUMMARIZATION_FAILED) {
                    updateSummarizationStateUI(R.string.summarization_failed, false);
                } else {
                    showSummarizationResults(result.getBody(),
                            result.getStatusCode(),
                            result.getStatusCodeSubString());
                }
                if (result.getDestroyLoader()) {
                    getLoaderManager().destroyLoader(MSG_SUMMARIZATION_LOADER_ID);
                }
            } catch (Exception e) {
                logError(e);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<SummarizationResult> loader) {
        }
    };

    /**
     * The translation loader uses the same decision rules as applyTranslationResult. A null result
     * from the loader falls back to the status manager, and "initiated" keeps polling every 30
     * seconds until the request times out.
     */
    private final LoaderManager.LoaderCallbacks<TranslationResult>
            translationLoaderCallbacks = new LoaderManager.LoaderCallbacks<TranslationResult>() {

        @NonNull
        @Override
        public Loader<TranslationResult> onCreateLoader(int loaderId,
                                                        @Nullable Bundle bundle) {

            return new MessageTranslationLoader(requireActivity(), messageId,
                    messageTranslationStatusMgr, threadId);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<TranslationResult> loader,
                                   TranslationResult result) {
            try {
                if (result != null) {
                    cancelTranslationStatusCheck();
                    messageTranslationStatusMgr.getStatus(messageId);

                    if (result.getStatusCode() == TranslationResult.FAILED) {
                        updateTranslationStateUI(R.string.translation_failed, false);
                    } else if (result.getStatusCode() == TranslationResult.IN_PROGRESS) {
                        // Skipped - no changes
                    } else {
                        showTranslationResults(result.getBody(),
                                result.getStatusCode(),
                                result.getStatusCodeSubString());
                    }
                    // The loader is destroyed only for a non-null result that asks for it; the
                    // null-result path keeps it for the next poll.
                    if (result.getDestroyLoader()) {
                        getLoaderManager().destroyLoader(MSG_TRANSLATION_LOADER_ID);
                    }
                    return;
                }

                String status = messageTranslationStatusMgr.getStatus(messageId);
                boolean timeout = messageTranslationStatusMgr.hasRequestTimedOut(messageId);
                boolean hasNetwork = Utils.hasNetwork();

                if (status != null && status.equals("failed")) {
                    cancelTranslationStatusCheck();
                    updateTranslationStateUI(R.string.translation_failed, false);
                } else if (!hasNetwork) {
                    cancelTranslationStatusCheck();
                    updateTranslationStateUI(R.string.translation_failed, false);
                } else if (status != null && status.equals("initiated")) {
                    if (timeout) {
                        updateTranslationStateUI(R.string.translation_failed, false);
                    } else {
                        // Schedule status check for 30 seconds
                        scheduleTranslationStatusCheck();
                    }
                } else {
                    cancelTranslationStatusCheck();
                    updateTranslationStateUI(R.string.translation_failed, false);
                }
            } catch (Exception e) {
                logError(e);
                updateTranslationStateUI(R.string.translation_failed, false);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<TranslationResult> loader) {
        }
    };

    /**
     * A static nested class with a public no-argument constructor that passes the load-error
     * message to its parent; showErrorMessage shows it under its TAG.
     */
    public static class MessageLoadErrorDialog extends ExitOnDismissAlertDialog {

        private static final String TAG = "MessageLoadErrorDialog";

        public MessageLoadErrorDialog() {
            super(R.string.message_detail_message_load_error);
        }
    }
}
