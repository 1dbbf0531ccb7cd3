package com.norvibex.lanvodex.bulksummarize;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationDetailList.MessageDetailActivity;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.StartHelp;
import com.norvibex.lanvodex.billing.ProPlusAiUtil;
import com.norvibex.lanvodex.billing.PurchaseProAiActivity;
import com.norvibex.lanvodex.stubserver.StubServer;
import com.norvibex.lanvodex.summarization.MessageSummarizationStatusMgr;
import com.norvibex.lanvodex.transcription.TranscribeTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.norvibex.lanvodex.transcription.TranscribeTest.findVisible;
import static com.norvibex.lanvodex.transcription.TranscribeTest.idle;
import static com.norvibex.lanvodex.transcription.TranscribeTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ann (the app) has Bob's voice message and a whole chat summarized. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h2000dp")
public class SummarizeTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void summarizeMessageAndWholeChat() throws Exception {
        Backend b = Backend.annAndBobInAChat();
        String ann = b.ann, bob = b.bob;
        String t1 = b.postText(bob, "thread-ab", "The train leaves at nine. Bring the tickets.");
        String t2 = b.postText(bob, "thread-ab", "I booked the hotel near the station.");
        String audio = TranscribeTest.postAudio(b, bob, "thread-ab", 3000);
        Backend.waitFor(() -> stored(t1) && stored(t2) && stored(audio), 20_000);

        ConversationDetail chat = Robolectric.buildActivity(ConversationDetail.class,
                new Intent(b.app, ConversationDetail.class).putExtra("thread_id", "thread-ab")).setup().get();
        idle(20);

        // Unpaid: the chat menu's AI summary leads to the purchase screen and asks nothing of the server.
        shadowOf(chat).clickMenuItem(R.id.bulk_ai_summary);
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(PurchaseProAiActivity.class.getName(), next.getComponent().getClassName());

        StubServer.setProPlusAi(ann, true);
        Backend.waitFor(ProPlusAiUtil::isProPlusAiUser, 20_000);

        // A message: the voice message's details, AI summary.
        // The chat redraws its rows for the upgrade.
        try {
            Backend.waitFor(() -> {
                idle(1);
                try {
                    return TranscribeTest.rowWith(chat.getWindow().getDecorView(), R.id.cdl_transcribe_button) != null;
                } catch (AssertionError e) {
                    return false;
                }
            }, 10_000);
        } catch (AssertionError e) {
            android.widget.ListView lv = TranscribeTest.find(chat.getWindow().getDecorView(), android.widget.ListView.class);
            throw new AssertionError("chat screen: list " + lv.getWidth() + "x" + lv.getHeight() + " count=" + lv.getCount() + " finishing=" + chat.isFinishing() + " " + TranscribeTest.dump(chat.getWindow().getDecorView()));
        }
        TranscribeTest.rowWith(chat.getWindow().getDecorView(), R.id.cdl_transcribe_button).performClick();
        next = shadowOf(chat).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), next.getComponent().getClassName());
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, next).setup().get();
        idle(10);
        View summarize = findVisible(detail.getWindow().getDecorView(), R.id.vdm_ai_summary_icon);
        assertNotNull("the voice message's details offer no AI summary", summarize);
        summarize.performClick();
        String expected = "• bob Tester: Voice message from bob Tester, 3.0 seconds long.";
        Backend.waitFor(() -> {
            idle(1);
            View t = findVisible(detail.getWindow().getDecorView(), R.id.summarize_text_id);
            return t != null && expected.equals(((TextView) t).getText().toString());
        }, 20_000);
        assertEquals(1, b.server.requests("message/summarize/1"));
        detail.finish();

        // The whole chat: the menu's AI summary, last hour (the preselected choice), Summarize.
        shadowOf(chat).clickMenuItem(R.id.bulk_ai_summary);
        idle(2);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no summary dialog", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> {
            idle(1);
            View t = findVisible(chat.getWindow().getDecorView(), R.id.chat_summary_text);
            return t != null && ((TextView) t).getText().toString().startsWith("3 messages from 1 person");
        }, 20_000);
        TextView summary = (TextView) findVisible(chat.getWindow().getDecorView(), R.id.chat_summary_text);
        assertTrue(summary.getText().toString(), summary.getText().toString().contains("The train leaves at nine."));
        assertEquals(1, b.server.requests("chat/summarize/1"));
    }

    /** A message summary asked for a moment ago is still in flight, not timed out. */
    @Test
    public void summaryJustAskedForHasNotTimedOut() throws Exception {
        StartHelp.start();
        MessageSummarizationStatusMgr statusMgr = MessageSummarizationStatusMgr.Companion.getInstance();
        statusMgr.addOrUpdateStatus("thread-ab", "message-in-flight", MessageSummarizationStatusMgr.status_initiated);
        Thread.sleep(200);
        assertFalse(statusMgr.hasRequestTimedOut("message-in-flight"));
    }
}
