package com.norvibex.lanvodex.AudioControl;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * With Pro, the chat set to walkie-talkie "Always on" in its settings plays the peer's audio message on its own;
 * set to "Off", it doesn't.
 */
public class WalkieTalkieTest extends AudioJobs {
    @Test
    public void walkieTalkieChatAutoPlays_untilSetOff() throws Exception {
        long[] recordedMs = {0};
        String thread = walkieTalkieChat(recordedMs);

        Speaker speaker = new Speaker();
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            peerPostsToneAndItPlays(thread, recordedMs[0], speaker);
            speaker.waitUntilQuiet();
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
        assertTrue("the speaker played " + speaker.ms() + " ms of the " + recordedMs[0] + " ms message without a tap",
                Math.abs(speaker.ms() - recordedMs[0]) < 400);

        setWalkieTalkie(thread, "Off");
        Speaker off = new Speaker();
        ShadowAudioTrack.addAudioDataListener(off);
        try {
            peerPostsToneAndItPlays(thread, recordedMs[0], off);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(off);
        }
        assertEquals("the chat set to Off played on its own", 0, off.size());
    }
}
