/*
 * Draws the app's home-screen and lock-screen widgets from the local message store. onHandleIntent
 * reads each started intent's widget action and service action: it may shift the conversation list
 * or wake the session, and then it redraws, stops, removes or resizes. updateWidget takes the
 * first conversation of the controller's ordered widget list and opens a cursor over its messages.
 * It positions that cursor at baseMsgIndex, or at the last row, and for every widget id builds or
 * reuses a RemoteViews kept in widgetMapper. setupButtons attaches click PendingIntents, and
 * fillViews sets text, icons and visibility for the shown message and the recording or playback
 * state. baseMsgIndex and widgetMapper persist across intents and are shared by all widgets, and
 * the service shuts itself down once removals empty widgetMapper.
 */
package com.norvibex.lanvodex.Widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.norvibex.lanvodex.ConversationDetailList.PictureView;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Intents.AudioPlayerService;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.QuickMessagingActivity;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.ServiceUtils;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexIntentService;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class WidgetIntentService extends LanvodexIntentService
{

    /**
     * Intent actions that select the branch in onHandleIntent. START also reads the vw_widget_ids
     * and vw_widget_msgindex extras, REMOVED reads vw_widget_ids, and RESIZE reads appWidgetId
     * plus the min width and min height extras.
     */
    public final static String START_WIDGET_SERVICE = "vw_start_service";
    public final static String STOP_WIDGET_SERVICE = "vw_stop_service";
    public final static String WIDGET_REMOVED = "vw_removed";
    public final static String WIDGET_RESIZE = "vw_resize";
    /**
     * Event name passed to SessionManager.wakeMeUp whenever the widget needs the session: on a
     * record start or a sent media message, and before an image or file-share icon is fetched.
     */
    private static final String SESSION_WAKEUP_EVENT = "Widget";
    /**
     * Returned by getForegroundNotificationId and so handed to the base-class commandStart and
     * commandStop overloads.
     */
    private static final int FOREGROUND_ID = 10;
    /**
     * Maps a widget id to its holder, so each widget's RemoteViews is built once and then reused
     * across updates. Because of that reuse, a setting applied in an earlier draw stays in place
     * unless a later draw sets that view again. shutdown clears the map, and removeWidget shuts
     * the service down once the map is empty.
     */
    private final SparseArray<WidgetHolder> widgetMapper = new SparseArray<>();
    private final String LOG_MESSAGE = "VWIS";
    private final Context context;
    private final AppWidgetManager appWidgetManager;
    private final RVLog logger;
    /**
     * Cursor row of the message currently shown; -1 means the newest row. This single value is
     * shared by all widgets and kept between intents. Each START intent overwrites it, and
     * updateWidget then replaces it with the clamped cursor position.
     */
    private int baseMsgIndex;

    /**
     * The service's own Context is not yet attached while the constructor runs, so the application
     * context is used for the widget manager and for building views and intents.
     */
    public WidgetIntentService()
    {
        super("WidgetIntentService");
        baseMsgIndex = -1;
        this.context = LanvodexApplication.getContext();
        this.appWidgetManager = AppWidgetManager.getInstance(context);
        logger = new RVLog(WidgetIntentService.class.getSimpleName());

    }

    /**
     * Builds an explicit intent for this service that carries only the action; callers add the
     * extras that onHandleIntent expects.
     */
    protected static Intent createWidgetServiceIntent(Context context, String action)
    {
        Intent i = new Intent(action);
        i.setClass(context, WidgetIntentService.class);
        return i;
    }

    private static boolean isWidgetIntentServiceRunning(Context context)
    {
        return ServiceUtils.Companion.isServiceRunning(context, WidgetIntentService.class);
    }

    /**
     * Sends STOP to a running instance, and onHandleIntent answers it by calling shutdown. On API
     * 26 and later the call goes through startForegroundService, which requires the started
     * service to enter the foreground soon after it starts. onStartCommand calls commandStart on
     * every start.
     */
    public static void stopWidgetIntentService(Context context)
    {
        // Nothing to stop if the service isn't running
        if (!isWidgetIntentServiceRunning(context)) return;

        int[] widgetIds = new int[0];

        Intent i = createWidgetServiceIntent(context, STOP_WIDGET_SERVICE);
        // The empty id array is never read for STOP, but the bundle guarantees the intent has
        // extras. onHandleIntent returns at once when getExtras is null, so without the bundle the
        // stop would be ignored.
        Bundle vwBundle = new Bundle();
        vwBundle.putIntArray("vw_widget_ids", widgetIds);
        i.putExtras(vwBundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    /**
     * commandStart runs before the intent is handed to the base class, so every start request
     * passes through it, a STOP included.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        commandStart();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Pairs with commandStart. shutdown also calls commandStop before stopSelf, so the base
     * overload can run twice for a single stop.
     */
    @Override
    public void onDestroy()
    {
        commandStop();
        super.onDestroy();
    }

    /**
     * The widget action extra and the service action are checked independently. The first group of
     * ifs may shift the conversation list or wake the session, and the action then chooses a
     * redraw, stop, remove or resize. A shift therefore takes effect before a START redraw carried
     * by the same intent. Any exception, including one thrown during a redraw, goes to
     * ErrorReporter and the rest of the intent is dropped.
     */
    @Override
    @SuppressLint("InlinedApi")
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            Bundle extras = intent.getExtras();
            // Every accepted intent must carry extras, even a STOP; an intent without them does
            // nothing.
            if (extras == null) return;
            ConversationController cc = ConversationController.getInstance();
            final String intentAction = intent.getAction();
            // Widget action forwarded by LanvodexWidget / WidgetUtils
            final String vw_action = intent.getStringExtra("vw_widget_action");

            //Removing widget IMMEDIATELY if it is being called
            if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(vw_action))
            {
                // Deletion wins over every other flag in the intent, so a widget removed here is
                // never redrawn by the same intent.
                removeWidget(extras.getIntArray("vw_widget_ids"));
                return;
            }

            // Both a record start and a sent media message wake the session before anything else
            // in this intent runs.
            if ("vw_action_rec_start".equals(vw_action) || "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_VXW_MEDIA_MSG_SENT".equals(vw_action))
            {
                SessionManager.getInstance().wakeMeUp(SESSION_WAKEUP_EVENT);
            }

            if ("vw_action_goleft".equals(vw_action))
            {
                // Shifting rotates the controller's ordered list; updateWidget always draws
                // element 0, so this changes which conversation appears.
                cc.leftShiftWidgetList();
                cc.updateWidget();
            }
            if ("vw_action_goright".equals(vw_action))
            {
                cc.rightShiftWidgetList();
                cc.saveWidgetList();
                cc.updateWidget();
            }

            if (START_WIDGET_SERVICE.equals(intentAction))
            {
                int[] widgetIds = extras.getIntArray("vw_widget_ids");
                // The index from the tapped button, or -1 when the extra is absent, replaces the
                // stored position before the redraw; updateWidget clamps it to the cursor.
                baseMsgIndex = intent.getIntExtra("vw_widget_msgindex", -1);
                updateWidget(widgetIds, vw_action);
            }
            else if (STOP_WIDGET_SERVICE.equals(intentAction))
            {
                shutdown();
            }
            else if (WIDGET_REMOVED.equals(intentAction))
            {
                removeWidget(extras.getIntArray("vw_widget_ids"));
            }
            else if (WIDGET_RESIZE.equals(intentAction))
            {
                // Missing extras read as -1. With both sizes at -1 the width-over-height test in
                // resizeWidget fails, so the main layout is chosen.
                int appWidgetId = intent.getIntExtra("appWidgetId", -1);
                int minWidth = intent.getIntExtra("appWidgetMinWidth", -1);
                int minHeight = intent.getIntExtra("appWidgetMinHeight", -1);
                resizeWidget(appWidgetId, minWidth, minHeight);
            }
        }
        catch (Exception ex)
        {
            ErrorReporter.report(ex);
        }
    }

    private void shutdown()
    {
        // Clearing the map first means a later START rebuilds every holder from scratch.
        widgetMapper.clear();
        commandStop();
        stopSelf();
    }

    private void commandStop()
    {
        commandStop(getForegroundNotificationId(), this, LOG_MESSAGE);
    }

    private void commandStart()
    {
        commandStart(getForegroundNotificationId(), this, LOG_MESSAGE);
    }

    /**
     * Every widget id shows the same conversation, the first in the ordered list, and the same
     * message row. The cursor is positioned once and shared by all widgets in the loop, so any
     * helper that moves it, such as findUnreadCursorMessages, must restore it before the next
     * widget is drawn. An empty list or a null cursor leaves all widgets unchanged.
     */
    private void updateWidget(int[] widgetIds, String vw_action)
    {
        ConversationController cc = ConversationController.getInstance();
        List<Conversation> cl = cc.getOrderedWidgetList();
        if (cl == null || cl.size() == 0) return;
        Conversation vc = cl.get(0);
        String threadId = vc.getThreadId();  // everything is relative to the first conversation : for a particular widget
        //this queries local database with conversation messages and then iterates trough the cursor
        Cursor cdlCursor = getCdlCursor(threadId);
        if (cdlCursor == null) return;
        try
        {

        //Keep baseMsgIndex in state or use the last moved position if outside the scope of the cursor
        if ((baseMsgIndex < 0) || (!cdlCursor.moveToPosition(baseMsgIndex))) cdlCursor.moveToLast();
        baseMsgIndex = cdlCursor.getPosition();

        MessageHeader mh = null;
        // mh stays null for an empty conversation, and setupButtons and fillViews then skip every
        // message-dependent part.
        if (cdlCursor.getCount() > 0) mh = MessageController.createMessageHeader(cdlCursor);

        for (int widgetId : widgetIds)
        {
            //first thing is to get the widget up holders, remoteviews views to be manipulated in the widget.
            WidgetHolder widgetHolder = widgetMapper.get(widgetId);

            // The layout is chosen only when a holder is first created. A later change in the
            // widget's options reaches the layout only through resizeWidget, which replaces the
            // holder.
            boolean isLockView = isLockWidget(widgetId);

            if (widgetHolder == null)
            {
                RemoteViews widgetLayoutView = null;
                if (isLockView)
                {
                    widgetLayoutView = new RemoteViews(context.getPackageName(), R.layout.widget_lockview);
                }
                else
                {
                    widgetLayoutView = new RemoteViews(context.getPackageName(), R.layout.widget_mainview);
                }
                widgetHolder = new WidgetHolder(widgetLayoutView);
                widgetMapper.put(widgetId, widgetHolder);
            }
            // this sets the buttons and fills the views
            setupButtons(context, widgetHolder.widgetLayoutView, widgetId, vc, cdlCursor, mh, threadId, vw_action);
            // setupButtons runs before fillViews, and both read the cursor at the shown row
            // together with baseMsgIndex. fillViews may post image fetches to the main handler,
            // and those run after the update call below.
            fillViews(context, widgetHolder.widgetLayoutView, vc, cdlCursor, mh, widgetId, vw_action, isLockView);

            try
            {
                // A failed update for one widget is ignored, so the remaining widgets are still
                // drawn.
                appWidgetManager.updateAppWidget(widgetId, widgetHolder.widgetLayoutView);
            }
            catch (Exception ex) {}
        }
        }
        finally
        {
            // Closed after all widgets are drawn, or when drawing one fails. The runnables posted
            // from fillViews and setupFileShareViews capture the header, views and ids, never the
            // cursor, so no read happens after this.
            cdlCursor.close();
        }
    }

    /**
     * Uses the same test as isLockWidget, a keyguard host that is wider than tall, but takes the
     * sizes from the resize intent instead of the stored options. The holder is always replaced,
     * which drops everything set on the old RemoteViews. Only this widget is then redrawn, at the
     * current baseMsgIndex.
     */
    @SuppressLint("NewApi")
    private void resizeWidget(int appWidgetId, int minWidth, int minHeight)
    {
        WidgetHolder widgetHolder = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD && minWidth > minHeight ? new WidgetHolder(new RemoteViews(context.getPackageName(), R.layout.widget_lockview)) : new WidgetHolder(new RemoteViews(context.getPackageName(), R.layout.widget_mainview));
        widgetMapper.put(appWidgetId, widgetHolder);
        updateWidget(new int[]{appWidgetId}, "vw_action_update");
    }

    /**
     * Chooses the lock layout and hides message navigation. Example: a keyguard host with min
     * width 300 and min height 100 gives true. The same host at 100 by 300 gives false and gets
     * the main layout, while isLockScreen still reports true for it.
     */
    @SuppressLint("NewApi")
    private boolean isLockWidget(int appWidgetId)
    {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int widgetCategory = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1);
        return widgetCategory == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD && minWidth > minHeight;
    }

    /**
     * Broader than isLockWidget: any keyguard-hosted widget counts, whatever its size. It controls
     * what is hidden or left unclickable on the lock screen, such as the title link, unread count,
     * settings, text and camera buttons.
     */
    @SuppressLint("NewApi")
    private boolean isLockScreen(int appWidgetId)
    {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int widgetCategory = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
        return widgetCategory == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
    }

    // Loading all conversation messages into a cursor queryed from local database
    private Cursor getCdlCursor(String threadId)
    {
        return MessageController.getInstance().queryConversationMessages(threadId, 1);
    }

    //Setting the PendingIntents: activities are started directly, everything else is broadcast to LanvodexWidget.
    private void setupButtons(Context context, RemoteViews wv, int appWidgetId, Conversation cc, final Cursor cdl, final MessageHeader msgHeader, String threadId, String vw_action)
    {
        // All PendingIntents here use request code 0, so they are told apart by each intent's
        // action and target. FLAG_UPDATE_CURRENT makes a matching earlier PendingIntent take the
        // new extras.
        PendingIntent pi;
        Intent intent;
        Intent apsIntent;
        Intent widgetExtIntent;
        // Stays empty unless the shown message is unconsumed, comes from someone else and is not
        // audio or an update. In that case it is set and attached to most broadcast buttons as
        // vw_widget_consume_msgid.
        String consumeMessageId = "";

        //basic UI buttons states as ON OFF Visible etc.
        boolean isLockScreen = isLockScreen(appWidgetId);

        boolean selfDestructible = false;
        if (msgHeader != null)
        {
            MessageHeader.CONTENT_TYPES ct = msgHeader.getType();
            if (!msgHeader.isConsumed() && !ct.isAudioOrUpdate() && !SessionManager.getInstance().isMyUsername(msgHeader.getFrom()))
            {
                consumeMessageId = msgHeader.getMessageId();
            }
            // Hidden messages get no click handler on their content areas below, except in the
            // video branch.
            selfDestructible = msgHeader.getMeta().isHidden();
        }

        //Unread count leads to MainActivity
        intent = createMainActivityIntent(Intent.ACTION_VIEW, null);
        pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        wv.setOnClickPendingIntent(R.id.vw_unread_count, pi);
        wv.setOnClickPendingIntent(R.id.vw_unread_nocount_icon, pi);

        //Chat title leads to MainActivity HOTLINE
        intent = createMainActivityIntent("Splash.HOTLINE", threadId);
        pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // On the lock screen the title gets no click handler, although its PendingIntent is still
        // built.
        if (!isLockScreen) wv.setOnClickPendingIntent(R.id.vw_chat_title, pi);

        // Left Arrow - previous conversation in the widget list
        intent = createWidgetBaseIntent(context, "vw_action_goleft", appWidgetId, threadId, null);
        intent.putExtra("vw_widget_consume_msgid", consumeMessageId);
        pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        wv.setOnClickPendingIntent(R.id.vw_left_arrow, pi);

        // Right Arrow - next conversation in the widget list
        intent = createWidgetBaseIntent(context, "vw_action_goright", appWidgetId, threadId, null);
        intent.putExtra("vw_widget_consume_msgid", consumeMessageId);
        pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        wv.setOnClickPendingIntent(R.id.vw_right_arrow, pi);

        // Next message arrow button, index clamped to the cursor
        intent = createWidgetBaseIntent(context, "vw_action_gonext_message", appWidgetId, threadId, null);
        // Example: with 5 rows and baseMsgIndex 4, next gives 5, which is clamped to 4; fillViews
        // hides the next arrow on the last row anyway.
        int msgIndex = baseMsgIndex + 1;
        if (msgIndex >= cdl.getCount()) msgIndex = cdl.getCount() - 1;
        intent.putExtra("vw_widget_msgindex", msgIndex);
        intent.putExtra("vw_widget_consume_msgid", consumeMessageId);
        pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        wv.setOnClickPendingIntent(R.id.vw_next_msg, pi);

        // Previous message arrow button
        intent = createWidgetBaseIntent(context, "vw_action_goprev_message", appWidgetId, threadId, null);
        msgIndex = baseMsgIndex - 1;
        // Example: baseMsgIndex 0 gives -1, which is clamped to 0, so updateWidget does not read
        // it as the newest-row value.
        if (msgIndex < 0) msgIndex = 0;
        intent.putExtra("vw_widget_msgindex", msgIndex);
        intent.putExtra("vw_widget_consume_msgid", consumeMessageId);
        pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        wv.setOnClickPendingIntent(R.id.vw_prev_msg, pi);

        // Record button
        apsIntent = WidgetUtils.createAPSIntent(context, "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_RECORD_MESSAGE", threadId, null);
        // The record button toggles. While a recording is active on this thread, or has just been
        // requested, it sends the stop action with the current index. Otherwise it sends the start
        // action with -1, the value updateWidget reads as the newest row. Both carry the same
        // record APS intent.
        if (isRecordingOnThread(cc, vw_action))
        {
            // stop record intent
            intent = createWidgetBaseIntent(context, "vw_action_rec_stop", appWidgetId, threadId, apsIntent);
            intent.putExtra("vw_widget_msgindex", baseMsgIndex);
        }
        else
        {
            intent = createWidgetBaseIntent(context, "vw_action_rec_start", appWidgetId, threadId, apsIntent);
            intent.putExtra("vw_widget_msgindex", -1);
        }

        intent.putExtra("vw_widget_consume_msgid", consumeMessageId);
        pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        wv.setOnClickPendingIntent(R.id.vw_recordbutton, pi);

        // Camera Button Action
        widgetExtIntent = createWidgetMessagingIntent(context, appWidgetId, threadId, QuickMessagingActivity.BEHAVIOR_PIC_SENDER);
        intent = createWidgetBaseIntent(context, "vw_action_img_sender_int", appWidgetId, threadId, widgetExtIntent);
        intent.putExtra("vw_widget_consume_msgid", consumeMessageId);
        pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        wv.setOnClickPendingIntent(R.id.vw_camerabutton, pi);

        // Text Button Action
        widgetExtIntent = createWidgetMessagingIntent(context, appWidgetId, threadId, QuickMessagingActivity.BEHAVIOR_TEXT_SENDER);
        intent = createWidgetBaseIntent(context, "vw_action_text_sender_int", appWidgetId, threadId, widgetExtIntent);
        intent.putExtra("vw_widget_consume_msgid", consumeMessageId);
        pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        wv.setOnClickPendingIntent(R.id.vw_textbutton, pi);

        // Play Button Action for all message types
        if ((cdl.getCount() > 0) && (msgHeader != null))
        {
            String messageId = msgHeader.getMessageId();

            // check if active audio buffer is current thread or message;
            boolean isPlaying = AudioPlayerService.isPlayingThreadOrMessage(threadId, messageId);
            // A play request that was just sent counts as playing, so the button already turns
            // into stop.
            isPlaying = isPlaying || vw_action.equals("vw_action_play_start");

            if (!isPlaying)
            {
                apsIntent = WidgetUtils.createAPSIntent(context, "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_PLAY_MESSAGE", threadId, messageId);
                intent = createWidgetBaseIntent(context, "vw_action_play_start", appWidgetId, threadId, apsIntent);
            }
            else
            {
                apsIntent = WidgetUtils.createAPSIntent(context, "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_ABORT_ALL", threadId, messageId);
                intent = createWidgetBaseIntent(context, "vw_action_play_stop", appWidgetId, threadId, apsIntent);
            }
            // pi now belongs to the play or stop button, and it is reused below as the content
            // click for audio messages.
            intent.putExtra("vw_widget_msgindex", baseMsgIndex);
            pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            wv.setOnClickPendingIntent(R.id.vw_playbutton, pi);

            //BODY Type of message onclick action : OPEN Corresponding Post Messaging Activity.
            MessageHeader.CONTENT_TYPES msgcontentType = msgHeader.getType(); //Audio /image and properties
            MessageHeader.CONTENT_TYPES msgSubcontentType = MessageHeader.getContentTypeFromString(msgHeader.getSubType()); //File Share and properties

            if (msgcontentType.isAudioOrUpdate())
            {
                if (!selfDestructible)
                {
                    wv.setOnClickPendingIntent(R.id.vw_msg_content, pi);
                }
            }
            else if (msgcontentType.equals(MessageHeader.CONTENT_TYPES.IMAGE))
            {
                if (isLockScreen)
                {
                    // On the lock screen the content only triggers a redraw; apsIntent at this
                    // point is still the play or abort intent built for the play button.
                    intent = createWidgetBaseIntent(context, "vw_action_update", appWidgetId, threadId, apsIntent);
                    intent.putExtra("vw_widget_consume_msgid", consumeMessageId);
                    pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    if (!selfDestructible)
                    {
                        wv.setOnClickPendingIntent(R.id.vw_msg_content, pi);
                    }
                }
                else
                {
                    // Off the lock screen, a picture viewer intent is nested inside the broadcast.
                    // Its from extra is the localized word for you on the user's own messages,
                    // otherwise the sender's first name.
                    String fromId = msgHeader.getFrom();
                    intent = new Intent(context, PictureView.class);
                    intent.putExtra("image_id", messageId);
                    setIntentAsIsolated(intent, false);
                    if (SessionManager.getInstance().isMyUsername(fromId))
                    {
                        intent.putExtra("from", context.getString(R.string.you));
                    }
                    else
                    {
                        String firstName = ProfilesController.getInstance().getFirstNameForUser(fromId);
                        intent.putExtra("from", firstName);
                    }
                    intent = createWidgetBaseIntent(context, "vw_action_img_int", appWidgetId, threadId, intent);
                    intent.putExtra("vw_widget_consume_msgid", consumeMessageId);
                    pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    if (!selfDestructible)
                    {
                        wv.setOnClickPendingIntent(R.id.vw_msg_image_container, pi);
                        wv.setOnClickPendingIntent(R.id.vw_msg_content, pi);
                    }
                }
            }
            else if (msgcontentType.equals(MessageHeader.CONTENT_TYPES.VIDEO))
            {
                // Videos always open the conversation in the app, skipping the lock-screen and
                // hidden-message checks that the other types use.
                intent = createMainActivityIntent("Splash.HOTLINE", threadId);
                pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                wv.setOnClickPendingIntent(R.id.vw_msg_content, pi);
                wv.setOnClickPendingIntent(R.id.vw_msg_body, pi);
            }
            else
            {
                if (isLockScreen)
                {
                    intent = createWidgetBaseIntent(context, "vw_action_update", appWidgetId, threadId, apsIntent);
                    intent.putExtra("vw_widget_consume_msgid", consumeMessageId);
                    pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    if (!selfDestructible)
                    {
                        wv.setOnClickPendingIntent(R.id.vw_msg_content, pi);
                    }
                }
                else
                {
                    Intent quickMessagingIntent = null;
                    // File shares open the file viewer behavior, plus file_link_uri when the
                    // content JSON is present; everything else opens the text viewer. Both receive
                    // the message id.
                    if (msgSubcontentType.equals(MessageHeader.CONTENT_TYPES.FILE_SHARE))
                    {
                        quickMessagingIntent = createWidgetMessagingIntent(context, appWidgetId, threadId, QuickMessagingActivity.BEHAVIOR_FILE_VIEWER);
                        JSONObject content = msgHeader.getContentJson();
                        if (content != null)
                        {
                            quickMessagingIntent.putExtra("data_string", content.optString("file_link_uri"));
                        }
                    }
                    else
                    {
                        quickMessagingIntent = createWidgetMessagingIntent(context, appWidgetId, threadId, QuickMessagingActivity.BEHAVIOR_TEXT_VIEWER);
                    }
                    quickMessagingIntent.putExtra("message_id", messageId);
                    intent = createWidgetBaseIntent(context, "vw_action_text_int", appWidgetId, threadId, quickMessagingIntent);
                    intent.putExtra("vw_widget_consume_msgid", consumeMessageId);
                    pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    if (!selfDestructible)
                    {
                        wv.setOnClickPendingIntent(R.id.vw_msg_body, pi);
                        wv.setOnClickPendingIntent(R.id.vw_msg_content, pi);
                    }
                }
            }
        }

        // Settings Button
        intent = new Intent(context, LanvodexWidgetConfigurationActivity.class);
        // Built with isolated false, so the configuration activity also gets
        // FLAG_ACTIVITY_NO_HISTORY.
        setIntentAsIsolated(intent, false);
        widgetExtIntent = intent;
        intent = createWidgetBaseIntent(context, "vw_action_config", appWidgetId, threadId, widgetExtIntent);
        pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        wv.setOnClickPendingIntent(R.id.vw_settings_button, pi);

        // Mute button
        if (LanvodexApplication.getInstance().getFeatureManager().isInterruptModeAvailable())
        {
            intent = createWidgetBaseIntent(context, "vw_action_stfu", appWidgetId, threadId, null);
            intent.putExtra("vw_widget_msgindex", baseMsgIndex);
            pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            wv.setOnClickPendingIntent(R.id.vw_speaker_button, pi);
        }
        else
        {
            wv.setViewVisibility(R.id.vw_speaker_button, View.GONE);
        }

        //Media set button
        intent = createWidgetBaseIntent(context, "vw_action_mbtn", appWidgetId, threadId, null);
        intent.putExtra("vw_widget_msgindex", baseMsgIndex);
        pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        wv.setOnClickPendingIntent(R.id.vw_mediaset_button, pi);
    }

    //LOAD ALL THE POSSIBLE VIEWS ASSOCIATED TO A MESSAGE TYPE IN A CONVERSATION FROM A REMOTE VIEW
    private void fillViews(Context context, final RemoteViews wv, Conversation cc, Cursor cdl, final MessageHeader msgHeader, final int appWidgetId, String vw_action, boolean isLockWidget)
    {
        // Order matters. The message type and recording state decide which body views show,
        // recording or playing then hides the navigation arrows, and the left and right arrows are
        // set last from the conversation list. Each branch sets every body view it relies on,
        // because the RemoteViews is reused between draws.
        boolean isPlaying = false;
        boolean isBroadcastThread = false;
        boolean selfDestructible = false;
        ConversationController convoController = ConversationController.getInstance();
        boolean isLockScreen = isLockScreen(appWidgetId);

        List<Conversation> cl = convoController.getOrderedWidgetList();

        // A broadcast thread in which the user is not administrator hides the record, text and
        // camera buttons below.
        isBroadcastThread = cc.isBroadcast() && !cc.isAdministrator(null);
        boolean isRecording = isRecordingOnThread(cc, vw_action);
        if (msgHeader != null)
        {
            selfDestructible = msgHeader.getMeta().isHidden();
        }

        //Chat room title
        wv.setTextViewText(R.id.vw_chat_title, cc.getSubject());

        //unread count
        int unCount = convoController.getUnreadCount(cc.getThreadId());
        // On the lock screen both the count and the icon are hidden, even when messages are
        // unread.
        if (unCount > 0 && !isLockScreen)
        {
            wv.setTextViewText(R.id.vw_unread_count, String.valueOf(unCount));
            wv.setViewVisibility(R.id.vw_unread_count, View.VISIBLE);
            wv.setViewVisibility(R.id.vw_unread_nocount_icon, View.INVISIBLE);
        }
        else
        {
            wv.setViewVisibility(R.id.vw_unread_count, View.INVISIBLE);
            wv.setViewVisibility(R.id.vw_unread_nocount_icon, isLockScreen ? View.INVISIBLE : View.VISIBLE);
        }

        // Sound setting update
        boolean isInterruptible = convoController.getEnableInterrupt();
        if (isInterruptible)
        {
            wv.setImageViewResource(R.id.vw_speaker_button, R.drawable.speaker_wdgt_icon_white);
        }
        else
        {
            wv.setImageViewResource(R.id.vw_speaker_button, R.drawable.speaker_wdgt_mute_icon_blue);
        }
        wv.setViewVisibility(R.id.vw_settings_button, isLockScreen ? View.INVISIBLE : View.VISIBLE);

        //PopulateUI messages.
        if ((cdl.getCount() > 0) && (msgHeader != null))
        {
            wv.setViewVisibility(R.id.wd_lyt_bodycontainer, View.VISIBLE);

            MessageHeader.CONTENT_TYPES msgcontentType = msgHeader.getType(); //Audio /image and properties.
            MessageHeader.CONTENT_TYPES msgSubcontentType = MessageHeader.getContentTypeFromString(msgHeader.getSubType()); //File Share and properties

            String fromId = msgHeader.getFrom();
            boolean isaudio = msgcontentType.isAudioOrUpdate();
            boolean isMyMessage = SessionManager.getInstance().isMyUsername(fromId);
            isPlaying = AudioPlayerService.isPlayingThreadOrMessage(cc.getThreadId(), msgHeader.getMessageId());
            isPlaying = isPlaying || vw_action.equals("vw_action_play_start");

            String senderName = ProfilesController.getInstance().getFirstNameForUser(fromId);
            boolean isHotLine = cc.isHotLine();

            if (isHotLine)
            {
                wv.setViewVisibility(R.id.vw_msg_senderName, View.INVISIBLE);
            }
            else
            {
                wv.setViewVisibility(R.id.vw_msg_senderName, View.VISIBLE);
                wv.setTextViewText(R.id.vw_msg_senderName, senderName);
            }
            // The timestamp is multiplied by 1000.0 to get milliseconds; example: 1.5 becomes
            // 1500.
            wv.setTextViewText(R.id.vw_msg_timeStamp, Utils.timeFormatter.format(new Date((long) (msgHeader.getTimestamp() * 1000.0))));

            if (isMyMessage)
            {
                wv.setImageViewResource(R.id.vw_chat_bubble, R.drawable.bubble_outgoing_icon_darkblue);
                wv.setTextColor(R.id.vw_msg_body, context.getResources().getColor(R.color.white));
                wv.setTextColor(R.id.vw_msg_duration, context.getResources().getColor(R.color.white));
            }
            else
            {
                wv.setImageViewResource(R.id.vw_chat_bubble, R.drawable.bubble_incoming_icon_gray);
                wv.setTextColor(R.id.vw_msg_body, context.getResources().getColor(R.color.lanvodex_dark_grey));
                wv.setTextColor(R.id.vw_msg_duration, context.getResources().getColor(R.color.lanvodex_dark_grey));
            }

            // Called before the recording branch, which may hide the status views again.
            setUploadDownloadStatus(wv, msgHeader, isMyMessage);

            //Showing UnreadDot
            if (!msgHeader.isConsumed() && !isMyMessage && !selfDestructible)
            {
                wv.setViewVisibility(R.id.vw_unread_dot, View.VISIBLE);
            }
            else
            {
                wv.setViewVisibility(R.id.vw_unread_dot, View.INVISIBLE);
            }

            // Hidden (recalled) messages are shown as a text placeholder
            if (selfDestructible)
            {
                // Forcing TEXT also makes the file-share test below fail, so a hidden message
                // always lands in the plain body branch with the recall text. Recording state is
                // dropped too, so the audio branch is skipped.
                msgcontentType = MessageHeader.CONTENT_TYPES.TEXT;
                msgSubcontentType = msgcontentType;
                isaudio = false;
                isRecording = false;
            }

            // Recording takes this branch even when the shown message is not audio, so the line
            // saying the user is voxing replaces any body.
            if (isaudio || isRecording)
            {
                wv.setViewVisibility(R.id.vw_playbutton, View.VISIBLE);
                wv.setViewVisibility(R.id.vw_msg_duration, View.VISIBLE);

                wv.setViewVisibility(R.id.vw_msg_isvoxing, View.GONE);
                wv.setViewVisibility(R.id.vw_msg_image_container, View.GONE);
                wv.setViewVisibility(R.id.vw_msg_file_container, View.GONE);
                wv.setViewVisibility(R.id.vw_msg_body, View.GONE);

                if (isRecording)
                {
                    wv.setViewVisibility(R.id.vw_playbutton, View.INVISIBLE);
                    wv.setViewVisibility(R.id.vw_msg_duration, View.INVISIBLE);
                    wv.setViewVisibility(R.id.vw_msg_isvoxing, View.VISIBLE);

                    //Hide progress
                    wv.setViewVisibility(R.id.vw_ul_dl_status, View.INVISIBLE);
                    wv.setViewVisibility(R.id.vw_ul_dl_text, View.INVISIBLE);

                    wv.setImageViewResource(R.id.vw_chat_bubble, R.drawable.bubble_outgoing_icon_green);
                    wv.setImageViewResource(R.id.vw_recordbutton, R.drawable.tap_to_talk_pressed);
                    wv.setTextViewText(R.id.vw_msg_isvoxing, context.getString(R.string.you) + " " + context.getString(R.string.are_voxing));
                }
                else
                {
                    wv.setImageViewResource(R.id.vw_recordbutton, R.drawable.tap_to_talk);
                    //Set duration text
                    Pair<String, String> dur_data = Utils.getFormattedDurationString(msgHeader.getDurationMs(), msgHeader.getDownloadStatus());
                    wv.setTextViewText(R.id.vw_msg_duration, dur_data.first + " " + dur_data.second);
                }

                // Voxing / playing state
                if (isPlaying)
                {
                    // For a live message, the sender's voxing line replaces the play button and
                    // the duration; otherwise only the play icon turns into stop.
                    if (cc.isLive(msgHeader.getMessageId()))
                    {
                        wv.setViewVisibility(R.id.vw_playbutton, View.INVISIBLE);
                        wv.setViewVisibility(R.id.vw_msg_duration, View.INVISIBLE);
                        wv.setViewVisibility(R.id.vw_msg_isvoxing, View.VISIBLE);
                        wv.setImageViewResource(R.id.vw_chat_bubble, R.drawable.bubble_incoming_icon_green);
                        wv.setTextViewText(R.id.vw_msg_isvoxing, senderName + " " + context.getString(R.string.is_voxing));
                    }
                    else
                    {
                        wv.setImageViewResource(R.id.vw_playbutton, R.drawable.stop_icon_black);
                    }
                }
                else
                {
                    // An orange play icon marks audio from someone else that is not yet consumed.
                    if (!msgHeader.isConsumed() && !isMyMessage)
                    {
                        wv.setImageViewResource(R.id.vw_playbutton, R.drawable.play_icon_orange);
                    }
                    else
                    {
                        wv.setImageViewResource(R.id.vw_playbutton, R.drawable.play_icon_black);
                    }
                }
            }
            else if (msgcontentType.equals(MessageHeader.CONTENT_TYPES.IMAGE))
            {
                //body Image case.
                wv.setViewVisibility(R.id.vw_msg_image_container, View.VISIBLE);
                wv.setViewVisibility(R.id.vw_playbutton, View.GONE);
                wv.setViewVisibility(R.id.vw_msg_duration, View.GONE);
                wv.setViewVisibility(R.id.vw_msg_isvoxing, View.GONE);
                wv.setViewVisibility(R.id.vw_msg_file_container, View.GONE);
                wv.setViewVisibility(R.id.vw_msg_body, View.GONE);

                SessionManager.getInstance().wakeMeUp(SESSION_WAKEUP_EVENT);
                // The fetch runs later on the main handler. The runnable captures the header, the
                // RemoteViews and the widget id, which it passes to fetchImageForWidget with the
                // target view, and it ignores any exception from the fetch.
                Utils.getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String imageId = msgHeader.getMessageId();
                        try
                        {
                            ImageCache ic = ImageCache.getInstance();
                            ic.fetchImageForWidget(imageId, wv, R.id.vw_msg_image, appWidgetId);
                        }
                        catch (Exception e) {}
                    }
                });
            }
            else if (msgcontentType.equals(MessageHeader.CONTENT_TYPES.VIDEO))
            {
                wv.setViewVisibility(R.id.vw_msg_body, View.VISIBLE);
                wv.setViewVisibility(R.id.vw_msg_image_container, View.GONE);
                wv.setViewVisibility(R.id.vw_playbutton, View.GONE);
                wv.setViewVisibility(R.id.vw_msg_duration, View.GONE);
                wv.setViewVisibility(R.id.vw_msg_isvoxing, View.GONE);
                wv.setViewVisibility(R.id.vw_msg_file_container, View.GONE);
                // Uses the service's own getString, and joins the sender name to that string with
                // no separator added.
                wv.setTextViewText(R.id.vw_msg_body, (senderName + getString(R.string.widget_video_message)));
            }
            else
            {
                //body individual message
                wv.setViewVisibility(R.id.vw_msg_body, View.VISIBLE);
                wv.setViewVisibility(R.id.vw_msg_image_container, View.GONE);
                wv.setViewVisibility(R.id.vw_playbutton, View.GONE);
                wv.setViewVisibility(R.id.vw_msg_duration, View.GONE);
                wv.setViewVisibility(R.id.vw_msg_isvoxing, View.GONE);

                if (msgSubcontentType.equals(MessageHeader.CONTENT_TYPES.FILE_SHARE))
                {
                    wv.setViewVisibility(R.id.vw_msg_body, View.GONE);
                    wv.setViewVisibility(R.id.vw_msg_file_container, View.VISIBLE);

                    SessionManager.getInstance().wakeMeUp(SESSION_WAKEUP_EVENT);
                    // Reads the content JSON from the cursor's current row. That row is the shown
                    // message, because the cursor has not moved since updateWidget positioned it.
                    setupFileShareViews(wv, cdl, appWidgetId);
                }
                else
                {
                    wv.setViewVisibility(R.id.vw_msg_file_container, View.GONE);
                    if (selfDestructible)
                    {
                        // Quantity 0 selects the zero plural form of the recall text for the
                        // current locale.
                        wv.setTextViewText(R.id.vw_msg_body, getResources().getQuantityString(R.plurals.message_recall_plural, 0));
                    }
                    else
                    {
                        wv.setTextViewText(R.id.vw_msg_body, msgHeader.getBody());
                    }
                }
            }

            // Lock screen widgets have no message navigation
            if (isLockWidget)
            {
                wv.setViewVisibility(R.id.vw_prev_msg, View.GONE);
                wv.setViewVisibility(R.id.vw_next_msg, View.GONE);
            }
            else
            {
                //Navigate up/down arrow on content visibility.
                wv.setViewVisibility(R.id.vw_prev_msg, ((cdl.isFirst()) || (isRecording) || (isPlaying)) ? View.INVISIBLE : View.VISIBLE);
                wv.setViewVisibility(R.id.vw_next_msg, ((cdl.isLast()) || (isRecording) || (isPlaying)) ? View.INVISIBLE : View.VISIBLE);

                // Check if unread messages on cursor
                Pair<Integer, Integer> unreadIdx = findUnreadCursorMessages(cdl);
                // Navigation Icon when unreads exists | or not
                wv.setImageViewResource(R.id.vw_prev_msg, baseMsgIndex > unreadIdx.first ? R.drawable.wdgt_uparrow_unconsumed_selector : R.drawable.wdgt_uparrow_selector);
                wv.setImageViewResource(R.id.vw_next_msg, baseMsgIndex < unreadIdx.second ? R.drawable.wdgt_downarrow_unconsumed_selector : R.drawable.wdgt_downarrow_selector);
            }
        }
        else
        {
            // No messages to show
            wv.setViewVisibility(R.id.wd_lyt_bodycontainer, View.INVISIBLE);
            wv.setViewVisibility(R.id.vw_prev_msg, View.INVISIBLE);
            wv.setViewVisibility(R.id.vw_next_msg, View.INVISIBLE);
        }

        //Messaging Controls | TextButton | CameraButton
        wv.setViewVisibility(R.id.vw_textbutton, (isLockScreen || isBroadcastThread) ? View.INVISIBLE : View.VISIBLE);
        wv.setViewVisibility(R.id.vw_camerabutton, (isLockScreen || isBroadcastThread) ? View.INVISIBLE : View.VISIBLE);
        wv.setViewVisibility(R.id.vw_recordbutton, isBroadcastThread ? View.INVISIBLE : View.VISIBLE);

        // Set Left/Right
        Pair<Integer, String> leftUnreadChat;
        Pair<Integer, String> rightUnreadChat;
        // The conversation arrows are hidden while recording or playing, and when the list holds a
        // single conversation.
        if (!isRecording && !isPlaying && cl.size() != 1)
        {
            leftUnreadChat = stepUnreadChat(cl, -1);
            rightUnreadChat = stepUnreadChat(cl, 1);
            // Arrow icons mark the direction of the nearest unread chat
            if (leftUnreadChat.second == null)
            {
                wv.setImageViewResource(R.id.vw_right_arrow, R.drawable.wdgt_nxt_selector);
                wv.setImageViewResource(R.id.vw_left_arrow, R.drawable.wdgt_prev_selector);
            }
            else if (leftUnreadChat.second.equals(rightUnreadChat.second))
            {
                wv.setImageViewResource(R.id.vw_right_arrow, (leftUnreadChat.first >= rightUnreadChat.first) ? R.drawable.wdgt_nxtuc_selector : R.drawable.wdgt_nxt_selector);
                wv.setImageViewResource(R.id.vw_left_arrow, (leftUnreadChat.first < rightUnreadChat.first) ? R.drawable.wdgt_prevuc_selector : R.drawable.wdgt_prev_selector);
            }
            else
            {
                // When each side reaches a different chat, an arrow lights if its chat lies within
                // half the list, counted as (size + 1) / 2. Example: with 5 conversations the
                // limit is 3, so a right chat 3 steps away lights, while a left chat must be at
                // most 2 steps away.
                wv.setImageViewResource(R.id.vw_right_arrow, (rightUnreadChat.first <= ((cl.size() + 1) / 2)) ? R.drawable.wdgt_nxtuc_selector : R.drawable.wdgt_nxt_selector);
                wv.setImageViewResource(R.id.vw_left_arrow, (leftUnreadChat.first < ((cl.size() + 1) / 2)) ? R.drawable.wdgt_prevuc_selector : R.drawable.wdgt_prev_selector);
            }
            wv.setViewVisibility(R.id.vw_left_arrow, View.VISIBLE);
            wv.setViewVisibility(R.id.vw_right_arrow, View.VISIBLE);
        }
        else
        {
            wv.setViewVisibility(R.id.vw_left_arrow, View.INVISIBLE);
            wv.setViewVisibility(R.id.vw_right_arrow, View.INVISIBLE);
        }


    }

    /**
     * Any JSON failure, a missing file_name included, ends the method. The file name, size and
     * icon views then keep whatever the previous draw set on this reused RemoteViews.
     */
    private void setupFileShareViews(RemoteViews wv, Cursor cdl, int appWidgetId)
    {
        // column 30 holds the message content JSON
        String contentString = cdl.getString(30);
        try
        {
            JSONObject json = new JSONObject(contentString);
            String fileName = json.getString("file_name");
            int dotIdx = fileName.lastIndexOf(".");
            // Without a file_extension field, the extension is taken from the last dot of the
            // name, dot included, or is empty when there is no dot.
            String fileExtension = json.optString("file_extension", dotIdx >= 0 ? fileName.substring(dotIdx) : "");
            int fileSize = json.optInt("file_size", 0);
            final String iconUri = json.optString("file_icon_uri");
            JSONObject thumbNailURIList = json.optJSONObject("file_thumbnail_uri_list");

            // A non-empty thumbnail map wins over the icon URI, and only its 64x64 entry is used.
            if ((thumbNailURIList != null) && (thumbNailURIList.length() > 0))
            {
                final String thumbnailUri = (String) thumbNailURIList.opt("64x64");
                Utils.getMainHandler().post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        ImageCache ic = ImageCache.getInstance();
                        ic.fetchImageForWidget(thumbnailUri, wv, R.id.vw_fileshare_icon, appWidgetId);
                    }
                });
            }
            else if (!TextUtils.isEmpty(iconUri))
            {
                Utils.getMainHandler().post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        ImageCache ic = ImageCache.getInstance();
                        ic.fetchImageForWidget(iconUri, wv, R.id.vw_fileshare_icon, appWidgetId);
                    }
                });
            }

            // Names longer than 12 characters are cut to 8 characters, then " ...", then the
            // extension. Example: holiday_photos.zip with no extension field becomes "holiday_
            // ....zip", because the derived extension keeps its dot.
            if (fileName.length() > 12)
            {
                wv.setTextViewText(R.id.vw_content_body, fileName.substring(0, 8) + " ..." + fileExtension);
            }
            else
            {
                wv.setTextViewText(R.id.vw_content_body, fileName);
            }
            wv.setTextViewText(R.id.vw_body_size, getMeFileSize(fileSize));
        }
        catch (Exception e)
        {
            // we couldn't parse the JSON so just stop
        }
    }

    /**
     * Integer division truncates the value. Example: 1572864 gives "1 mb" and 2048 gives "2 kb".
     * Exactly 1024 gives "1024 b", because the kilobyte test is strictly greater than 1024.
     */
    private String getMeFileSize(int size)
    {
        // size conversion
        if (size >= (1024 * 1024))
        {
            return (size / (1024 * 1024)) + " mb";
        }
        else if (size > 1024)
        {
            return (size / 1024) + " kb";
        }
        else
        {
            return size + " b";
        }
    }

    // True while a recording is in progress (or just requested) on the conversation
    private boolean isRecordingOnThread(Conversation cc, String vw_action)
    {
        // Any one of three conditions counts: the audio player reports recording on this thread,
        // the current action is a record start, or the conversation is conversing while its audio
        // controller records. vw_action must not be null.
        return AudioPlayerService.isRecordingThread(cc.getThreadId()) || vw_action.equals("vw_action_rec_start") || (cc.isConversing() && cc.getAudioController().isRecording());
    }


    /**
     * setFlags replaces any flags already present. When not isolated, FLAG_ACTIVITY_NO_HISTORY is
     * added to new task, multiple task and exclude from recents; when isolated, it is left out.
     */
    private void setIntentAsIsolated(Intent intent, boolean isolated)
    {
        intent.setFlags(!isolated ? Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    }

    private void setUploadDownloadStatus(RemoteViews wv, MessageHeader msgHeader, boolean isMyMessage)
    {
        boolean setUpDlText = false;
        int uploadStatus = msgHeader.getUploadStatus();
        int downloadStatus = msgHeader.getDownloadStatus();
        boolean isRead = msgHeader.getMeta().isRead();
        boolean isDelivered = msgHeader.getMeta().isDelivered();

        MessageHeader.CONTENT_TYPES cf = msgHeader.getType();
        // The check-mark icon is reset first, because a clock or error icon from an earlier draw
        // would otherwise remain on the reused RemoteViews.
        wv.setImageViewResource(R.id.vw_ul_dl_status, R.drawable.check_mark_icon_mediumgray);

        // Outgoing messages show their delivery state, incoming ones their download state
        if (isMyMessage)
        {
            // Later texts overwrite earlier ones. An uploaded message first reads SENT, then
            // HEARD, SEEN or READ if it was read, or else DELIVERED if it was delivered. A read
            // message of any other type keeps SENT, or whatever text was there before.
            if (uploadStatus == 1)
            {
                wv.setTextViewText(R.id.vw_ul_dl_text, context.getString(R.string.SENT));
                setUpDlText = true;
            }
            if (isRead)
            {
                if (cf.isAudioOrUpdate())
                {
                    wv.setTextViewText(R.id.vw_ul_dl_text, context.getString(R.string.HEARD));
                }
                else if (MessageHeader.CONTENT_TYPES.IMAGE.equals(cf))
                {
                    wv.setTextViewText(R.id.vw_ul_dl_text, context.getString(R.string.SEEN));
                }
                else if (MessageHeader.CONTENT_TYPES.TEXT.equals(cf))
                {
                    wv.setTextViewText(R.id.vw_ul_dl_text, context.getString(R.string.READ));
                }
                setUpDlText = true;
            }
            else if (isDelivered)
            {
                wv.setTextViewText(R.id.vw_ul_dl_text, context.getString(R.string.DELIVERED));
                setUpDlText = true;
            }

            if (setUpDlText)
            {
                wv.setViewVisibility(R.id.vw_ul_dl_status, View.VISIBLE);
                wv.setViewVisibility(R.id.vw_ul_dl_text, View.VISIBLE);
            }
            else
            {
                wv.setViewVisibility(R.id.vw_ul_dl_status, View.INVISIBLE);
                wv.setViewVisibility(R.id.vw_ul_dl_text, View.INVISIBLE);
            }
        }
        else
        {
            wv.setViewVisibility(R.id.vw_ul_dl_status, View.INVISIBLE);
            wv.setViewVisibility(R.id.vw_ul_dl_text, View.INVISIBLE);
            // For incoming messages, download status 1 keeps both views hidden. 1001 and 1002 show
            // the queued text with a clock, other non-zero values except 1009 show only the error
            // icon, and 0 or 1009 stay hidden.
            if (downloadStatus == 1) return;

            if ((downloadStatus == 1001) || (downloadStatus == 1002))
            {
                wv.setViewVisibility(R.id.vw_ul_dl_status, View.VISIBLE);
                wv.setTextViewText(R.id.vw_ul_dl_text, context.getString(R.string.QUEUED));
                wv.setViewVisibility(R.id.vw_ul_dl_text, View.VISIBLE);

                wv.setImageViewResource(R.id.vw_ul_dl_status, R.drawable.clock_message_indicator);
            }
            else if ((downloadStatus != 0) && (downloadStatus != 1009))
            {
                wv.setViewVisibility(R.id.vw_ul_dl_status, View.VISIBLE);
                wv.setImageViewResource(R.id.vw_ul_dl_status, R.drawable.message_error);
                wv.setViewVisibility(R.id.vw_ul_dl_text, View.INVISIBLE);
            }
            else
            {
                wv.setViewVisibility(R.id.vw_ul_dl_status, View.INVISIBLE);
                wv.setViewVisibility(R.id.vw_ul_dl_text, View.INVISIBLE);
            }
        }
    }

    // Steps through the conversation list in the given direction until a chat with unconsumed
    // messages is found; returns the number of steps and its thread id, or <0, null>.
    private Pair<Integer, String> stepUnreadChat(List<Conversation> cl, int stepIdx)
    {
        // Index 0, the conversation being shown, is never checked: the scan starts one step away,
        // wraps around both list ends and stops on coming back to 0. The returned index counts the
        // steps taken. Example: with 4 entries and only index 3 unread, step 1 visits 1, 2 and 3
        // and returns 3 with that id, while step -1 visits 3 first and returns 1.
        int idx = stepIdx < 0 ? (cl.size() + stepIdx) : stepIdx;
        idx = idx >= cl.size() ? idx - cl.size() : idx;
        int index = 0;
        while ((idx != 0) && (idx < cl.size()))
        {
            index += 1;
            if ((idx >= 0) && (cl.get(idx).getUnconsumedCount() > 0)) break;
            idx += stepIdx;
            if (idx < 0) idx = cl.size() + idx;
            if (idx >= cl.size()) idx = idx - cl.size();
        }

        if ((idx == 0) || (idx >= cl.size())) return new Pair<Integer, String>(0, null);
        return new Pair<Integer, String>(index, cl.get(idx).getThreadId());
    }

    // Finds the first and last unread messages from others on the cursor;
    // returns <first, last>, or <count, 0> when there are none.
    // The cursor position is restored afterwards.
    private Pair<Integer, Integer> findUnreadCursorMessages(Cursor mcursor)
    {
        // Requires a non-empty cursor, since the first read happens right after moveToFirst;
        // fillViews calls it only when rows exist. The position is restored at the end because
        // updateWidget draws the remaining widgets from the same cursor row.
        int currentPosition = mcursor.getPosition();
        String myUsername = SessionManager.getInstance().getUserId();

        // column 7: consumed flag, column 4: sender id
        mcursor.moveToFirst(); // here we start searching for unread messages first;
        while ((mcursor.getInt(7) == 1)
                || myUsername.equalsIgnoreCase(mcursor.getString(4)))
        {
            if (!mcursor.moveToNext()) break;
        }

        int idx = mcursor.getPosition();
        // The forward scan runs past the last row only when every row is consumed or sent by the
        // user, which is how none is detected. Otherwise an unread row exists, and the backward
        // scan is sure to stop on one.
        if (mcursor.isAfterLast())
        {
            mcursor.moveToPosition(currentPosition);
            return new Pair<Integer, Integer>(mcursor.getCount(), 0);
        }

        // search down;
        mcursor.moveToLast();
        while ((mcursor.getInt(7) == 1)
                || myUsername.equalsIgnoreCase(mcursor.getString(4)))
        {
            if (!mcursor.moveToPrevious()) break;
        }
        int ridx = mcursor.getPosition();

        mcursor.moveToPosition(currentPosition);
        return new Pair<Integer, Integer>(idx, ridx);
    }

    /**
     * Every widget button broadcast goes to LanvodexWidget with the widget id and thread id. An
     * optional nested intent rides along for the receiver as vw_widget_extintent.
     */
    private Intent createWidgetBaseIntent(Context context, String action, int widgetId, String threadId, Intent extIntent)
    {
        Intent intent = new Intent(action);
        intent.setClass(context, LanvodexWidget.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("thread_id", threadId);
        if (extIntent != null)
        {
            intent.putExtra("vw_widget_extintent", extIntent);
        }
        return intent;
    }

    private Intent createWidgetMessagingIntent(Context context, int widgetId, String threadId, int messagingAction)
    {
        Intent intent = new Intent(context, QuickMessagingActivity.class);
        // The behavior constant becomes the action string. Only the picture sender is built
        // isolated, which leaves out FLAG_ACTIVITY_NO_HISTORY.
        intent.setAction(String.valueOf(messagingAction));
        setIntentAsIsolated(intent, messagingAction == QuickMessagingActivity.BEHAVIOR_PIC_SENDER);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("thread_id", threadId);
        return intent;
    }

    /**
     * Opens Splash with the given action, and CLEAR_TOP removes any activities above an existing
     * Splash in its task. The thread id is added only when non-empty; the unread-count link passes
     * null.
     */
    private Intent createMainActivityIntent(String action, String threadId)
    {
        Intent intent = new Intent(LanvodexApplication.getInstance(), Splash.class);
        intent.setAction(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!TextUtils.isEmpty(threadId))
        {
            intent.putExtra("thread_id", threadId);
        }
        return intent;
    }

    private void removeWidget(int[] widgetIds)
    {
        // Ids not present in the map are ignored; once the last tracked widget is gone, the
        // service shuts down.
        for (int widgetId : widgetIds)
            widgetMapper.remove(widgetId);

        if (widgetMapper.size() == 0) shutdown();
    }

    @Override
    public int getForegroundNotificationId()
    {
        return FOREGROUND_ID;
    }

    /**
     * Holds the RemoteViews kept for one widget id. resizeWidget replaces it, and removeWidget and
     * shutdown drop it.
     */
    private static class WidgetHolder
    {
        public RemoteViews widgetLayoutView;

        WidgetHolder(RemoteViews widgetLayoutView)
        {
            this.widgetLayoutView = widgetLayoutView;
        }
    }
}
