package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Intent;
import android.view.View;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.stubserver.StubServer;
import com.norvibex.lanvodex.transcription.TranscribeTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The transcribe button on a chat's voice messages is for Pro: an unpaid user's chat doesn't show it. */
@RunWith(RobolectricTestRunner.class)
public class TranscribeButtonGateTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void transcribeButtonShowsOnIncomingAudioOnlyForPro() throws Exception {
        Backend b = Backend.annAndBobInAChat();
        String ann = b.ann, bob = b.bob;
        String audio = TranscribeTest.postAudio(b, bob, "thread-ab", 3000);
        Backend.waitFor(() -> TranscribeTest.stored(audio), 20_000);

        assertEquals(View.GONE, transcribeButton(b).getVisibility());

        StubServer.setProPlusAi(ann, true);
        Backend.waitFor(() -> LanvodexApplication.getInstance().getFeatureManager().isLanvodexProUser(), 20_000);
        assertEquals(View.VISIBLE, transcribeButton(b).getVisibility());
    }

    /** The transcribe button of the voice message's row, on the chat screen opened anew. */
    private static View transcribeButton(Backend b) {
        ConversationDetail chat = Robolectric.buildActivity(ConversationDetail.class,
                new Intent(b.app, ConversationDetail.class).putExtra("thread_id", "thread-ab")).setup().get();
        TranscribeTest.idle(20);
        return TranscribeTest.rowWith(chat.getWindow().getDecorView(), R.id.cdl_transcribe_button)
                .findViewById(R.id.cdl_transcribe_button);
    }
}
