package com.norvibex.lanvodex.AudioControl;

import android.Manifest;
import android.app.Application;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The peer's audio message plays from its chat cell: the speaker gets the tone's length and frequency. */
public class PlaybackTest extends AudioJobs {
    @Test
    public void peersAudioMessagePlays() throws Exception {
        twoAccounts();
        shadowOf((Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String thread = peerStartsChat();
        ConversationDetail chat = openChat(thread);
        long[] recordedMs = {0};
        String theirs = peerSendsTone(chat, thread, recordedMs);

        Speaker speaker = new Speaker();
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            tapPlay(chat, theirs);
            speaker.waitUntilQuiet();
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
        assertTrue("the speaker played " + speaker.ms() + " ms of the " + recordedMs[0] + " ms message",
                Math.abs(speaker.ms() - recordedMs[0]) < 400);
        // The tone's frequency: zero crossings of the loud part.
        byte[] pcm = speaker.pcm.toByteArray();
        int crossings = 0, loud = 0;
        for (int i = 2; i + 1 < pcm.length; i += 2) {
            short prev = (short) ((pcm[i - 2] & 0xff) | (pcm[i - 1] << 8)), cur = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            if (Math.abs(cur) > 1000) loud++;
            if ((prev < 0) != (cur < 0)) crossings++;
        }
        long hz = crossings * (long) speaker.rate / 2 / Math.max(1, pcm.length / 2);
        assertTrue("the speaker played the " + TONE_HZ + " Hz tone, not " + hz + " Hz (" + loud + " loud samples)",
                Math.abs(hz - TONE_HZ) < 40 && loud > speaker.rate / 4);
    }
}
