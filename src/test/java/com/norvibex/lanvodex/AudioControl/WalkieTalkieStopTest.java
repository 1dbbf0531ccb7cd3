package com.norvibex.lanvodex.AudioControl;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Intents.InterruptButtonBroadcastReceiver;
import com.norvibex.lanvodex.Network.Backend;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import static org.junit.Assert.assertTrue;

/**
 * A walkie-talkie chat's message that plays on its own stops with the chat's stop button, and when the
 * headset's talk button records a reply.
 */
public class WalkieTalkieStopTest extends AudioJobs {
    @Test
    public void stopButtonAndTalkButtonStopAnAutoPlayingMessage() throws Exception {
        long[] recordedMs = {0};
        String thread = walkieTalkieChat(recordedMs);

        Speaker speaker = new Speaker();
        speaker.realTime = true;
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            // The message plays on its own; the user opens the chat and taps its stop button.
            peerPostsToneAndItPlays(thread, recordedMs[0], speaker);
            assertTrue("the message plays on its own", speaker.size() > 0);
            ActivityController<ConversationDetail> chat = Robolectric.buildActivity(ConversationDetail.class,
                    new Intent(app, ConversationDetail.class).putExtra("thread_id", thread)).setup();
            runStartedServices();
            View stop = chat.get().findViewById(R.id.ttb_playback_stop);
            for (int i = 0; i < 10; i++) idle(50);
            assertTrue("the chat shows its stop button", stop.isShown());
            stop.performClick();
            runStartedServices();
            speaker.waitUntilQuiet();
            assertTrue("the stop button stopped the " + recordedMs[0] + " ms message after " + speaker.ms() + " ms",
                    speaker.ms() < recordedMs[0] - 500);

            // The user leaves the chat: the next message plays on its own, and the headset's button stops it
            // and records a reply.
            chat.pause().stop();
            synchronized (speaker) { speaker.pcm.reset(); }
            Runnable headset = () -> new InterruptButtonBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
            peerPostsToneAndItPlays(thread, recordedMs[0], speaker);
            assertTrue("the next message plays on its own", speaker.size() > 0);
            assertTrue("the headset button records", pressAndRelease(headset, headset) > RATE / 2);
            assertTrue("the talk button stopped the " + recordedMs[0] + " ms message after " + speaker.ms() + " ms",
                    speaker.ms() < recordedMs[0] - 500);
            Backend.waitFor(() -> count(this::audioMessagesFromMe) == 2, 20_000);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
    }
}
