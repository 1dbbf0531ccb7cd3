/*
 * Decides whether an incoming message should start playing on its own, for two local broadcast
 * actions. For a new audio or audio-update message fired from the database, it consults
 * doPlayInterrupt and, if allowed, starts AudioPlayerService with a play-message action. When the
 * receiver's local result data equals the set-player action string, it passes that marker on. For
 * a live-message interrupt, it does nothing while a player is active. In the foreground, with the
 * user present and a thread open, it plays only for that thread; otherwise it applies
 * doPlayInterrupt before building a playback session and the live player.
 */
package com.norvibex.lanvodex.Intents;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.System.LocalBroadcastReceiver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;

public class NewMessageOrderedBroadcastReceiver extends LocalBroadcastReceiver
{
    private RVLog logger = new RVLog("NewMessageOrderedBroadcastReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();


        if(action.equals("com.norvibex.lanvodex.NEW_MESSAGE")){
            String contentType = intent.getStringExtra("content_type");
            String fired_from = intent.getStringExtra("fired_from");

            // This is the local result data provided through LocalBroadcastReceiver; only the
            // set-player action string changes what is sent to the service.
            String localResultData = getLocalResultData();
            // Play if audio only
            if ((MessageHeader.CONTENT_TYPES.AUDIO.equalStringType(contentType) ||
                    MessageHeader.CONTENT_TYPES.AUDIO_UPDATE.equalStringType(contentType) ) &&
                    fired_from.equals("db")) {
                String threadId = intent.getStringExtra("thread_id");
                String messageId = intent.getStringExtra("message_id");

                // Interrupt settings, consumption, sender and walkie checks all live in
                // doPlayInterrupt.
                boolean doPlayInterrupt = doPlayInterrupt(threadId, messageId);
                if (doPlayInterrupt) {
                    Intent playFromIntent = new Intent(LanvodexApplication.getInstance(), AudioPlayerService.class);
                    playFromIntent.setAction("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_PLAY_MESSAGE");
                    playFromIntent.putExtra("thread_id", threadId);
                    playFromIntent.putExtra("message_id", messageId);
                    // When matched, the service sees the set-player action string as fired_from
                    // instead of no value.
                    if ("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_SETPLAYER".equals(localResultData)) {
                        playFromIntent.putExtra("fired_from", "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_SETPLAYER");
                    }
                    AudioPlayerService.startService(context,playFromIntent);
                }
            }
        }
        else if(action.equals("com.norvibex.lanvodex.INTERRUPT_LIVEMSG"))
        {
            // A live message that arrives while a player is active is dropped here rather than
            // queued.
            if (!AudioUtils.getInstance().isPlayerCurrentlyActive()) {
                String threadId = intent.getStringExtra("thread_id");
                String messageId = intent.getStringExtra("message_id");

                boolean doPlayInterrupt;

                String threadToScroll = ConversationController.getInstance().getActiveThreadId();
                // This branch skips doPlayInterrupt entirely, so only the open thread matters; for
                // example, with thread "A" open, a live message for "A" plays but one for "B"
                // plays nothing.
                if (LanvodexApplication.getInstance().isInForeground() && LanvodexApplication.getInstance().isUserPresent() && !TextUtils.isEmpty(threadToScroll)) {
                    if (threadId.equals(threadToScroll))
                    {
                        AudioUtils.getInstance().buildPlaybackSession();
                        AudioUtils.getInstance().initLiveMessagePlayer(messageId, threadId);
                    }
                } else {
                    // In the background, with the user absent or no thread open, the full
                    // interrupt checks decide playback.
                    doPlayInterrupt = doPlayInterrupt(threadId, messageId);
                    if (doPlayInterrupt) {
                        AudioUtils.getInstance().buildPlaybackSession();
                        AudioUtils.getInstance().initLiveMessagePlayer(messageId, threadId);
                    }
                }
            }
        }
    }

    /**
     * Each check can only turn the answer from true to false. The feature and user setting come
     * first, then not consumed and not sent by the current user, then walkie mode on the thread.
     * If the header isn't found, the consumed and sender checks are skipped but the walkie check
     * still applies.
     */
    private boolean doPlayInterrupt (String threadId, String messageId)
    {
        //  If the system settings do not currently allow interrupting, then we don't interrupt
        boolean doPlayInterrupt = LanvodexApplication.getInstance().getFeatureManager().isInterruptModeAvailable() && ConversationController.getInstance().getEnableInterrupt();
        if (doPlayInterrupt) {
            // If the message is consumed, don't interrupt
            MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
            if (messageHeader != null) {
                doPlayInterrupt = !messageHeader.isConsumed();
                if (doPlayInterrupt) {
                    // If the message is from me, don't interrupt
                    doPlayInterrupt = !SessionManager.getInstance().isMyUsername(messageHeader.getFrom());
                }
            }
            if (doPlayInterrupt) {
                // If not a walkie thread, don't interrupt.
                doPlayInterrupt = ConversationController.getInstance().isWalkieEnabled(threadId);
            }
        }
        return doPlayInterrupt;
    }
}
