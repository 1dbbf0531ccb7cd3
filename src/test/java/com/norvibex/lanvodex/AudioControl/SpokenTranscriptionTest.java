package com.norvibex.lanvodex.AudioControl;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationDetailList.MessageDetailActivity;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.billing.ProPlusAiUtil;
import com.norvibex.lanvodex.stubserver.StubServer;
import com.norvibex.lanvodex.transcription.TranscribeTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A Pro+AI user records voice messages with the chat's talk button; the transcription of each shows the words heard in it. */
public class SpokenTranscriptionTest extends AudioJobs {
    @Test
    public void twoSpokenMessagesTranscribeToTheirOwnWords() throws Exception {
        twoAccounts();
        StubServer.setProPlusAi(myId, true);
        Backend.waitFor(ProPlusAiUtil::isProPlusAiUser, 20_000);
        ConversationDetail chat = openChat(peerStartsChat());

        // The first press asks for the microphone, and the user allows it.
        View talk = chat.findViewById(R.id.ttb_talkButton);
        touch(talk, MotionEvent.ACTION_DOWN);
        touch(talk, MotionEvent.ACTION_UP);
        ShadowActivity.PermissionsRequest ask = shadowOf(chat).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, ask.requestedPermissions);
        shadowOf((Application) app).grantPermissions(ask.requestedPermissions);
        chat.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // A recording without speech first (the microphone hears a tone), then two spoken phrases.
        List<String> sent = new ArrayList<>();
        String noSpeech = "No speech was recognised in this voice message.";
        // The failure shows as the server's text or, when its update reaches the open screen first, as the app's own.
        String failed = chat.getString(R.string.transcription_failed), tone = transcription(chat, record(chat, 1500, sent));
        assertTrue(tone, tone.equals(noSpeech) || tone.equals(failed));
        String first = transcription(chat, record(chat, micSays("hello can you call me tomorrow morning") + 800, sent));
        String second = transcription(chat, record(chat, micSays("see you at the station") + 800, sent));
        assertTrue("words came back: " + first + " / " + second, !first.equals(noSpeech) && !second.equals(noSpeech)
                && !first.equals(failed) && !second.equals(failed));
        assertNotEquals(first, second);
    }

    /** The user holds the talk button for holdMs; returns the voice message once the peer has its end. */
    private String record(ConversationDetail chat, long holdMs, List<String> sent) throws Exception {
        holdTalk(chat, holdMs);
        for (int i = 0; i < 100; i++) {
            for (String line : timeline(peerKey).split("\n")) {
                JSONObject args = line.trim().startsWith("{") ? new JSONObject(line).optJSONObject("args") : null;
                if (args == null || !"audio_update".equals(args.optString("content_type"))) continue;
                String id = args.getJSONArray("refers_to").getString(0);
                if (!sent.contains(id)) {
                    sent.add(id);
                    return id;
                }
            }
            idle(100);
        }
        throw new AssertionError("the peer got no new voice message");
    }

    /** Taps the message on the chat screen, then Transcribe in its details; returns the transcription shown. */
    private String transcription(ConversationDetail chat, String messageId) throws Exception {
        ListView list = TranscribeTest.find(chat.getWindow().getDecorView(), ListView.class);
        View play = null;
        for (int i = 0; i < 100 && (play = playButton(list, messageId)) == null; i++) {
            // The user scrolls down to the newest message.
            list.setSelection(list.getCount() - 1);
            idle(100);
        }
        assertTrue("the message shows in the chat", play != null);
        TranscribeTest.cellAround(play, list).performClick();
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(messageId, next.getStringExtra("message_id"));
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, next).setup().get();
        idle(500);
        TranscribeTest.findVisible(detail.getWindow().getDecorView(), R.id.vdm_transcribe_layout).performClick();
        String[] shown = {""};
        Backend.waitFor(() -> {
            TranscribeTest.idle(1);
            View t = TranscribeTest.findVisible(detail.getWindow().getDecorView(), R.id.transcribed_text_id);
            shown[0] = t == null ? "" : ((TextView) t).getText().toString();
            return !shown[0].isEmpty() && !shown[0].equals(detail.getString(R.string.transcription_initiated));
        }, 60_000);
        return shown[0];
    }
}
