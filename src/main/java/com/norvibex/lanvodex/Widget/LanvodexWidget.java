/*
 * Drives a home-screen app widget: broadcasts from the widget's buttons, from the system and from
 * two content observers all arrive in onReceive, which hops to a background job, then to the main
 * thread after 500 ms, and dispatches by action. Most actions end in onUpdate, which checks the
 * login, controller and widget-list conditions and then either pushes an error layout or hands a
 * start intent to a WidgetHandler held through a static weak reference. Static state shared across
 * calls includes the observer references, the last unread count and baseMsgIndex, the message
 * position passed to the handler. Observers exist only after init succeeds; onDeleted and
 * onDisabled unregister them and drop the handler.
 */
package com.norvibex.lanvodex.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.UiThread;

import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class LanvodexWidget extends AppWidgetProvider implements NativeMessageObserver {
  private static final RVLog logger = new RVLog("LanvodexWidget");

  /**
   * Action strings used on broadcasts to this provider; onReceive compares them with equals, so
   * each must stay distinct from the others and from the system widget actions.
   */
  public static final String VW_ACTION_UPDATE = "vw_action_update";
  public static final String VW_ACTION_MBTN = "vw_action_mbtn";
  public static final String VW_ACTION_LARROW = "vw_action_goleft";
  public static final String VW_ACTION_RARROW = "vw_action_goright";
  public static final String VW_ACTION_STFU = "vw_action_stfu";

  public static final String VW_ACTION_PREVMSG = "vw_action_goprev_message";
  public static final String VW_ACTION_NEXTMSG = "vw_action_gonext_message";
  public static final String VW_ACTION_PLAY_STOP = "vw_action_play_stop";
  public static final String VW_ACTION_PLAY_BEGIN = "vw_action_play_start";
  public static final String VW_ACTION_TEXT_SENDER_INT = "vw_action_text_sender_int";
  public static final String VW_ACTION_IMG_SENDER_INT = "vw_action_img_sender_int";

  public static final String VW_ACTION_TEXT_INT = "vw_action_text_int";
  public static final String VW_ACTION_IMG_INT = "vw_action_img_int";
  public static final String VW_ACTION_RECORD_STOP = "vw_action_rec_stop";
  public static final String VW_ACTION_RECORD_BEGIN = "vw_action_rec_start";

  public static final String VW_ACTION_CONFIG = "vw_action_config";

  // Keys
  public static final String VW_INTENTKEY_WIDGET_IDS = "vw_widget_ids";
  /**
   * Extra keys: WIDGET_IDS carries the id array to the handler, ACTION the triggering action,
   * CONSUME_MSGID a message to mark read in onReceive, MSGNDX the message index, and EXTINTENT a
   * nested Intent that onReceive forwards to an activity or to the audio service.
   */
  public static final String VW_INTENTKEY_ACTION = "vw_widget_action";
  public static final String VW_INTENTKEY_CONSUME_MSGID = "vw_widget_consume_msgid";
  public static final String VW_INTENTKEY_MSGNDX = "vw_widget_msgindex";
  public static final String VW_INTENTKEY_EXTINTENT = "vw_widget_extintent";

  /**
   * Results of checkForInitialConditions; only equality with NORMAL is tested, and showErrorLayout
   * sets text and a button only for LOGIN_FAILURE and SELECTION_UNAVAILABLE.
   */
  private static final int NORMAL = 1000;
  private static final int LOGIN_FAILURE = 1001;
  private static final int SELECTION_UNAVAILABLE = 1002;
  private static final int INIT_FAILURE = 1003;

  // Observer Tracker
  private static WeakReference<WidgetChatContentObserver> mWidgetChatObserver = null;
  /**
   * A null reference makes onReceive and onEnabled call init; onDeleted and onDisabled reset both
   * to null after unregistering.
   */
  private static WeakReference<WidgetMessageContentObserver> mWidgetMessageObserver = null;
  /**
   * Unread count last seen by the chat observer; a widget update is broadcast only when a new
   * count differs from it.
   */
  private static int currentUnreadCount;

  /**
   * Weak, so the handler can be collected between broadcasts; createWidgetHandler rebuilds it when
   * the referent is gone.
   */
  private static WeakReference<WidgetHandler> widgetHandlerRef = null;
  /**
   * Last intent passed to onReceive; onUpdate reads its action to decide on speaker mode and
   * forwards that action to the handler.
   */
  private Intent recvIntent;
  /**
   * Message position shared across broadcasts; -1 resets it, as the arrow actions do, while the
   * prev/next, record/play and STFU actions copy it from the intent's VW_INTENTKEY_MSGNDX extra
   * (default -1).
   */
  private static int baseMsgIndex = -1;

  /**
   * Filled lazily in a background job before the delayed main-thread work reads it; while it is
   * null, checkForInitialConditions returns INIT_FAILURE.
   */
  private static ConversationController convoController = null;

  @Override
  public void handleMessage(String notify, Object data)
  {
    // Only the "audio_perm_needed" message, registered for in init, is handled: recording is
    // stopped through this widget's own broadcast path and the user is shown a permission
    // notification.
    if (notify.equals("audio_perm_needed"))
    {
      Context ctx = LanvodexApplication.getInstance().getApplicationContext();

      Intent notifyIntent = WidgetUtils.createAPSIntent(ctx,"com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_ABORT_ALL","",null);

      // Sending VW_ACTION_RECORD_STOP with the abort intent as VW_INTENTKEY_EXTINTENT routes it
      // through onReceive's record/play branch, which starts the audio service with that intent
      // and then refreshes the widget.
      Intent vwi = new Intent(VW_ACTION_RECORD_STOP);
      vwi.setClass(ctx, LanvodexWidget.class);
      vwi.putExtra(VW_INTENTKEY_EXTINTENT, notifyIntent);
      ctx.sendBroadcast(vwi);

      LocalNotificationManager.getInstance().requestPermNotif(ctx.getString(R.string.audio_perm_required));
    }
  }

  @UiThread
  private void createWidgetHandler(Context ctx)
  {
    try
    {
      // A new handler is made when none was made yet or when the weak referent has been collected;
      // a live handler is kept.
      if (widgetHandlerRef == null || (widgetHandlerRef != null && widgetHandlerRef.get() == null))
      {
        widgetHandlerRef = new WeakReference<WidgetHandler>(new WidgetHandler(ctx));
      }
    } catch (Exception e) {
      ErrorReporter.report(e);
    }
  }

  @UiThread
  private WidgetHandler getWidgetHandler()
  {
    if (widgetHandlerRef != null && widgetHandlerRef.get() != null)
      return widgetHandlerRef.get();
    else
      return null;
  }

  @UiThread
  private void clearWidgetHandler()
  {
    try
    {
      if (widgetHandlerRef != null && widgetHandlerRef.get() != null)
      {
        // shutdown runs before the reference is dropped, so the handler's own work stops; it is
        // skipped when the referent has already been collected.
        widgetHandlerRef.get().shutdown();
        widgetHandlerRef.clear();
        widgetHandlerRef = null;
      }
    } catch (Exception e) {
      ErrorReporter.report(e);
    }
  }

  @Override public void onUpdate(Context ctx, AppWidgetManager wManager, int[] appWidgetIds)
  {
    // When the system calls onUpdate directly and no intent has been recorded yet, a plain update
    // action is used instead.
    if (recvIntent == null)
      recvIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

    LanvodexApplication.getInstance().handleOnCreate();

    if (wManager != null)
    {
      // With null or empty ids, which is what every call from onReceive passes, all ids of this
      // provider are looked up; if there are still none, the update stops here.
      if (appWidgetIds == null || appWidgetIds.length <= 0)
        appWidgetIds = wManager.getAppWidgetIds(new ComponentName(ctx, this.getClass()));

      if (appWidgetIds == null || appWidgetIds.length <= 0)
        return;

      // For background refreshes triggered by an update action, speaker mode is set on a
      // background job; this runs before the condition check, so it happens even when the error
      // layout is shown next.
      if (!LanvodexApplication.getInstance().isInForeground()
              && (VW_ACTION_UPDATE.equals(recvIntent.getAction())
              || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(recvIntent.getAction())))
      {
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(this::transferControlToWidget);
      }

      createWidgetHandler(ctx);

      // The handler is created first and is dropped again on any failed condition, so no handler
      // stays alive while the widget shows an error.
      int status = checkForInitialConditions();
      if (status != NORMAL)
      {
        showErrorLayout(status, appWidgetIds, ctx, wManager);
        clearWidgetHandler();
        return;
      }

      // The handler receives the ids, the current baseMsgIndex and the triggering action; it is
      // called directly with this intent rather than through a broadcast, so it runs synchronously
      // within onUpdate.
      Bundle extras = new Bundle();
      extras.putIntArray(VW_INTENTKEY_WIDGET_IDS, appWidgetIds);
      extras.putInt(VW_INTENTKEY_MSGNDX, baseMsgIndex);
      extras.putString(VW_INTENTKEY_ACTION, recvIntent.getAction());
      Intent x = new Intent("vw_start_service");
      x.setClass(ctx, WidgetHandler.class);
      x.putExtras(extras);

      WidgetHandler wHand = getWidgetHandler();
      if (wHand != null)
        wHand.onHandleIntent(x);
      else
        ErrorReporter.report(new Exception("empty widget handler (onUpdate)"));
    }
  }

  private void showErrorLayout(int status, int[] appWidgetIds, Context ctx, AppWidgetManager wManager)
  {
    // Each widget id gets its own RemoteViews built from the info layout; for INIT_FAILURE neither
    // branch matches, so the layout is pushed with its default text and no click action is set
    // here.
    for (int thisId : appWidgetIds)
    {
      RemoteViews customView = new RemoteViews(ctx.getPackageName(), R.layout.wdgt_info_layout);
      int flag = PendingIntent.FLAG_UPDATE_CURRENT;
      if (status == LOGIN_FAILURE)
      {
        customView.setTextViewText(R.id.wdgt_txt_infoText, ctx.getString(R.string.wdgt_login_mainText));
        Intent mainActivityIntent = new Intent(ctx, Splash.class);
        mainActivityIntent.setAction(Intent.ACTION_MAIN);
        if (BuildConfigUtil.Companion.isSOrGreater()) {
          flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }
        // Request code 0 is used for both buttons, but the intents target different activities, so
        // they yield separate PendingIntents.
        PendingIntent newPendingIntent = createGetActivityPendingIntent(ctx, 0, mainActivityIntent, flag);
        customView.setTextViewText(R.id.wdgt_btn_infoBtn, ctx.getString(R.string.login));
        customView.setOnClickPendingIntent(R.id.wdgt_btn_infoBtn, newPendingIntent);
      } else if (status == SELECTION_UNAVAILABLE)
      {
        customView.setTextViewText(R.id.wdgt_txt_infoText, ctx.getString(R.string.wdgt_selection_unavailable));

        Intent addIntent = new Intent(ctx, LanvodexWidgetConfigurationActivity.class);
        if (BuildConfigUtil.Companion.isSOrGreater()) {
          flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent newPendingIntent = createGetActivityPendingIntent(ctx, 0, addIntent, flag);
        customView.setOnClickPendingIntent(R.id.wdgt_btn_infoBtn, newPendingIntent);
        customView.setTextViewText(R.id.wdgt_btn_infoBtn, ctx.getString(R.string.add));
      }

      wManager.updateAppWidget(thisId, customView);
    }
  }

  private PendingIntent createGetActivityPendingIntent(Context ctx, int code, Intent data, int flags)
  {
    // On S and later the given flags are not passed on: the PendingIntent is created with
    // FLAG_MUTABLE alone, so FLAG_UPDATE_CURRENT applies only below S.
    if (BuildConfigUtil.Companion.isSOrGreater()) {
     return PendingIntent.getActivity(ctx, code, data, PendingIntent.FLAG_MUTABLE);
    } else {
      return PendingIntent.getActivity(ctx, code, data, flags);
    }
  }

  @Override
  public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
  {
    // After the base call, the same condition check as in onUpdate decides between the error
    // layout for this one widget and a "vw_resize" intent to the handler.
    super.onAppWidgetOptionsChanged(ctx, appWidgetManager, appWidgetId, newOptions);
    createWidgetHandler(ctx);

    int status = checkForInitialConditions();
    if (status != NORMAL)
    {
      showErrorLayout(status, new int[]{appWidgetId}, ctx, appWidgetManager);
      clearWidgetHandler();
      return;
    }

    LanvodexApplication.getInstance().handleOnCreate();
    Intent x = new Intent("vw_resize");
    x.setClass(ctx, WidgetHandler.class);
    x.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    // putExtras copies the new option values into the intent next to the widget id.
    x.putExtras(newOptions);

    WidgetHandler wHand = getWidgetHandler();
    if (wHand != null)
      wHand.onHandleIntent(x);
    else
      ErrorReporter.report(new Exception("empty widget handler (onAppWidgetOptionsChanged)"));
  }

  @Override
  public void onReceive(final Context ctx, final Intent intent)
  {
    // The controller is fetched on a background job, then the remaining work is posted to the main
    // thread after 500 ms; every action below therefore runs on the main thread and later than the
    // broadcast itself.
    LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
      // Let's wait a little while before continuing
      if (convoController == null)
        convoController = ConversationController.getInstance();

      Utils.getMainHandler().postDelayed(() -> {
        // Observers are registered lazily here; if init finds the conditions are not NORMAL, the
        // references stay null and the next broadcast tries again.
        if (mWidgetChatObserver == null || mWidgetMessageObserver == null)
          init(ctx);

        // Recorded before dispatch, so onUpdate sees this intent's action.
        recvIntent = intent;

        String action = intent.getAction();
        String threadId = intent.getStringExtra("thread_id");
        String msgId = intent.getStringExtra(VW_INTENTKEY_CONSUME_MSGID);
        // Any action may carry a message id to consume: it is marked read in its thread and its
        // notification is cleared before the action itself is handled.
        if (convoController != null && !TextUtils.isEmpty(msgId))
        {
          convoController.markSingleMessageAsRead(threadId, msgId, true);
          LocalNotificationManager.getInstance().clear(msgId);
        }

        if (VW_ACTION_UPDATE.equals(action)
                || "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_EVENT".equals(action))
        {
          onUpdate(ctx, AppWidgetManager.getInstance(ctx), null);
        } else if (VW_ACTION_LARROW.equals(action))
        {
          // Both arrows reset the message position to -1 and refresh; anything else they do
          // depends on the handler, which receives this action in the VW_INTENTKEY_ACTION extra.
          baseMsgIndex = -1;
          onUpdate(ctx, AppWidgetManager.getInstance(ctx), null);
        } else if (VW_ACTION_RARROW.equals(action))
        {
          baseMsgIndex = -1;
          onUpdate(ctx, AppWidgetManager.getInstance(ctx), null);
        } else if (VW_ACTION_PREVMSG.equals(action))
        {
          baseMsgIndex = intent.getIntExtra(VW_INTENTKEY_MSGNDX, -1);
          onUpdate(ctx, AppWidgetManager.getInstance(ctx), null);
        } else if (VW_ACTION_NEXTMSG.equals(action))
        {
          baseMsgIndex = intent.getIntExtra(VW_INTENTKEY_MSGNDX,-1);
          onUpdate(ctx, AppWidgetManager.getInstance(ctx), null);
        } else if (VW_ACTION_MBTN.equals(action))
        {
          SystemAudioManager.getInstance().setupMediaButton(true, ctx);
          Utils.reActivateMediaSession(ctx);
          Toast.makeText(ctx, ctx.getString(R.string.wdgt_set_mediabutton), Toast.LENGTH_SHORT).show();
        } else if (VW_ACTION_STFU.equals(action))
        {
          // Toggles the controller's interrupt setting, then refreshes.
          baseMsgIndex = intent.getIntExtra(VW_INTENTKEY_MSGNDX, -1);
          if (convoController != null)
          {
            boolean val = convoController.getEnableInterrupt();
            convoController.setEnableInterrupt(!val);
          }

          onUpdate(ctx, AppWidgetManager.getInstance(ctx), null);
        } else if (VW_ACTION_RECORD_BEGIN.equals(action) || VW_ACTION_RECORD_STOP.equals(action)
                || VW_ACTION_PLAY_BEGIN.equals(action) || VW_ACTION_PLAY_STOP.equals(action))
        {
          // The nested intent from VW_INTENTKEY_EXTINTENT is handed unchanged to the audio
          // service; only a record start also reports a sent-message event.
          baseMsgIndex = intent.getIntExtra(VW_INTENTKEY_MSGNDX, -1);
          startAudioService(ctx, intent.getParcelableExtra(VW_INTENTKEY_EXTINTENT));
          if (VW_ACTION_RECORD_BEGIN.equals(action))
          {
            // add event for widget message sent
            try {
              // Any exception while reporting is ignored, so the widget refresh below still runs;
              // participant_count is added only when the thread resolves to a conversation.
              Bundle data = new Bundle();
              data.putString("from", "widget");
              data.putString("media_type", "audio");
              BasicMessagingDefaultImpl.addPrivateChatProp(data, threadId);
              Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
              if (conv != null)
                data.putInt("participant_count", conv.getParticipantsCount());
              BasicMessagingDefaultImpl.reportSentMessage("/message_sent", data);
            } catch (Exception x) {}
          }

          onUpdate(ctx, AppWidgetManager.getInstance(ctx), null);
        } else if (VW_ACTION_TEXT_INT.equals(action) || VW_ACTION_TEXT_SENDER_INT.equals(action)
                || VW_ACTION_IMG_INT.equals(action) || VW_ACTION_IMG_SENDER_INT.equals(action))
        {
          // The text and image actions open the nested intent as an activity and do not refresh
          // the widget.
          startMessagingIntent(ctx, intent.getParcelableExtra(VW_INTENTKEY_EXTINTENT));
        } else if (VW_ACTION_CONFIG.equals(action))
        {
          startConfigActivity(ctx, intent.getParcelableExtra(VW_INTENTKEY_EXTINTENT));
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action) || AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action) || AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(action))
        {
          // Only these system actions reach AppWidgetProvider's own dispatch, which calls
          // onDeleted, onDisabled, onEnabled or onAppWidgetOptionsChanged; ACTION_APPWIDGET_UPDATE
          // falls to the last branch instead.
          super.onReceive(ctx, intent);
        } else
        {
          // Any other action, including the system's own update broadcast, becomes a full refresh
          // of all widget ids.
          ErrorReporter.log("onReceive: onUpdate");
          onUpdate(ctx, AppWidgetManager.getInstance(ctx), null);
        }
      },500);
    });
  }

  private void transferControlToWidget()
  {
    SystemAudioManager.getInstance().setToSpeakerMode();
  }

  private void startConfigActivity(Context ctx, Intent data) {
    if (data != null)
      ctx.startActivity(data);
  }

  private void startAudioService(Context ctx, Intent data)
  {
    AudioPlayerServiceKt.Companion.startService(ctx, data);
  }

  private void startMessagingIntent(Context ctx, Intent datai)
  {
    // datai must be non-null; before the activity starts, it is given the media-sent broadcast
    // intent, carrying the current baseMsgIndex, under "data_intent".
    datai.putExtra("data_intent", createMessageSentIntent());
    ctx.startActivity(datai);
  }

  @Override
  public void onEnabled(final Context ctx)
  {
    super.onEnabled(ctx);
    // Runs the same background-then-main-thread sequence as onReceive, then records the widget
    // count; if building the JSON throws, the event is still tracked with whatever was built,
    // possibly null.
    LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
      @Override
      public void run()
      {
        // Let's wait a little while before continuing
        convoController = ConversationController.getInstance();

        Utils.getMainHandler().postDelayed(new Runnable() {
          @Override
          public void run()
          {
            if (mWidgetChatObserver == null || mWidgetMessageObserver == null)
              init(ctx);

            JSONObject jData = null;
            try
            {
              AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
              int widgetCount = appWidgetManager != null ? appWidgetManager
                      .getAppWidgetIds(new ComponentName(ctx, LanvodexWidget.this.getClass())).length : 0;

              jData = new JSONObject();
              jData.put("widget_count", widgetCount);
              jData.put("isPro", LanvodexApplication.getInstance().isLanvodexPro());
            } catch (Exception x) {}

            LanvodexApplication.getInstance().trackMixPanelEvent("/add_widget", jData);
          }
        },500);
      }
    });
  }

  /**
   * Checks login, then the controller, then the widget list, and returns the first failure; with
   * no credentials, for example, the result is LOGIN_FAILURE whatever the controller state.
   */
  private int checkForInitialConditions()
  {
    // Check if login is set up
    SessionManager man = SessionManager.getInstance();
    if (man == null || !man.hasLoginCredentials())
      return LOGIN_FAILURE;

    // Check if other initial mirror objects are available
    if (convoController == null)
      return INIT_FAILURE;

    if (!convoController.hasWidgetList())
      return SELECTION_UNAVAILABLE;

    return NORMAL;
  }

  @Override
  public void onDisabled(Context ctx)
  {
    // Each observer is unregistered only if its referent still exists, but both references are
    // nulled either way, so a later init registers fresh ones.
    super.onDisabled(ctx);
    // Unbinding remove database observers
    if (mWidgetChatObserver != null)
    {
      WidgetChatContentObserver obj = mWidgetChatObserver.get();
      if (obj != null)
        ctx.getContentResolver().unregisterContentObserver(obj);
      mWidgetChatObserver = null;
    }

    if (mWidgetMessageObserver != null)
    {
      WidgetMessageContentObserver obj = mWidgetMessageObserver.get();
      if (obj != null)
        ctx.getContentResolver().unregisterContentObserver(obj);
      mWidgetMessageObserver = null;
    }

    clearWidgetHandler();
    // Called with false, as the counterpart of init's registration for "audio_perm_needed".
    MessageBroker.registerObserverForNativeMessage(this, "audio_perm_needed", false);

    JSONObject jData = null;
    try
    {
      jData = new JSONObject();
      jData.put("isPro", LanvodexApplication.getInstance().isLanvodexPro());
    } catch (Exception x) {}

    LanvodexApplication.getInstance().trackMixPanelEvent("/disabled_widget", jData);
  }

  @Override public void onDeleted(Context ctx, int[] appWidgetId)
  {
    // Stop database observers
    if (mWidgetChatObserver != null)
    {
      if (mWidgetChatObserver.get() != null)
        ctx.getContentResolver().unregisterContentObserver(mWidgetChatObserver.get());
      mWidgetChatObserver = null;
    }

    if (mWidgetMessageObserver != null)
    {
      WidgetMessageContentObserver obj = mWidgetMessageObserver.get();
      if (obj != null)
        ctx.getContentResolver().unregisterContentObserver(obj);
      mWidgetMessageObserver = null;
    }

    // Tell the handler which widgets were removed
    Intent redirectIntent = new Intent("vw_removed");
    // The removed ids are broadcast to WidgetHandler's class as "vw_removed"; the handler
    // reference is then shut down and dropped before the base class runs.
    redirectIntent.setClass(ctx, WidgetHandler.class);

    Bundle extras = new Bundle();
    extras.putIntArray(VW_INTENTKEY_WIDGET_IDS, appWidgetId);
    redirectIntent.putExtras(extras);
    ctx.sendBroadcast(redirectIntent);
    clearWidgetHandler();

    super.onDeleted(ctx, appWidgetId);
  }

  private void init(final Context ctx)
  {
    // Get current status of initial conditions
    int initialCond = checkForInitialConditions();
    // Nothing is registered unless the conditions are NORMAL, which leaves the references null so
    // callers retry init on their next run.
    if (initialCond == NORMAL)
    {
      WidgetChatContentObserver chatObserver = new WidgetChatContentObserver(null, ctx);
      mWidgetChatObserver = new WeakReference<>(chatObserver);
      // The chat observer watches both thread URIs, including descendants, while the message
      // observer watches only message updates.
      ctx.getContentResolver().registerContentObserver(MessageContentProvider.CONTENT_THREAD_UPDATE_URI, true, chatObserver);
      ctx.getContentResolver().registerContentObserver(MessageContentProvider.CONTENT_THREAD_URI, true, chatObserver);

      WidgetMessageContentObserver messageObserver = new WidgetMessageContentObserver(null, ctx);
      mWidgetMessageObserver = new WeakReference<>(messageObserver);
      ctx.getContentResolver().registerContentObserver(MessageContentProvider.CONTENT_MESSAGE_UPDATE_URI, true, messageObserver);

      // Sets the baseline that the chat observer compares new unread counts against, so a later
      // change triggers an update only if the count moved.
      currentUnreadCount = convoController != null ? convoController.getUnreadCountForWalkieList() : 0;

      MessageBroker.registerObserverForNativeMessage(this, "audio_perm_needed", null, true, false);

      if (LanvodexApplication.getInstance().isLanvodexPro())
        LanvodexApplication.getInstance().setMixPanelProfileProperty("/used_widget","True");
    }
  }

  private Intent createMessageSentIntent()
  {
    // Broadcast handed to the messaging activity; its category is the app's package name, and it
    // carries baseMsgIndex as it was when the intent was built.
    Intent broadcastIntent = new Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_VXW_MEDIA_MSG_SENT");
    broadcastIntent.addCategory(LanvodexApplication.getInstance().getPackageName());
    broadcastIntent.putExtra(VW_INTENTKEY_MSGNDX, baseMsgIndex);
    return broadcastIntent;
  }

  // for unread messages
  static class WidgetChatContentObserver extends ContentObserver
  {
    /**
     * The context is held weakly; if it is collected, changes are dropped and currentUnreadCount
     * stays as it was.
     */
    private final WeakReference<Context> ctxRef;
    public WidgetChatContentObserver(Handler hand, Context ctx)
    {
      super(hand);
      ctxRef = new WeakReference<>(ctx);
    }

    /**
     * With a null Handler, onChange arrives off the main thread; the controller is fetched in the
     * background, then after 500 ms the main thread compares the unread count, so a count going
     * from 3 to 4 sends one VW_ACTION_UPDATE broadcast, while a change that leaves it at 4 sends
     * none.
     */
    @Override public void onChange(boolean selfChange)
    {
      LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
        if (convoController == null)
          convoController = ConversationController.getInstance();

        Utils.getMainHandler().postDelayed(() -> {
          int unCount = convoController.getUnreadCountForWalkieList();

          if (unCount != currentUnreadCount)
          {
            Intent intent = new Intent(VW_ACTION_UPDATE);
            Context ctx = null;
            if (ctxRef != null && ctxRef.get() != null)
              ctx = ctxRef.get();

            if (ctx != null)
            {
              intent.setClass(ctx, LanvodexWidget.class);
              // The baseline moves only when a broadcast is actually sent, so a missed update is
              // retried on the next change.
              currentUnreadCount = unCount;
              ctx.sendBroadcast(intent);
            }
          }
        }, 500);
      });
    }
  }

  // for message status changes
  static class WidgetMessageContentObserver extends ContentObserver
  {
    private final WeakReference<Context> ctxRef;
    public WidgetMessageContentObserver(Handler hand, Context ctx)
    {
      super(hand);
      ctxRef = new WeakReference<>(ctx);
    }

    /**
     * Unlike the chat observer, this one sends an update broadcast after 500 ms for every change,
     * with no comparison.
     */
    @Override public void onChange(boolean selfChange)
    {
      Utils.getMainHandler().postDelayed(() -> {
        Intent intent = new Intent(VW_ACTION_UPDATE);
        Context ctx = null;
        if (ctxRef != null && ctxRef.get() != null)
          ctx = ctxRef.get();
        if (ctx != null)
        {
          intent.setClass(ctx, LanvodexWidget.class);
          ctx.sendBroadcast(intent);
        }
      },500);
    }
  }
}
