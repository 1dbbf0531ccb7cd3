/*
 * Keeps the app widgets in step with the first conversation of the ordered widget list: it shows
 * one message of that conversation and wires every widget button to a pending intent.
 * onHandleIntent reads the action and the vw_widget_action extra, then either drops widget
 * entries, shifts the conversation list, or redraws through updateWidget and resizeWidget.
 * updateWidget queries the message cursor on a background job and moves to the UI thread. There it
 * positions the cursor at baseMsgIndex and, for each widget id, calls setupButtons and then
 * fillViews on a cached RemoteViews before pushing it to AppWidgetManager. baseMsgIndex and
 * widgetMapper are shared by all of these steps. The receivers registered in the constructor stay
 * active until shutdown, which also runs once the last widget entry is removed.
 */
package com.norvibex.lanvodex.Widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.norvibex.lanvodex.ConversationDetailList.PictureView;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.Intents.WidgetMessageOrderedBroadcastReceiver;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.QuickMessagingActivity;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.System.LanvodexLocalBroadcastManager;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.util.Date;
import java.util.List;

import kotlin.Unit;

import org.json.JSONObject;

/**
 * The constructor is the only place that subscribes to new-message broadcasts and audio playback
 * events. shutdown undoes both, so after it runs this instance no longer reacts to new messages.
 */
public class WidgetHandler {
    /**
     * onHandleIntent matches these four strings against intent.getAction(). Button presses are
     * told apart by the separate vw_widget_action extra instead.
     */
    public static final String WIDGET_RESIZE = "vw_resize";
    public static final String START_WIDGET_SERVICE = "vw_start_service";
    public static final String STOP_WIDGET_SERVICE = "vw_stop_service";
    public static final String WIDGET_REMOVED = "vw_removed";
    /**
     * Tag passed to SessionManager.wakeMeUp when a recording starts, a media message is sent, or
     * an image or file share is about to be shown.
     */
    private static final String SESSION_WAKEUP_EVENT = "Widget";
    // An array mapping a widget ID to the correct layout view object
    private final SparseArray<WidgetHolder> widgetMapper;
    /**
     * Static, so every instance registers and unregisters the same receiver object.
     * listenForNewMessages also calls its onReceive directly for audio playback events.
     */
    private static final WidgetMessageOrderedBroadcastReceiver widgetMessageOrderedBroadcastReceiver = new WidgetMessageOrderedBroadcastReceiver();
    private static final RVLog logger = new RVLog(WidgetHandler.class.getSimpleName());
    // The starting index of the widgetThreadCursor
    private int baseMsgIndex = -1;
    /**
     * Written in the constructor and read later inside runnables that updateWidget posts to the UI
     * thread; volatile makes those writes visible there.
     */
    private volatile Context context;
    private volatile AppWidgetManager appWidgetManager;

    public WidgetHandler(Context context) {
        widgetMapper = new SparseArray<>();
        this.context = LanvodexApplication.getContext();
        appWidgetManager = AppWidgetManager.getInstance(this.context);
        // The context passed in replaces the application context stored just above, and
        // AppWidgetManager is fetched again for it. All later view and intent building uses this
        // one.
        this.context = context;
        this.appWidgetManager = AppWidgetManager.getInstance(context);
        // Registration happens once per instance, so creating a second handler without calling
        // shutdown on the first leaves two subscriptions under the same class-name key.
        listenForNewMessages(context);
    }

    /**
     * Sets up two routes into the same static receiver. One is local NEW_MESSAGE broadcasts. The
     * other is audio playback requests from the audio player service's subscription, which is
     * keyed by this class's name so that shutdown can remove it.
     */
    private void listenForNewMessages(Context context) {
        LanvodexLocalBroadcastManager vlbm = LanvodexLocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter("com.norvibex.lanvodex.NEW_MESSAGE");
        // Priority only orders receivers of the same ordered broadcast; it has no effect unless
        // another receiver also listens for NEW_MESSAGE.
        filter.setPriority(10); /// this receiver has higher priority
        filter.addCategory(context.getPackageName());
        vlbm.registerReceiver(widgetMessageOrderedBroadcastReceiver, filter);
        // The subscription key is getClass().getName(); shutdown unsubscribes with the same key,
        // so the two must stay identical.
        AudioPlayerServiceKt.Companion.getNewMessageBroadCastReceiver().subscribeToIncomingAudioPlayback(getClass().getName(), (key, request) -> {
            Intent intent = request.getIntent();
            // Ignore the action execution in case the playback was fired from the widget
            String playerType = intent.getStringExtra("fired_from");
            if (playerType == null || !playerType.equals("widget_action")) {
                // Intent did not come from widget, proceed with widget action
                intent.putExtra("content_type", MessageHeader.CONTENT_TYPES.AUDIO.name().toLowerCase());
                widgetMessageOrderedBroadcastReceiver.onReceive(context, intent);
            }
            // Every request is answered with true, including the ones skipped because they were
            // fired from the widget.
            return true;
        }, throwable -> {
            Exception exception = new Exception("error subscribing newMessageBroadCastReceiver" + "\n" + UtilsTrace.printStackTrace(throwable.getStackTrace()));
            ErrorReporter.report(exception);
            return Unit.INSTANCE;
        });
    }

    /**
     * Clears every cached RemoteViews and detaches both listeners. It is reached from
     * STOP_WIDGET_SERVICE and from removeWidget when the map becomes empty.
     */
    public void shutdown() {
        widgetMapper.clear();
        AudioPlayerServiceKt.Companion.getNewMessageBroadCastReceiver().unSubscribeFromAudioPlayback(getClass().getName(), throwable -> {
            Exception exception = new Exception("error unsubscribing newMessageBroadCastReceiver" + "\n" + UtilsTrace.printStackTrace(throwable.getStackTrace()));
            ErrorReporter.report(exception);
            return Unit.INSTANCE;
        });
        LanvodexLocalBroadcastManager.getInstance(context).unregisterReceiver(widgetMessageOrderedBroadcastReceiver);
    }

    /**
     * Intents without extras are dropped before any action is read, including STOP_WIDGET_SERVICE.
     * The button action from vw_widget_action is handled first, and the intent action second, so a
     * single intent can both shift the list and redraw.
     */
    public void onHandleIntent(Intent intent) {
        try {
            BaseBundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            ConversationController controller = ConversationController.getInstance();
            String action = intent.getAction();
            // Button presses carry their own action in this extra; it is also passed on to
            // updateWidget, where it decides the play and record display.
            String widget_action = intent.getStringExtra("vw_widget_action");
            // A deletion carried as a button action returns right away, so none of the redraw
            // branches below run for it.
            if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(widget_action)) {
                int[] ids = extras.getIntArray("vw_widget_ids");
                removeWidget(ids);
                return;
            }

            // Waking the session before recording starts or a media message is sent lets those
            // actions proceed; both strings are compared as plain text.
            if ("vw_action_rec_start".equals(widget_action) || "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_VXW_MEDIA_MSG_SENT".equals(widget_action)) {
                SessionManager.getInstance().wakeMeUp(SESSION_WAKEUP_EVENT);
            }

            // A left press shifts and redraws straight away; only the right press also calls
            // saveWidgetList before redrawing.
            if ("vw_action_goleft".equals(widget_action)) {
                controller.leftShiftWidgetList();
                controller.updateWidget();
            }

            if ("vw_action_goright".equals(widget_action)) {
                controller.rightShiftWidgetList();
                controller.saveWidgetList();
                controller.updateWidget();
            }

            // The message index comes from the intent. The default -1 makes updateWidget start at
            // the newest message, the last cursor row.
            if (START_WIDGET_SERVICE.equals(action)) {
                final int[] ids = extras.getIntArray("vw_widget_ids");
                baseMsgIndex = intent.getIntExtra("vw_widget_msgindex", -1);
                updateWidget(ids, widget_action);
            } else if (STOP_WIDGET_SERVICE.equals(action)) {
                // Stopping clears all cached layouts; later START intents rebuild holders, but the
                // listeners are not registered again by this instance.
                shutdown();
            } else if (WIDGET_REMOVED.equals(action)) {
                final int[] ids = extras.getIntArray("vw_widget_ids");
                removeWidget(ids);
            } else if (WIDGET_RESIZE.equals(action)) {
                // Missing extras default to -1; resizeWidget uses the two sizes only to choose
                // between the lock and main layout.
                int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                int minWidth = intent.getIntExtra(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1);
                int minHeight = intent.getIntExtra(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1);
                resizeWidget(appWidgetId, minWidth, minHeight);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Every id in the array shows the same conversation: element 0 of the ordered widget list.
     * Null ids or an empty or null list leave the widgets untouched.
     */
    private void updateWidget(final int[] ids, final String widget_action) {
        if (ids == null) {
            return;
        }
        List<Conversation> list = ConversationController.getInstance().getOrderedWidgetList();
        if (list == null || list.isEmpty()) {
            return;
        }
        final Conversation conversation = list.get(0);
        final String thread_id = conversation.getThreadId();
        // The cursor query runs as a background job. All RemoteViews work and cursor positioning
        // then happens in a runnable posted to the UI thread, which also owns closing the cursor.
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
            try {
                Cursor cdlCursor = getCdlCursor(thread_id);
                if (cdlCursor == null) {
                    return;
                }
                LanvodexApplication.getInstance().runOnUiThread(() -> {
                    try {
                        // An index beyond the cursor falls back to the last row and overwrites
                        // baseMsgIndex. For example, with 5 rows and baseMsgIndex 7,
                        // moveToPosition fails, the cursor moves to row 4, and baseMsgIndex
                        // becomes 4.
                        if (baseMsgIndex >= 0) {
                            if (!cdlCursor.moveToPosition(baseMsgIndex)) {
                                cdlCursor.moveToLast();
                                baseMsgIndex = cdlCursor.getPosition();
                            }
                        } else {
                            cdlCursor.moveToLast();
                            baseMsgIndex = cdlCursor.getPosition();
                        }
                        MessageHeader messageHeader = null;
                        // The header is built from the row the cursor was just positioned on. An
                        // empty cursor leaves it null, which setupButtons and fillViews both treat
                        // as nothing to show.
                        if (cdlCursor.getCount() > 0) {
                            messageHeader = MessageController.createMessageHeader(cdlCursor);
                        }
                        for (int id : ids) {
                            // A holder is created once per widget id, and its layout is picked by
                            // isLockWidget at that moment. Later redraws reuse the same
                            // RemoteViews unless resizeWidget replaces it.
                            WidgetHolder holder = widgetMapper.get(id);
                            boolean isLockWidget = isLockWidget(id);
                            if (holder == null) {
                                if (isLockWidget) {
                                    holder = new WidgetHolder(new RemoteViews(context.getPackageName(), R.layout.widget_lockview));
                                } else {
                                    holder = new WidgetHolder(new RemoteViews(context.getPackageName(), R.layout.widget_mainview));
                                }
                                widgetMapper.put(id, holder);
                            }
                            // Both calls write into the same RemoteViews: setupButtons attaches
                            // the click intents and fillViews sets texts, images and visibilities.
                            // Both read the cursor row and baseMsgIndex chosen above.
                            setupButtons(context, holder.widgetLayoutView, id, conversation, cdlCursor, messageHeader, thread_id, widget_action);
                            fillViews(context, holder.widgetLayoutView, conversation, cdlCursor, messageHeader, id, widget_action, isLockWidget);
                            try {
                                // Each widget is pushed separately, so one id that fails to update
                                // does not stop the rest of the loop.
                                appWidgetManager.updateAppWidget(id, holder.widgetLayoutView);
                            } catch (Exception e) {
                                // A failed update of a single widget is ignored
                            }
                        }
                        // The cursor is closed here after all widgets are drawn, and also on the
                        // failure path below; nothing after this point may read it.
                        cdlCursor.close();
                    } catch (Exception e) {
                        cdlCursor.close();
                        ErrorReporter.report(e);
                    }
                });
            } catch (Exception e) {
                // Reports failures of the query or of posting the UI runnable; the widgets then
                // keep whatever they last showed.
                ErrorReporter.report(e);
            }
        });
    }

    @SuppressLint("NewApi")
    private void resizeWidget(int appWidgetId, int minWidth, int minHeight) {
        WidgetHolder holder;
        BaseBundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int catId = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
        // Example: on the keyguard with minWidth 300 and minHeight 100 the lock layout is used; on
        // the home screen, or on the keyguard with a taller shape, the main layout is used.
        if (catId == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD && minWidth > minHeight) {
            holder = new WidgetHolder(new RemoteViews(context.getPackageName(), R.layout.widget_lockview));
        } else {
            holder = new WidgetHolder(new RemoteViews(context.getPackageName(), R.layout.widget_mainview));
        }
        widgetMapper.put(appWidgetId, holder);
        updateWidget(new int[]{appWidgetId}, "vw_action_update");
    }

    @SuppressLint("NewApi")
    private boolean isLockWidget(int appWidgetId) {
        BaseBundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int catId = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1);
        return catId == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD && minWidth > minHeight;
    }

    @SuppressLint("NewApi")
    private boolean isLockScreen(int appWidgetId) {
        BaseBundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int catId = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
        return catId == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
    }

    // widgetThreadCursor will allow for traversal of all messages shown (non silent) in a conversation
    private Cursor getCdlCursor(String thread_id) {
        // The arguments are passed through as they are; a null result makes updateWidget stop
        // without touching any widget.
        return MessageController.getInstance().queryNonSilentConversationMessages(thread_id, 1);
    }

    /**
     * Every button gets a pending intent with request code 0 and FLAG_UPDATE_CURRENT. Most of them
     * are broadcasts to LanvodexWidget that carry the widget id, the thread id, often the unread
     * message id and an inner intent to run. Since extras do not tell pending intents apart,
     * buttons with the same action on different widgets share one pending intent, whose extras
     * come from the widget set up last.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private void setupButtons(final Context context, final RemoteViews layout, int id, Conversation conversation, Cursor widgetThreadCursor, MessageHeader header, String thread_id, String widget_action) {
        boolean isLock = isLockScreen(id);

        // Get message id if message is unread, not audio and not from self
        String unreadMsgId = "";
        boolean isHideMessage = false;
        if (header != null) {
            MessageHeader.CONTENT_TYPES type = header.getType();
            // Only an unconsumed, non-audio message from someone else gets its id passed on as
            // vw_widget_consume_msgid. In every other case the buttons carry an empty string.
            if (!header.isConsumed() && !type.isAudioOrUpdate() && !SessionManager.getInstance().isMyUsername(header.getFrom())) {
                unreadMsgId = header.getMessageId();
            }
            // A hidden message keeps its buttons but skips every content-area click handler set
            // below.
            isHideMessage = header.getMeta().isHidden();
        }

        PendingIntent pi_main = null;
        // The unread count and the no-count icon both open Splash with ACTION_VIEW and no thread
        // id, because createMainActivityIntent adds the thread only when it is non-empty.
        Intent intent_main = createMainActivityIntent(Intent.ACTION_VIEW, null);
        pi_main = createActivityPendingIntent(context, intent_main, 0, PendingIntent.FLAG_UPDATE_CURRENT);
        layout.setOnClickPendingIntent(R.id.vw_unread_count, pi_main);
        layout.setOnClickPendingIntent(R.id.vw_unread_nocount_icon, pi_main);

        PendingIntent pi_hotline = null;
        Intent intent_hotline = createMainActivityIntent("Splash.HOTLINE", thread_id);
        pi_hotline = createActivityPendingIntent(context, intent_hotline, 0, PendingIntent.FLAG_UPDATE_CURRENT);
        // The title click that opens the thread is not set for keyguard hosts.
        if (!isLock) {
            layout.setOnClickPendingIntent(R.id.vw_chat_title, pi_hotline);
        }
        PendingIntent pendingIntent;
        Intent tempIntent;

        //  Go Left
        tempIntent = createWidgetBaseIntent(context, "vw_action_goleft", id, thread_id, null);
        tempIntent.putExtra("vw_widget_consume_msgid", unreadMsgId);
        pendingIntent = createPendingIntent(context, tempIntent, 0, PendingIntent.FLAG_UPDATE_CURRENT);
        layout.setOnClickPendingIntent(R.id.vw_left_arrow, pendingIntent);

        // Go right
        tempIntent = createWidgetBaseIntent(context, "vw_action_goright", id, thread_id, null);
        tempIntent.putExtra("vw_widget_consume_msgid", unreadMsgId);
        pendingIntent = createPendingIntent(context, tempIntent, 0, PendingIntent.FLAG_UPDATE_CURRENT);
        layout.setOnClickPendingIntent(R.id.vw_right_arrow, pendingIntent);

        // Get next message (later in time)
        int nextMsgIndex = baseMsgIndex + 1;
        tempIntent = createWidgetBaseIntent(context, "vw_action_gonext_message", id, thread_id, null);
        if (nextMsgIndex >= widgetThreadCursor.getCount()) {
            nextMsgIndex = widgetThreadCursor.getCount() - 1;
        }
        tempIntent.putExtra("vw_widget_msgindex", nextMsgIndex);
        tempIntent.putExtra("vw_widget_consume_msgid", unreadMsgId);
        // From Android 12 (S) an explicit mutability flag is required, so FLAG_IMMUTABLE is added.
        // The same two-branch pattern repeats for every direct getBroadcast below.
        if (BuildConfigUtil.Companion.isSOrGreater()) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        layout.setOnClickPendingIntent(R.id.vw_next_msg, pendingIntent);

        // Get prev message (earlier in time)
        int prevMsgIndex = baseMsgIndex - 1;
        tempIntent = createWidgetBaseIntent(context, "vw_action_goprev_message", id, thread_id, null);
        if (prevMsgIndex < 0) {
            prevMsgIndex = 0;
        }
        tempIntent.putExtra("vw_widget_msgindex", prevMsgIndex);
        tempIntent.putExtra("vw_widget_consume_msgid", unreadMsgId);
        if (BuildConfigUtil.Companion.isSOrGreater()) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        layout.setOnClickPendingIntent(R.id.vw_prev_msg, pendingIntent);

        // record
        final Intent apsRecordIntent = WidgetUtils.createAPSIntent(context, "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_RECORD_MESSAGE", thread_id, null);
        // The record button toggles on the same test fillViews uses. Stop keeps the current index,
        // while start sends -1, which updateWidget reads as the newest message if it comes back as
        // vw_widget_msgindex.
        if (isRecordingOnThread(conversation, widget_action)) {
            tempIntent = createWidgetBaseIntent(context, "vw_action_rec_stop", id, thread_id, apsRecordIntent);
            tempIntent.putExtra("vw_widget_msgindex", baseMsgIndex);
        } else {
            tempIntent = createWidgetBaseIntent(context, "vw_action_rec_start", id, thread_id, apsRecordIntent);
            tempIntent.putExtra("vw_widget_msgindex", -1);
        }
        tempIntent.putExtra("vw_widget_consume_msgid", unreadMsgId);
        if (BuildConfigUtil.Companion.isSOrGreater()) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        layout.setOnClickPendingIntent(R.id.vw_recordbutton, pendingIntent);

        // Camera button
        tempIntent = createWidgetBaseIntent(context, "vw_action_img_sender_int", id, thread_id, createWidgetMessagingIntent(context, id, thread_id, 2001));
        tempIntent.putExtra("vw_widget_consume_msgid", unreadMsgId);
        if (BuildConfigUtil.Companion.isSOrGreater()) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        layout.setOnClickPendingIntent(R.id.vw_camerabutton, pendingIntent);

        // Text button
        tempIntent = createWidgetBaseIntent(context, "vw_action_text_sender_int", id, thread_id, createWidgetMessagingIntent(context, id, thread_id, 2002));
        tempIntent.putExtra("vw_widget_consume_msgid", unreadMsgId);
        if (BuildConfigUtil.Companion.isSOrGreater()) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        layout.setOnClickPendingIntent(R.id.vw_textbutton, pendingIntent);

        // Actions for message content
        if (widgetThreadCursor.getCount() > 0 && header != null) {
            final String messageId = header.getMessageId();
            Intent apsAudioIntent;

            // The test matches fillViews' isPlaying, so the button's action always agrees with the
            // play or stop icon drawn there.
            if (AudioPlayerServiceKt.Companion.isPlayingThreadOrMessage(thread_id, messageId) || widget_action.equals("vw_action_play_start")) {
                // This is the STOP play action
                apsAudioIntent = WidgetUtils.createAPSIntent(context, "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_ABORT_ALL", thread_id, messageId);
                tempIntent = createWidgetBaseIntent(context, "vw_action_play_stop", id, thread_id, apsAudioIntent);
            } else {
                // This is the START play action
                apsAudioIntent = WidgetUtils.createAPSIntent(context, "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_PLAY_MESSAGE", thread_id, messageId);
                // Only the start intent gets the end-of-playback addition, which lets the widget
                // learn when playback finishes.
                apsAudioIntent = Utils.addEndPlaybackIntentForWidget(apsAudioIntent);
                tempIntent = createWidgetBaseIntent(context, "vw_action_play_start", id, thread_id, apsAudioIntent);
            }
            // The current index rides along, so a redraw after play or stop stays on the same
            // message.
            tempIntent.putExtra("vw_widget_msgindex", baseMsgIndex);

            if (BuildConfigUtil.Companion.isSOrGreater()) {
                pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            layout.setOnClickPendingIntent(R.id.vw_playbutton, pendingIntent);

            MessageHeader.CONTENT_TYPES type = header.getType();
            MessageHeader.CONTENT_TYPES subType = MessageHeader.getContentTypeFromString(header.getSubType());

            // For audio, a tap on the message content fires the same play or stop broadcast as the
            // play button.
            if (type.isAudioOrUpdate()) {
                if (!isHideMessage) {
                    layout.setOnClickPendingIntent(R.id.vw_msg_content, pendingIntent);
                }
            } else if (type.equals(MessageHeader.CONTENT_TYPES.IMAGE)) {
                // On a keyguard host, a tap on an image only sends vw_action_update. The inner
                // intent passed is the play or stop intent built above.
                if (isLock) {
                    // Update button for lockscreen image
                    tempIntent = createWidgetBaseIntent(context, "vw_action_update", id, thread_id, apsAudioIntent);
                    tempIntent.putExtra("vw_widget_consume_msgid", unreadMsgId);
                    if (BuildConfigUtil.Companion.isSOrGreater()) {
                        pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    if (!isHideMessage) {
                        layout.setOnClickPendingIntent(R.id.vw_msg_content, pendingIntent);
                    }
                } else {

                    // Image viewer
                    String fromName = header.getFrom();
                    // The picture viewer gets the message id and, as sender, either the localized
                    // "you" string or the sender's first name.
                    Intent i = new Intent(context, PictureView.class);
                    i.putExtra("image_id", messageId);
                    setIntentAsIsolated(i, false);
                    if (SessionManager.getInstance().isMyUsername(fromName)) {
                        i.putExtra("from", context.getString(R.string.you));
                    } else {
                        i.putExtra("from", ProfilesController.getInstance().getFirstNameForUser(fromName));
                    }
                    tempIntent = createWidgetBaseIntent(context, "vw_action_img_int", id, thread_id, i);
                    tempIntent.putExtra("vw_widget_consume_msgid", unreadMsgId);
                    if (BuildConfigUtil.Companion.isSOrGreater()) {
                        pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    if (!isHideMessage) {
                        layout.setOnClickPendingIntent(R.id.vw_msg_image_container, pendingIntent);
                        layout.setOnClickPendingIntent(R.id.vw_msg_content, pendingIntent);
                    }
                }
            } else if (type.equals(MessageHeader.CONTENT_TYPES.VIDEO)) {
                // Video taps skip the widget broadcast and open the conversation in Splash
                // directly, so no consume id is sent with them.
                Intent intent = createMainActivityIntent("Splash.HOTLINE", thread_id);
                PendingIntent filePendingIntent;
                if (BuildConfigUtil.Companion.isSOrGreater()) {
                    filePendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    filePendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                layout.setOnClickPendingIntent(R.id.vw_msg_content, filePendingIntent);
                layout.setOnClickPendingIntent(R.id.vw_msg_body, filePendingIntent);
            } else {
                if (isLock) {
                    // Update button for lockscreen text
                    tempIntent = createWidgetBaseIntent(context, "vw_action_update", id, thread_id, apsAudioIntent);
                    tempIntent.putExtra("vw_widget_consume_msgid", unreadMsgId);
                    if (BuildConfigUtil.Companion.isSOrGreater()) {
                        pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    if (!isHideMessage) {
                        layout.setOnClickPendingIntent(R.id.vw_msg_content, pendingIntent);
                    }
                } else {
                    Intent messageIntent = null;
                    // File shares use code 2004 and pass the file_link_uri from the content JSON
                    // when there is one; other text-like messages use code 2003. Both carry the
                    // message id.
                    if (subType.equals(MessageHeader.CONTENT_TYPES.FILE_SHARE)) {
                        messageIntent = createWidgetMessagingIntent(context, id, thread_id, 2004);
                        JSONObject contentJson = header.getContentJson();
                        if (contentJson != null) {
                            messageIntent.putExtra("data_string", contentJson.optString("file_link_uri"));
                        }
                    } else {
                        messageIntent = createWidgetMessagingIntent(context, id, thread_id, 2003);
                    }
                    messageIntent.putExtra("message_id", messageId);

                    tempIntent = createWidgetBaseIntent(context, "vw_action_text_int", id, thread_id, messageIntent);
                    tempIntent.putExtra("vw_widget_consume_msgid", unreadMsgId);
                    if (BuildConfigUtil.Companion.isSOrGreater()) {
                        pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    if (!isHideMessage) {
                        layout.setOnClickPendingIntent(R.id.vw_msg_body, pendingIntent);
                        layout.setOnClickPendingIntent(R.id.vw_msg_content, pendingIntent);
                    }
                }
            }
        }

        //--------------- config intent --------------//
        Intent intent = new Intent(context, LanvodexWidgetConfigurationActivity.class);
        // Passing false sets FLAG_ACTIVITY_NO_HISTORY along with the new-task flags, replacing any
        // flags the intent had.
        setIntentAsIsolated(intent, false);

        tempIntent = createWidgetBaseIntent(context, "vw_action_config", id, thread_id, intent);
        if (BuildConfigUtil.Companion.isSOrGreater()) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        layout.setOnClickPendingIntent(R.id.vw_settings_button, pendingIntent);

        // Without the interrupt feature the speaker button is removed from the layout, yet
        // fillViews still sets its image.
        if (LanvodexApplication.getInstance().getFeatureManager().isInterruptModeAvailable()) {
            // Interrupt button
            tempIntent = createWidgetBaseIntent(context, "vw_action_stfu", id, thread_id, null);
            tempIntent.putExtra("vw_widget_msgindex", baseMsgIndex);
            if (BuildConfigUtil.Companion.isSOrGreater()) {
                pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            layout.setOnClickPendingIntent(R.id.vw_speaker_button, pendingIntent);
        } else {
            layout.setViewVisibility(R.id.vw_speaker_button, View.GONE);
        }

        // MediaButton
        tempIntent = createWidgetBaseIntent(context, "vw_action_mbtn", id, thread_id, null);
        tempIntent.putExtra("vw_widget_msgindex", baseMsgIndex);
        if (BuildConfigUtil.Companion.isSOrGreater()) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        layout.setOnClickPendingIntent(R.id.vw_mediaset_button, pendingIntent);
    }

    // Fills the widget views for the message the cursor points at
    private void fillViews(final Context context, final RemoteViews layout, Conversation conversation, Cursor widgetThreadCursor, MessageHeader header, int id, String widget_action, boolean lockWidget) {
        // The widget list is read again here only for its size and for the unread search behind
        // the left and right arrows. The other values come from the conversation and header passed
        // in, and the cursor is used only for its row count, its position and the two scans.
        ConversationController controller = ConversationController.getInstance();
        boolean isBroadcast;
        boolean isRecording;
        boolean isPlaying;

        List<Conversation> list = controller.getOrderedWidgetList();
        boolean isLock = isLockScreen(id);
        // A broadcast conversation counts as read-only unless isAdministrator(null) holds;
        // read-only hides the text, camera and record buttons at the end.
        isBroadcast = conversation.isBroadcast() && !conversation.isAdministrator(null);
        isRecording = isRecordingOnThread(conversation, widget_action);
        // Stays false when there is no message, so the left and right arrow test below depends
        // only on recording and list size in that case.
        isPlaying = false;

        boolean isHideMessage = false;
        if (header != null) {
            isHideMessage = header.getMeta().isHidden();
        }

        // Subject
        layout.setTextViewText(R.id.vw_chat_title, conversation.getSubject());

        // Unconsumed message count, or the nocount icon
        int cnt = conversation.getUnconsumedCount();
        // The number appears only on non-keyguard hosts. For example, 3 unconsumed shows "3" and
        // hides the icon; 0 shows the icon; a keyguard host hides both.
        if (cnt > 0 && !isLock) {
            layout.setTextViewText(R.id.vw_unread_count, String.valueOf(cnt));
            layout.setViewVisibility(R.id.vw_unread_count, View.VISIBLE);
            layout.setViewVisibility(R.id.vw_unread_nocount_icon, View.INVISIBLE);
        } else {
            layout.setViewVisibility(R.id.vw_unread_count, View.INVISIBLE);
            int noCntVis = isLock ? View.INVISIBLE : View.VISIBLE;
            layout.setViewVisibility(R.id.vw_unread_nocount_icon, noCntVis);
        }

        // Handle interrupt button's image
        if (controller.getEnableInterrupt()) {
            layout.setImageViewResource(R.id.vw_speaker_button, R.drawable.speaker_wdgt_icon_white);
        } else {
            layout.setImageViewResource(R.id.vw_speaker_button, R.drawable.speaker_wdgt_mute_icon_blue);
        }

        // Handle settings button
        layout.setViewVisibility(R.id.vw_settings_button, isLock ? View.INVISIBLE : View.VISIBLE);

        // Maintain an int to store visibility
        int vis;
        // With no message shown, the body and the up and down arrows are hidden, while the header,
        // count and buttons are still drawn.
        if (widgetThreadCursor.getCount() <= 0 || header == null) {
            // We have no messages on the conversation
            layout.setViewVisibility(R.id.wd_lyt_bodycontainer, View.INVISIBLE);
            layout.setViewVisibility(R.id.vw_prev_msg, View.INVISIBLE);
            layout.setViewVisibility(R.id.vw_next_msg, View.INVISIBLE);
        } else {
            layout.setViewVisibility(R.id.wd_lyt_bodycontainer, View.VISIBLE);

            MessageHeader.CONTENT_TYPES type = header.getType();
            MessageHeader.CONTENT_TYPES subtype = MessageHeader.getContentTypeFromString(header.getSubType());
            String fromName = header.getFrom();
            boolean isAudio = type.isAudioOrUpdate();
            boolean iAmSender = SessionManager.getInstance().isMyUsername(fromName);
            // Playing also counts as true right after a vw_action_play_start tap, before the
            // player reports it, matching the button wiring in setupButtons.
            isPlaying = AudioPlayerServiceKt.Companion.isPlayingThreadOrMessage(conversation.getThreadId(), header.getMessageId()) || widget_action.equals("vw_action_play_start");

            // iAmSender was computed from the raw username above, so replacing fromName with the
            // display first name here does not affect it.
            fromName = ProfilesController.getInstance().getFirstNameForUser(fromName);
            if (conversation.isHotLine()) {
                layout.setViewVisibility(R.id.vw_msg_senderName, View.INVISIBLE);
            } else {
                layout.setViewVisibility(R.id.vw_msg_senderName, View.VISIBLE);
                layout.setTextViewText(R.id.vw_msg_senderName, fromName);
            }
            // The header time is multiplied by 1000 and cast to long to give the milliseconds Date
            // needs, so it is in seconds.
            layout.setTextViewText(R.id.vw_msg_timeStamp, Utils.timeFormatter.format(new Date((long) (header.getTimestamp() * 1000))));

            if (iAmSender) {
                layout.setImageViewResource(R.id.vw_chat_bubble, R.drawable.bubble_outgoing_icon_darkblue);
                layout.setTextColor(R.id.vw_msg_body, context.getResources().getColor(R.color.white));
                layout.setTextColor(R.id.vw_msg_duration, context.getResources().getColor(R.color.white));
            } else {
                layout.setImageViewResource(R.id.vw_chat_bubble, R.drawable.bubble_incoming_icon_gray);
                layout.setTextColor(R.id.vw_msg_body, context.getResources().getColor(R.color.lanvodex_dark_grey));
                layout.setTextColor(R.id.vw_msg_duration, context.getResources().getColor(R.color.lanvodex_dark_grey));
            }

            // Sets the upload or download indicator; it runs before the recording branch, which
            // may hide it again.
            setUploadDownloadStatus(layout, header, iAmSender);

            // Message NOT consumed, not sent by me and not hidden
            vis = (!header.isConsumed() && !iAmSender && !isHideMessage) ? View.VISIBLE : View.INVISIBLE;
            layout.setViewVisibility(R.id.vw_unread_dot, vis);

            // A hidden message is drawn as plain text. It falls to the text branch, shows the
            // recall string, and also suppresses the recording display.
            if (isHideMessage) {
                type = MessageHeader.CONTENT_TYPES.TEXT;
                subtype = type;
                isAudio = false;
                isRecording = false;
            }

            // Audio and the local recording share one layout: play button and duration visible,
            // every other body view gone. Recording then swaps in the "you are voxing" text and
            // the green bubble.
            if ((isAudio || isRecording)) {
                layout.setViewVisibility(R.id.vw_playbutton, View.VISIBLE);
                layout.setViewVisibility(R.id.vw_msg_duration, View.VISIBLE);
                layout.setViewVisibility(R.id.vw_msg_isvoxing, View.GONE);
                layout.setViewVisibility(R.id.vw_msg_image_container, View.GONE);
                layout.setViewVisibility(R.id.vw_msg_file_container, View.GONE);
                layout.setViewVisibility(R.id.vw_msg_body, View.GONE);
                if (isRecording) {
                    layout.setViewVisibility(R.id.vw_playbutton, View.INVISIBLE);
                    layout.setViewVisibility(R.id.vw_msg_duration, View.INVISIBLE);
                    layout.setViewVisibility(R.id.vw_msg_isvoxing, View.VISIBLE);
                    layout.setViewVisibility(R.id.vw_ul_dl_status, View.INVISIBLE);
                    layout.setViewVisibility(R.id.vw_ul_dl_text, View.INVISIBLE);
                    layout.setImageViewResource(R.id.vw_chat_bubble, R.drawable.bubble_outgoing_icon_green);
                    layout.setImageViewResource(R.id.vw_recordbutton, R.drawable.tap_to_talk_pressed);
                    layout.setTextViewText(R.id.vw_msg_isvoxing, context.getString(R.string.you) + " " + context.getString(R.string.are_voxing));
                } else {
                    layout.setImageViewResource(R.id.vw_recordbutton, R.drawable.tap_to_talk);
                    Pair<String, String> durationString = Utils.getFormattedDurationString(header.getDurationMs(), header.getDownloadStatus());
                    layout.setTextViewText(R.id.vw_msg_duration, durationString.first + " " + durationString.second);
                }
                // While the message is playing, a live message shows "<name> is voxing" in place
                // of the controls, and any other message turns the play icon into stop.
                if (isPlaying) {
                    if (conversation.isLive(header.getMessageId())) {
                        layout.setViewVisibility(R.id.vw_playbutton, View.INVISIBLE);
                        layout.setViewVisibility(R.id.vw_msg_duration, View.INVISIBLE);
                        layout.setViewVisibility(R.id.vw_msg_isvoxing, View.VISIBLE);
                        layout.setImageViewResource(R.id.vw_chat_bubble, R.drawable.bubble_incoming_icon_green);
                        layout.setTextViewText(R.id.vw_msg_isvoxing, fromName + " " + context.getString(R.string.is_voxing));
                    } else {
                        layout.setImageViewResource(R.id.vw_playbutton, R.drawable.stop_icon_black);
                    }
                } else {
                    // The variable vis is reused here to hold a drawable id: orange for an
                    // unconsumed incoming message, black otherwise.
                    vis = ((!header.isConsumed() && !iAmSender) ? R.drawable.play_icon_orange : R.drawable.play_icon_black);
                    layout.setImageViewResource(R.id.vw_playbutton, vis);
                }
            } else if (type.equals(MessageHeader.CONTENT_TYPES.IMAGE)) {
                layout.setViewVisibility(R.id.vw_msg_body, View.GONE);
                layout.setViewVisibility(R.id.vw_msg_image_container, View.VISIBLE);
                layout.setViewVisibility(R.id.vw_playbutton, View.GONE);
                layout.setViewVisibility(R.id.vw_msg_duration, View.GONE);
                layout.setViewVisibility(R.id.vw_msg_isvoxing, View.GONE);
                layout.setViewVisibility(R.id.vw_msg_file_container, View.GONE);

                // Attempt to get the image
                SessionManager.getInstance().wakeMeUp(SESSION_WAKEUP_EVENT);
                // The fetch is posted to the main handler with the widget id, so the image arrives
                // after this update has been pushed; the layout and id are captured for that later
                // call.
                Utils.getMainHandler().post(() -> {
                    String messageId = header.getMessageId();
                    try {
                        ImageCache.getInstance().fetchImageForWidget(messageId, layout, R.id.vw_msg_image, id);
                    } catch (Exception e) {
                        // A failed image fetch leaves the widget image unchanged
                    }
                });
            } else if (type.equals(MessageHeader.CONTENT_TYPES.VIDEO)) {
                layout.setViewVisibility(R.id.vw_msg_body, View.VISIBLE);
                layout.setViewVisibility(R.id.vw_msg_image_container, View.GONE);
                layout.setViewVisibility(R.id.vw_playbutton, View.GONE);
                layout.setViewVisibility(R.id.vw_msg_duration, View.GONE);
                layout.setViewVisibility(R.id.vw_msg_isvoxing, View.GONE);
                // The localized video text is appended straight after the first name with no
                // separator added here.
                layout.setTextViewText(R.id.vw_msg_body, fromName + context.getString(R.string.widget_video_message));
            }
            else {
                // The message is a text message, the content field will be set
                layout.setViewVisibility(R.id.vw_msg_body, View.VISIBLE);
                layout.setViewVisibility(R.id.vw_msg_image_container, View.GONE);
                layout.setViewVisibility(R.id.vw_playbutton, View.GONE);
                layout.setViewVisibility(R.id.vw_msg_duration, View.GONE);
                layout.setViewVisibility(R.id.vw_msg_isvoxing, View.GONE);

                // File shares replace the body with the file container; setupFileShareViews reads
                // the JSON from the cursor row that is still current.
                if (subtype.equals(MessageHeader.CONTENT_TYPES.FILE_SHARE)) {
                    layout.setViewVisibility(R.id.vw_msg_body, View.GONE);
                    layout.setViewVisibility(R.id.vw_msg_file_container, View.VISIBLE);
                    // Attempt to get the image
                    SessionManager.getInstance().wakeMeUp(SESSION_WAKEUP_EVENT);
                    setupFileShareViews(layout, widgetThreadCursor, id);
                } else {
                    layout.setViewVisibility(R.id.vw_msg_file_container, View.GONE);
                    if (isHideMessage) {
                        Resources resources = context.getResources();
                        int count = 0;
                        // With count 0 the plural resource picks the form Android selects for zero
                        // in the current locale.
                        String msgCount = resources.getQuantityString(R.plurals.message_recall_plural, count);
                        layout.setTextViewText(R.id.vw_msg_body, msgCount);
                    } else {
                        layout.setTextViewText(R.id.vw_msg_body, header.getBody());
                    }
                }
            }

            // This test uses the shape-based lockWidget, not isLock, so a tall keyguard widget
            // keeps its up and down arrows.
            if (lockWidget) {
                // Lockscreen will not have previous or go back indicator
                layout.setViewVisibility(R.id.vw_prev_msg, View.GONE);
                layout.setViewVisibility(R.id.vw_next_msg, View.GONE);
            } else {
                // Up is hidden at the first row and down at the last; both are hidden while
                // recording or playing.
                boolean lastMsgNotVisible = (widgetThreadCursor.isFirst() || isRecording || isPlaying);
                vis = (lastMsgNotVisible) ? View.INVISIBLE : View.VISIBLE;
                layout.setViewVisibility(R.id.vw_prev_msg, vis);

                boolean toDelete = (widgetThreadCursor.isLast() || isRecording || isPlaying);
                vis = (toDelete) ? View.INVISIBLE : View.VISIBLE;
                layout.setViewVisibility(R.id.vw_next_msg, vis);

                // Make up, or down arrow images
                Pair<Integer, Integer> data = findUnreadCursorMessages(widgetThreadCursor);
                int imgRes = (baseMsgIndex > data.first) ? R.drawable.wdgt_uparrow_unconsumed_selector : R.drawable.wdgt_uparrow_selector;
                layout.setImageViewResource(R.id.vw_prev_msg, imgRes);
                imgRes = (baseMsgIndex < data.second) ? R.drawable.wdgt_downarrow_unconsumed_selector : R.drawable.wdgt_downarrow_selector;
                layout.setImageViewResource(R.id.vw_next_msg, imgRes);
            }
        }

        // No text or camera button on the lockscreen, and no text, camera or record button in a broadcast channel unless I am an administrator
        layout.setViewVisibility(R.id.vw_textbutton, (isLock || isBroadcast) ? View.INVISIBLE : View.VISIBLE);
        layout.setViewVisibility(R.id.vw_camerabutton, (isLock || isBroadcast) ? View.INVISIBLE : View.VISIBLE);
        layout.setViewVisibility(R.id.vw_recordbutton, isBroadcast ? View.INVISIBLE : View.VISIBLE);

        // Right/Left arrows for accessing other unread message bubbles
        if (isRecording || isPlaying || list.size() == 1) {
            layout.setViewVisibility(R.id.vw_left_arrow, View.INVISIBLE);
            layout.setViewVisibility(R.id.vw_right_arrow, View.INVISIBLE);
        } else {
            int imgRes;
            layout.setViewVisibility(R.id.vw_left_arrow, View.VISIBLE);
            layout.setViewVisibility(R.id.vw_right_arrow, View.VISIBLE);

            // Both searches start from element 0, the conversation on screen, and step through the
            // list in opposite directions with wraparound.
            Pair<Integer, String> prevPair = stepUnreadChat(list, -1);
            Pair<Integer, String> nextPair = stepUnreadChat(list, 1);

            // Both directions scan the same other entries, so a null thread to the left means no
            // other conversation has unconsumed messages; both arrows stay plain.
            if (prevPair.second == null) {
                layout.setImageViewResource(R.id.vw_right_arrow, R.drawable.wdgt_nxt_selector);
                layout.setImageViewResource(R.id.vw_left_arrow, R.drawable.wdgt_prev_selector);
            } else {
                // Example: 5 conversations with only index 2 unread. Going right reaches it in 2
                // hops and going left in 3 (4, 3, 2), so the right arrow is highlighted and the
                // left is not. A tie highlights only the right.
                if (prevPair.second.equals(nextPair.second)) {
                    // SAME next and prev thread
                    imgRes = (prevPair.first >= nextPair.first) ? R.drawable.wdgt_nxtuc_selector : R.drawable.wdgt_nxt_selector;
                    layout.setImageViewResource(R.id.vw_right_arrow, imgRes);
                    imgRes = (prevPair.first < nextPair.first) ? R.drawable.wdgt_prevuc_selector : R.drawable.wdgt_prev_selector;
                    layout.setImageViewResource(R.id.vw_left_arrow, imgRes);
                } else {
                    // DIFFERENT next and prev thread
                    // Use half the widget list size to determine the left and right arrow images
                    imgRes = (nextPair.first <= (list.size() + 1) / 2) ? R.drawable.wdgt_nxtuc_selector : R.drawable.wdgt_nxt_selector;
                    layout.setImageViewResource(R.id.vw_right_arrow, imgRes);
                    imgRes = (prevPair.first < (list.size() + 1) / 2) ? R.drawable.wdgt_prevuc_selector : R.drawable.wdgt_prev_selector;
                    layout.setImageViewResource(R.id.vw_left_arrow, imgRes);
                }
            }
        }
    }

    private void setupFileShareViews(RemoteViews layout, Cursor widgetThreadCursor, int id) {
        // The file share JSON is read from column 30 of the current cursor row. Any parse failure
        // leaves the file views as they were.
        String fileContent = widgetThreadCursor.getString(30);
        try {
            JSONObject json = new JSONObject(fileContent);
            String fileName = json.getString("file_name");
            String extension;
            int dotIndex = fileName.lastIndexOf(".");
            // The extension defaults to everything from the last dot, dot included; for example
            // "report.pdf" gives ".pdf". A name without a dot gives "".
            extension = json.optString("file_extension", dotIndex >= 0 ? fileName.substring(dotIndex) : "");
            int file_size = json.optInt("file_size", 0);
            String fileIconUrl = json.optString("file_icon_uri");
            JSONObject thumbNailUriObj = json.optJSONObject("file_thumbnail_uri_list");
            // A non-empty thumbnail map is preferred, and only its "64x64" entry is used.
            // Otherwise the icon URL is fetched; with neither present the icon is left as it was.
            if (thumbNailUriObj != null && thumbNailUriObj.length() > 0) {
                String medium64 = (String) thumbNailUriObj.opt("64x64");
                Utils.getMainHandler().post(() -> {
                    ImageCache.getInstance().fetchImageForWidget(medium64, layout, R.id.vw_fileshare_icon, id);
                });
            } else if (!TextUtils.isEmpty(fileIconUrl)) {
                Utils.getMainHandler().post(() -> {
                    ImageCache.getInstance().fetchImageForWidget(fileIconUrl, layout, R.id.vw_fileshare_icon, id);
                });
            }
            if (fileName.length() > 12) {
                // Names over 12 characters are cut to 8 plus " ..." and the extension. For
                // example, "quarterly_report.pdf" becomes "quarterl ....pdf".
                layout.setTextViewText(R.id.vw_content_body, fileName.substring(0, 8) + " ..." + extension);
            } else {
                layout.setTextViewText(R.id.vw_content_body, fileName);
            }
            layout.setTextViewText(R.id.vw_body_size, getMeFileSize(file_size));
        } catch (Exception e) {
            // Malformed file share content is not shown
        }
    }

    /**
     * Integer division truncates: 3,500,000 gives "3 mb" and 1536 gives "1 kb". Exactly 1024 gives
     * "1024 b" because the kilobyte test is strict.
     */
    private String getMeFileSize(int size) {
        String fileSizeCount;
        if (size >= 1024 * 1024) {
            fileSizeCount = size / (1024 * 1024) + " mb";
        } else if (size > 1024) {
            fileSizeCount = size / 1024 + " kb";
        } else {
            fileSizeCount = size + " b";
        }
        return fileSizeCount;
    }

    private boolean isRecordingOnThread(Conversation conv, String widget_action) {
        // True when the audio service records this thread, when the action just started a
        // recording, or when the conversation is recording. A vw_action_rec_stop action overrides
        // all three. widget_action must not be null, since equals is called on it.
        return (AudioPlayerServiceKt.Companion.isRecordingThread(conv.getThreadId()) || widget_action.equals("vw_action_rec_start") || (conv.isConversing() && conv.getAudioController().isRecording())) && !widget_action.equals("vw_action_rec_stop");
    }

    /**
     * setFlags replaces every existing flag on the intent. false adds FLAG_ACTIVITY_NO_HISTORY,
     * true leaves it out; both include new-task, multiple-task and exclude-from-recents.
     */
    private void setIntentAsIsolated(Intent intent, boolean isIsolated) {
        if (!isIsolated) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
    }

    /**
     * Outgoing messages show SENT, then DELIVERED, or HEARD, SEEN or READ by content type, with
     * the check icon. Incoming messages show only queued or error states taken from the download
     * status.
     */
    private void setUploadDownloadStatus(RemoteViews layout, MessageHeader header, boolean iSentMessage) {
        boolean isShowStatusMessage = false;
        String text;
        int upload_status = header.getUploadStatus();
        int download_status = header.getDownloadStatus();
        boolean isRead = header.getMeta().isRead();
        boolean isDelivered = header.getMeta().isDelivered();
        MessageHeader.CONTENT_TYPES type = header.getType();
        // The check icon is reset first so a clock or error icon from an earlier message does not
        // carry over in the reused RemoteViews.
        layout.setImageViewResource(R.id.vw_ul_dl_status, R.drawable.check_mark_icon_mediumgray);
        if (iSentMessage) {
            if (upload_status == 1) {
                text = context.getString(R.string.SENT);
                layout.setTextViewText(R.id.vw_ul_dl_text, text);
                isShowStatusMessage = true;
            }
            // Read overrides SENT and DELIVERED. A read message of another type, such as video,
            // keeps the SENT text if one was set and still shows the indicator.
            if (isRead) {
                if (type.isAudioOrUpdate()) {
                    text = context.getString(R.string.HEARD);
                    layout.setTextViewText(R.id.vw_ul_dl_text, text);
                } else if (MessageHeader.CONTENT_TYPES.IMAGE.equals(type)) {
                    text = context.getString(R.string.SEEN);
                    layout.setTextViewText(R.id.vw_ul_dl_text, text);
                } else if (MessageHeader.CONTENT_TYPES.TEXT.equals(type)) {
                    text = context.getString(R.string.READ);
                    layout.setTextViewText(R.id.vw_ul_dl_text, text);
                }
                isShowStatusMessage = true;
            } else if (isDelivered) {
                text = context.getString(R.string.DELIVERED);
                layout.setTextViewText(R.id.vw_ul_dl_text, text);
                isShowStatusMessage = true;
            }
            if (isShowStatusMessage) {
                layout.setViewVisibility(R.id.vw_ul_dl_status, View.VISIBLE);
                layout.setViewVisibility(R.id.vw_ul_dl_text, View.VISIBLE);
            } else {
                layout.setViewVisibility(R.id.vw_ul_dl_status, View.INVISIBLE);
                layout.setViewVisibility(R.id.vw_ul_dl_text, View.INVISIBLE);
            }
        } else {
            layout.setViewVisibility(R.id.vw_ul_dl_status, View.INVISIBLE);
            layout.setViewVisibility(R.id.vw_ul_dl_text, View.INVISIBLE);

            // Only the listed codes have a meaning here; every other value falls through to the
            // error icon.
            switch (download_status) {
                // Nothing more to show
                case 1:
                    break;

                // Queued
                case 1001:
                case 1002:
                    text = context.getString(R.string.QUEUED);
                    layout.setViewVisibility(R.id.vw_ul_dl_status, View.VISIBLE);
                    layout.setTextViewText(R.id.vw_ul_dl_text, text);
                    layout.setViewVisibility(R.id.vw_ul_dl_text, View.VISIBLE);
                    layout.setImageViewResource(R.id.vw_ul_dl_status, R.drawable.clock_message_indicator);
                    break;

                case 0:
                case 1009:
                    layout.setViewVisibility(R.id.vw_ul_dl_status, View.INVISIBLE);
                    layout.setViewVisibility(R.id.vw_ul_dl_text, View.INVISIBLE);
                    break;

                default:
                    // Any other status shows just the error icon
                    layout.setViewVisibility(R.id.vw_ul_dl_text, View.INVISIBLE);
                    layout.setViewVisibility(R.id.vw_ul_dl_status, View.VISIBLE);
                    layout.setImageViewResource(R.id.vw_ul_dl_status, R.drawable.message_error);
                    break;
            }
        }
    }

    private Pair<Integer, String> stepUnreadChat(List<Conversation> list, int amt) {
        // handling of amt if positive or negative
        int i = (amt < 0) ? list.size() + amt : amt;

        // when going right from end, or left from beginning
        i = (i >= list.size()) ? i - list.size() : i;
        int safetyCnt = 0;
        // Compute hops to find conversation with action needed
        while (i != 0 && i < list.size()) {
            safetyCnt++; // hops taken so far
            if (i >= 0 && list.get(i).getUnconsumedCount() > 0) {
                return new Pair<>(Integer.valueOf(safetyCnt), list.get(i).getThreadId());
            }

            // Set next candidate, and wraparound to end
            i += amt;
            i = (i < 0) ? i + list.size() : i;
            // when going right from end, or left from beginning
            i = (i >= list.size()) ? i - list.size() : i;
        }
        return new Pair<>(Integer.valueOf(0), null);
    }

    private Pair<Integer, Integer> findUnreadCursorMessages(Cursor cursor) {
        // store current cursor position
        int currentCursorPos = cursor.getPosition();
        // messages sent by this user are never counted as unread
        String me = SessionManager.getInstance().getUserId();

        // start from the top of the cursor
        cursor.moveToFirst();
        // When no row qualifies, moveToNext fails at the last row and leaves the cursor after the
        // last row, which the isAfterLast test below detects.
        while (cursor.getInt(7) == 1 || (me.equalsIgnoreCase(cursor.getString(4)))) {
            if (!cursor.moveToNext()) {
                break;
            }
        }
        int first = cursor.getPosition();
        if (cursor.isAfterLast()) {
            // Just to be sure return the cursor back to original position
            cursor.moveToPosition(currentCursorPos);
            // Returning (count, 0) makes both comparisons in fillViews false for any valid index,
            // so neither arrow is highlighted.
            return new Pair<>(Integer.valueOf(cursor.getCount()), Integer.valueOf(0));
        }
        // move to last
        cursor.moveToLast();
        // A qualifying row was found going forward, so this backward scan stops at a row at or
        // after that one. For example, qualifying rows 2 and 4 give the pair (2, 4).
        while (cursor.getInt(7) == 1 || (me.equalsIgnoreCase(cursor.getString(4)))) {
            if (!cursor.moveToPrevious()) {
                break;
            }
        }
        int last = cursor.getPosition();
        // Move cursor back to original position
        cursor.moveToPosition(currentCursorPos);
        return new Pair<>(Integer.valueOf(first), Integer.valueOf(last));
    }

    /**
     * Builds a broadcast intent aimed at LanvodexWidget. The action names the button, and
     * replayIntent, when given, rides along as vw_widget_extintent.
     */
    private Intent createWidgetBaseIntent(final Context context, final String action, final int appWidgetId, final String threadId, final Intent replayIntent) {
        // The explicit component makes the broadcast reach LanvodexWidget only. The action is what
        // distinguishes each button's pending intent, since extras are ignored when pending
        // intents are matched.
        Intent baseWdgtInt = new Intent(action);
        baseWdgtInt.setClass(context, LanvodexWidget.class);
        baseWdgtInt.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        baseWdgtInt.putExtra("thread_id", threadId);
        if (replayIntent != null) {
            baseWdgtInt.putExtra("vw_widget_extintent", replayIntent);
        }
        return baseWdgtInt;
    }

    private Intent createWidgetMessagingIntent(Context context, final int appWidgetId, final String threadId, final int intentAction) {
        Intent messageIntent = new Intent(context, QuickMessagingActivity.class);
        // The numeric code becomes the action string, for example "2001". Only 2001 is built
        // without FLAG_ACTIVITY_NO_HISTORY.
        messageIntent.setAction(String.valueOf(intentAction));
        setIntentAsIsolated(messageIntent, intentAction == 2001 ? true : false);
        messageIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        messageIntent.putExtra("thread_id", threadId);
        return messageIntent;
    }

    private Intent createMainActivityIntent(String action, String threadId) {
        // Built on the application instance rather than a passed context, and the new-task flag is
        // needed to start an activity from outside an activity. The thread id is attached only
        // when non-empty.
        Intent intent = new Intent(LanvodexApplication.getInstance(), Splash.class);
        intent.setAction(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!TextUtils.isEmpty(threadId)) {
            intent.putExtra("thread_id", threadId);
        }
        return intent;
    }

    /**
     * Unknown ids are ignored by SparseArray.remove. Once no cached layout remains, shutdown
     * detaches the listeners, even if ids were never cached in the first place.
     */
    private void removeWidget(int[] ids) {
        if (ids == null) {
            return;
        }
        for (int id : ids) {
            widgetMapper.remove(id);
        }
        if (widgetMapper.size() == 0) {
            shutdown();
        }
    }

    /**
     * One cached RemoteViews per widget id, reused and modified on each redraw until removeWidget
     * or resizeWidget replaces it.
     */
    private static class WidgetHolder {
        public RemoteViews widgetLayoutView;

        WidgetHolder(RemoteViews view) {
            widgetLayoutView = view;
        }
    }

    /**
     * From Android 15 the flags argument is ignored and the intent is made mutable. There, an
     * intent aimed at the LanvodexWidget class goes out as a broadcast and any other intent starts an
     * activity. Below Android 15 every intent goes out as a broadcast with the given flags, plus
     * FLAG_IMMUTABLE from Android 12 when the flags state no mutability.
     */
    private PendingIntent createPendingIntent(Context context, Intent intent, int requestCode, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // The class name is matched by substring, so any component whose name contains
            // LanvodexWidget, the configuration activity included, goes out as a broadcast here.
            if (intent.getComponent() != null && intent.getComponent().getClassName().contains("LanvodexWidget")) {
                return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } else {
            // Example: flags equal to FLAG_UPDATE_CURRENT carry neither mutability bit, so
            // FLAG_IMMUTABLE is added; flags already naming one of them are left as they are.
            if (BuildConfigUtil.Companion.isSOrGreater() && (flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) == 0) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            return PendingIntent.getBroadcast(context, requestCode, intent, flags);
        }
    }

    /**
     * The activity counterpart of createPendingIntent: from Android 15 it always uses mutable plus
     * update-current, and below that it adds FLAG_IMMUTABLE from Android 12 when no mutability is
     * stated. It always creates an activity pending intent.
     */
    private PendingIntent createActivityPendingIntent(Context context, Intent intent, int requestCode, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            if (BuildConfigUtil.Companion.isSOrGreater() && (flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) == 0) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            return PendingIntent.getActivity(context, requestCode, intent, flags);
        }
    }
}
