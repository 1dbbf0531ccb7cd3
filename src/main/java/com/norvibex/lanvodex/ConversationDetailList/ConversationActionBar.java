/*
 * Runs the compose bar at the bottom of a conversation screen. It holds a text field with
 * @-mentions and an emoji panel, a staged pasted image, a voice record button that works by hold
 * or by tap, and a playback bar with speed and loudness controls. The host activity, reached
 * through ConversationActionBarInterface, supplies the conversation, the thread id, the audio
 * controller and the message helper. Audio UI updates come from one of two sources, chosen once in
 * onAttach through vmPathEnabled: either a local broadcast plus MessageBroker observers,
 * registered in onStart and removed in onStop, or view-model streams bound in maybeBindViewModel.
 * Text and images are sent on background jobs after the UI state has been captured and cleared on
 * the UI thread.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.dropbox.chooser.android.DbxChooser;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvibex.lanvodex.AudioControl.AudioTrackNativeInterface;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.Giphy.GiphyView;
import com.norvibex.lanvodex.ImageControl.CameraManager;
import com.norvibex.lanvodex.ImageControl.ImagePicker;
import com.norvibex.lanvodex.ImageControl.LegacyImagePicker;
import com.norvibex.lanvodex.ImageControl.MediaFile;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.ThemeUtils;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.WaveAnimationView;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.replyTo.ReplyUiUtil;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationActionBar extends LanvodexFragment
        implements ModernEmojiPickerFragment.OnEmojiSelectedListener {

    /**
     * Used only to log exceptions through Utils.handleException, from setEmojiFragment and from
     * the invalid-state branches of onActivityResult.
     */
    private static final RVLog logger = new RVLog(ConversationActionBar.class.getSimpleName());
    /**
     * onSaveInstanceState writes these three keys and restoreState reads the same keys, so a
     * rename has to be made in both places.
     */
    private static final String PENDING_IMAGE_PATH = "pending_image_path";
    private static final String PENDING_IMAGE_MIME = "pending_image_mime";
    private static final String TEXT_MESSAGE_BODY = "text_message_body";
    /**
     * Event-source label passed only to the GIF share calls in sendPendingImage.
     */
    private static final String SENT_EVENT_SOURCE_PASTE = "Paste_To_Send";

    /**
     * Created lazily in setRecordButtonListener and reused for both the touch mode and the click
     * mode, so re-wiring the listener never creates a second instance.
     */
    private RecordButtonListener recordButtonListener;
    private RelativeLayout playbackBarLayout, talkTextLayout, liveCounterLayout;
    private TextView liveTimeTextView, playbackSpeedText, playbackLoudnessText;
    private WaveAnimationView wavesLayout;
    private FloatingActionButton recButton, sendButton;
    private ListPopupWindow mentionsWindow;
    private ModernEmojiEditText textMsgBox;
    private FrameLayout emojiFrameLayout, barsLayout;
    private View rootView;
    /**
     * The inflated staged-image row. It is set to null when it no longer sits in the current
     * container, and again in onDestroyView and onDestroy, so that showStagedAttachment inflates a
     * fresh row for a new view hierarchy.
     */
    private View stagedAttachmentView;
    /**
     * A non-null value means an image is staged. hasPendingAttachment checks this field, which
     * keeps the send button visible even when the text box is empty.
     */
    private File pendingImageFile;
    private String pendingImageMimeType;

    /**
     * "right" is the preference default; setBarOrientation treats any other value, including null,
     * as the left layout.
     */
    private String barOrientation;

    /**
     * Set in onAttach and nulled in onDetach; the many activity != null checks below exist for
     * calls that can arrive after detach.
     */
    private ConversationActionBarInterface activity;

    private ImageButton playbackTextButton;
    private MentionsAdapter mentionsAdapter;
    /**
     * Also recreated in initializeUI if it has somehow become null.
     */
    private MentionsController mentionsController = new MentionsController();
    /**
     * Final, so onStart and onStop register and unregister the same object; applyAudioUiEvent
     * reuses it so that the view-model path shares the same UI-update logic.
     */
    private final AudioControllerReceiver audioControllerReceiver = new AudioControllerReceiver();
    /**
     * changeText gates textBarWatcher; it is false during recording and while a mention is
     * inserted, so that programmatic text edits do not trigger sending or the mention logic.
     * showTextLayout records that the user chose typing over the playback bar. isMentionsMode
     * mirrors whether the mentions popup was last shown.
     */
    private boolean changeText = true, showTextLayout = false, isMentionsMode = false;
    /**
     * Fixed in onAttach. When true, onStart and onStop skip the broadcast and observer
     * registrations, and maybeBindViewModel subscribes to view-model streams instead.
     */
    private boolean vmPathEnabled;
    /**
     * Stops a second subscription to the same streams; onDestroyView resets it so the next view
     * binds again.
     */
    private boolean vmBound;
    /**
     * Created when recording starts and consumed and nulled by reportSentAudio, so each recording
     * start yields at most one analytics report; null means nothing is pending.
     */
    private JSONObject mpProperties;

    /**
     * Returns silently until the VM path is on, the view exists, the host is attached and the
     * host's view model is non-null. Because it is public and idempotent through vmBound, the host
     * can call it again later, for example once its view model is ready.
     */
    public void maybeBindViewModel() {
        if (!vmPathEnabled || vmBound) return;
        if (getView() == null) return;
        if (activity == null) return;
        ConversationDetailViewModel vm = activity.getConversationDetailViewModel();
        if (vm == null) return;
        // These three streams replace the three legacy sources: the UPDATE_UI broadcast, the
        // duration_update message and the request_audio_headset_perm message.
        VmStateBinder.bind(this, vm.getAudioUiEvents(), this::applyAudioUiEvent);
        VmStateBinder.bind(this, vm.getComposerDurationEvents(), this::applyComposerDuration);
        VmStateBinder.bind(this, vm.getHeadsetPermRequests(), unused -> requestAudioPerm());
        vmBound = true;
    }

    /**
     * Hands the event's Intent to the same receiver used on the broadcast path. onReceive still
     * checks the action string, so the wrapped Intent must carry the UPDATE_UI action or it is
     * ignored.
     */
    private void applyAudioUiEvent(AudioUiEvent event) {
        audioControllerReceiver.onReceive(LanvodexApplication.getContext(), event.getIntent());
    }

    private void applyComposerDuration(ComposerDurationEvent event) {
        // Uses the same filter as the duration_update observer: 850 ms is dropped, while 4200 ms
        // from the current user's own username is reported as 4 seconds.
        if (event.getDurationMs() >= 1000 && SessionManager.getInstance().isMyUsername(event.getSender())) {
            reportSentAudio(event.getDurationMs(), event.isRepliedTo());
        }
    }

    /**
     * Does nothing when the host is gone or finishing, or when record-audio permission is already
     * granted.
     */
    @UiThread
    private void requestAudioPerm() {
        Activity host = getActivity();
        if (host == null || host.isFinishing()) return;
        if (!PermUtils.isRecordAudioAvailable(host)) {
            PermUtils.requestForAudio(host);
        }
    }

    /**
     * Throws IllegalArgumentException if the host does not implement
     * ConversationActionBarInterface. This is the only place vmPathEnabled is set, so the choice
     * of update path holds for this attachment.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        if (activity instanceof ConversationActionBarInterface) {
            this.activity = (ConversationActionBarInterface) activity;
        } else {
            throw new IllegalArgumentException("Parent activity " + activity
                    + " must implement " + ConversationActionBarInterface.class.getSimpleName());
        }
        vmPathEnabled = this.activity.isConversationDetailVmPath();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so rootView already exists when restoreState re-stages a saved
        // image.
        restoreState(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        maybeBindViewModel();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.conversation_action_bar_layout, container, false);
        // Read before initializeViews because setBarOrientation uses it to pick the right-hand or
        // left-hand text layout.
        barOrientation = LanvodexApplication.getInstance().getPreferences().read("vox_button_position", "right");

        initializeViews();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Legacy path only. The duration_update observer is scoped to this thread id, and each
        // registration here is undone in onStop.
        if (!vmPathEnabled) {
            LocalBroadcastManager.getInstance(LanvodexApplication.getContext()).registerReceiver(audioControllerReceiver, new IntentFilter("com.norvibex.lanvodex.intent.action.UPDATE_UI"));
            MessageBroker.registerObserverForNativeMessage(messageObserver, "duration_update", activity.getThreadId(), true);
            MessageBroker.registerObserverForNativeMessage(messageObserver, "request_audio_headset_perm", true, false);
        }
        // Runs on both paths and is paired with deActivateMediaSession in onStop.
        activateMediaSession();
    }

    private void activateMediaSession() {
        // Posts conv_detail_page_on as true here and as false in deActivateMediaSession, so
        // whoever listens can follow whether the detail page is between onStart and onStop.
        MessageBroker.postMessage("conv_detail_page_on", Boolean.TRUE, false);
    }

    private void deActivateMediaSession() {
        MessageBroker.postMessage("conv_detail_page_on", Boolean.FALSE, false);
    }

    /**
     * initializeTalkTextUI is called last because, for the left orientation, setBarOrientation
     * changes the live counter, the playback bar, the waves view and both buttons, which are all
     * looked up first.
     */
    private void initializeViews() {
        playbackBarLayout = rootView.findViewById(R.id.cdl_playback_ref);
        playbackSpeedText = rootView.findViewById(R.id.ttb_playback_speed);
        playbackLoudnessText = rootView.findViewById(R.id.ttb_playback_loudness);

        // On versions not above 11, the loudness control is hidden and the field is nulled;
        // setListeners and setPlaybackLoudnessText both check for null because of this.
        if(!BuildConfigUtil.Companion.isAndroidVersionGreaterThan11())
        {
            playbackLoudnessText.setVisibility(View.GONE);
            playbackLoudnessText = null;
        }
        else
        {
            playbackLoudnessText = rootView.findViewById(R.id.ttb_playback_loudness);
        }

        playbackTextButton = rootView.findViewById(R.id.ttb_textButton);
        liveCounterLayout = rootView.findViewById(R.id.cdl_live_counter_ref);
        liveTimeTextView = rootView.findViewById(R.id.cdl_live_counter_text);
        wavesLayout = rootView.findViewById(R.id.waves_view);

        recButton = rootView.findViewById(R.id.ttb_talkButton);
        sendButton = rootView.findViewById(R.id.cdl_sendButton);

        barsLayout = rootView.findViewById(R.id.bars_layout_all);
        initializeTalkTextUI();
    }

    /**
     * Callers toggle the whole bar: shown with encryption enabled, hidden with it disabled.
     */
    public void initializeEncryptionEnabledUI() {
        rootView.setVisibility(View.VISIBLE);
    }

    public void initializeEncryptionDisabledUI() {
        rootView.setVisibility(View.GONE);
    }

    /**
     * Broadcast threads give non-administrators no composer: it hides the bars, the text layout,
     * the record button, the emoji panel and the text button, zeroes the container's bottom margin
     * and closes mentions. Administrators keep the full UI.
     */
    private void initializeBroadcastUI() {

        if (!activity.getConversation().isAdministrator(null)) {
            setBarsLayoutVisibility(View.GONE);
            setTalkTextLayoutVisibility(View.GONE);
            setRecButtonVisibility(View.GONE);
            setEmojiLayoutVisibility(View.GONE);
            playbackTextButton.setVisibility(View.GONE);
            removeContainerMargin();
            displayMentionsView(false);
        }
    }

    /**
     * Starred chats keep the text field but lose recording and the playback bars, and the
     * container's bottom margin is dropped.
     */
    private void initializeFavoriteUI() {
        setBarsLayoutVisibility(View.GONE);
        setRecButtonVisibility(View.GONE);
        removeContainerMargin();
        playbackTextButton.setVisibility(View.GONE);
    }

    @UiThread
    public boolean isConversationActionBarExpanded() {
        // "Expanded" means only that the emoji panel is visible.
        return emojiFrameLayout != null && emojiFrameLayout.getVisibility() == View.VISIBLE;
    }

    @UiThread
    public void resetActionsBar() {
        if (emojiFrameLayout == null) return;
        // Passing true collapses the emoji panel; it does nothing until the views exist.
        showHideEmojiFragment(true, null);
    }

    /**
     * Called by the host once the conversation is available. It restores the saved draft, then
     * applies the broadcast restrictions or, failing those, the starred-chat restrictions;
     * broadcast is checked first.
     */
    public void initializeUI() {

        if (activity == null) ErrorReporter.report(new Exception("Activity is null"));
        if (mentionsController == null) mentionsController = new MentionsController();
        setUnsentTextMessage(activity.getConversation());
        if (Utils.isBroadcast(activity.getThreadId())) {
            initializeBroadcastUI();
        } else if (Utils.isStarredChat(activity.getThreadId())) {
            initializeFavoriteUI();
        }
    }

    /**
     * Runs once per view creation from initializeTalkTextUI, so each new text box gets exactly one
     * watcher and one set of click handlers.
     */
    private void setListeners() {


        textMsgBox.addTextChangedListener(textBarWatcher);

        playbackSpeedText.setOnClickListener(v -> activity.getAudioController().incPlaySpeed());

        if(playbackLoudnessText!=null)
        playbackLoudnessText.setOnClickListener(v -> activity.getAudioController().incPlayLoudness());

        rootView.findViewById(R.id.ttb_playback_stop).setOnClickListener(v -> activity.getAudioController().stopPlayback());

        // Switches from the playback bar to typing. showTextLayout stays true so that the end of
        // playback does not bring the playback bar back, and the emoji panel is collapsed.
        playbackTextButton.setOnClickListener(v -> {
            showTextLayout = true;
            hidePlaybackBar();
            showKeyboardForced(textMsgBox);
            showHideEmojiFragment(true, v);
        });

        // The keyboard's Send action takes the same path as a tap on the send button.
        textMsgBox.setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendButton.performClick();
                return true;
            }
            return false;
        });

        textMsgBox.setOnClickListener(v -> {

            // Tapping the field collapses the emoji panel and shows the send button when there is
            // text or a staged image.
            showSendButton(!TextUtils.isEmpty(textMsgBox.getText()) || hasPendingAttachment());
            showHideEmojiFragment(true, v);
            activity.onActionBarClicked();
        });

        setupSendButton();
        setRecordButtonListener();
    }

    /**
     * Only onTextChanged acts, and only while changeText is true.
     */
    private final TextWatcher textBarWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (changeText) {

                // A lone newline typed into an empty field is treated as Send. After clearing,
                // handleSendButtonClick finds no text and sends only a staged image, if there is
                // one. The setText("") call re-enters this watcher through the empty-text branch.
                if (s.length() == 1 && s.charAt(s.length() - 1) == '\n') {
                    textMsgBox.setText("");
                    sendButton.performClick();
                    return;

                } else if (s.length() == 0 && start == 0) {

                    showSendButton(hasPendingAttachment());

                    if (activity.getConversation() != null) {
                        if (activity.getConversation().getParticipantsCount() > 2)
                            displayMentionsView(false);
                    }
                } else {

                    showSendButton(true);

                    if (activity.getConversation() != null) {
                        // Mentions apply only to conversations with more than two participants,
                        // and only after the host reports that it is initialised.
                        if (activity.getConversation().getParticipantsCount() > 2 && activity.isInitialised()) {

                            String text = s.toString();

                            // In mentions mode, the text after the last '@' is the filter query:
                            // "hi @an" filters with "an". Once no '@' is left, the popup closes.
                            if (isMentionsMode) {
                                if (text.contains("@"))
                                    filterMentions(text.substring(text.lastIndexOf('@') + 1));
                                else
                                    displayMentionsView(false);
                            } else {

                                // The popup opens on " @" or on a lone "@"; "mail@x" does not open
                                // it because no space comes before the '@'.
                                if (text.contains(" @") || (text.length() == 1 && text.charAt(0) == '@'))
                                    displayMentionsView(true);
                            }

                            mentionsController.checkMentions(textMsgBox.getText());
                        }
                    }
                }

                // Typing while the playback bar is showing switches back to the text layout and
                // makes that choice sticky through showTextLayout.
                if (playbackBarLayout.getVisibility() == View.VISIBLE) {
                    hidePlaybackBar();
                    showTextLayout = true;
                }
            }
        }

        public void afterTextChanged(Editable s) {

        }
    };

    private void setupSendButton() {
        sendButton.setOnClickListener(v -> handleSendButtonClick());
    }

    /**
     * More than 2000 characters shows a toast and aborts, keeping the text and collapsing only the
     * emoji panel. Otherwise a staged image is sent first and text second, both on one tap;
     * whitespace-only text is cleared and not sent.
     */
    private void handleSendButtonClick() {
        String message = textMsgBox.getText().toString();

        if (message.length() > 2000) {
            Toast.makeText(LanvodexApplication.getContext(), getString(R.string.text_exceeded), Toast.LENGTH_LONG).show();
            showHideEmojiFragment(true, null);
            return;
        }

        String trimmedMessage = message.trim();
        boolean hasImage = hasPendingAttachment();
        boolean hasText = !TextUtils.isEmpty(trimmedMessage);

        if (hasImage) {
            // hasText tells sendPendingImage whether the following text send will handle
            // cancelling the reply UI.
            sendPendingImage(hasText);
        }
        if (hasText) {
            sendMessage(trimmedMessage);
        } else {
            textMsgBox.setText("");
        }
        showHideEmojiFragment(true, null);
    }

    private void sendMessage(final String message) {

        for (int i = 0; i < message.length(); i++) {
            char ch = message.charAt(i);
            if (!Character.isHighSurrogate(ch) && !Character.isLowSurrogate(ch)) {
            } else if (Character.isHighSurrogate(ch)) {
                if (i + 1 < message.length()) {
                    char trailSurrogate = message.charAt(i + 1);
                    if (Character.isLowSurrogate(trailSurrogate)) {
                        int codePoint = Character.toCodePoint(ch, trailSurrogate);
                        i = i + 1;
                    }
                }
            }
        }
        // The box is cleared on the UI thread before the background send; this triggers
        // textBarWatcher's empty-text branch.
        textMsgBox.setText("");

        try {
            // The mentions and the reply bundle are captured on the UI thread, and the host is
            // copied into a local, so the job still has them after the activity field is nulled in
            // onDetach.
            final List mentionsList = mentionsController.createMessageMentions(message);
            final Bundle replyToBundle = activity.getReplyToBundle();
            final ConversationActionBarInterface host = activity;
            // Send failures inside the job are only reported; the cleared text is not restored.
            LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {

                try {
                    if (replyToBundle != null) {
                        host.getMessageHelper().sendMentionsTextMessageWithReplyToMessage(replyToBundle, message, host.getThreadId(), mentionsList, "chatScreen", "MessageDetail_Keyboard");
                    } else {
                        host.getMessageHelper().sendMentionsTextMessage(message, host.getThreadId(), mentionsList, "chatScreen", "MessageDetail_Keyboard");
                    }
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            });
            // Safe to clear here because the job already holds its own mentionsList reference.
            mentionsController.clearMentions();
            if (replyToBundle != null) {
                activity.cancelReplyToUI();
            }
            activity.scrollContainerToBottom();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Turns on rich content in the text box, so keyboard or clipboard images arrive in
     * onImageReceivedFromInput.
     */
    private void setupPasteImageSend() {
        if (textMsgBox == null) return;
        textMsgBox.setRichContentEnabled(true);
        textMsgBox.setOnImageReceivedListener(this::onImageReceivedFromInput);
    }

    private boolean hasPendingAttachment() {
        return pendingImageFile != null;
    }

    /**
     * Copies the content URI into the cache directory as "paste_<current millis><ext>" on a
     * background job, then stages it on the UI thread. A copy failure is reported and shown as a
     * toast, and nothing is staged.
     */
    private void onImageReceivedFromInput(@NonNull Uri contentUri, @Nullable String mimeType) {
        Activity host = getActivity();
        if (host == null || host.isFinishing()) return;
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
            try {
                File pasteImage = new File(LanvodexApplication.getContext().getCacheDir(),
                        "paste_" + System.currentTimeMillis() + extensionForMimeType(mimeType));
                Utils.copyFileFromUri(LanvodexApplication.getContext(), contentUri, pasteImage);
                LanvodexApplication.getInstance().runOnUiThread(() -> showStagedAttachment(pasteImage, mimeType));
            } catch (Exception e) {
                ErrorReporter.report(e);
                LanvodexApplication.getInstance().runOnUiThread(() ->
                        Toast.makeText(LanvodexApplication.getContext(), R.string.staged_image_attachment_failed,
                                Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Matching is case-insensitive, and null or unknown types fall back to ".jpg": "IMAGE/WEBP"
     * gives ".webp", "image/heic" gives ".jpg".
     */
    private String extensionForMimeType(@Nullable String mimeType) {
        if (mimeType == null) return ".jpg";
        switch (mimeType.toLowerCase()) {
            case "image/png":
                return ".png";
            case "image/gif":
                return ".gif";
            case "image/webp":
                return ".webp";
            case "image/jpeg":
            case "image/jpg":
            default:
                return ".jpg";
        }
    }

    /**
     * Only one image can be staged; a new call replaces the pending file and MIME type. Both
     * fields are set before the container lookup, so they hold even when the container is missing.
     */
    @UiThread
    private void showStagedAttachment(File imageFile, String mimeType) {
        if (rootView == null || getActivity() == null || getActivity().isFinishing()) return;
        pendingImageFile = imageFile;
        pendingImageMimeType = mimeType;
        FrameLayout container = rootView.findViewById(R.id.staged_attachment_container);
        if (container == null) return;

        // After the view is recreated, the old row belongs to the old hierarchy, so it is dropped
        // and inflated again.
        if (stagedAttachmentView != null && stagedAttachmentView.getParent() != container) {
            stagedAttachmentView = null;
        }
        if (stagedAttachmentView == null) {
            stagedAttachmentView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.staged_image_attachment, container, false);
            container.addView(stagedAttachmentView);
            stagedAttachmentView.findViewById(R.id.staged_close_button)
                    .setOnClickListener(v -> clearStagedAttachment());
        }

        // The theme is applied on every staging, so a dark or light switch since the last image is
        // picked up.
        applyStagedAttachmentTheme();

        ImageView thumbnail = stagedAttachmentView.findViewById(R.id.staged_thumbnail);
        if (thumbnail != null) {
            // Glide loads the cached file into the thumbnail, center-cropped.
            Glide.with(thumbnail).load(imageFile).centerCrop().into(thumbnail);
        }
        container.setVisibility(View.VISIBLE);
        showSendButton(true);
    }

    /**
     * Picks the background and label colours by theme; missing child views are skipped.
     */
    private void applyStagedAttachmentTheme() {
        if (stagedAttachmentView == null) return;
        View previewBackground = stagedAttachmentView.findViewById(R.id.staged_attachment_view_id);
        TextView labelTextView = stagedAttachmentView.findViewById(R.id.staged_label);

        if (ThemeUtils.isDarkThemeSelected()) {
            if (previewBackground != null) {
                previewBackground.setBackgroundColor(0xFF79848B);
            }
            if (labelTextView != null) {
                labelTextView.setTextColor(Color.WHITE);
            }
        } else {
            if (previewBackground != null) {
                previewBackground.setBackgroundColor(Color.WHITE);
            }
            if (labelTextView != null) {
                int black = 0xFF000000;
                labelTextView.setTextColor(black + 3);
            }
        }

    }

    @UiThread
    private void clearStagedAttachment() {
        // Clears the pending state first, so the send-button decision below sees no attachment.
        // The container is hidden but its row is kept for reuse.
        pendingImageFile = null;
        pendingImageMimeType = null;
        if (rootView != null) {
            FrameLayout container = rootView.findViewById(R.id.staged_attachment_container);
            if (container != null) {
                container.setVisibility(View.GONE);
            }
        }
        if (stagedAttachmentView != null) {
            ImageView thumbnail = stagedAttachmentView.findViewById(R.id.staged_thumbnail);
            if (thumbnail != null) {
                Activity host = getActivity();
                // The Glide clear is skipped once the host is gone or finishing; the drawable is
                // still nulled.
                if (host != null && !host.isFinishing()) {
                    Glide.with(thumbnail).clear(thumbnail);
                }
                thumbnail.setImageDrawable(null);
            }
        }
        if (textMsgBox != null) {
            showSendButton(!TextUtils.isEmpty(textMsgBox.getText()));
        }
    }

    /**
     * Takes a snapshot of the file, MIME type, reply bundle and thread id, then clears the staged
     * UI at once. On failure the image is re-staged on the UI thread with a toast, so the user can
     * retry.
     */
    private void sendPendingImage(boolean hasText) {
        if (pendingImageFile == null) return;
        String threadId = activity.getThreadId();
        final Bundle replyToBundle = activity.getReplyToBundle();
        final File imageFile = pendingImageFile;
        final String mimeType = pendingImageMimeType;
        clearStagedAttachment();

        LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
            try {
                BasicMessagingDefaultImpl helper = activity.getMessageHelper();
                // GIFs go through the Giphy file-share calls with their pixel size;
                // inJustDecodeBounds reads only the dimensions, without decoding pixels.
                if ("image/gif".equalsIgnoreCase(mimeType)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                    if (replyToBundle != null) {
                        helper.sendGiphyFileShareMessageWithReplyToBundle(imageFile.getAbsolutePath(),
                                options.outWidth, options.outHeight, threadId, replyToBundle, SENT_EVENT_SOURCE_PASTE);
                    } else {
                        helper.sendGiphyFileShareMessage(imageFile.getAbsolutePath(),
                                options.outWidth, options.outHeight, threadId, SENT_EVENT_SOURCE_PASTE);
                    }
                } else {
                    MediaFile mediaFile = new MediaFile(imageFile.getAbsolutePath(), 1);
                    // Every other image type is sent as a one-element media set.
                    Set<MediaFile> mediaSet = new HashSet<>();
                    mediaSet.add(mediaFile);
                    if (replyToBundle != null) {
                        helper.sendBulkMediaMessagesWithReplyToBundle(mediaSet, threadId, replyToBundle);
                    } else {
                        helper.sendBulkMediaMessages(mediaSet, threadId);
                    }
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
                LanvodexApplication.getInstance().runOnUiThread(() -> {
                    showStagedAttachment(imageFile, mimeType);
                    Toast.makeText(LanvodexApplication.getContext(), R.string.staged_image_send_failed,
                            Toast.LENGTH_SHORT).show();
                });
            }
        });

        // The reply UI is cancelled here only for image-only sends; when text follows, sendMessage
        // cancels it.
        if (replyToBundle != null && !hasText) {
            activity.cancelReplyToUI();
        }
        activity.scrollContainerToBottom();
    }

    /**
     * The layout is chosen first because the text box and the attachment buttons are looked up
     * inside talkTextLayout. A staged image that survived view recreation is shown again. The
     * emoji fragment and the listeners come last because both use textMsgBox.
     */
    private void initializeTalkTextUI() {

        setBarOrientation(false);
        textMsgBox = talkTextLayout.findViewById(R.id.cdl_textField);
        setupPasteImageSend();
        if (hasPendingAttachment()) {
            showStagedAttachment(pendingImageFile, pendingImageMimeType);
        }

        talkTextLayout.findViewById(R.id.ttb_chose_gallery_button).setOnClickListener(buttonsClickListener);
        talkTextLayout.findViewById(R.id.ttb_take_photo_button).setOnClickListener(buttonsClickListener);
        talkTextLayout.findViewById(R.id.ttb_share_file_button).setOnClickListener(buttonsClickListener);
        talkTextLayout.findViewById(R.id.ttb_gif_button).setOnClickListener(buttonsClickListener);
        talkTextLayout.findViewById(R.id.ttb_emoji_button).setOnClickListener(buttonsClickListener);

        emojiFrameLayout = rootView.findViewById(R.id.cdl_emojicons);

        // textMessage is filled only by restoreState and is applied only when the host reports a
        // restored state.
        if (activity.isRestored() && !TextUtils.isEmpty(textMessage))
            textMsgBox.setText(textMessage);
        setEmojiFragment(rootView);
        setListeners();
    }

    /**
     * "right" uses the right-hand layout and realigns views only when initialiseUi is true; the
     * left branch always realigns to the left. With initialiseUi true, initializeTalkTextUI runs
     * again so the newly chosen layout gets its text box and listeners.
     */
    protected void setBarOrientation(boolean initialiseUi) {

        RelativeLayout rightLayout = rootView.findViewById(R.id.cdl_talk_text_bar_right_ref);
        RelativeLayout leftLayout = rootView.findViewById(R.id.cdl_talk_text_bar_left_ref);

        if (TextUtils.equals(barOrientation, "right")) {
            talkTextLayout = rightLayout;
            talkTextLayout.setVisibility(View.VISIBLE);
            leftLayout.setVisibility(View.GONE);

            if (initialiseUi) {
                liveCounterLayout.setGravity(Gravity.LEFT);
                playbackBarLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                setRelativeBarAlignment(wavesLayout, RelativeLayout.TRUE, 0);
                setRelativeBarAlignment(recButton, RelativeLayout.TRUE, 0);
                setRelativeBarAlignment(sendButton, RelativeLayout.TRUE, 0);
            }
        } else {
            talkTextLayout = leftLayout;
            talkTextLayout.setVisibility(View.VISIBLE);
            rightLayout.setVisibility(View.GONE);

            liveCounterLayout.setGravity(Gravity.RIGHT);
            playbackBarLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            setRelativeBarAlignment(wavesLayout, 0, RelativeLayout.TRUE);
            setRelativeBarAlignment(recButton, 0, RelativeLayout.TRUE);
            setRelativeBarAlignment(sendButton, 0, RelativeLayout.TRUE);
        }

        if (initialiseUi) {
            initializeTalkTextUI();
            wavesLayout.setChildsLayoutParams(1);
        }
    }

    /**
     * RelativeLayout.TRUE sets a parent-edge rule and 0 removes it, so (TRUE, 0) pins the view
     * right and (0, TRUE) pins it left.
     */
    private void setRelativeBarAlignment(View view, int right, int left) {

        RelativeLayout.LayoutParams rvlp = (RelativeLayout.LayoutParams) view.getLayoutParams();

        if (rvlp != null) {
            rvlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, right);
            rvlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, left);
            view.setLayoutParams(rvlp);
        }
    }

    /**
     * The hold_and_talk preference, true by default, gives press-and-hold recording; otherwise
     * each tap toggles recording. The other listener is always cleared so only one mode is active.
     */
    protected void setRecordButtonListener() {

        if (recordButtonListener == null) {
            recordButtonListener = new RecordButtonListener();
        }

        if (LanvodexApplication.getInstance().getPreferences().readBoolean("hold_and_talk", true)) {
            recButton.setOnTouchListener(recordButtonListener);
            recButton.setOnClickListener(null); // found that calling setOnTouch only makes click==none so lets just take care of that
        } else {
            recButton.setOnTouchListener(null);// found that calling setOnTouch only makes click==none so lets just take care of that
            recButton.setOnClickListener(recordButtonListener);
        }
    }

    protected void startVoxingAnimation(boolean start) {

        if (start) {
            wavesLayout.startAnimation();
        } else {
            wavesLayout.stopAnimation();
        }
    }

    @SuppressLint("RestrictedApi")
    protected void showSendButton(boolean show) {

        if (show) {
            sendButton.setVisibility(View.VISIBLE);
            recButton.setVisibility(View.GONE);
        } else {
            recButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        }
    }

    /**
     * onTouch consumes every event, so no click fires. ACTION_DOWN is ignored when recording is
     * unsupported. Both UP and CANCEL stop recording, so a gesture cancelled by the system also
     * ends it.
     */
    private class RecordButtonListener implements View.OnTouchListener, View.OnClickListener {

        @Override
        public boolean onTouch(View recButtonView, MotionEvent motionEvent) {

            switch (motionEvent.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    if (!AudioTrackNativeInterface.getInstance().isRecordingSupported())
                        return true;

                    onActionDownOfVoxButton(recButtonView);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    onActionUpOfVoxButton(recButtonView);
                    break;

                default:
                    break;
            }
            return true;
        }

        @Override
        public void onClick(View recButtonView) {

            if (!activity.getAudioController().isRecording()) {
                onActionDownOfVoxButton(recButtonView);
            } else {
                onActionUpOfVoxButton(recButtonView);
            }
        }
    }

    /**
     * Stopping hides the counter and resets its text to vox_counter_start for the next recording.
     */
    protected void startLiveCounter(boolean start) {

        if (start) {
            liveCounterLayout.setVisibility(View.VISIBLE);
        } else {
            liveCounterLayout.setVisibility(View.GONE);
            liveTimeTextView.setText(getString(R.string.vox_counter_start));
        }
    }

    /**
     * changeText stays false for the whole recording. startRecording requests the permission
     * itself; if it is still missing, the flag is restored and none of the recording UI is shown.
     * mpProperties is set up here for the later duration report.
     */
    private void onActionDownOfVoxButton(View recButtonView) {

        // just in case
        if (talkTextLayout.getVisibility() == View.GONE) talkTextLayout.setVisibility(View.VISIBLE);

        changeText = false;
        showHideEmojiFragment(true, null);

        try {

            startRecording(recButtonView);
            if (!PermUtils.isRecordAudioAvailable(getActivity())) {
                changeText = true;
                return;
            }
            startLiveCounter(true);

            if (activity != null) {
                activity.hideReplyToUI();
            }

            startVoxingAnimation(true);

            mpProperties = new JSONObject();

            try {
                mpProperties.put("from", "chatScreen");
            } catch (JSONException ignored) {
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.unexpected_error_desc, Toast.LENGTH_SHORT).show();
            ErrorReporter.report(e);
        }
    }

    /**
     * changeText is restored before anything else, so typing still works even if stopping throws.
     */
    private void onActionUpOfVoxButton(View recButtonView) {

        changeText = true;

        try {

            stopRecording(recButtonView);
            startLiveCounter(false);
            startVoxingAnimation(false);

            if (activity != null) {
                activity.markMessageSuccessfullyRepliedWithAudio();
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.unexpected_error_desc, Toast.LENGTH_SHORT).show();
            ErrorReporter.report(e);
        }
    }

    /**
     * Restores the saved draft with the cursor at its end and rebuilds mention spans against the
     * participants other than the current user. A null conversation or empty draft leaves the box
     * untouched.
     */
    protected void setUnsentTextMessage(Conversation conversation) {

        if (conversation != null && !TextUtils.isEmpty(conversation.getUnsentTextMessage())) {

            textMsgBox.setText(conversation.getUnsentTextMessage());
            textMsgBox.setSelection(conversation.getUnsentTextMessage().length());
            mentionsController.reinitUnsentMentions(textMsgBox.getText(), conversation.getParticpantsArrayExcluding(ProfilesController.getInstance().getMyProfile().getUserId()));
        }
    }

    /**
     * Tri-state argument: null toggles the panel, false opens it (hiding the keyboard and
     * notifying the host of a click), and true collapses it. Every call ends by reporting the
     * expanded state to the host.
     */
    private void showHideEmojiFragment(Boolean show, View focusView) {

        if (emojiFrameLayout == null)
            emojiFrameLayout = rootView.findViewById(R.id.cdl_emojicons);

        if (show == null) {

            if (emojiFrameLayout.getVisibility() == View.GONE) {

                emojiFrameLayout.setVisibility(View.VISIBLE);
                adjustContainerMargin(true);
                hideKeyboard(focusView);
                activity.onActionBarClicked();
            } else if (emojiFrameLayout.getVisibility() == View.VISIBLE) {

                emojiFrameLayout.setVisibility(View.GONE);
                adjustContainerMargin(false);
            }
        } else if (!show) {

            emojiFrameLayout.setVisibility(View.VISIBLE);
            adjustContainerMargin(true);
            hideKeyboard(focusView);
            activity.onActionBarClicked();
        } else {
            emojiFrameLayout.setVisibility(View.GONE);
            adjustContainerMargin(false);
        }

        if (activity != null) activity.onActionBarExpandedChanged(isConversationActionBarExpanded());
    }

    /**
     * The container's bottom margin becomes cdl_prlv_margin when the panel opens (true) and
     * cdl_bars_height when it closes (false).
     */
    private void adjustContainerMargin(boolean fromKeyboard) {

        if (activity != null) {
            if (activity.getContainer() != null) {

                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) activity.getContainer().getLayoutParams();
                    int margin = (int) (fromKeyboard ? getResources().getDimension(R.dimen.cdl_prlv_margin) :
                            getResources().getDimension(R.dimen.cdl_bars_height));
                    mlp.setMargins(0, 0, 0, margin);
                    activity.getContainer().setLayoutParams(mlp);
            }
        }
    }

    /**
     * Used where the bar takes no space: broadcast chats for non-administrators and starred chats.
     */
    private void removeContainerMargin() {

        if (activity != null) {
            if (activity.getContainer() != null) {

                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) activity.getContainer().getLayoutParams();
                    mlp.setMargins(0, 0, 0, 0);
                    activity.getContainer().setLayoutParams(mlp);
            }
        }
    }

    /**
     * The picker is found by tag in the child fragment manager so recreation does not add a
     * duplicate. commit is asynchronous, so the fragment attaches later. The panel always starts
     * hidden.
     */
    private void setEmojiFragment(View rootView) {

        textMsgBox.setUseSystemDefault(true);

        try {

            FragmentManager fm = getChildFragmentManager();
            ModernEmojiPickerFragment emojiPickerFragment = (ModernEmojiPickerFragment) fm.findFragmentByTag("EMOJI_FRAGMENT");

            if (emojiPickerFragment == null) {

                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                emojiPickerFragment = ModernEmojiPickerFragment.newInstance();
                fragmentTransaction.add(R.id.cdl_emojicons, emojiPickerFragment, "EMOJI_FRAGMENT");
                fragmentTransaction.commit();
            }

            FrameLayout emojiLayout = rootView.findViewById(R.id.cdl_emojicons);

            if (emojiLayout.getVisibility() == View.VISIBLE) {
                emojiLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Utils.handleException(logger, e);
        }
    }

    /**
     * Stops early with a toast when recording is unsupported, or after requesting permission when
     * it is missing. If the controller is null, the host is asked to registerControllers and is
     * checked again. The start beep plays only when the ringer is on and recording_chirp is true
     * (the default).
     */
    private void startRecording(View recButtonView) {

        if (!AudioTrackNativeInterface.getInstance().isRecordingSupported()) {
            Toast.makeText(recButtonView.getContext(), R.string.recording_not_supported, Toast.LENGTH_LONG).show();
            return;
        }

        if (!PermUtils.isRecordAudioAvailable(getActivity())) {
            PermUtils.requestForAudio(getActivity());
            return;
        }

        recButtonView.setPressed(true);
        recButtonView.setSelected(true);
        pttTone(true);
        boolean playBeep =
                SystemAudioManager.getInstance().isRingerOn() &&
                        LanvodexApplication.getInstance().getPreferences().readBoolean("recording_chirp", true);

        ConversationDetailAudioController audioController = activity.getAudioController();
        if (audioController == null) {
            activity.registerControllers();
            audioController = activity.getAudioController();
        }

        if (audioController == null) {
            ErrorReporter.report(new Exception("Audio controller is null"));
            return;
        }

        if (activity != null) {
            activity.getAudioController().startRecording(playBeep);
            activity.hideReplyToUI();
        }

        if (playbackBarLayout.getVisibility() == View.VISIBLE) {
            hidePlaybackBar();
        }
    }

    /**
     * A null view is skipped. This runs from onPause as well as on button release, so it also
     * calls the controller's stopRecording and the reply marking when no recording started.
     */
    private void stopRecording(View recButtonView) {

        if (recButtonView != null) {
            recButtonView.setPressed(false);
            recButtonView.setSelected(false);
        }

        pttTone(false);

        if (activity != null) {

            ConversationDetailAudioController audioController = activity.getAudioController();
            if (audioController != null) audioController.stopRecording();

            activity.markMessageSuccessfullyRepliedWithAudio();
        }

        hidePlaybackBar();
    }

    /**
     * Both start and stop vibrate the device through SystemAudioManager; requireActivity throws if
     * the fragment is detached.
     */
    private void pttTone(boolean on) {
        SystemAudioManager.getInstance().vibrate(requireActivity());
    }

    public void showPlaybackBar() {

        // Only acts when the bar is hidden. The floating record button comes back only if the user
        // has not switched to typing, no overlay is showing, and the thread is neither starred nor
        // broadcast.
        if (playbackBarLayout.getVisibility() != View.VISIBLE) {

            playbackBarLayout.setVisibility(View.VISIBLE);
            talkTextLayout.setVisibility(View.GONE);

            textMsgBox.requestFocus();

            if (!showTextLayout && !activity.isOverlayViewVisible() &&
                    !Utils.isStarredChat(activity.getThreadId()) &&
                    !Utils.isBroadcast(activity.getThreadId())) {
                recButton.show();
            }

            // For chats whose text bar is hidden, the bottom margin is set to the bars' height
            // while playback controls show.
            if (shouldHideTextBar()) adjustContainerMargin(false);
        }
    }

    /**
     * Restores the text layout. In starred and broadcast chats the buttons keep whatever
     * visibility was set up there; elsewhere the send/record choice follows the text and any
     * staged image.
     */
    public void hidePlaybackBar() {

        playbackBarLayout.setVisibility(View.GONE);
        talkTextLayout.setVisibility(View.VISIBLE);

        if (!Utils.isStarredChat(activity.getThreadId()) && !Utils.isBroadcast(activity.getThreadId())) {
            showSendButton(!TextUtils.isEmpty(textMsgBox.getText()) || hasPendingAttachment());
        }

        if (shouldHideTextBar()) removeContainerMargin();
    }

    protected void resetRecordControls() {
        // Derives the pressed state from the controller; if there is no controller, it counts as
        // not recording.
        resetRecordControls(activity.getAudioController() != null && activity.getAudioController().isRecording());
    }

    protected void resetRecordControls(boolean isVoxingInProgress) {

        // The button is always re-enabled, and its pressed and selected look follow
        // isVoxingInProgress.
        recButton.setEnabled(true);

        if (isVoxingInProgress) {
            recButton.setPressed(true);
            recButton.setSelected(true);
        } else {
            recButton.setPressed(false);
            recButton.setSelected(false);
        }
    }


    /**
     * Cancels the reply UI only when a reply bundle exists.
     */
    private void cancelReplyToUI() {
        if (activity != null && activity.getReplyToBundle() != null) {
            activity.cancelReplyToUI();
        }
    }

    /**
     * openCamera and from remember the last launch from openPickerActivity, so that
     * startPhotoPickerOrCamera and onActivityResult can route to the same picker.
     */
    private ImagePicker imagePicker = null;
    private CameraManager cameraManager = null;
    private boolean openCamera = false;
    private String from = "";

    /**
     * The ImagePicker is used only on Android 13 and later; it is created lazily and registered
     * against the given activity.
     */
    public void registerImagePickerObserver(LanvodexActivity activity) {
        // Only register ImagePicker if Android version >= Android 13
        if (BuildConfigUtil.Companion.isTiramasuOrGreater()) {
            if (imagePicker == null) imagePicker = new ImagePicker();
            imagePicker.registerObserver(activity);
        }
    }

    /**
     * Re-launches using the remembered mode and source. The legacy branch starts from the host
     * Activity, so its result goes to the activity's onActivityResult, unlike openPickerActivity,
     * which starts from the fragment.
     */
    public void startPhotoPickerOrCamera() {
        if (openCamera) {
            if (cameraManager == null) cameraManager = new CameraManager();
            cameraManager.create(from, activity.getThreadId(), getActivity());
            return;
        }

        // Only use ImagePicker if Android version >= Android 13
        if (BuildConfigUtil.Companion.isTiramasuOrGreater()) {
            if (imagePicker == null) imagePicker = new ImagePicker();
            imagePicker.create(from, activity.getThreadId(), getActivity());
        } else {
            try {
                Activity act = getActivity();
                if (act != null && !act.isFinishing()) {
                    Intent legacyImagePickerIntent = new Intent(act, LegacyImagePicker.class);
                    legacyImagePickerIntent.putExtra("fired_from", from);
                    legacyImagePickerIntent.putExtra("thread_id", activity.getThreadId());
                    Bundle replyToBundle = activity.getReplyToBundle();
                    if (replyToBundle != null) {
                        legacyImagePickerIntent.putExtra("reply_to_bundle", replyToBundle);
                    }
                    act.startActivityForResult(legacyImagePickerIntent, LEGACY_IMAGE_PICKER_REQUEST);
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
    }

    /**
     * Request code that onActivityResult checks to recognise the legacy picker's result.
     */
    public static final int LEGACY_IMAGE_PICKER_REQUEST = 1002;

    /**
     * Routing order: the camera manager, if the last launch was the camera; then the image picker,
     * whenever one exists; then a report on Android 13 and later. A successful legacy result
     * carrying CANCEL_REPLY_TO cancels the reply UI; every other result is logged as an invalid
     * state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (openCamera) {
            if (cameraManager != null) {
                cameraManager.onActivityResult(requestCode, resultCode, data);
                return;
            }
        }

        if (imagePicker != null) {
            imagePicker.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (BuildConfigUtil.Companion.isTiramasuOrGreater()) {
            ErrorReporter.report(new Exception("Image picker not initialized"));
            return;
        }

        if (requestCode == LEGACY_IMAGE_PICKER_REQUEST
                && resultCode == Activity.RESULT_OK
                && data != null) {
            boolean cancelReplyTo = data.getBooleanExtra("CANCEL_REPLY_TO", false);
            if (cancelReplyTo) {
                cancelReplyToUI();
                return;
            }
            Utils.handleException(logger, new Exception("Invalid state"));
        } else {
            Utils.handleException(logger, new Exception("Invalid state"));
        }
    }

    /**
     * Remembers the mode and source first. The camera path always creates a new CameraManager. On
     * Android 13 and later nothing happens unless registerImagePickerObserver has already created
     * the picker.
     */
    private void openPickerActivity(String from, boolean camera) {
        this.openCamera = camera;
        this.from = from;

        // Handle camera for all versions
        if (camera) {
            cameraManager = new CameraManager();
            cameraManager.create(from, activity.getThreadId(), getActivity());
            return;
        }

        // Only use ImagePicker if Android version >= Android 13
        if (BuildConfigUtil.Companion.isTiramasuOrGreater()) {
            if (imagePicker != null) imagePicker.create(from, activity.getThreadId(), getActivity());
        } else {
            Intent legacyImagePickerIntent = new Intent(getActivity(), LegacyImagePicker.class);
            legacyImagePickerIntent.putExtra("fired_from", from);
            legacyImagePickerIntent.putExtra("thread_id", activity.getThreadId());
            Bundle replyToBundle = activity.getReplyToBundle();
            if (replyToBundle != null) {
                legacyImagePickerIntent.putExtra("reply_to_bundle", replyToBundle);
            }
            startActivityForResult(legacyImagePickerIntent, LEGACY_IMAGE_PICKER_REQUEST);
        }
    }

    /**
     * Launches the Dropbox chooser for a preview link with request code 30 on the host activity,
     * and marks the profile property /used_dropbox.
     */
    private void chooseFromDropbox(String from) {
        final DbxChooser SHAREFILE_CHOOSER = new DbxChooser("YOUR_DROPBOX_APP_KEY");
        int VS_DBX_DEFAULT_CHOOSER_REQ_CODE = 30;

        DbxChooser.ResultType result = DbxChooser.ResultType.PREVIEW_LINK;
        SHAREFILE_CHOOSER.forResultType(result).launch(getActivity(), VS_DBX_DEFAULT_CHOOSER_REQ_CODE);

        LanvodexApplication.getInstance().setMixPanelProfileProperty("/used_dropbox", "true");
    }

    /**
     * The result goes to the host activity under ConversationDetail.GIPHY_CHOOSER_REQUEST, not to
     * this fragment.
     */
    private void chooseFromGiphy(String from) {
        Intent i = new Intent(getActivity(), GiphyView.class);
        i.putExtra("fired_from", from);
        i.putExtra("thread_id", activity.getThreadId());
        getActivity().startActivityForResult(i, ConversationDetail.GIPHY_CHOOSER_REQUEST);
    }

    /**
     * isMentionsMode is updated even when no popup exists. The popup is built on the first show,
     * and hiding it also resets the adapter's user list.
     */
    protected void displayMentionsView(boolean show) {

        isMentionsMode = show;

        if (show) {

            if (mentionsWindow == null) {
                initMentionsWindow();
            }
            mentionsWindow.show();
        } else {

            if (mentionsWindow != null) {
                mentionsWindow.dismiss();
                mentionsAdapter.resetUsers();
            }
        }
    }

    /**
     * Anchored to the text box and ignoring outside touches, so typing continues while the popup
     * is open; it lists participants other than the current user.
     */
    @SuppressLint("RestrictedApi")
    private void initMentionsWindow() {

        mentionsWindow = new ListPopupWindow(requireActivity());
        mentionsWindow.setAnchorView(textMsgBox);
        mentionsWindow.setWidth(ListPopupWindow.WRAP_CONTENT);
        mentionsWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
        mentionsWindow.setForceIgnoreOutsideTouch(true);
        mentionsWindow.setOnItemClickListener(new MentionItemClickListener());
        mentionsAdapter = new MentionsAdapter(getActivity(), R.layout.mention_user_layout, activity.getConversation().getParticpantsArrayExcluding(SessionManager.getInstance().getUserId()));
        mentionsWindow.setAdapter(mentionsAdapter);
    }

    private final class MentionItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Profile p = mentionsAdapter.getMentionProfileForPosition(i);
            if (p == null) return;

            String currentText = textMsgBox.getText().toString();
            changeText = false;

            if (currentText.charAt(0) == '@') {
                SpannableString string = new SpannableString(p.getFirstLast() + ' ');
                Utils.setMentionsSpan(string, 0, string.length());
                textMsgBox.setText(string);
            } else {
                SpannableString string = new SpannableString(' ' + p.getFirstLast() + ' ');
                Utils.setMentionsSpan(string, 0, string.length());
                String lastPartWithMentionChar = currentText.substring(currentText.lastIndexOf(" @"));
                textMsgBox.setText(textMsgBox.getText().delete(currentText.length() - lastPartWithMentionChar.length(), currentText.length()));
                textMsgBox.append(string);
            }
            textMsgBox.setSelection(textMsgBox.getText().length());
            mentionsController.addMention(p.getUserId(), p.getFirstLast());
            changeText = true;
            displayMentionsView(false);
        }
    }

    private void filterMentions(CharSequence searchText) {

        // Does nothing before the popup has been built.
        if (mentionsAdapter != null) {
            mentionsAdapter.getFilter().filter(searchText);
        }
    }

    /**
     * Draft text read from saved state by restoreState, for initializeTalkTextUI to apply.
     */
    private String textMessage;

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The text is saved trimmed. The image path and MIME type are saved only while an image is
        // staged; the cache file itself stays on disk for restoreState to find.
        outState.putString(TEXT_MESSAGE_BODY, textMsgBox.getText().toString().trim());
        if (pendingImageFile != null) {
            outState.putString(PENDING_IMAGE_PATH, pendingImageFile.getAbsolutePath());
            outState.putString(PENDING_IMAGE_MIME, pendingImageMimeType);
        }
    }

    /**
     * The image is re-staged only if its cache file still exists, since the cache may have been
     * cleared in the meantime.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            textMessage = savedInstanceState.getString(TEXT_MESSAGE_BODY);
            String pendingPath = savedInstanceState.getString(PENDING_IMAGE_PATH);
            if (pendingPath != null) {
                File pending = new File(pendingPath);
                if (pending.exists()) {
                    showStagedAttachment(pending, savedInstanceState.getString(PENDING_IMAGE_MIME));
                }
            }
        }
    }

    /**
     * Nothing is done before the host is initialised. Otherwise it closes mentions, cancels the
     * queued keyboard runnable, hides the keyboard and stops recording along with its counter and
     * animation, so recording does not go on while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!activity.isInitialised()) return;
        if (mentionsWindow != null) mentionsWindow.dismiss();
        textMsgBox.removeCallbacks(keyBoardRunnable);
        hideKeyboard(textMsgBox);
        stopRecording(recButton);
        startLiveCounter(false);
        startVoxingAnimation(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!vmPathEnabled) {
            LocalBroadcastManager.getInstance(LanvodexApplication.getContext()).unregisterReceiver(audioControllerReceiver);
            MessageBroker.registerObserverForNativeMessage(messageObserver, "duration_update", activity.getThreadId(), false);
            MessageBroker.registerObserverForNativeMessage(messageObserver, "request_audio_headset_perm", false);
        }
        deActivateMediaSession();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * Focus moves to talkTextLayout so the text box loses it.
     */
    private void hideKeyboard(View editTextView) {

        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(editTextView.getWindowToken(), 0);
        talkTextLayout.requestFocus();
    }

    private void showKeyboardForced(View editTextView) {

        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        editTextView.requestFocus();
        // SHOW_FORCED keeps the keyboard up, unlike an implicit request.
        imm.showSoftInput(editTextView, InputMethodManager.SHOW_FORCED);
    }

    private final Runnable keyBoardRunnable = new Runnable() {
        @Override
        public void run() {
            showKeyboardForced(textMsgBox);
        }
    };

    /**
     * Gallery and camera both pass "keyboard" as the source; the emoji button passes null, which
     * toggles the panel.
     */
    @SuppressLint("NonConstantResourceId")
    private final View.OnClickListener buttonsClickListener = v -> {

        switch (v.getId()) {
            case R.id.ttb_chose_gallery_button:
                openPickerActivity("keyboard", false);
                break;
            case R.id.ttb_take_photo_button:
                openPickerActivity("keyboard", true);
                break;
            case R.id.ttb_share_file_button:
                chooseFromDropbox("keyboard");
                break;
            case R.id.ttb_gif_button:
                chooseFromGiphy("keyboard");
                break;
            case R.id.ttb_emoji_button:
                showHideEmojiFragment(null, v);
                break;
        }
    };

    @Override
    public void onEmojiSelected(String emoji) {

        // Inserts the emoji through the picker's helper; ignored before the text box exists.
        if (textMsgBox != null) {
            ModernEmojiPickerFragment.inputEmoji(textMsgBox, emoji);
        }
    }

    @Override
    public void onBackspaceClicked() {
        ModernEmojiPickerFragment.backspace(textMsgBox);
    }

    /**
     * Each extra is read independently, with -1 meaning absent, so one intent can carry several
     * updates. The whole intent is dropped when the host is gone or finishing, or when the action
     * is not UPDATE_UI.
     */
    public class AudioControllerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Activity hostActivity = getActivity();
            if (hostActivity == null || hostActivity.isFinishing() || intent == null || intent.getAction() == null || !intent.getAction().equals("com.norvibex.lanvodex.intent.action.UPDATE_UI"))
                return;

            // The presence of record_hw_busy with any value shows the hardware-busy toast.
            if (intent.getIntExtra("record_hw_busy", -1) != -1) {
                hostActivity.runOnUiThread(() -> {
                    Toast.makeText(LanvodexApplication.getContext(), getString(R.string.recording_hardware_busy), Toast.LENGTH_LONG).show();
                });
            }

            // A value of 0 means playspeed_d1 holds the new speed, which the controller turns into
            // display text; a null string leaves the label unchanged.
            if (intent.getIntExtra("playspeed", -1) == 0) {
                hostActivity.runOnUiThread(() -> {
                    int value = intent.getIntExtra("playspeed_d1", 0);
                    if (activity.getAudioController() != null) {
                        final String textValue = activity.getAudioController().getPlaySpeedString(value);
                        if (textValue != null) {

                            setPlaybackSpeedText(textValue);
                        }
                    }
                });
            }

            // Same scheme for loudness; the label update is dropped on versions where the loudness
            // control is hidden.
            if (intent.getIntExtra("playloudness", -1) == 0) {
                hostActivity.runOnUiThread(() -> {
                    int value = intent.getIntExtra("playloudness_d1", 0);
                    if (activity.getAudioController() != null) {

                        final String textValue = activity.getAudioController().getPlayLoudnessString(value);
                        if (textValue != null) {

                            setPlaybackLoudnessText(textValue);
                        }
                    }
                });
            }

            final int playbackInProgress = intent.getIntExtra("playback_in_progress", -1);

            // 0 shows the playback bar and resets the recording counter, the animation and
            // changeText, unless the user chose typing, in which case the bar is hidden. 1 hides
            // the bar and clears showTextLayout.
            if (playbackInProgress == 0) {
                hostActivity.runOnUiThread(() -> {
                    if (showTextLayout) {
                        hidePlaybackBar();
                    } else {
                        showPlaybackBar();
                        startLiveCounter(false);
                        startVoxingAnimation(false);
                        setChangeText(true);
                    }
                });
            } else if (playbackInProgress == 1) {
                hostActivity.runOnUiThread(() -> {
                    hidePlaybackBar();
                    setShowTextLayout(false);
                });
            }

            final int keepSceenOn = intent.getIntExtra("screen_on", -1);

            // 0 adds the keep-screen-on flag and any other present value clears it; this runs
            // directly, not through runOnUiThread.
            if (keepSceenOn != -1) {
                if (keepSceenOn == 0) {
                    hostActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    hostActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

            final int resetRecordControls = intent.getIntExtra("reset_rec_controls", -1);

            // 0 forces the pressed look and starts the animation; any other present value stops
            // the animation and re-reads the controller's recording state.
            if (resetRecordControls == 0) {
                hostActivity.runOnUiThread(() -> {
                    startVoxingAnimation(true);
                    resetRecordControls(true);
                });
            } else if (resetRecordControls != -1) {
                hostActivity.runOnUiThread(() -> {
                    startVoxingAnimation(false);
                    resetRecordControls();
                });
            }

            final int durationTick = intent.getIntExtra("record_timer", -1);

            if (durationTick != -1) {
                final int durationInSeconds = intent.getIntExtra("record_timer_d2", -1);

                // With record_timer 0, record_timer_d2 holds seconds; for example 75 is passed on
                // as 75000 ms for formatting.
                if (durationTick == 0) {
                    hostActivity.runOnUiThread(() -> setLiveTimerText(Utils.getFormattedDurationAsMinutesAndSeconds(durationInSeconds * 1000)));
                }
            }
        }
    }

    /**
     * Also tells the host the new expanded state, since this panel's visibility defines
     * "expanded".
     */
    public void setEmojiLayoutVisibility(int visibility) {
        emojiFrameLayout.setVisibility(visibility);
        if (activity != null) {
            activity.onActionBarExpandedChanged(isConversationActionBarExpanded());
        }
    }

    public void setBarsLayoutVisibility(int visibility) {
        barsLayout.setVisibility(visibility);
    }

    public void setTalkTextLayoutVisibility(int visibility) {
        talkTextLayout.setVisibility(visibility);
    }

    @SuppressLint("RestrictedApi")
    public void setRecButtonVisibility(int visibility) {
        recButton.setVisibility(visibility);
    }

    @SuppressLint("RestrictedApi")
    public void setSendButtonVisibility(int visibility) {
        sendButton.setVisibility(visibility);
    }

    public void setLiveTimerText(CharSequence text) {
        liveTimeTextView.setText(text);
    }

    public void setPlaybackSpeedText(CharSequence text) {
        playbackSpeedText.setText(text);
    }

    public void setPlaybackLoudnessText(CharSequence text) {
        // The control is null on versions where loudness is hidden.
        if(playbackLoudnessText!=null)
        {
            playbackLoudnessText.setText(text);
        }
    }

    private boolean shouldHideTextBar() {
        // True for starred chats, and for broadcast chats where the current user is not an
        // administrator.
        return Utils.isStarredChat(activity.getThreadId()) || (Utils.isBroadcast(activity.getThreadId()) && !activity.getConversation().isAdministrator(null));
    }

    public boolean isPlaybackBarVisible() {
        return playbackBarLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Only stores the value; it takes effect at the next setBarOrientation(boolean) call or the
     * next view creation.
     */
    public void setBarOrientation(String barOrientation) {
        this.barOrientation = barOrientation;
    }

    public void clearMentions() {
        mentionsController.clearMentions();
    }

    public void setShowTextLayout(boolean showTextLayout) {
        this.showTextLayout = showTextLayout;
    }

    public void setChangeText(boolean changeText) {
        this.changeText = changeText;
    }

    public ModernEmojiEditText getTextMsgBox() {
        return textMsgBox;
    }

    public RelativeLayout getTalkTextLayout() {
        return talkTextLayout;
    }

    /**
     * Reports at most once per recording start because mpProperties is nulled at the end. The
     * duration is in whole seconds by integer division: 4200 ms gives 4 and 1999 ms gives 1. The
     * participant count and private-chat property are added only when the conversation is known.
     */
    private void reportSentAudio(int durationMs, boolean repliesTo) {
        if (mpProperties == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("from", mpProperties.optString("from"));
        bundle.putString("media_type", "audio");
        bundle.putInt("audio_duration", durationMs / 1000);
        Conversation conversation = activity.getConversation();
        if (conversation != null) {
            bundle.putInt("participant_count", conversation.getParticipantsCount());
            BasicMessagingDefaultImpl.addPrivateChatProp(bundle, conversation.getThreadId());
        }
        ReplyUiUtil.addReplyToPropToFireBaseEvent(repliesTo, bundle);
        BasicMessagingDefaultImpl.reportSentMessage("/message_sent", bundle);
        mpProperties = null;
    }

    /**
     * For duration_update, data is ContentValues; a non-empty replies_to_json marks the audio as a
     * reply, and clips under 1000 ms or from other senders are ignored. The permission request is
     * moved onto the UI thread.
     */
    private NativeMessageObserver messageObserver = (event, data) -> {

        if (event == null) return;

        switch (event) {
            case "duration_update":
                ContentValues params = (ContentValues) data;
                int durationMs = params.getAsInteger("duration_ms");
                String sender = params.getAsString("sender");
                String repliesTo = params.getAsString("replies_to_json");
                boolean isReplyTo = repliesTo != null && !repliesTo.isEmpty();

                if (durationMs < 1000) return;
                if (!SessionManager.getInstance().isMyUsername(sender)) return;
                reportSentAudio(durationMs, isReplyTo);
                break;

            case "request_audio_headset_perm":
                Activity host = getActivity();
                if (host != null) {
                    host.runOnUiThread(this::requestAudioPerm);
                }
                break;
        }
    };

    @Override
    public void onDestroyView() {
        // Drops the row that belonged to the old views and allows maybeBindViewModel to bind again
        // for the next view.
        super.onDestroyView();
        stagedAttachmentView = null;
        vmBound = false;
    }

    @Override
    public void onDestroy() {
        // Clears the staged-image state and the observer reference; the cached image file itself
        // is not deleted here.
        super.onDestroy();
        messageObserver = null;
        stagedAttachmentView = null;
        pendingImageFile = null;
        pendingImageMimeType = null;
    }
}
