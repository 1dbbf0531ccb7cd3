/*
 * Reacts to local broadcasts about a message in one conversation, carried in the thread_id,
 * message_id, content_type and fired_from extras. Broadcasts for other threads, and all broadcasts
 * fired from "db", are dropped. Those fired from "mem" while the app is not in the foreground or
 * the user is absent only commit pending inserts to the conversation detail cursor. Otherwise it
 * commits the inserts and, for messages not sent by the logged-in user, may start audio playback
 * or text-to-speech and mark text or image messages read, then broadcasts UPDATE_CONVUI.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.System.LocalBroadcastReceiver;
import com.norvibex.lanvodex.System.PhoneCallListenerInterface;
import com.norvibex.lanvodex.System.PhoneCallListenerUtil;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

public class ConversationMessageBroadcastReceiver extends LocalBroadcastReceiver
{
    private RVLog logger = new RVLog("ConversationMessageBroadcastReceiver");
    /**
     * This is the action of the extra-free broadcast sent at the end of each fully handled
     * message.
     */
    public final static String UPDATE_CONVUI = "com.norvibex.lanvodex.intent.action.UPDATE_CONVUI";

    private Conversation mConv;

    public ConversationMessageBroadcastReceiver(Conversation conv)
    {
        mConv = conv;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String intentTid   = intent.getStringExtra("thread_id");
        final String intentMsgId = intent.getStringExtra("message_id");
        final String ctypeStr    = intent.getStringExtra("content_type");

        final MessageHeader.CONTENT_TYPES ctype = MessageHeader.getContentTypeFromString(ctypeStr);

        // ignore messages for other threads
        if( !mConv.getThreadId().equals(intentTid) )
        {
            return;
        }

        LanvodexApplication app = LanvodexApplication.getInstance();
        final String firedFrom   = intent.getStringExtra("fired_from");
        // Every broadcast fired from "db" ends here with no further work.
        if( "db".equals(firedFrom) )
        {
            if( ! mConv.getThreadId().equals(intentTid) )
            {
                if( app.isInForeground() == false ) return;
                if( app.isUserPresent() == false ) return;
            }
            return;
        }

        // While the app is hidden or the user is away, new messages are still committed to the
        // cursor, but no playback, read marking or UI broadcast follows.
        if ("mem".equals(firedFrom) && (!app.isInForeground() || !app.isUserPresent())) {
            ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();
            if (cursor != null) {
                cursor.commitPendingInsertMessages();
            }
            return;
        }

        ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();
        // With no cursor, nothing is committed and no UPDATE_CONVUI is sent.
        if( cursor == null ) return;
        cursor.commitPendingInsertMessages();

        MessageController msgController = MessageController.getInstance();
        MessageHeader hdr = msgController.messageHeaderForMessageId(intentMsgId);
        // An unknown message id also ends handling before the UI broadcast.
        if( hdr == null )
        {
            return;
        }
        final String loggedInUser = SessionManager.getInstance().getUserId();
        boolean   isTxmSession = false;
        // A message from the logged-in user skips playback and read marking and goes straight to
        // the UI broadcast.
        if (loggedInUser.equals(hdr.getFrom()))
        {
            isTxmSession = true;
        }
        boolean isLiveMessage = mConv.isLive(intentMsgId);
        if( ! isTxmSession )
        {
            PhoneCallListenerInterface o =  null;
            // Any failure to get the phone listener leaves o null, which is treated as no active
            // call.
            try {
                o = PhoneCallListenerUtil.Companion.getPhoneListenerImpl(context);
            } catch (Exception e) {
            }

            // skip playing incoming audio while a phone call is active
            if (o == null || !o.isPhoneCallActive()) {
                // When no call is active, the transfer-audio intent goes to the audio service for
                // every incoming message, before deciding what to play.
                AudioPlayerServiceKt.Companion.startService(context,
                        AudioUtils.buildTransferAudioControlIntent(mConv.getThreadId()));

                Handler handler = Utils.getMainHandler();
                if( ctype.equals(MessageHeader.CONTENT_TYPES.AUDIO) && isLiveMessage && ! isTxmSession )
                {
                    boolean resumed = ConversationDetail.resumed;
                    // doPlayInterrupt runs before the resumed check, so it is called either way.
                    // Playback starts if the screen is resumed or if doPlayInterrupt returned
                    // true.
                    boolean playInterruptOk = AudioPlayerServiceKt.Companion
                      .doPlayInterrupt(intentTid, intentMsgId);
                    if ( resumed )
                    {
                        playAudioOnMainThread(handler, intentMsgId);
                    }
                    else if( playInterruptOk )
                    {
                        playAudioOnMainThread(handler, intentMsgId);
                    }
                }
                else if( LanvodexApplication.getInstance().getPreferences().readBoolean
                  ("text_to_speech",false) && isTxmSession == false )
                {
                    AudioUtils.getInstance().buildPlaybackSession();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mConv.getAudioController().startPlayback(intentMsgId, false, false, 0, false);
                        }
                    });
                }
            }

            // Text and image messages are marked read only when the app is in the foreground, the
            // user is present and the header is not yet consumed. This check runs even during a
            // phone call.
            if( ctype.equals(MessageHeader.CONTENT_TYPES.TEXT) ||
                ctype.equals(MessageHeader.CONTENT_TYPES.IMAGE) )
            {
                if( app.isInForeground() == true )
                {
                    if( app.isUserPresent() == true )
                    {
                        if( ! hdr.isConsumed() )
                        {
                            ConversationController cc = ConversationController.getInstance();
                            cc.markSingleMessageAsRead(mConv.getThreadId(), intentMsgId, true);
                        }
                    }
                }
            }
        }
        LocalBroadcastManager.getInstance(
            LanvodexApplication.getContext()).sendBroadcast(new Intent(UPDATE_CONVUI));
    }

    /**
     * Starts playback directly when already on the main thread, otherwise posts it there; both
     * paths pass the same arguments.
     */
    private void playAudioOnMainThread(Handler handler, final String intentMsgId) {
        if (Utils.checkIfMain()) {
            mConv.getAudioController().startPlayback(intentMsgId, false, false, 0, false);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mConv.getAudioController().startPlayback(intentMsgId, false, false, 0, false);
                }
            });
        }
    }
}
