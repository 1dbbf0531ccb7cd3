/*
 * Handles button presses and dismissals on audio message notifications, acting on the action and
 * on the thread and message ids read from the intent. A play press rewrites the notification and
 * asks AudioPlayerServiceKt to play, but only when nothing is already playing or recording. The
 * play request carries an end-audio intent holding the same extras. When an intent with the
 * end-audio action arrives here, the receiver clears the chat's notifications, posts the next one
 * and opens the quick reply screen. Delete and user-clear both end in cancelPush2, which uses a
 * static timestamp shared by every caller to send at most one activity update per second.
 */
package com.norvibex.lanvodex.Intents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.RVLog;

/**
 * Handler for various forms of play actions from the notification center
 */


public class NotificationPlayerReceiver extends BroadcastReceiver {
    /**
     * This constant holds the same text as the literal "Swipe" that cancelPush2 sends.
     */
    public static final String SWIPE = "Swipe";

    private static final RVLog logger = new RVLog(NotificationPlayerReceiver.class.getSimpleName());
    /**
     * The period is measured in nanoseconds, to match System.nanoTime(): 1,000,000,000 ns is 1 s.
     */
    private static final long SEND_UPDATE_USER_ACTIVITY_PERIOD = 1000000000L; // 1 sec
    /**
     * The field is static, so the throttle spans every receiver instance and every direct caller
     * of cancelPush2.
     */
    private static long lastTimeSentUpdateUserActivity = 0L;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final String threadId = intent.getStringExtra(IntentConstants.EXTRA_TAG_THREADID);
        final String messageId = intent.getStringExtra(IntentConstants.EXTRA_TAG_MESSAGEID);

        // A switch on a String compares with equals(). An action that matches no case falls out of
        // the switch and nothing happens.
        switch (action) {
            case IntentConstants.ACTION_PLAY_FROM_NOTIFICATION_DRAWER: {
                // Only play when nothing is being played or recorded right now
                if(AudioPlayerServiceKt.Companion.isPlayingThreadOrMessage(null, null))
                    break;
                // Leaving the case with break does nothing: the notification stays unchanged and
                // no playback starts.
                if(AudioPlayerServiceKt.Companion.isRecordingThread(null))
                    break;

                // Modify the notification that triggered us
                LocalNotificationManager.getInstance().modifyAudioNotification(intent, action);

                // The package name is used both as a category and as the target package, so that
                // only this app receives the end-audio intent.
                String packageName = context.getPackageName();

                Intent endAudioIntent = new Intent(IntentConstants.ACTION_END_AUDIO_FROM_NOTIFICATION_DRAWER);
                // Copying all incoming extras carries the thread id, message id, sender name and
                // content type that launchReplyActivity reads later.
                endAudioIntent.addCategory(packageName).putExtras(intent.getExtras()).setPackage(packageName);

                // The message id goes into the request only when it is non-empty. Otherwise the
                // request holds just the thread id and fired_from.
                Intent i = buildInterruptPlayIntent(threadId, messageId, IntentConstants.ACTION_APS_PLAY_MESSAGE, context);
                i.putExtra(IntentConstants.EXTRA_TAG_DATA_INTENT, endAudioIntent);
                ErrorReporter.log("NotificationPlayerReceiver onReceive");
                AudioPlayerServiceKt.Companion.startService(context, i);
                break;
            }

            case IntentConstants.ACTION_STOP_AUDIO_FROM_NOTIFICATION_DRAWER:
                // Passing null for the message id means the abort request holds only the thread
                // id, if there is one, plus fired_from.
                AudioPlayerServiceKt.Companion.startService(context, buildInterruptPlayIntent(threadId, null, IntentConstants.ACTION_APS_ABORT_ALL,  context));
                // The notification is rewritten as if audio had ended, not with the stop action
                // itself.
                LocalNotificationManager.getInstance().modifyAudioNotification(intent, IntentConstants.ACTION_END_AUDIO_FROM_NOTIFICATION_DRAWER);
                break;

            case IntentConstants.ACTION_DELETE_FROM_NOTIFICATION_DRAWER:
                LocalNotificationManager.getInstance().postNextNotification();
                // There is no break here, so a delete posts the next notification, aborts playback
                // and then also reports the swipe through cancelPush2.
                AudioPlayerServiceKt.Companion.startService(context, buildInterruptPlayIntent(threadId, null, IntentConstants.ACTION_APS_ABORT_ALL, context));
                // Note fall through to cancel push2

            // The user cleared the notification
            case IntentConstants.ACTION_USER_CLEARED_NOTIFICATION:
                cancelPush2(messageId);
                break;

            case IntentConstants.ACTION_END_AUDIO_FROM_NOTIFICATION_DRAWER:
                // All notifications for the chat are cleared first, so the next one posted belongs
                // to another chat or is left over.
                LocalNotificationManager.getInstance().internal_cancelNotifsForChat(threadId);
                LocalNotificationManager.getInstance().postNextNotification();
                launchReplyActivity(context, intent, threadId, messageId);
                break;
        }

    }

    private static void launchReplyActivity(Context context, Intent intent, String threadId, String messageId) {
        String title = intent.getStringExtra(IntentConstants.SENDER_NAME);
        // The content-type extra must be present, because the code calls toString() on it with no
        // null check.
        String contentType = ((MessageHeader.CONTENT_TYPES)intent.getSerializableExtra(IntentConstants.EXTRA_TAG_CONTENT_TYPE)).toString();
        Intent quickReplyIntent = LocalNotificationManager.createNotifQuickReplyScreenLaunchIntent(
                threadId, messageId, title, contentType, context.getApplicationContext());
        // The activity is started from the receiver's context.
        context.startActivity(quickReplyIntent);
    }

    public static void cancelPush2(String messageId)
    {
        // For example, with a send at t=5.0 s, a call at 5.4 s returns without sending and a call
        // at 6.1 s sends. The timestamp only moves forward when an update is actually sent.
        final long now = System.nanoTime();
        if (now - lastTimeSentUpdateUserActivity < SEND_UPDATE_USER_ACTIVITY_PERIOD)
            return;
        lastTimeSentUpdateUserActivity = now;

        // The third argument is the current wall-clock time in milliseconds, passed as a String.
        SessionManager.getInstance().sendUpdateUserActivity(messageId, "Swipe", "" + System.currentTimeMillis());
    }


    /**
     * The action is the only required part of the intent. The ids are added only when non-empty,
     * so a missing id is left out rather than sent as an empty string.
     */
    private static Intent buildInterruptPlayIntent(String threadId, String messageId, String action, Context context) {
        Intent intent = new Intent(action);
        intent.putExtra(IntentConstants.EXTRA_TAG_FIRED_FROM, "notif_action");
        if(!TextUtils.isEmpty(threadId))
            intent.putExtra(IntentConstants.EXTRA_TAG_THREADID, threadId);
        if(!TextUtils.isEmpty(messageId))
            intent.putExtra(IntentConstants.EXTRA_TAG_MESSAGEID, messageId);
        return intent;
    }
}
