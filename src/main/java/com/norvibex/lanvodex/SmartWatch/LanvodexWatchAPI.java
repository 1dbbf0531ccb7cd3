/*
 * Builds and posts rich notifications for a paired Samsung Gear watch when a message arrives, and
 * passes a logout event to the currently registered GearComms. A lazily created singleton
 * initializes the rich-notification SDK, starts its manager, and decodes icon bitmaps and
 * localized strings once. Any failure there, or an Android version below KitKat, turns the
 * integration off for the life of that instance. sendNotification looks up the conversation and
 * sender and picks a decorator by content type to fill the primary template (and, for image and
 * video, the secondary template). It then adds a record-audio reply action whose extras carry
 * thread, message and chat-type metadata for the watch app. destroy stops the manager and drops
 * the instance, so the next getInstance rebuilds it.
 */
package com.norvibex.lanvodex.SmartWatch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;

import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.DownloadManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.samsung.android.sdk.richnotification.Srn;
import com.samsung.android.sdk.richnotification.SrnAction;
import com.samsung.android.sdk.richnotification.SrnImageAsset;
import com.samsung.android.sdk.richnotification.SrnRichNotification;
import com.samsung.android.sdk.richnotification.SrnRichNotificationManager;
import com.samsung.android.sdk.richnotification.actions.SrnRemoteLaunchAction;
import com.samsung.android.sdk.richnotification.templates.SrnStandardSecondaryTemplate;
import com.samsung.android.sdk.richnotification.templates.SrnStandardTemplate;

@SuppressWarnings("ALL")
/**
 * Provides various APIs for setting up Lanvodex-Samsung Gear Integration
 * Composes Rich notifications for Samsung Gears
 */

public class LanvodexWatchAPI {

    private static final RVLog logger = new RVLog("LanvodexWatchAPI");

    /**
     * Holds the lazily created singleton. destroy resets it to null, so the next getInstance
     * builds a fresh one and reruns SDK setup.
     */
    private static LanvodexWatchAPI instance = null;

    // Lanvodex application context
    private final Context context = LanvodexApplication.getContext();

    /**
     * Evaluated once at class load. It is true for SDK levels below KitKat (19), and in that case
     * the constructor skips all SDK setup.
     */
    private static final boolean isJellybeanAndLower = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;

    private final DownloadManager downloadManager = DownloadManager.getInstance();

    // Samsung related
    // Lanvodex samsung watch app package name
    private static final String GEAR_APP_PKGNAME = "org.tizen.lanvodex";

    /**
     * Written through setActiveSAAgent and read by sendLogoutEvent. Volatile, so a write from one
     * thread is visible to a read on another. While it is null, logout events are dropped.
     */
    private volatile GearComms activeSAAgent;

    /**
     * These initializers read context, so they rely on Java running field initializers in
     * declaration order; context is declared above and is therefore already set.
     */
    private final String AUDIO_MSG_PLAY_ACTION_TEXT = context.getString(R.string.play_audio_msg);
    private final String REPLY_AUDIO_MSG_ACTION_LABEL = context.getString(R.string.reply_audio_msg);

    // Rich Notifications related (for Samsung Gear)
    private final static String RICHNOTIF_ACTION_KEY = "notif_action";
    /**
     * These values go under RICHNOTIF_ACTION_KEY in an action's extras and tell the record-reply
     * action apart from the play action.
     */
    private final static String RICHNOTIF_ACTION_RECORD_AUDIO_MSG = "record_audio_mess";
    private final static String RICHNOTIF_ACTION_PLAY_AUDIO_MSG = "play_audio_mess";
    /**
     * Extras keys written by addRichNotifMetadata. USER_NAME_KEY is used only for hotline chats
     * and REPLY_TO_KEY only for others.
     */
    private final static  String USER_NAME_KEY = "user_name";
    private final static String REPLY_TO_KEY = "reply_to";
    private final static String THREAD_ID_KEY = "thread_id";
    private final static String CHAT_TYPE_KEY = "chat_type";
    private final static String MESSAGE_ID_KEY = "message_id";
    // Value for CHAT_TYPE_KEY
    private final static String CHAT_TYPE_GROUP = "group";
    private final static String CHAT_TYPE_SINGLE = "single";

    /**
     * Tags that name each SrnImageAsset built from the decoded bitmaps and message images.
     */
    private static final String RICHNOTIF_BACKGROUND_IMAGE_TAG = "notification_background";
    private static final String AUDIO_RECORD_ICON_TAG = "record_icon";
    private static final String AUDIO_PLAY_ICON_TAG = "play_icon";
    private static final String APP_ICON_TAG = "app_icon";


    /**
     * Stays null when the OS is too old or setup threw before construction. sendNotification
     * checks for null before using it.
     */
    private SrnRichNotificationManager richNotificationManager = null;
    /**
     * Cleared permanently for this instance by an old OS or any setup exception, after which
     * sendNotification returns at once.
     */
    private boolean enableSamsungWatchInteg = true;

    private final ConversationController conversationController = ConversationController.getInstance();
    private final ProfilesController profilesController = ProfilesController.getInstance();
    private final ImageCache imageCache = ImageCache.getInstance();

    /**
     * Decoded once in the constructor and shared by every notification built later.
     */
    private Bitmap myAppIconBitmap;
    private Bitmap recordIconBitmap;
    private Bitmap playIconBitmap;

    /**
     * Suffixes placed after the sender's name in media notification bodies.
     */
    private String isTalking;
    private String sentPhoto;
    private String sentVideo;

    /**
     * An exception at any setup step disables the integration. Fields assigned before the failure
     * keep their values, so the manager may already be started even though the integration is
     * disabled.
     */
    private LanvodexWatchAPI() {
        if (isJellybeanAndLower) {
            enableSamsungWatchInteg = false;
        }
        else {
            try {
                // Sets up all the Samsung Gear related stuffs
                Srn srnSDKInstance = new Srn();
                srnSDKInstance.initialize(context);

                richNotificationManager = new SrnRichNotificationManager(context);
                // Started here and stopped only in destroy.
                richNotificationManager.start();

                final Resources CONTEXT_RESOURCES = context.getResources();

                // Needed for showing notifications on the wearables
                myAppIconBitmap = BitmapFactory.decodeResource(CONTEXT_RESOURCES, R.drawable.lanvodex_samsung_gear_app_icon);
                playIconBitmap = BitmapFactory.decodeResource(CONTEXT_RESOURCES, R.drawable.samsung_richnotif_audio_play);
                recordIconBitmap = BitmapFactory.decodeResource(CONTEXT_RESOURCES, R.drawable.ic_mic_white);

                // Strings used in notifications
                isTalking = CONTEXT_RESOURCES.getString(R.string.is_talking);
                sentPhoto = CONTEXT_RESOURCES.getString(R.string.sent_you_a_photo);
                sentVideo = CONTEXT_RESOURCES.getString(R.string.sent_you_a_video);

            } catch (Exception excp) {
                enableSamsungWatchInteg = false;
            }
        }
    }

    public static LanvodexWatchAPI getInstance() {
        if (instance == null) {
            instance = new LanvodexWatchAPI();
        }
        return instance;
    }

    /**
     * Sends a notification to Samsung Gear
     * @param messageType TEXT/AUDIO/VIDEO/IMAGE get their own content,
     *        other types only get the reply action
     */

    public void sendNotification(String messageId, String threadId, String senderId,
                                 String messageBody, MessageHeader.CONTENT_TYPES messageType) {

        // Returns before touching the manager, which may be null or only partly set up.
        if (!enableSamsungWatchInteg) {
            return;
        }

        try {
            // With no connected watch, the message is skipped without logging.
            if (richNotificationManager == null || !richNotificationManager.isConnected()) {
                return;
            }

            // A null conversation or sender fails at its first use below. The catch logs it,
            // so that message gets no notification.
            final Conversation conv = conversationController.getConversationWithThreadId(threadId);
            final Profile sender = profilesController.getProfileForUserId(senderId,true);

            SrnRichNotification notification = new SrnRichNotification(context);
            // A new icon asset is wrapped around the shared bitmap for each notification.
            final SrnImageAsset MY_APP_ICON = new SrnImageAsset(context, APP_ICON_TAG, myAppIconBitmap);

            notification.setTitle(conv.getSubject());
            notification.setIcon(MY_APP_ICON);

            // Content types without a case leave the primary template unset.
            switch (messageType) {
                case TEXT:
                    decorateTextNotification(notification, messageBody, sender, conv);
                    break;

                case IMAGE:{
                    decorateImageNotification(notification, messageId, sender, conv);
                    break;
                }

                case VIDEO:{
                    decorateVideoNotification(notification, messageId, sender, conv);
                    break;
                }

                case AUDIO: {
                    decorateAudioNotification(notification, messageId, sender, conv);
                    break;
                }
            }

            // Added after the switch, so for audio messages the play action is added before this
            // reply action.
            SrnAction recordAudioAction = createRecordAudioAction(conv, messageId, sender);
            notification.addAction(recordAudioAction);

            richNotificationManager.notify(notification);
        }
        catch (Exception excp) {
            // Exceptions from the lookups, the SDK calls or notify are logged here and never reach
            // the caller.
            logger.error("Failed to send Gear notification: " + excp);
        }
    }

    /**
     * Builds a remote-launch action aimed at the watch package. Its extras mark it as a record
     * request and add the metadata from addRichNotifMetadata.
     */
    private SrnAction createRecordAudioAction(Conversation conv, String messageId, Profile sender) {
        SrnRemoteLaunchAction recordAudioAction  = new SrnRemoteLaunchAction(REPLY_AUDIO_MSG_ACTION_LABEL);
        final SrnImageAsset RECORD_ICON = new SrnImageAsset(context, AUDIO_RECORD_ICON_TAG, recordIconBitmap);
        recordAudioAction.setIcon(RECORD_ICON);
        recordAudioAction.setPackage(GEAR_APP_PKGNAME);

        Bundle data = new Bundle();
        data.putString(RICHNOTIF_ACTION_KEY, RICHNOTIF_ACTION_RECORD_AUDIO_MSG);
        addRichNotifMetadata(data, conv, messageId, sender);

        recordAudioAction.setExtras(data);
        return recordAudioAction;
    }

    /**
     * Hotline conversations get no sub-header. Other conversations show the sender's full name
     * above the body.
     */
    private static void setNotifHeaderAndBody(Profile senderProfile,
                                              Conversation conv,
                                              SrnStandardTemplate template,
                                              String msgBody) {
        if (!conv.isHotLine()) {
            template.setSubHeader(senderProfile.getFirstLast());
        }

        template.setBody(msgBody);
    }

    private static void setMediaNotifContent(Profile senderProfile,
                                             Conversation conv,
                                             SrnStandardTemplate template,
                                             String msgAppend) {
        // Joins the name and suffix with one space, so name N and suffix S give the body "N S". In
        // non-hotline chats the name therefore shows in both the sub-header and the body.
        String msgBody = String.format("%s %s",
                senderProfile.getFirstLast(),
                msgAppend);
        setNotifHeaderAndBody(senderProfile, conv, template, msgBody);
    }

    private void decorateImageNotification(SrnRichNotification notification,
                                           String messageId,
                                           Profile senderProfile,
                                           Conversation conv) {
        SrnStandardTemplate template;
        template = new SrnStandardTemplate(SrnStandardTemplate.HeaderSizeType.SMALL);
        setMediaNotifContent(senderProfile, conv, template, sentPhoto);
        notification.setPrimaryTemplate(template);

        SrnStandardSecondaryTemplate secondaryTemplate = new SrnStandardSecondaryTemplate();

        // If no local image is found for this message id, the shared stub bitmap is used, so the
        // secondary template always gets an image.
        Bitmap imageBitmap = imageCache.getImageFromLocalStorageForWearNotif(messageId);

        if (imageBitmap == null) {
            imageBitmap = ImageCache.stubMsgOutBitmap;
        }

        final SrnImageAsset BACKGROUND_IMAGE = new SrnImageAsset(context,
                RICHNOTIF_BACKGROUND_IMAGE_TAG,
                imageBitmap);
        secondaryTemplate.setImage(BACKGROUND_IMAGE);
        notification.setSecondaryTemplate(secondaryTemplate);
    }

    private void decorateVideoNotification(SrnRichNotification notification, String messageId,
                                           Profile senderProfile, Conversation conv) {
        SrnStandardTemplate template;
        template = new SrnStandardTemplate(SrnStandardTemplate.HeaderSizeType.SMALL);
        setMediaNotifContent(senderProfile, conv, template, sentVideo);
        notification.setPrimaryTemplate(template);

        SrnStandardSecondaryTemplate secondaryTemplate = new SrnStandardSecondaryTemplate();

        // Looks up the bitmap stored under Utils.getVideoMessageThumbnailID(messageId) rather than
        // under messageId itself, and falls back to the same stub.
        Bitmap imageBitmap = imageCache.getImageFromLocalStorageForWearNotif(Utils.getVideoMessageThumbnailID(messageId));

        if (imageBitmap == null) {
            imageBitmap = ImageCache.stubMsgOutBitmap;
        }

        final SrnImageAsset BACKGROUND_IMAGE = new SrnImageAsset(context,
                RICHNOTIF_BACKGROUND_IMAGE_TAG,
                imageBitmap);
        secondaryTemplate.setImage(BACKGROUND_IMAGE);
        notification.setSecondaryTemplate(secondaryTemplate);
    }

    /**
     * Audio gets no secondary template. Instead a play action is added, which comes ahead of the
     * reply action that sendNotification adds.
     */
    private void decorateAudioNotification(SrnRichNotification notification, String messageId,
                                           Profile sender, Conversation conv) {
        SrnStandardTemplate template;
        template = new SrnStandardTemplate(SrnStandardTemplate.HeaderSizeType.SMALL);
        setMediaNotifContent(sender, conv, template, isTalking);
        notification.setPrimaryTemplate(template);

        SrnRemoteLaunchAction playAudioAction = constructPlayAudioAction(messageId, conv, sender);
        notification.addAction(playAudioAction);
    }

    @NonNull
    private SrnRemoteLaunchAction constructPlayAudioAction(String messageId, Conversation conv, Profile sender) {
        SrnRemoteLaunchAction playAudioAction  = new SrnRemoteLaunchAction(AUDIO_MSG_PLAY_ACTION_TEXT);
        final SrnImageAsset PLAY_ICON = new SrnImageAsset(context, AUDIO_PLAY_ICON_TAG, playIconBitmap);
        playAudioAction.setIcon(PLAY_ICON);
        playAudioAction.setPackage(GEAR_APP_PKGNAME);

        Bundle data = new Bundle();
        data.putString(RICHNOTIF_ACTION_KEY, RICHNOTIF_ACTION_PLAY_AUDIO_MSG);
        addRichNotifMetadata(data, conv, messageId, sender);
        playAudioAction.setExtras(data);
        return playAudioAction;
    }

    /**
     * Both chat types carry the thread and message ids. Hotline chats are tagged single and carry
     * the sender's name. All others are tagged group and carry the subject as the reply target.
     * The extras therefore hold exactly one of USER_NAME_KEY and REPLY_TO_KEY.
     */
    private void addRichNotifMetadata(Bundle data, Conversation conv, String messageId, Profile sender) {
        data.putString(THREAD_ID_KEY, conv.getThreadId());
        data.putString(MESSAGE_ID_KEY, messageId);

        if (conv.isHotLine()) {
            data.putString(CHAT_TYPE_KEY, CHAT_TYPE_SINGLE);
            data.putString(USER_NAME_KEY, sender.getFirstLast());
        }
        else {
            data.putString(CHAT_TYPE_KEY, CHAT_TYPE_GROUP);
            data.putString(REPLY_TO_KEY, conv.getSubject());
        }
    }

    /**
     * The raw message body is used with no name prefix, so the sender's name appears only in the
     * sub-header, and only for non-hotline chats.
     */
    private void decorateTextNotification(SrnRichNotification notification, String messageBody, Profile senderProfile, Conversation conv) {
        SrnStandardTemplate template;
        template = new SrnStandardTemplate(SrnStandardTemplate.HeaderSizeType.SMALL);
        setNotifHeaderAndBody(senderProfile, conv, template, messageBody);
        notification.setPrimaryTemplate(template);
    }

    /**
     * Does nothing until setActiveSAAgent has supplied a non-null agent.
     */
    public void sendLogoutEvent() {
        if (activeSAAgent != null) {
            activeSAAgent.sendLogoutEvent();
        }
    }

    /**
     * Passing null clears the agent, so later logout events are dropped.
     */
    public void setActiveSAAgent(GearComms gearComms) {
        activeSAAgent = gearComms;
    }

    /**
     * After this, getInstance reruns SDK initialization and resource loading. The agent set on the
     * old instance is not carried over.
     */
    public static void destroy() {
        if (instance != null) {
            if (instance.richNotificationManager != null) {
                instance.richNotificationManager.stop();
            }
            instance = null;
        }
    }
}
