/*
 * Renders one conversation's message list from a database cursor: each row is classified into a
 * cell type, inflated once with a view holder and its listeners, then re-bound on every display
 * from a MessageHeader built from the current cursor row. getItemViewType reads raw cursor columns
 * to choose among fourteen cell types by direction and content. newView builds the holder and
 * registers it with the UI controller, and bindView fills text, media, profile, forwarding,
 * favorite, timestamp and reply views. Sticky date headers come from a date-header column of the
 * same cursor. The UI and audio controllers must be set before rows are created, and bind becomes
 * a no-op after unbind().
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;

import com.norvibex.lanvodex.ConversationDetailList.ViewHolders.ViewHolderAudio;
import com.norvibex.lanvodex.ConversationDetailList.ViewHolders.ViewHolderBase;
import com.norvibex.lanvodex.ConversationDetailList.ViewHolders.ViewHolderChatSummary;
import com.norvibex.lanvodex.ConversationDetailList.ViewHolders.ViewHolderFileShare;
import com.norvibex.lanvodex.ConversationDetailList.ViewHolders.ViewHolderGiphyImage;
import com.norvibex.lanvodex.ConversationDetailList.ViewHolders.ViewHolderImage;
import com.norvibex.lanvodex.ConversationDetailList.ViewHolders.ViewHolderText;
import com.norvibex.lanvodex.ConversationDetailList.ViewHolders.ViewHolderVideo;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.ImageControl.Size;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessageControl.MessageMention;
import com.norvibex.lanvodex.MessagingUtilities.MessageOperationsUIHelper;
import com.norvibex.lanvodex.Network.RVNetClient;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Preferences.FeatureManager;
import com.norvibex.lanvodex.Profile.MyProfileActivity;
import com.norvibex.lanvodex.Profile.PublicProfileActivity;
import com.norvibex.lanvodex.Profile.ViewHolders.BaseViewHolderInterface;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.feedback.FeedbackHelper;
import com.norvibex.lanvodex.Utils.replyTo.ReplyUiUtil;
import com.norvibex.lanvodex.contacts.BasicProfile;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.summarization.SummarizationUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ConversationDetailListCursorAdapter
        extends CursorAdapter
        implements StickyListHeadersAdapter {

    private static final RVLog logger = new RVLog("ConversationDetailListCursorAdapter");

    /**
     * Colour and drawable resource ids held in these fields are resolved once from the activity
     * theme in the constructor, so binding a row never has to look up theme attributes again.
     */
    @ColorRes
    private int resourceTextMsgIn;

    @ColorRes
    private int resourceTextMsgOut;

    @DrawableRes
    private int resourceBubbleInUnread;

    @DrawableRes
    private int resourcePlayButtonUnread;

    @DrawableRes
    private int resourceScrubberIn;

    @DrawableRes
    private int resourceScrubberOut;

    @DrawableRes
    private int resourceScrubberPlayingIn;

    @DrawableRes
    private int resourceScrubberPlayingOut;

    @DrawableRes
    private int resourceScrubberUnread;

    @DrawableRes
    private int resourceProgressBarStandardIn;

    @DrawableRes
    private int resourceProgressBarStandardOut;

    @DrawableRes
    private int resourceProgressBarPlayingIn;

    @DrawableRes
    private int resourceProgressBarPlayingOut;

    @DrawableRes
    private int resourceProgressBarUnread;

    @DrawableRes
    private int resourcePlayButton;

    @DrawableRes
    private int resourceBubbleIn;

    @DrawableRes
    private int resourceCheckMark;

    public static final String MP_PROP_FROM_CONVERSATION_DETAIL_LONG_PRESS_MENU = "conversation_detail_long_press_menu";

    /**
     * Cell types are returned by getItemViewType and used by the list to keep separate pools of
     * recycled views, so they must stay dense in the range 0 to VIEW_TYPE_COUNT - 1. Each IN/OUT
     * pair differs only in the sender being the current user.
     */
    public static final int CELL_TYPE_AUDIO_IN = 0;
    public static final int CELL_TYPE_TEXT_IN = 1;
    public static final int CELL_TYPE_IMAGE_IN = 2;
    public static final int CELL_TYPE_AUDIO_OUT = 3;
    public static final int CELL_TYPE_TEXT_OUT = 4;
    public static final int CELL_TYPE_IMAGE_OUT = 5;
    public static final int CELL_TYPE_FILE_SHARE_IN = 6;
    public static final int CELL_TYPE_FILE_SHARE_OUT = 7;
    public static final int CELL_TYPE_VIDEO_IN = 8;
    public static final int CELL_TYPE_VIDEO_OUT = 9;
    public static final int CELL_TYPE_GIPHY_FILE_SHARE_IN = 10;
    public static final int CELL_TYPE_GIPHY_FILE_SHARE_OUT = 11;
    /**
     * Marks rows that are not drawn at all: newView returns a GONE view with no holder for them.
     */
    public static final int CELL_TYPE_IGNORE = 12;
    /**
     * Chat summaries have no IN/OUT pair; isOutgoing treats this type as outgoing, so summaries
     * use the outgoing cell layout.
     */
    public static final int CELL_TYPE_CHAT_SUMMARY = 13;

    /**
     * Must equal the number of distinct cell types above; adding a type without raising this count
     * puts its value outside the range the list accepts.
     */
    static final int VIEW_TYPE_COUNT = 14;

    /**
     * Source tag handed to the transcription and summarization start listeners built in the
     * constructor.
     */
    static final String MP_PROP_FROM_CONVERSATION_DETAIL = "conversation_detail";

    @DrawableRes
    private int resourceForwarded;

    /**
     * Lock icon resource ids; only resourceSelfLock is applied, in setPrivateMessageViews.
     */
    private int resourceSelfLock, resourceSelfUnLock;

    /**
     * Set through setUIController and dereferenced by newView and by every bind, so it has to be
     * in place before the first row is inflated; it also maps views back to their holders.
     */
    private ConversationDetailCellUIController uiController;
    /**
     * Set through setAudioController; setupTextViews asks it whether a message is playing, so it
     * must be set before text rows are bound.
     */
    private ConversationDetailAudioController audioController;
    private LayoutInflater inflater;

    /**
     * Message ids of animated images already loaded once by this adapter; the first load of each
     * id passes true as the last load argument and later loads pass false.
     */
    private Set<String> viewedImages = new HashSet<>();

    final String threadId;
    /**
     * Current user id captured at construction; it is not refreshed if the session changes while
     * the adapter lives.
     */
    final String userId;
    /**
     * Set by unbind(); once true the cursor-based bindView returns at once, leaving views as they
     * are.
     */
    private boolean unbound;
    /**
     * One animation instance shared by all rows; only the last row is animated, and only when
     * MessageController asks for it.
     */
    final Animation fadeInAnimation = AnimationUtils.loadAnimation(LanvodexApplication.getContext(), R.anim.animation_fade_in);
    private static SimpleDateFormat formatter = Utils.timeFormatter;
    /**
     * True for private hotline or private group threads; hides transcription, summarization and
     * translation and turns off the long-press context menu.
     */
    private final boolean isPrivateChat;

    /**
     * Cache from a forwarded message's thread id to the source thread found by
     * findRevoxSourceThread; an empty result is stored but is looked up again on the next bind,
     * because the check treats empty as missing.
     */
    private HashMap<String, String> mRevoxTidMap = new HashMap<>();


    /**
     * Builds the long-press context menu of a message cell; the held view holder supplies the
     * thread and message ids, and the menu is only filled when both the message header and the
     * shared conversation detail cursor are found.
     */
    private static final class MessageContextMenuCreator implements View.OnCreateContextMenuListener {
        private final boolean isPrivateChat;

        MessageContextMenuCreator(boolean isPrivateChat) {
            this.isPrivateChat = isPrivateChat;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Views are mapped to holders by the UI controller in newView and bindView; a view
            // that was never registered yields null and gets no menu entries.
            BaseViewHolderInterface holder = ConversationDetailCellUIController.getViewHolder(view);
            if (holder != null) {
                Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(holder.getThreadId());
                MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(holder.getMessageId());
                // Records the long-pressed message on its conversation before any items are added,
                // so the selected message is known when an item is picked.
                conversation.setSelectedMessageId(holder.getMessageId());
                ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();

                if (messageHeader != null && cursor != null) {
                    String revoxMessageID = MessageOperationsUIHelper.getRevoxMessageIDFromMessageHeader(messageHeader);
                    boolean isStarredThread = Utils.isStarredChat(messageHeader.getThreadId());
                    boolean shouldShowRecall = MessageOperationsUIHelper.shouldRecallBeVisible(messageHeader);
                    // A message counts as already in favorites when the starred chat thread is
                    // among the recipients the cursor knows for its forwarded message id.
                    boolean isSent = cursor.isRecipientFound(revoxMessageID, Utils.getStarredChatThreadId());
                    boolean isHotLine = conversation.isBroadcast();

                    // Messages shown inside the starred chat itself are always offered removal,
                    // since everything there is already a favorite.
                    boolean showAddToFav = isSent || isStarredThread;
                    // Translation needs a translatable header, a non-private chat and AI features
                    // not hidden for business accounts.
                    boolean showTranslate = TranslationUtils.isTranslatable(messageHeader) && !isPrivateChat && !(LanvodexApplication.getInstance().getFeatureManager().isAiHiddenForBusiness());

                    menu.setHeaderTitle(R.string.chat_menu_title);
                    menu.add(0, 9604, 0, R.string.revox);
                    if (showTranslate)
                        menu.add(0, 9610, 0, R.string.translate);
                    menu.add(0, 9611, 0, R.string.save);
                    // One slot toggles between remove and add; the item id differs with it so the
                    // selection handler can tell them apart.
                    menu.add(0, showAddToFav ? 9605 : 9602, 0, showAddToFav ? R.string.remove_from_favorites : R.string.add_to_favorites);
                    // In broadcast conversations only the current user's own messages can be
                    // replied to; in every other conversation reply is always offered.
                    if (!isHotLine || isHotLine && messageHeader.getFrom().equals(SessionManager.getInstance().getUserId()))
                        menu.add(0, 9609, 0, R.string.reply);
                    // Recall is never offered for messages inside the starred chat, even when the
                    // header allows it.
                    if (shouldShowRecall && !isStarredThread)
                        menu.add(0, 9603, 0, R.string.recall);
                    if (LanvodexApplication.getInstance().getFeatureManager().isMsgShareAvailable())
                        menu.add(0, 9601, 0, R.string.share_vox);
                    menu.add(0, 9607, 0, R.string.share_to_profile);

                    // Widens the cell while the menu is shown; the width is not restored here.
                    view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            }
        }
    }// end inner private class

    private final View.OnCreateContextMenuListener msgContextMenuCreator;

    private final View.OnClickListener startTranscriptionClickListener;

    private final View.OnClickListener startSummarizationClickListener;

    /**
     * Largest image cell bounds in pixels; the landscape bounds are the portrait ones with width
     * and height swapped.
     */
    private final int messageImageMaxWidthPortrait;
    private final int messageImageMaxWidthLandscape;
    private final int messageImageMaxHeightPortrait;
    private final int messageImageMaxHeightLandscape;

    /**
     * The third super argument is false, so the base CursorAdapter does not requery on its own;
     * new data arrives through changeCursor or swapCursor. The threadId is fixed for the adapter's
     * life and drives private-chat and starred-chat checks.
     */
    public ConversationDetailListCursorAdapter(FragmentActivity fragment, Cursor cursor,
                                               @NonNull String threadId) {
        super(fragment, cursor, false);
        this.threadId = threadId;
        this.isPrivateChat = Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId);
        // One menu creator and one pair of start listeners are shared by all cells instead of
        // being made per bind.
        this.msgContextMenuCreator = new MessageContextMenuCreator(this.isPrivateChat);
        this.inflater = LayoutInflater.from(fragment);
        unbound = false;

        this.startTranscriptionClickListener = new TranscriptionUtils.StartTranscriptionClickListener(MP_PROP_FROM_CONVERSATION_DETAIL);
        this.startSummarizationClickListener = new SummarizationUtils.StartSummarizationClickListener(MP_PROP_FROM_CONVERSATION_DETAIL);

        this.userId = SessionManager.getInstance().getUserId();
        // A single TypedValue is reused for each resolveAttribute call; only its resourceId is
        // copied out, so reuse does not leak values between attributes.
        Resources.Theme currentTheme = fragment.getTheme();
        TypedValue typedValue = new TypedValue();

        currentTheme.resolveAttribute(R.attr.chatdetailBubbleIn, typedValue, true);
        resourceBubbleIn = (int) typedValue.resourceId;

        currentTheme.resolveAttribute(R.attr.chatdetailBubbleInUnread, typedValue, true);
        resourceBubbleInUnread = (int) typedValue.resourceId;

        currentTheme.resolveAttribute(R.attr.chatdetailPlayButton, typedValue, true);
        resourcePlayButton = (int) typedValue.resourceId;

        currentTheme.resolveAttribute(R.attr.chatdetailPlayButtonUnread, typedValue, true);
        resourcePlayButtonUnread = (int) typedValue.resourceId;

        currentTheme.resolveAttribute(R.attr.chatdetailScrubberIn, typedValue, true);
        resourceScrubberIn = (int) typedValue.resourceId;

        currentTheme.resolveAttribute(R.attr.chatdetailScrubberOut, typedValue, true);
        resourceScrubberOut = (int) typedValue.resourceId;

        currentTheme.resolveAttribute(R.attr.chatdetailScrubberUnread, typedValue, true);
        resourceScrubberUnread = (int) typedValue.resourceId;

        currentTheme.resolveAttribute(R.attr.chatdetailScrubberPlayingIn, typedValue, true);
        resourceScrubberPlayingIn = (int) typedValue.resourceId;

        currentTheme.resolveAttribute(R.attr.chatdetailScrubberPlayingOut, typedValue, true);
        resourceScrubberPlayingOut = (int) typedValue.resourceId;

        currentTheme.resolveAttribute(R.attr.chatdetailProgressBarUnread, typedValue, true);
        resourceProgressBarUnread = (int) typedValue.resourceId;

        currentTheme.resolveAttribute(R.attr.chatdetailProgressBarStandardIn, typedValue, true);
        resourceProgressBarStandardIn = (int) typedValue.resourceId;

        currentTheme.resolveAttribute(R.attr.chatdetailProgressBarStandardOut, typedValue, true);
        resourceProgressBarStandardOut = (int) typedValue.resourceId;

        currentTheme.resolveAttribute(R.attr.chatdetailProgressBarPlayingIn, typedValue, true);
        resourceProgressBarPlayingIn = (int) typedValue.resourceId;

        currentTheme.resolveAttribute(R.attr.chatdetailProgressBarPlayingOut, typedValue, true);
        resourceProgressBarPlayingOut = (int) typedValue.resourceId;

        currentTheme.resolveAttribute(R.attr.chatdetailCheckMark, typedValue, true);
        resourceCheckMark = (int) typedValue.resourceId;

        currentTheme.resolveAttribute(R.attr.chatdetailForwared, typedValue, true);
        resourceForwarded = (int) typedValue.resourceId;

        // Text colours are resolved through ActivityUtils with dark grey as the fallback when the
        // theme style lacks a text colour.
        resourceTextMsgIn = ActivityUtils.resolveStyleAttribute(fragment, R.attr.chatdetailTextMsgIn, android.R.attr.textColor,R.color.lanvodex_dark_grey);
        resourceTextMsgOut = ActivityUtils.resolveStyleAttribute(fragment, R.attr.chatdetailTextMsgOut, android.R.attr.textColor, R.color.lanvodex_dark_grey);

        currentTheme.resolveAttribute(R.attr.selfLock, typedValue, true);
        resourceSelfLock = (int) typedValue.resourceId;

        currentTheme.resolveAttribute(R.attr.selfUnlock, typedValue, true);
        resourceSelfUnLock = (int) typedValue.resourceId;

        Resources resources = fragment.getResources();

        // Portrait width uses the small image dimension and portrait height the full image
        // dimension; for example 120 px and 200 px give landscape bounds of 200 by 120.
        final int imageWidth = resources.getDimensionPixelSize(R.dimen.message_image_width_small);
        final int imageHeight = resources.getDimensionPixelSize(R.dimen.message_image_width);

        messageImageMaxWidthPortrait = imageWidth;
        messageImageMaxHeightPortrait = imageHeight;
        messageImageMaxWidthLandscape = messageImageMaxHeightPortrait;
        messageImageMaxHeightLandscape = messageImageMaxWidthPortrait;
    }

    public void setUIController(ConversationDetailCellUIController controller) {
        this.uiController = controller;
    }

    public void setAudioController(ConversationDetailAudioController controller) {
        this.audioController = controller;
    }

    /**
     * Called when the screen stops showing the list; further binds through the cursor path do
     * nothing, so stale rows are not rebound.
     */
    public void unbind() {
        this.unbound = true;
    }

    /**
     * Classifies a row by reading raw cursor columns instead of building a MessageHeader, and
     * falls back to CELL_TYPE_TEXT_IN when the cursor cannot move to the position or the content
     * type matches no branch.
     */
    @Override
    public int getItemViewType(final int position) {
        final Cursor cursor = getCursor();
        int type_flag = CELL_TYPE_TEXT_IN;
        if (cursor.moveToPosition(position)) {
            // The column at index 16 holds the content type and 17 the sub type; a file share can
            // appear as either.
            String type = cursor.getString(16);
            MessageHeader.CONTENT_TYPES contentType = MessageHeader.getContentTypeFromString(type);
            String subType = cursor.getString(17);
            MessageHeader.CONTENT_TYPES subContentType = MessageHeader.getContentTypeFromString(subType);

            String tid = cursor.getString(2);
            String uid = cursor.getString(4);

            String revoxts = "";
            // In the starred chat the stored sender is the user who saved the message, so the
            // original sender is taken from the forwarded JSON's "from" field to decide the
            // direction. If the forwarded string is empty, the message id column is read only for
            // the error report.
            if (Utils.isStarredChat(tid)) {
                try {
                    revoxts = cursor.getString(29);
                    if (!TextUtils.isEmpty(revoxts)) {
                        JSONObject revoxJson = new JSONObject(revoxts);
                        uid = revoxJson.optString("from");
                    } else {
                        revoxts = cursor.getString(1);
                    }
                } catch (Exception ex) {
                    String errMsg = "Empty revox string for UID=" + uid + "TID=  " + tid + " ,MID=  " + " ,revoxJsonString= " + revoxts;
                    logger.error("getItemViewType: " + ex.getMessage());
                    logger.error(errMsg);
                    ErrorReporter.report(ex);
                    ErrorReporter.report(new Exception(errMsg));
                    ErrorReporter.log(revoxts);
                }
            }

            // Direction is decided per row by comparing the sender with the signed-in user, not
            // with the userId field.
            boolean isOutgoing = SessionManager.getInstance().isMyUsername(uid);
            // A flag value of 1 in column 8 marks a hidden message; such rows are always text
            // cells so the recall notice can be shown whatever the original content was.
            if (cursor.getInt(8) == 1) {
                return isOutgoing ? CELL_TYPE_TEXT_OUT : CELL_TYPE_TEXT_IN;
            }
            if (contentType.isAudioOrUpdate()) {
                return isOutgoing ? CELL_TYPE_AUDIO_OUT : CELL_TYPE_AUDIO_IN;
            } else if (MessageHeader.CONTENT_TYPES.FILE_SHARE.equals(contentType) || MessageHeader.CONTENT_TYPES.FILE_SHARE.equals(subContentType)) {
                return isOutgoing ? CELL_TYPE_FILE_SHARE_OUT : CELL_TYPE_FILE_SHARE_IN;
            } else if (MessageHeader.CONTENT_TYPES.TEXT.equals(contentType)) {
                return isOutgoing ? CELL_TYPE_TEXT_OUT : CELL_TYPE_TEXT_IN;
            } else if (MessageHeader.CONTENT_TYPES.IMAGE.equals(contentType)) {
                // Images whose content JSON gives "gif" as format, ignoring case, use the animated
                // image cells; a missing format defaults to "jpg" and yields a still image cell.
                JSONObject imgJson = MessageHeader.getContentJsonFromString(cursor.getString(30));
                String format = imgJson.optString("fmt", "jpg");
                boolean isGif = "gif".equalsIgnoreCase(format);
                if (isOutgoing) {
                    return isGif ? CELL_TYPE_GIPHY_FILE_SHARE_OUT : CELL_TYPE_IMAGE_OUT;
                } else {
                    return isGif ? CELL_TYPE_GIPHY_FILE_SHARE_IN : CELL_TYPE_IMAGE_IN;
                }
            } else if (MessageHeader.CONTENT_TYPES.VIDEO.equals(contentType)) {
                return isOutgoing ? CELL_TYPE_VIDEO_OUT : CELL_TYPE_VIDEO_IN;
            } else if (MessageHeader.CONTENT_TYPES.ADD_PARTICIPANTS.equals(contentType)
                    || MessageHeader.CONTENT_TYPES.MODIFY_CHAT_NAME.equals(contentType)
                    || MessageHeader.CONTENT_TYPES.MODIFY_CONTROLLED_CHAT.equals(contentType)) {
                return isOutgoing ? CELL_TYPE_TEXT_OUT : CELL_TYPE_TEXT_IN;
            } else if (MessageHeader.CONTENT_TYPES.REMOVE_PARTICIPANT.equals(contentType)) {
                // A participant removal whose notification type is silent gets CELL_TYPE_IGNORE;
                // if reading that column throws, the row falls back to a visible text cell.
                boolean isSilent = false;
                try {
                    isSilent = Utils.isSilentNotificationType(cursor.getString(42));
                } catch (Exception ex) {
                    logger.error("NOTIFICATION_TYPE: " + ex.getMessage());
                    ErrorReporter.report(ex);
                }
                return isSilent ? CELL_TYPE_IGNORE : isOutgoing ? CELL_TYPE_TEXT_OUT : CELL_TYPE_TEXT_IN;
            } else if (MessageHeader.CONTENT_TYPES.CHAT_SUMMARY_UPDATE.equals(contentType)) {
                return CELL_TYPE_CHAT_SUMMARY;
            } else {
                return type_flag;
            }
        } else {
            return type_flag;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return newView(context, cursor, viewGroup, false);
    }

    /**
     * Creates a row for the current cursor position: picks the in or out layout from the cell
     * type, builds the matching holder, wires per-type listeners and registers the holder against
     * every view that needs to find it later.
     */
    private View newView(Context context, Cursor cursor, ViewGroup viewGroup, boolean fromLongPressMenu) {
        final int type = getItemViewType(cursor.getPosition());
        boolean isOutgoing = isOutgoing(type);
        // Hidden rows are detected here from the raw column, before any MessageHeader exists, to
        // swap in the recall click listener below.
        boolean isHidden = cursor.getInt(8) == 1;
        // Inflate the view based on the cellType.
        int layoutResourceId = isOutgoing ? R.layout.conversation_detail_cell_out : R.layout.conversation_detail_cell_in;
        View view = inflater.inflate(layoutResourceId, viewGroup, false);
        ViewHolderBase holder = null;
        View.OnClickListener onClickListener = null;

        // Audio cells get seek bar, play button, thumb and progress drawables in standard, playing
        // and unread variants; the holder switches between them later when bound.
        switch (type) { /*@formatter:off*/
            case CELL_TYPE_AUDIO_IN:
            case CELL_TYPE_AUDIO_OUT:
                ViewHolderAudio viewHolderAudio = new ViewHolderAudio(view);
                onClickListener = uiController.getPlayPauseMessageOnClickListener();
                viewHolderAudio.getSeekBar().setOnSeekBarChangeListener(uiController.getSeekBarOnChangeListener());
                viewHolderAudio.getSeekBar().setOnTouchListener(uiController.getSeekBarOnTouchListener());
                viewHolderAudio.getSeekBar().setOnLongClickListener(uiController.getLongClickListener());
                viewHolderAudio.getPlayButton().setOnClickListener(uiController.getPlayPauseMessageOnClickListener());
                viewHolderAudio.getPlayButton().setOnLongClickListener(uiController.getLongClickListener());
                viewHolderAudio.setPlayingThumb(ContextCompat.getDrawable(context, type == CELL_TYPE_AUDIO_OUT ? resourceScrubberPlayingOut : resourceScrubberPlayingIn));
                viewHolderAudio.setStandardThumb(ContextCompat.getDrawable(context, type == CELL_TYPE_AUDIO_OUT ? resourceScrubberOut : resourceScrubberIn));
                viewHolderAudio.setUnreadThumb(ContextCompat.getDrawable(context, resourceScrubberUnread));
                viewHolderAudio.setPlayingProgressDrawable(ContextCompat.getDrawable(context, type == CELL_TYPE_AUDIO_OUT ? resourceProgressBarPlayingOut : resourceProgressBarPlayingIn));
                viewHolderAudio.setStandardProgressDrawable(ContextCompat.getDrawable(context, type == CELL_TYPE_AUDIO_OUT ? resourceProgressBarStandardOut : resourceProgressBarStandardIn));
                viewHolderAudio.setUnreadProgressDrawable(ContextCompat.getDrawable(context, resourceProgressBarUnread));

                // These setup calls set initial visibility and register the transcription,
                // summarization and translation views so their click handlers can find the holder.
                newViewTranscriptionSetup(viewHolderAudio,type,viewHolderAudio);

                newViewSummarizationSetup(viewHolderAudio, type, viewHolderAudio);

                newViewTranslationSetup(viewHolderAudio, viewHolderAudio);

                // Registering the seek bar and play button lets long-presses on them open the same
                // message menu as the bubble.
                uiController.setViewHolder(viewHolderAudio.getSeekBar(), viewHolderAudio);
                uiController.setViewHolder(viewHolderAudio.getPlayButton(), viewHolderAudio); //for context menu

                if (viewHolderAudio.getTranscribeButton() != null) {
                    viewHolderAudio.getTranscribeButton().setOnLongClickListener(uiController.getLongClickListener());
                }

                if (viewHolderAudio.getSummarizeButton() != null) {
                    viewHolderAudio.getSummarizeButton().setOnLongClickListener(uiController.getLongClickListener());
                }
                holder = viewHolderAudio;
                break;
            case CELL_TYPE_TEXT_IN:
            case CELL_TYPE_TEXT_OUT:
                ViewHolderText viewHolderText = new ViewHolderText(view);
                ((ModernEmojiTextView) viewHolderText.getBody()).setUseSystemDefault(true);
                viewHolderText.getBody().setOnLongClickListener(uiController.getLongClickListener());
                holder = viewHolderText;
                break;
            case CELL_TYPE_IMAGE_IN:
            case CELL_TYPE_IMAGE_OUT:
                holder = new ViewHolderImage(view);
                onClickListener = uiController.getImageBodyOnClickListener();
                break;
            case CELL_TYPE_GIPHY_FILE_SHARE_IN:
            case CELL_TYPE_GIPHY_FILE_SHARE_OUT:
                holder = new ViewHolderGiphyImage(view);
                onClickListener = uiController.getGiphyImageClickListener();
                break;
            case CELL_TYPE_VIDEO_IN:
            case CELL_TYPE_VIDEO_OUT:
                holder = new ViewHolderVideo(view);
                break;
            case CELL_TYPE_FILE_SHARE_IN:
            case CELL_TYPE_FILE_SHARE_OUT:
                holder = new ViewHolderFileShare(view);
                onClickListener = uiController.getFileShareClickListener();
                break;
            case CELL_TYPE_CHAT_SUMMARY:
                holder = new ViewHolderChatSummary(view);
                break;
            // Ignored rows get no holder, so the common setup below is skipped by returning early.
            case CELL_TYPE_IGNORE:
                logger.info("NOTIFICATION_TYPE: cell type ignore notifType=" + cursor.getString(42));
                // hide the view instead of returning null
                view.setVisibility(View.GONE);
                return view;
            // Unknown types also return a bare view without a holder.
            default:
                logger.error("newView: Why are we handling type : " + cursor.getString(16));
                return view;
        } /*@formatter:on*/
        // Common setup for every holder-backed cell; the bubble's click listener depends on the
        // type and stays null for text, video, audio bubble and chat summary cells.
        holder.setOutgoing(isOutgoing);
        holder.setCellType(type);
        holder.getBubble().setOnClickListener(onClickListener);

        // Cells built for the long-press menu do not open message details when tapped.
        if (!fromLongPressMenu) {
            holder.getCellLayout().setOnClickListener(uiController.getMessageDetailsClickListener());
        }

        holder.getFavStar().setVisibility(View.GONE);
        holder.setThreadId(cursor.getString(2));
        holder.getBubble().setOnLongClickListener(uiController.getLongClickListener());

        // Hidden messages route bubble taps to the recall listener unless the app runs as the Pro
        // edition; bindView reapplies this on every bind anyway.
        if (isHidden) {
            if (!LanvodexApplication.getInstance().isLanvodexPro()) {
                holder.getBubble().setOnClickListener(uiController.getRecallClickListener());
            }
        }

        // The root view, cell layout, bubble and like layout are all registered so any of them can
        // be resolved back to the holder by listeners and the context menu creator.
        uiController.setViewHolder(view, holder);
        uiController.setViewHolder(holder.getCellLayout(), holder);
        uiController.setViewHolder(holder.getBubble(), holder);
        uiController.setViewHolder(holder.getLikeLayout(), holder);

        return view;
    }

    /**
     * Only incoming audio in non-private chats shows the transcribe button; the transcription
     * result layout always starts hidden and appears later when filled.
     */
    private void newViewTranscriptionSetup(ViewHolderBase viewHolderBase, int cellType, ViewHolderAudio viewHolderAudio) {
        View transcribeButton = viewHolderAudio.getTranscribeButton();
        View transcriptionLayout = viewHolderAudio.getTranscriptionLayout();

        if (transcribeButton != null) {

            if (!isPrivateChat && cellType == CELL_TYPE_AUDIO_IN) {
                transcribeButton.setVisibility(View.VISIBLE);
                transcriptionLayout.setVisibility(View.GONE);
            } else {
                transcribeButton.setVisibility(View.GONE);
                transcriptionLayout.setVisibility(View.GONE);
            }

            uiController.setViewHolder(transcribeButton, viewHolderBase);
        }
    }

    /**
     * The translation area starts hidden for every audio cell and is registered so its listeners
     * can reach the holder.
     */
    private void newViewTranslationSetup(ViewHolderBase viewHolderBase, ViewHolderAudio viewHolderAudio) {
        View translateLayout = viewHolderAudio.getTranslateLayout();
        if (translateLayout != null) {
            translateLayout.setVisibility(View.GONE);
            uiController.setViewHolder(translateLayout, viewHolderBase);
        }
    }

    /**
     * Same rule as transcription, with AI features hidden for business accounts also removing the
     * summarize button.
     */
    private void newViewSummarizationSetup(ViewHolderBase viewHolderBase, int cellType, ViewHolderAudio viewHolderAudio) {
        View summarizeButton = viewHolderAudio.getSummarizeButton();
        View summarizationLayout = viewHolderAudio.getSummarizationLayout();
        if (summarizeButton != null) {
            boolean isAiHiddenForBusiness = LanvodexApplication.getInstance().getFeatureManager().isAiHiddenForBusiness();

            if (!isPrivateChat && cellType == CELL_TYPE_AUDIO_IN && !isAiHiddenForBusiness) {
                summarizeButton.setVisibility(View.VISIBLE);
                summarizationLayout.setVisibility(View.GONE);
            } else {
                summarizeButton.setVisibility(View.GONE);
                summarizationLayout.setVisibility(View.GONE);
            }

            uiController.setViewHolder(summarizeButton, viewHolderBase);
        }
    }

    /**
     * Applies per-message transcription state on every bind. The button is hidden outright in
     * private chats or when the feature is off; it is marked activated while the message has no
     * body text yet.
     */
    private void bindViewTranscriptionSetup(MessageHeader messageHeader, View transcribeButton, boolean fromLongPressMenu) {
        FeatureManager featureManager = LanvodexApplication.getInstance().getFeatureManager();
        if (transcribeButton == null || messageHeader == null)
            return;

        if (isPrivateChat || !featureManager.isTranscriptionAvailable()) {
            transcribeButton.setVisibility(View.GONE);
            return;
        }
        if (StringUtils.isEmpty(messageHeader.getBody())) {
            transcribeButton.setActivated(true);
        } else {
            transcribeButton.setActivated(false);
        }

        transcribeButton.setClickable(true);

        // Long-press menu cells start a transcription directly, while list cells go through the UI
        // controller's handler.
        if (fromLongPressMenu) {
            transcribeButton.setOnClickListener(startTranscriptionClickListener);
        } else {
            transcribeButton.setOnClickListener(uiController.getTranscriptionButtonClickListener());
        }
    }

    /**
     * Same pattern as transcription: activated means no summary text exists yet, and long-press
     * cells start summarization through the shared start listener.
     */
    private void bindViewSummarizationSetup(MessageHeader messageHeader, View summarizeButton, boolean fromLongPressMenu) {
        if (summarizeButton == null || messageHeader == null) {
            return;
        }

        boolean isAiHiddenForBusiness = LanvodexApplication.getInstance().getFeatureManager().isAiHiddenForBusiness();

        if (isPrivateChat || isAiHiddenForBusiness) {
            summarizeButton.setVisibility(View.GONE);
            return;
        }

        summarizeButton.setClickable(true);

        if (StringUtils.isEmpty(messageHeader.getSummarizedText())) {
            summarizeButton.setActivated(true);
        } else {
            summarizeButton.setActivated(false);
        }

        if (fromLongPressMenu) {
            summarizeButton.setOnClickListener(startSummarizationClickListener);
        } else {
            summarizeButton.setOnClickListener(uiController.getSummarizationButtonClickListener());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        return getView(position, convertView, viewGroup, false);
    }

    /**
     * Used both by the list and by callers that render a single cell for the long-press menu. The
     * cursor is moved to the position first, because newView and the group checks read the
     * adapter's own cursor.
     */
    public View getView(int position, View convertView, ViewGroup viewGroup, boolean fromLongPressMenu) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View v;
        // A recycled view is reused as is; because getViewTypeCount and getItemViewType are
        // overridden, the list only passes views of the same cell type.
        if (convertView == null) {
            v = newView(mContext, mCursor, viewGroup, fromLongPressMenu);
        } else {
            v = convertView;
        }
        // Guards against a cursor left before the first row, which would make the column reads in
        // bindView fail.
        if (mCursor.isBeforeFirst()) {
            mCursor.moveToFirst();
        }
        if (v == null) {
            try {
                logger.info("cellType = " + getItemViewType(mCursor.getPosition()) + " converView == null " + (convertView == null) + " position=" + mCursor.getPosition() + " tid=" + threadId + " cursor count=" + mCursor.getCount());
            } catch (Exception e) {
                logger.error(e.getMessage());
                ErrorReporter.report(e);
            }
        }
        // A failure while binding is reported and the unbound or partly bound view is still
        // returned, so one bad row does not break the list.
        try {
            bindView(v, mCursor, fromLongPressMenu);
        } catch (Exception e) {
            logger.error(e.getMessage());
            ErrorReporter.report(e);
        }
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindView(view, cursor, false);
    }

    /**
     * Builds the MessageHeader from the current row and binds it to the holder found for the view;
     * every exception is reported and swallowed.
     */
    private void bindView(View view, Cursor cursor, boolean fromLongPressMenu) {
        if (unbound)
            return;

        try {
            MessageHeader messageHeader = MessageController.createMessageHeader(cursor);
            BaseViewHolderInterface baseViewHolderInterface = ConversationDetailCellUIController.getViewHolder(view);
            bindView(view, (ViewHolderBase) baseViewHolderInterface, messageHeader, cursor.getPosition(), fromLongPressMenu);

            // Only the newest row, the last one in the cursor, may fade in; its message id is
            // removed from the animate set so later rebinds do not repeat the animation.
            if (cursor.getPosition() == cursor.getCount() - 1) {
                // if this is the last cursor row, and it needs to be animated, then fade it in
                String messageID = messageHeader.getMessageId();
                if (MessageController.getInstance().shouldAnimate(messageID)) {
                    view.startAnimation(fadeInAnimation);
                    MessageController.getInstance().removeFromAnimateSet(messageID);
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            ErrorReporter.report(ex);
        }
    }

    /**
     * Sticky header view, inflated once and reused through a tagged holder; its text is the date
     * header string of the row at that position.
     */
    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        final HeaderViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_header, viewGroup, false);
            holder = new HeaderViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }
        holder.textView.setText(getDateHeader(i));

        return view;
    }

    /**
     * Rows with equal date header strings share a header id, so consecutive messages with the same
     * label sit under one sticky header. Rows whose header cannot be read all get the id of the
     * empty string.
     */
    @Override
    public long getHeaderId(int i) {
        String dateHeader = getDateHeader(i);
        return dateHeader.hashCode();
    }

    /**
     * Reads the date header text from column 56 of the row; a cursor that is null or cannot move,
     * or any read error, yields an empty string, and a null column value is turned into an empty
     * string too.
     */
    private String getDateHeader(int position) {
        String dateHeader = "";
        try {
            Cursor cursor = mCursor;
            if ((cursor != null) && cursor.moveToPosition(position)) {
                dateHeader = mCursor.getString(56);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return StringUtils.defaultString(dateHeader);
    }

    /**
     * Bind the cursor data to the list cell view.
     *
     * @param view
     * @param holder
     * @param messageHeader
     * @param pos
     */
    public void bindView(View view, ViewHolderBase holder, MessageHeader messageHeader, int pos, boolean fromLongPressMenu) {

        // Holds the extra text shown by the timestamp's debug long-press; each cell type adds its
        // own part below.
        String debugInfo = "";
        String toaInfo = "";
        boolean isOutgoing = isOutgoing(holder.getCellType());
        boolean isSystemTextMessage = false;

        // The hidden flag is stored on the holder first because later helpers such as
        // setupTextViews and setupRevoxViews read it from there.
        String messageID = messageHeader.getMessageId();
        boolean isHidden = messageHeader.getMeta().isHidden();
        holder.setHidden(isHidden);

        String from = messageHeader.getFrom();
        String fromName = StringUtils.isNotEmpty(messageHeader.getSenderName()) ? messageHeader.getSenderName() : ProfilesController.getInstance().getFirstNameForUser(from);

        // get timestamp in milliseconds
        long toaRawTimestamp = (long) (messageHeader.getTimestamp() * 1000.0);

        // Save the message ID in the view holder and the view's tag for reference by the onClick() and
        // onLongClick() events.
        holder.setMessageId(messageID);
        // The view tag starts as the message id for click handlers; file share and long-press
        // cells later replace it with the holder.
        view.setTag(messageID);

        // Get upload and download statuses from the message header.
        int uploadStatus = messageHeader.getUploadStatus();
        int downloadStatus = messageHeader.getDownloadStatus();

        // The timestamp is converted from seconds to milliseconds by multiplying by 1000, for
        // example 1700.5 becomes 1700500, and is compared with the arrival time to describe
        // delivery delay.
        toaInfo = getTOAString(messageHeader.getTimeOfArrival(), toaRawTimestamp);

        isSystemTextMessage = messageHeader.isSystemTextMessage();
        // Grouping flags come from the adapter's own cursor at its current position, not from the
        // header, so this method relies on that cursor already being moved to the row being bound.
        setupHolderState(holder, isFirstInGroup(), isLastInGroup(), isOutgoing, isSystemTextMessage, fromLongPressMenu);

        // if message is received
        if (!isOutgoing) {
            // Incoming rows show the unread dot until the message is consumed; hidden messages
            // never show it.
            holder.getUnreadDot().setVisibility(messageHeader.isConsumed() || isHidden ? View.GONE : View.VISIBLE);
        }

        // Dispatches per content type; each branch fills the media-specific views and sets the
        // debug text, while the shared status, likes, profile and timestamp setup follows the
        // switch.
        switch (holder.getCellType()) { /*@formatter:off*/
            case CELL_TYPE_AUDIO_IN:
            case CELL_TYPE_AUDIO_OUT: {
                int durationMs = messageHeader.getDurationMs();
                int durationBytes = messageHeader.getDurationBytes();
                setupAudioViews(view, (ViewHolderAudio) holder, messageHeader, downloadStatus, isOutgoing, fromLongPressMenu);
                debugInfo = "duration: " + durationMs + " db: " + durationBytes + " toa: " + toaInfo;
                break;
            }
            case CELL_TYPE_TEXT_IN:
            case CELL_TYPE_TEXT_OUT: {
                setupTextViews(view, (ViewHolderText) holder, messageHeader, isOutgoing);
                debugInfo = " toa: " + toaInfo;
                break;
            }
            case CELL_TYPE_IMAGE_IN:
            case CELL_TYPE_IMAGE_OUT: {
                debugInfo = setupImageViews((ViewHolderImage) holder, messageHeader);
                debugInfo = " toa: " + toaInfo;
                break;
            }
            case CELL_TYPE_GIPHY_FILE_SHARE_IN:
            case CELL_TYPE_GIPHY_FILE_SHARE_OUT: {
                debugInfo = setupAnimatedImageViews((ViewHolderGiphyImage) holder, messageHeader);
                debugInfo = " toa: " + toaInfo;
                break;
            }
            case CELL_TYPE_VIDEO_IN:
            case CELL_TYPE_VIDEO_OUT: {
                setupVideoViews((ViewHolderVideo) holder, messageHeader, fromLongPressMenu);
                debugInfo = " toa: " + toaInfo;
                break;
            }
            case CELL_TYPE_FILE_SHARE_IN:
            case CELL_TYPE_FILE_SHARE_OUT: {
                setupFileShareViews(view, (ViewHolderFileShare) holder, messageHeader, isOutgoing);
                // File share cells keep the holder as the view tag, overriding the message id set
                // above.
                view.setTag(holder);
                debugInfo = " toa: " + toaInfo;
                break;
            }
            case CELL_TYPE_CHAT_SUMMARY: {
                setupChatSummaryView((ViewHolderChatSummary) holder, messageHeader);
                debugInfo = " toa: " + toaInfo;
                break;
            }
            default: {
                debugInfo = "cv: 5.3.12.23230 ";
                break;
            }
        } /*@formatter:on*/
        // The bubble state and meta and likes refresh run after the type-specific setup so they
        // can adjust views it has just filled.
        uiController.setMessageBubbleState(messageID, view);

        uiController.refreshMeta(messageHeader, holder, null);
        uiController.refreshLikes(messageHeader, holder);

        // Forwarded messages show the original sender's name and picture, with names over ten
        // characters shortened, when both the forwarded sender id and name are present.
        if (!TextUtils.isEmpty(messageHeader.getRevoxSenderId()) && !TextUtils.isEmpty(messageHeader.getRevoxSenderName())) {
            String revoxSenderName = shortenIfNeeded(messageHeader.getRevoxSenderName());
            setupProfileViews(holder, messageHeader, messageHeader.getRevoxSenderId(), revoxSenderName);

        } else {
            setupProfileViews(holder, messageHeader, from, fromName);
        }

        // The star is cleared before setupRevoxViews, which turns it back on only for favorites.
        holder.getFavStar().setVisibility(View.GONE);
        setupRevoxViews(holder, messageHeader, fromName);

        long timeStampVal = toaRawTimestamp;
        // Debug text joins message and thread ids, readable upload and download status, direction,
        // timestamp and the per-type part.
        String finalDebugInfo = "mid: " + messageID + "\ntid: " + threadId + ""
                + "\nU: " + RVNetClient.descriptionFromErrorCode(uploadStatus) + " / D: " + RVNetClient.descriptionFromErrorCode(downloadStatus)
                + " / O: " + isOutgoing + "\ntimestamp: " + Utils.dateReadableFormatter.format(new Date(timeStampVal)) + "\n" + debugInfo;

        setTimeStampViews(holder, timeStampVal, finalDebugInfo);
        setPrivateMessageViews(holder, messageHeader);

        // Hidden messages send every tap to the recall listener and drop the bubble's long-press,
        // so they open neither details nor the action menu.
        if (isHidden) {
            holder.getCellLayout().setOnClickListener(uiController.getRecallClickListener());
            uiController.setViewHolder(holder.getCellLayout(), holder);
            holder.getBubble().setOnClickListener(uiController.getRecallClickListener());
            uiController.setViewHolder(holder.getBubble(), holder);//for context menu
            holder.getBubble().setOnLongClickListener(null);
        } else {
            // Long-press cells tag the view with the holder instead of opening details; list cells
            // reopen the details listener in case the recycled view came from a hidden message.
            if (fromLongPressMenu) {
                view.setTag(holder);
            } else {
                holder.getCellLayout().setOnClickListener(uiController.getMessageDetailsClickListener());
            }
            // Only incoming messages take like taps.
            if (!holder.isOutgoing()) {
                holder.getLikeLayout().setOnClickListener(uiController.getLikeOnClickListener());
            }
            holder.getBubble().setOnLongClickListener(uiController.getLongClickListener());
        }

        //adding a context menu to the cell layout for all hidden messaged is unnecessary
        if (!isHidden && !fromLongPressMenu && !isSystemTextMessage && !Utils.isPrivateHotLine(messageHeader.getThreadId()) && !Utils.isPrivateGroupChat(messageHeader.getThreadId())) {
            // The context menu is attached only to visible, non-system messages in list cells
            // outside private chats; every other case clears it so a recycled view does not keep
            // an old menu.
            holder.getCellLayout().setOnCreateContextMenuListener(msgContextMenuCreator);
        } else {
            holder.getCellLayout().setOnCreateContextMenuListener(null);
        }

        // Reply previews are hidden for hidden messages; a layout without these views throws on
        // the null result and the exception is handled instead of ending the bind.
        try {
            View replyToText = holder.getCellLayout().findViewById(R.id.reply_to_text_view);
            View replyToImage = holder.getCellLayout().findViewById(R.id.reply_to_image_view);
            View replyToAudio = holder.getCellLayout().findViewById(R.id.reply_to_audio_view);
            if(isHidden){
                replyToText.setVisibility(View.GONE);
                replyToImage.setVisibility(View.GONE);
                replyToAudio.setVisibility(View.GONE);
            } else {
                ReplyUiUtil.handleReplyToRow(replyToText, replyToImage, replyToAudio, messageHeader, isOutgoing);
            }
        } catch (Exception e) {
            Utils.handleException(logger, e);
        }
    }

    /**
     * Fills a chat summary cell; status and likes are always hidden, and the heading shows only
     * when the message has no forwarded JSON, that is, when it was not forwarded.
     */
    private void setupChatSummaryView(final ViewHolderChatSummary holder, final MessageHeader messageHeader) {
        holder.setShouldShowStatus(false);
        holder.setChatSummaryTextString(messageHeader.getBody());
        holder.getLikeLayout().setVisibility(View.GONE);
        boolean shouldShowHeading = messageHeader.getRevoxJSON() == null;
        holder.getChatSummaryHeading().setVisibility(shouldShowHeading ? View.VISIBLE : View.GONE);

        MessageHeader.CONTENT_TYPES subType = MessageHeader.getContentTypeFromString(messageHeader.getSubType());
        // Summary data rows get a collapsible body and a feedback footer; tapping the text or
        // "show more" toggles the expanded state, and the thumbs buttons submit feedback.
        if (subType == MessageHeader.CONTENT_TYPES.CHAT_SUMMARY_DATA) {
            holder.setFooterVisible(true);
            holder.setTextExpanded(false);
            FeedbackHelper.INSTANCE.setupFeedbackUI(messageHeader.getThreadId(), messageHeader.getMessageId(), "chat_summary", holder.getThumbsUp(), holder.getThumbsDown(), false);

            holder.setTextExpanded(false);

            View.OnClickListener expandListener = v -> {
                holder.setTextExpanded(!holder.isTextExpanded());
            };
            holder.getChatSummaryTextView().setOnClickListener(expandListener);
            holder.getShowMore().setOnClickListener(expandListener);
            holder.getThumbsUp().setOnClickListener(v -> submitChatSummaryFeedback(holder, messageHeader, true));
            holder.getThumbsDown().setOnClickListener(v -> submitChatSummaryFeedback(holder, messageHeader, false));
        } else {
            // Other summary rows show the full text with no footer, and all listeners are cleared
            // so a recycled cell keeps none from a data row.
            holder.setFooterVisible(false);
            holder.setTextExpanded(true);
            holder.getChatSummaryTextView().setOnClickListener(null);
            holder.getShowMore().setOnClickListener(null);
            holder.getThumbsUp().setOnClickListener(null);
            holder.getThumbsDown().setOnClickListener(null);
        }
    }

    /**
     * Feedback is sent twice: once through FeedbackHelper, which also updates the thumbs buttons,
     * and once as a rating of 5 for positive or 1 for negative.
     */
    private void submitChatSummaryFeedback(final ViewHolderChatSummary holder, final MessageHeader messageHeader, boolean isPositive) {
        FeedbackHelper.INSTANCE.submitFeedback(messageHeader.getThreadId(), messageHeader.getMessageId(), "chat_summary", isPositive, holder.getThumbsUp(), holder.getThumbsDown(), false);
        if (isPositive) {
            Utils.submitFeedback("chat_summary", 5, "", messageHeader.getMessageId());
        } else {
            Utils.submitFeedback("chat_summary", 1, "", messageHeader.getMessageId());
        }
    }

    /**
     * Names longer than ten characters keep their first seven and gain "...", so "abcdefghijk"
     * becomes "abcdefg..."; a ten-character name is returned unchanged, and null or empty input is
     * returned as is.
     */
    private static String shortenIfNeeded(String input) {
        if (TextUtils.isEmpty(input)) {
            return input;
        }

        final int sizeThreshold = 10;

        if (input.length() > sizeThreshold) {
            return input.substring(0, 7) + "...";
        }

        return input;
    }

    /**
     * A ConversationDetailCursor is not handed to the base adapter directly; the result of its
     * cloneCursor() is used instead, and any other cursor is passed through.
     */
    @Override
    @UiThread
    public void changeCursor(Cursor cursor) {
        logger.info("changecursor count=" + (cursor != null ? cursor.getCount() : 0) + " tid=" + threadId);
        if (cursor instanceof ConversationDetailCursor) {
            super.changeCursor(((ConversationDetailCursor) cursor).cloneCursor());
        } else {
            super.changeCursor(cursor);
        }
    }

    /**
     * Same substitution as changeCursor; if anything throws, the error is logged and the given
     * cursor is returned rather than the previous one.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        try {
            logger.info("swapCursor count=" + (cursor != null ? cursor.getCount() : 0) + " tid=" + threadId);
            if (cursor instanceof ConversationDetailCursor)
                return super.swapCursor(((ConversationDetailCursor) cursor).cloneCursor());
            else
                return super.swapCursor(cursor);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return cursor;
    }

    /**
     * Builds debug text for delivery delay: for arrival 3500 ms after sending it gives the arrival
     * time followed by " (~ delay: 3.5s". Zero or negative delay, as when arrival is unknown,
     * gives "(delay : N/A)".
     */
    private String getTOAString(long timeOfArrival, long timeOfSending) {
        StringBuilder sb = new StringBuilder();
        long delay = timeOfArrival - timeOfSending;
        if (delay > 0) {
            Date time = new Date(timeOfArrival);
            sb.append(formatter.format(time));
            sb.append(" (~ delay: ");
            sb.append((double) delay / 1000);
            sb.append('s');
        } else {
            sb.append("(delay : N/A)");
        }
        return sb.toString();
    }

    /**
     * Reads the group-start flag from column 59 of the adapter's cursor at its current row; before
     * the first row it is never first.
     */
    private boolean isFirstInGroup() {
        return !mCursor.isBeforeFirst() && mCursor.getInt(59) == 1;
    }

    /**
     * The group-end flag is the cursor's last column, found from the column count.
     */
    private boolean isLastInGroup() {
        return mCursor.getInt(mCursor.getColumnCount() - 1) == 1;
    }

    /**
     * A grouped row, one that does not start a group, hides the sender name and timestamp and
     * removes the top padding. Its profile picture is made INVISIBLE, not GONE, so its space stays
     * and bubbles stay aligned.
     */
    private void setupHolderState(ViewHolderBase holder, boolean first, boolean last, boolean isOutgoing, boolean isSystemMessage, boolean fromLongPressMenu) {
        holder.setOutgoing(isOutgoing);
        holder.setGrouped(!first);
        if (holder.isGrouped()) {
            holder.getFrom().setVisibility(View.GONE);
            holder.getTimestamp().setVisibility(View.GONE);
            holder.getTimestampContainer().setPadding(0, 0, 0, 0);
            if (holder.getProfilePictureFrame() != null) {
                holder.getProfilePictureFrame().setVisibility(View.INVISIBLE);
            }
        } else {
            holder.getFrom().setVisibility(View.VISIBLE);
            holder.getTimestamp().setVisibility(View.VISIBLE);
            holder.getTimestampContainer().setPadding(0, mContext.getResources().getDimensionPixelSize(R.dimen.padding_micro2), 0, 0);
            if (holder.getProfilePictureFrame() != null) {
                holder.getProfilePictureFrame().setVisibility(View.VISIBLE);
            }
        }

        // Delivery status and upload or download text appear only on outgoing messages that are
        // not system text.
        if (isOutgoing && !isSystemMessage) {
            holder.setShouldShowStatus(true);
            holder.getUlDlText().setVisibility(View.VISIBLE);
        } else {
            holder.setShouldShowStatus(false);
            holder.getUlDlText().setVisibility(View.GONE);
        }

        // System messages and long-press cells hide the details marker without removing its space.
        if (isSystemMessage || fromLongPressMenu) {
            // hide message details marker
            holder.getMessageDetailMarker().setVisibility(View.INVISIBLE);
        } else {
            // show message details marker
            holder.getMessageDetailMarker().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the sender line and, for incoming cells that have a picture view, the profile picture.
     * Unknown profiles get no letter and the stub bitmap.
     */
    private void setupProfileViews(ViewHolderBase holder, MessageHeader messageHeader, String from, String fromName) {
        holder.getFrom().setText(fromName);
        if (!holder.isOutgoing() && holder.getProfilePicture() != null) {
            Profile profile = ProfilesController.getInstance().getProfileForUserId(from, false);
            if (profile != null) {
                holder.getProfilePicture().setLetter(profile.getFirstLast());
                ImageCache.getInstance().getProfileImage(profile, holder.getProfilePicture());
            } else {
                holder.getProfilePicture().setLetter(null);
                holder.getProfilePicture().setImageBitmap(ImageCache.stubProfileBitmap);
            }
            holder.getProfilePicture().setOnClickListener(uiController.getViewProfileOnClickListener());
            // The user id is stored as the picture's tag so the view-profile listener knows whom
            // to open.
            holder.getProfilePicture().setTag(from);
        }
        // Clears any forwarded icon a recycled view kept; setupRevoxViews adds it again when
        // needed.
        holder.getFrom().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // clear From Text view for outgoing
        if (holder.isOutgoing()) {
            // Outgoing cells never show the sender line.
            holder.getFrom().setVisibility(View.GONE);
        }
    }

    /**
     * Only private chats touch the encryption icon. Incoming messages that failed to decrypt show
     * the unencrypted drawable; all others show the self lock. The icon is visible only for
     * encryptable content types.
     */
    private void setPrivateMessageViews(ViewHolderBase holder, MessageHeader messageHeader) {
        if ((Utils.isPrivateHotLine(messageHeader.getThreadId()) || Utils.isPrivateGroupChat(messageHeader.getThreadId()))) {

            if (!messageHeader.isFromSelf() && messageHeader.isMsgDecrFailed()) {
                holder.getEncryptionIcon().setImageResource(R.drawable.unencrypted);
            } else if (messageHeader.isFromSelf()) {
                holder.getEncryptionIcon().setImageResource(resourceSelfLock);
            } else {
                holder.getEncryptionIcon().setImageResource(resourceSelfLock);
            }

            holder.getEncryptionIcon().setVisibility(messageHeader.getType().isEncryptable() ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * Sets the forwarding label and favorite star. Starred chats take a separate path; elsewhere
     * only visible messages are labeled.
     */
    void setupRevoxViews(ViewHolderBase holder, MessageHeader messageHeader, String fromName) {
        holder.getFavStar().setVisibility(View.GONE);
        holder.setFavoriteChat(false);

        String messageID = messageHeader.getMessageId();

        // In the starred chat every message is a favorite, so configureFavoritesView shows the
        // star and looks up the source thread instead of building a label.
        if (Utils.isStarredChat(threadId)) {
            /**
             * short circuit logic that handles retrieval of source tid for fav
             * chat messages
             */
            configureFavoritesView(holder, messageID);
            return;
        }

        if (!holder.isHidden()) {
            String revoxMessageID = messageHeader.getRevoxMessageID();

            ConversationDetailCursor convoDetailCursor = MessageController.getInstance().getConversationDetailCursor();
            String[] revoxrecipients = null;
            if (convoDetailCursor != null) {
                // Recipients are looked up by the forwarded message id first, then by the
                // message's own id, which covers both a forwarded copy and an original that was
                // later forwarded.
                revoxrecipients = convoDetailCursor.getRevoxRecipients(revoxMessageID);
                if (revoxrecipients == null) {
                    revoxrecipients = convoDetailCursor.getRevoxRecipients(messageID);
                }
            }

            boolean messageIDEmpty = TextUtils.isEmpty(revoxMessageID);

            // if we have found the forwarded to/from chats, set the icon and the text
            if (convoDetailCursor != null && (!ArrayUtils.isEmpty(revoxrecipients) || !messageIDEmpty)) {
                int startResource = resourceForwarded;
                Context appCtx = LanvodexApplication.getContext();
                StringBuilder text = new StringBuilder();

                // "Forwarded by" applies only to messages that carry a forwarded message id.
                if (!messageIDEmpty) {
                    text.append(appCtx.getString(R.string.revox_by));
                    text.append(' ');
                    text.append(fromName);
                }

                // Recipients are listed only when at least one is neither the starred chat nor the
                // timeline.
                if (!ArrayUtils.isEmpty(revoxrecipients) && !containsOnlyStarredOrTimelineChat(revoxrecipients)) {
                    if (!TextUtils.isEmpty(text)) {
                        text.append(' ');
                        text.append(appCtx.getString(R.string.small_to));
                    } else {
                        text.append(appCtx.getString(R.string.revox_to));
                    }
                    text.append(' ');
                    // A single recipient shows its conversation subject, or "1 chat" when no local
                    // conversation exists. Several show a count of real chats, so recipients of
                    // thread a, thread b and the starred chat give "2 chats".
                    if (revoxrecipients.length == 1 && !TextUtils.isEmpty(revoxrecipients[0])) {
                        Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(revoxrecipients[0]);
                        if (conversation != null) {
                            text.append(conversation.getSubject());
                        } else {
                            text.append(String.format("%d %s", 1, appCtx.getString(R.string.chat)));
                        }
                    } else {
                        int count = getRevoxRecipsCount(revoxrecipients);
                        text.append(String.format("%d %s", count, appCtx.getString(R.string.chats).toLowerCase()));
                    }
                }
                if (!TextUtils.isEmpty(text)) {
                    holder.getFrom().setVisibility(View.VISIBLE);
                    holder.getFrom().setText(text);
                } else {
                    // With no label text the forwarded icon is dropped too.
                    startResource = 0;
                }

                String finalMID = !TextUtils.isEmpty(revoxMessageID) ? revoxMessageID : messageID;
                holder.getFrom().setCompoundDrawablesWithIntrinsicBounds(startResource, 0, 0, 0);
                // The star shows when the starred chat is among the recipients of the forwarded
                // id, or of the message id when it was not forwarded.
                boolean toShow = convoDetailCursor.isRecipientFound(finalMID, Utils.getStarredChatThreadId());
                toggleFavorites(holder, toShow);
            }
        }
    }

    /**
     * Returns false for null and true only when every thread id is the starred chat or a timeline;
     * the loop stops at the first other id.
     */
    private static boolean containsOnlyStarredOrTimelineChat(String[] revoxrecipients) {
        if (revoxrecipients == null)
            return false;
        boolean result = true;
        for (String tid : revoxrecipients) {
            result = result && (Utils.isStarredChat(tid) || Utils.isTimeline(tid));
            if (!result)
                return result;
        }
        return result;
    }

    /**
     * Counts recipients that are neither the starred chat nor a timeline.
     */
    private int getRevoxRecipsCount(String[] revoxrecipients) {
        int count = 0;
        for (String tid : revoxrecipients) {
            if (!Utils.isStarredChat(tid) && !Utils.isTimeline(tid))
                ++count;
        }
        return count;
    }

    /**
     * Reloads the header from MessageController by id. When the original thread has no local
     * conversation, the source thread is found once and cached in mRevoxTidMap.
     */
    private void configureFavoritesView(ViewHolderBase holder, String messageID) {
        String revoxTId;
        String uid;
        MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(messageID);

        revoxTId = messageHeader.getRevoxThreadID();
        uid = messageHeader.getRevoxSenderId();
        if (!TextUtils.isEmpty(revoxTId) && ConversationController.getInstance().getConversationWithThreadId(revoxTId) == null) {
            if (TextUtils.isEmpty(mRevoxTidMap.get(revoxTId))) {
                String sourceTid = findRevoxSourceThread(messageHeader.getRevoxMessageID());
                mRevoxTidMap.put(revoxTId, sourceTid);
            }
        }

        Profile profile = ProfilesController.getInstance().getProfileForUserId(uid, false);

        if (profile != null) {
            // The original sender's picture is shown only on rows that start a group.
            if (!holder.isGrouped() && (holder.getProfilePicture() != null)) {
                holder.getProfilePicture().setVisibility(View.VISIBLE);
                ImageCache.getInstance().getProfileImage(profile, holder.getProfilePicture());
            }
        }

        if (holder.getUnreadDot() != null) {
            holder.getUnreadDot().setVisibility(View.INVISIBLE);
        }

        // Favorites hide the unread dot: made INVISIBLE here, then GONE by toggleFavorites.
        toggleFavorites(holder, true);
    }

    /**
     * Queries all messages sharing the forwarded message id, excluding ones sent by the current
     * user and ones in this thread, and returns the thread id column of the first match or an
     * empty string.
     */
    private String findRevoxSourceThread(String revoxMessageID) {
        String selection = "revox_message_id in (?) and sender <> ? and thread_id <> ?";
        String args[] = {String.valueOf(revoxMessageID), SessionManager.getInstance().getUserId(), threadId};
        ContentResolver contentResolver = LanvodexApplication.getInstance().getContentResolver();
        Cursor revoxCursor = contentResolver.query(MessageContentProvider.CONTENT_ALL_MESSAGES_URI, null, selection, args, null);
        String revoxTid = "";
        if (revoxCursor != null) {
            try {
                if (revoxCursor.moveToFirst()) {
                    // Read errors are swallowed and leave the empty result; the cursor is closed
                    // in every case.
                    revoxTid = revoxCursor.getString(2);
                }
            } catch (Exception ex) {
            } finally {
                revoxCursor.close();
            }
        }
        return revoxTid;
    }

    /**
     * Showing the star also marks the holder as a favorite and hides the unread dot; hiding it
     * only clears the star and flag.
     */
    private void toggleFavorites(ViewHolderBase holder, boolean favorite) {
        if (favorite) {
            holder.getFavStar().setVisibility(View.VISIBLE);
            holder.setFavoriteChat(true);
            if (holder.getUnreadDot() != null) {
                holder.getUnreadDot().setVisibility(holder.getUnreadDot().GONE);
            }
        } else {
            holder.getFavStar().setVisibility(View.GONE);
            holder.setFavoriteChat(false);
        }
    }

    /**
     * Grouped rows hide the timestamp and drop its padding. The debug text is stored as the
     * timestamp's tag so the debug long-press listener can show it.
     */
    private void setTimeStampViews(ViewHolderBase holder, long rawTimestamp, String debugInfo) {
        String timestamp = formatter.format(new Date(rawTimestamp));
        int visibility = holder.isGrouped() ? View.GONE : View.VISIBLE;
        holder.getTimestamp().setVisibility(visibility);

        int pixels = holder.isGrouped() ? 0 : mContext.getResources().getDimensionPixelSize(R.dimen.padding_micro2);
        holder.getTimestampContainer().setPadding(0, pixels, 0, 0);
        holder.getTimestamp().setText(timestamp);
        holder.getTimestamp().setOnLongClickListener(uiController.getDebugOnLongClickListener());
        holder.getTimestamp().setTag(debugInfo);
    }

    /**
     * Audio playback state comes from the UI controller; transcription and summarization buttons
     * are then refreshed for this message.
     */
    private String setupAudioViews(View view, ViewHolderAudio holder, MessageHeader cellData, int downloadStatus, boolean isOutgoing, boolean fromLongPressMenu) {
        String debugInfo = uiController.setupAudioMessage(cellData, holder, downloadStatus, isOutgoing);
        bindViewTranscriptionSetup(cellData, holder.getTranscribeButton(), fromLongPressMenu);
        bindViewSummarizationSetup(cellData, holder.getSummarizeButton(), fromLongPressMenu);
        return debugInfo;
    }

    private String setupTextViews(View view, ViewHolderText holder, MessageHeader messageHeader, boolean isOutgoing) {
        String messageID = messageHeader.getMessageId();

        // Hidden messages show the recall notice instead of the body, adding "by you" or "by" with
        // the recaller's name when the recall JSON has a "from" field; tapping the body opens the
        // recall handler.
        if (holder.isHidden()) {
            Context ctx = LanvodexApplication.getContext();
            String text = ctx.getString(R.string.message_recall);
            String from = null;
            JSONObject recallJson = messageHeader.getRecallJSON();
            if (recallJson != null) {
                from = recallJson.optString("from");
            }
            if (!TextUtils.isEmpty(from)) {
                if (SessionManager.getInstance().isMyUsername(from)) {
                    text += " by you";
                } else {
                    BasicProfile recalledBy = ProfilesController.getInstance().getProfileForUserId(from, false);
                    if (recalledBy != null) {
                        text += (" " + ctx.getString(R.string.by) + " " + recalledBy.getName());
                    }
                }
            }
            holder.getBody().setOnClickListener(uiController.getRecallClickListener());
            uiController.setViewHolder(holder.getBody(), holder);
            Utils.setTextForMessageTextViews(holder.getBody(), text);
            int messageTextResorce = isOutgoing ? resourceTextMsgOut : resourceTextMsgIn;
            int textColor = ContextCompat.getColor(LanvodexApplication.getContext(), messageTextResorce);
            holder.getBody().setTextColor(textColor);
            return "";
        }

        String text = messageHeader.getBody();

        // Clears a recall click listener left on a recycled body view.
        holder.getBody().setOnClickListener(null);
        holder.getBody().setOnLongClickListener(uiController.getTextLongClickListener());
        ArrayList<MessageMention> mentionList = messageHeader.getMentions();

        setTextWithMentionsSupport(holder.getBody(), text, mentionList);

        // A text message whose id is playing in the audio controller is drawn green; otherwise it
        // uses the themed in or out colour for both text and links.
        if (audioController.isPlaying(messageID)) {
            holder.getBody().setTextColor(LanvodexApplication.getContext().getResources().getColor(R.color.lanvodex_green));
        } else {
            int messageTextResorce = isOutgoing ? resourceTextMsgOut : resourceTextMsgIn;
            int textColor = ContextCompat.getColor(LanvodexApplication.getContext(), messageTextResorce);
            holder.getBody().setTextColor(textColor);
            holder.getBody().setLinkTextColor(textColor);
        }
        return "";
    }

    /**
     * Span for a mention inside a message; tapping it opens the mentioned user's profile.
     */
    private class MentionClickableSpan extends ClickableSpan {
        private String userId;
        private long lastClickedTime;

        public MentionClickableSpan(String userId) {
            this.userId = userId;
            // The last click time starts at creation, so a tap within 500 ms of the span being
            // built is also ignored.
            this.lastClickedTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onClick(View view) {
            final int CLICK_THRESHOLD = 500;
            boolean hasUserId = userId != null;
            boolean hasClickThresholdElapsed = (SystemClock.elapsedRealtime() - lastClickedTime) > CLICK_THRESHOLD;
            // A tap opens a profile only when more than 500 ms have passed since the last accepted
            // one and the user id is not null or empty.
            if (hasClickThresholdElapsed & hasUserId &! StringUtils.isEmpty(userId)) {
                lastClickedTime = SystemClock.elapsedRealtime();
                Utils.hideKeyboard(view);
                Intent intent;
                // The current user's id opens the own profile screen; any other id opens the
                // public profile with the id as the "username" extra.
                if (Utils.isMyUserId(userId)) {
                    intent = new Intent(mContext, MyProfileActivity.class);
                } else {
                    intent = new Intent(mContext, PublicProfileActivity.class)
                            .putExtra("username", userId);
                }

                mContext.startActivity(intent);

            }
        }

        /**
         * Sets the themed mention colour without calling super, so mentions keep no default link
         * colour or underline.
         */
        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            TypedValue typedValue = new TypedValue();
            mContext.getTheme().resolveAttribute(R.attr.chatDetailMentionColor, typedValue, true);
            ds.setColor(typedValue.data);
        }
    }

    /**
     * With mentions, the HTML body is converted and a clickable span is set from each mention's
     * start over its length; a range outside the text is logged and that mention skipped.
     */
    private void setTextWithMentionsSupport(TextView tv, String text, ArrayList<MessageMention> mentions) {
        if (mentions != null && !mentions.isEmpty()) {

            SpannableString ss = new SpannableString(Html.fromHtml(text));

            for (MessageMention e : mentions) {
                if (e != null) {
                    try {
                        ss.setSpan(new MentionClickableSpan(e.getUserId()), e.getStart(), e.getStart() + e.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (IndexOutOfBoundsException exception){
                        logger.error("Error while adding span to mention: " + e.toString());
                    }
                }
            }
            // LinkMovementMethod is needed for the clickable spans to receive taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(ss);
        } else {
            Utils.setTextForMessageTextViews(tv, text);
        }

        // Linkify runs on Android P and later for both the mention and plain paths.
        if(BuildConfigUtil.Companion.isAndroidVersionGreaterOrEqualThanP()) {
            Linkify.addLinks(tv, Linkify.ALL);
        }
    }

    /**
     * The whole cell opens the file share, and the UI controller fills name, size and state.
     */
    private void setupFileShareViews(View view, ViewHolderFileShare holder, MessageHeader cellData, boolean isOutgoing) {
        view.setOnClickListener(uiController.getFileShareClickListener());
        uiController.setupFileShareMessage(cellData, holder, isOutgoing);
    }

    private String setupAnimatedImageViews(ViewHolderGiphyImage holder, MessageHeader cellData) {
        String debugInfo = "";
        String mid = cellData.getMessageId();
        holder.setImageId(mid);

        Drawable stubDrawable = holder.isOutgoing() ? ImageCache.stubMsgOutDrawable : ImageCache.stubMsgInDrawable;
        // The stub matches the bubble direction, and the view is sized from the message's image
        // dimensions.
        holder.getGifMessageView().load(cellData, Utils.getImageSize(mContext, cellData), stubDrawable, !viewedImages.contains(holder.getMessageId()));

        // Recorded after the load so later binds of this message pass false.
        viewedImages.add(holder.getMessageId());

        return debugInfo;
    }

    /**
     * Sets the image view's size from the message metadata before loading, so the cell has its
     * final size while the stub shows.
     */
    private void adjustMessageImageViewSize(ImageView view, MessageHeader cellData) {
        Size imageSize = Utils.getImageSize(mContext, cellData);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        layoutParams.width = imageSize.getWidth();
        layoutParams.height = imageSize.getHeight();

        view.setLayoutParams(layoutParams);
    }

    private String setupImageViews(ViewHolderImage holder, MessageHeader cellData) {

        String debugInfo = "";
        String mid = cellData.getMessageId();
        holder.setImageId(mid);

        Bitmap stub = holder.isOutgoing() ? ImageCache.stubMsgOutBitmap : ImageCache.stubMsgInBitmap;
        adjustMessageImageViewSize(holder.getImageView(), cellData);

        // The bitmap is looked up by the original message id, not the displayed one.
        ImageCache.getInstance().getImage(cellData.getOriginalMessageId(), holder.getImageView(), stub);

        return debugInfo;
    }

    /**
     * Video views are reset first because a recycled cell may still hold the previous message's
     * playback state.
     */
    private void setupVideoViews(final ViewHolderVideo holder, MessageHeader messageHeader, boolean fromLongPressMenu) {
        holder.getVideoMessageView().resetState();
        holder.getVideoMessageView().setMessageInfo(messageHeader, fromLongPressMenu);
        uiController.setupVideoMessage(messageHeader, holder);
    }

    /**
     * Returns the message id from column 1 of the row at that position, or an empty string when
     * the cursor cannot move there.
     */
    public String getMessageIdFromAdapterPosition(final int position) {
        final Cursor cursor = getCursor();
        String messageID = "";

        if (cursor.moveToPosition(position)) {
            messageID = cursor.getString(1);
        }

        return messageID;
    }

    /**
     * Caches the header's text view in the view tag so header rebinds skip findViewById.
     */
    private static class HeaderViewHolder {
        View view;
        TextView textView;

        public HeaderViewHolder(View view) {
            this.view = view;
            this.textView = view.findViewById(R.id.header_text);
        }
    }

    /**
     * Chat summary cells count as outgoing, so they use the outgoing layout and outgoing status
     * rules.
     */
    private boolean isOutgoing(int cellType) {
        return cellType == CELL_TYPE_AUDIO_OUT
                || cellType == CELL_TYPE_TEXT_OUT
                || cellType == CELL_TYPE_IMAGE_OUT
                || cellType == CELL_TYPE_FILE_SHARE_OUT
                || cellType == CELL_TYPE_VIDEO_OUT
                || cellType == CELL_TYPE_GIPHY_FILE_SHARE_OUT
                || cellType == CELL_TYPE_CHAT_SUMMARY;
    }

    /**
     * The list sizes its recycled view pools by this count.
     */
    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

}// end ConversationDetailListCursorAdapter class
