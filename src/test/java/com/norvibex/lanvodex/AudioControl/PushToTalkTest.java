package com.norvibex.lanvodex.AudioControl;

import android.Manifest;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.R;
import org.json.JSONObject;
import org.junit.Test;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Holding the chat's talk button records the microphone, streams it live, and the peer gets it with its duration. */
public class PushToTalkTest extends AudioJobs {
    @Test
    public void recordAndSendPushToTalk() throws Exception {
        twoAccounts();
        shadowOf((Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        String thread = peerStartsChat();
        ConversationDetail chat = openChat(thread);
        View talk = chat.findViewById(R.id.ttb_talkButton);

        touch(talk, MotionEvent.ACTION_DOWN);
        runStartedServices();
        for (int i = 0; i < 30; i++) idle(50);
        touch(talk, MotionEvent.ACTION_UP);
        runStartedServices();
        for (int i = 0; i < 20; i++) idle(50);
        long afterRelease = micBytes.get();
        assertTrue("the held talk button records from the microphone: " + afterRelease, afterRelease > RATE);
        idle(500);
        assertTrue("releasing the talk button ends the recording", micBytes.get() - afterRelease < RATE / 4);

        long recordedMs = afterRelease * 1000 / (RATE * 2);
        String timeline = "";
        for (int i = 0; i < 100 && !timeline.contains("audio_duration_ms"); i++) {
            idle(100);
            timeline = timeline(peerKey);
        }
        String audioId = null;
        long duration = -1;
        for (String line : timeline.split("\n")) {
            JSONObject args = line.trim().startsWith("{") ? new JSONObject(line).optJSONObject("args") : null;
            if (args == null || !myId.equals(args.optString("from"))) continue;
            if ("audio".equals(args.optString("content_type"))) audioId = args.getString("message_id");
            if ("audio_update".equals(args.optString("content_type")) && args.getJSONArray("refers_to").getString(0).equals(audioId))
                duration = args.getLong("audio_duration_ms");
        }
        assertTrue("the peer has my audio message: " + timeline, audioId != null);
        assertTrue("its duration " + duration + " ms matches the recording's " + recordedMs + " ms",
                Math.abs(duration - recordedMs) < 500);
    }

    /** A hold that the system cancels instead of lifting ends the recording as a release does. */
    @Test
    public void cancelledHoldEndsTheRecording() throws Exception {
        twoAccounts();
        shadowOf((Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        View talk = openChat(peerStartsChat()).findViewById(R.id.ttb_talkButton);
        touch(talk, MotionEvent.ACTION_DOWN);
        runStartedServices();
        for (int i = 0; i < 30; i++) idle(50);
        touch(talk, MotionEvent.ACTION_CANCEL);
        runStartedServices();
        for (int i = 0; i < 20; i++) idle(50);
        long afterCancel = micBytes.get();
        assertTrue("the held talk button records: " + afterCancel, afterCancel > RATE);
        idle(500);
        assertTrue("a cancelled hold ends the recording", micBytes.get() - afterCancel < RATE / 4);
    }
}
