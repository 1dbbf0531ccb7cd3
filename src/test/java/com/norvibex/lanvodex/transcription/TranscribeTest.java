package com.norvibex.lanvodex.transcription;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationDetailList.MessageDetailActivity;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.billing.ProPlusAiUtil;
import com.norvibex.lanvodex.billing.PurchaseProAiActivity;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ann (the app) asks for the transcription of Bob's voice message from the chat screen. */
@RunWith(RobolectricTestRunner.class)
public class TranscribeTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void transcribeAudio_unpaidOpensPurchase_paidWithoutSpeechFails() throws Exception {
        Backend b = Backend.annAndBobInAChat();
        String ann = b.ann, bob = b.bob;
        String audio = postAudio(b, bob, "thread-ab", 4200);
        Backend.waitFor(() -> stored(audio), 20_000);

        ConversationDetail chat = Robolectric.buildActivity(ConversationDetail.class,
                new Intent(b.app, ConversationDetail.class).putExtra("thread_id", "thread-ab")).setup().get();
        idle(20);
        View row = rowWith(chat.getWindow().getDecorView(), R.id.cdl_transcribe_button);

        // Tapping the message opens its details; there, without Pro+AI, Transcribe opens the purchase screen.
        row.performClick();
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(audio, next.getStringExtra("message_id"));
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, next).setup().get();
        idle(10);
        View transcribe = findVisible(detail.getWindow().getDecorView(), R.id.vdm_transcribe_layout);
        assertNotNull("the details of an audio message offer no transcription; finishing=" + detail.isFinishing()
                + " screen=" + dump(detail.getWindow().getDecorView()), transcribe);
        transcribe.performClick();
        next = shadowOf(detail).getNextStartedActivity();
        assertEquals(PurchaseProAiActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, b.server.requests("message/transcribe/3"));

        // Paid (set by the test on the stand-in): the app learns it from the server's upgrade message,
        // and the same button now asks the stand-in. Its recognizer hears no speech in this body, and the
        // failed transcription's reason shows under the message.
        StubServer.setProPlusAi(ann, true);
        Backend.waitFor(ProPlusAiUtil::isProPlusAiUser, 20_000);
        transcribe.performClick();
        String expected = "No speech was recognised in this voice message.";
        Backend.waitFor(() -> {
            idle(1);
            View t = findVisible(detail.getWindow().getDecorView(), R.id.transcribed_text_id);
            return t != null && expected.equals(((TextView) t).getText().toString());
        }, 20_000);
        assertEquals(1, b.server.requests("message/transcribe/3"));
    }

    /** The message cell (the tappable part of a chat row) that holds a view with the id, shown or not. */
    public static View rowWith(View root, int id) {
        android.widget.ListView list = find(root, android.widget.ListView.class);
        assertNotNull("the chat shows no message list", list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View inner = list.getChildAt(i).findViewById(id);
            if (inner != null) return cellAround(inner, list);
        }
        throw new AssertionError("no row of the chat holds view " + id + " among " + list.getChildCount());
    }

    /** The outermost view between the inner one and the list that carries a message cell's tap. */
    public static View cellAround(View inner, View list) {
        View cell = null;
        for (View v = inner; v != null && v != list; v = (View) v.getParent()) {
            if (v.getTag(R.id.cdl_mainRelativeLayout) != null && v.hasOnClickListeners()) cell = v;
        }
        assertNotNull("the message has no tappable cell", cell);
        return cell;
    }

    public static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) return f;
            }
        }
        return null;
    }

    public static String postAudio(Backend b, String key, String threadId, int durationMs) throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject header = new JSONObject().put("content_type", "audio").put("message_id", id)
                .put("thread_id", threadId).put("duration_ms", durationMs).put("codec", "opus");
        b.call("2/cs/post_message", key, header + "\n" + "0123456789abcdef");
        return id;
    }

    /** The screen's views (class, id name, visibility), for failure messages. */
    public static String dump(View v) {
        StringBuilder b = new StringBuilder();
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        b.append(v.getClass().getSimpleName()).append(':').append(id).append(v.getVisibility() == View.VISIBLE ? "" : "(hidden)");
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            b.append('[');
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(dump(((ViewGroup) v).getChildAt(i))).append(' ');
            b.append(']');
        }
        return b.toString();
    }

    public static View findVisible(View v, int id) {
        if (v.getId() == id && v.getVisibility() == View.VISIBLE) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findVisible(g.getChildAt(i), id);
                if (f != null) return f;
            }
        }
        return null;
    }

    public static void idle(int times) {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static boolean stored(String messageId) {
        try (Cursor c = RVDB.getInstance().query("SELECT message_id FROM messages WHERE message_id = ?", new String[] {messageId})) {
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }
}
