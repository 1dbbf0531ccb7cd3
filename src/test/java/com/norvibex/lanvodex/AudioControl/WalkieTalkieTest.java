package com.norvibex.lanvodex.AudioControl;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailMenuActivity;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With Pro, the chat set to walkie-talkie in its settings plays the peer's audio message on its own. */
public class WalkieTalkieTest extends AudioJobs {
    @Test
    public void walkieTalkieChatAutoPlays() throws Exception {
        twoAccounts();
        shadowOf((Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StubServer.setProPlusAi(myId, true);
        Backend.waitFor(() -> app.getFeatureManager().isInterruptModeAvailable(), 20_000);
        String thread = peerStartsChat();
        Backend.waitFor(() -> conversationStored(thread), 20_000);
        ActivityController<ConversationDetail> chat = Robolectric.buildActivity(ConversationDetail.class,
                new Intent(app, ConversationDetail.class).putExtra("thread_id", thread)).setup();
        long[] recordedMs = {0};
        byte[] tone = recordTone(chat.get(), recordedMs);
        // The user leaves the chat for its settings.
        chat.pause().stop();

        // The chat's settings: walkie-talkie on (the dialog's third row).
        ConversationDetailMenuActivity menu = Robolectric.buildActivity(ConversationDetailMenuActivity.class,
                new Intent(app, ConversationDetailMenuActivity.class).putExtra("thread_id", thread)).setup().get();
        menu.findViewById(R.id.chm_interrupt_modeLayout).performClick();
        idle(100);
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        runStartedServices();
        idle(500);
        Backend.waitFor(() -> b.server.requests("2/cs/mod_thread_tags") > 0, 20_000);

        Speaker speaker = new Speaker();
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            String theirs = peerPostsAudio(thread, tone, recordedMs[0]);
            Backend.waitFor(() -> messageStored(theirs), 20_000);
            for (int i = 0; i < 200 && speaker.size() == 0; i++) {
                runStartedServices();
                idle(100);
            }
            speaker.waitUntilQuiet();
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
        assertTrue("the speaker played " + speaker.ms() + " ms of the " + recordedMs[0] + " ms message without a tap",
                Math.abs(speaker.ms() - recordedMs[0]) < 400);
    }
}
