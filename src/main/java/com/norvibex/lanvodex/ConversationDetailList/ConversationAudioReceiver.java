package com.norvibex.lanvodex.ConversationDetailList;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvibex.lanvodex.Utils.RVLog;

/**
 * BroadcastReceiver for conversation detail audio events.
 * Handles audio-specific UI updates but no audio business logic.
 */
public abstract class ConversationAudioReceiver extends BroadcastReceiver
{
    private static final RVLog logger = new RVLog(ConversationAudioReceiver.class.getSimpleName());
    
    /**
     * Abstract method to be implemented by subclasses
     * Allows different parent activities to handle audio updates specifically
     */
    protected abstract void playNextAudioMessage(int messageId);
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Playback only starts for UPDATE_UI intents where next_msg is 0 and next_msg_d1 is
        // present. -1 is the default for a missing extra.
        if(intent.getAction().equals("com.norvibex.lanvodex.intent.action.UPDATE_UI"))
        {
            int nextMessageUpdate = intent.getIntExtra("next_msg", -1);

            if (nextMessageUpdate == 0)
            {
                int d1 = intent.getIntExtra("next_msg_d1", -1);
                if (d1 != -1)
                {
                    playNextAudioMessage(d1);
                }
            }
        }

        // Every received intent, whatever its action, is also passed to the cell receiver when one
        // exists.
        ConversationDetailCellUIController.AudioCellUIReceiver audioCellReceiver = getAudioCellUIReceiver();

        if (audioCellReceiver != null)
        {
            audioCellReceiver.onReceive(context, intent);
        }
    }

    /**
     * May return null, in which case cell UI updates are skipped.
     */
    protected abstract ConversationDetailCellUIController.AudioCellUIReceiver getAudioCellUIReceiver();
}
