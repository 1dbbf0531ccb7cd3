package com.norvibex.lanvodex.AudioControl;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.System.PhoneCallListenerInterface;
import com.norvibex.lanvodex.System.PhoneCallListenerUtil;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A phone call ringing while the peer's message plays from its notification stops the playback. */
public class IncomingPhoneCallTest extends AudioJobs {
    @Test
    public void ringingCallStopsPlaybackFromTheNotification() throws Exception {
        twoAccounts();
        shadowOf((Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        // A call listener subscribed through the helper and unregistered by its name stops listening.
        PhoneCallListenerUtil.Companion.listenForIncomingCallSignals(app, "probe", (key, on) -> null, e -> null);
        LifecycleOwner calls = (LifecycleOwner) PhoneCallListenerUtil.Companion.getPhoneListenerImpl(app);
        Backend.waitFor(() -> calls.getLifecycle().getCurrentState() == Lifecycle.State.STARTED, 5_000);
        ((PhoneCallListenerInterface) calls).unRegisterListenerForIncomingCall("probe");
        Job listening = JobKt.getJob(PhoneCallListenerUtil.Companion.getPhoneCallListenerScope().getCoroutineContext());
        Backend.waitFor(() -> !listening.getChildren().iterator().hasNext(), 5_000);
        String thread = peerStartsChat();
        Backend.waitFor(() -> conversationStored(thread), 20_000);
        ActivityController<ConversationDetail> chat = Robolectric.buildActivity(ConversationDetail.class,
                new Intent(app, ConversationDetail.class).putExtra("thread_id", thread)).setup();
        long[] recordedMs = {0};
        byte[] tone = recordTone(chat.get(), recordedMs);
        chat.pause().stop();

        String theirs = peerPostsAudio(thread, tone, recordedMs[0]);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Action[] play = {null};
        Backend.waitFor(() -> (play[0] = playAction(nm)) != null, 20_000);

        Speaker speaker = new Speaker();
        speaker.realTime = true;
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            play[0].actionIntent.send();
            for (int i = 0; i < 200 && speaker.size() == 0; i++) {
                runStartedServices();
                idle(50);
            }
            assertTrue("the notification's play starts the message", speaker.size() > 0);
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
            speaker.waitUntilQuiet();
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
        assertTrue("the call stopped the " + recordedMs[0] + " ms message after " + speaker.ms() + " ms",
                speaker.ms() < recordedMs[0] - 500);
    }

    static Notification.Action playAction(NotificationManager nm) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.actions == null) continue;
            for (Notification.Action a : n.actions) {
                if (String.valueOf(shadowOf(a.actionIntent).getSavedIntent().getAction()).endsWith("ACTION_PLAY_FROM_NOTIFICATION_DRAWER")) return a;
            }
        }
        return null;
    }
}
