package com.norvibex.lanvodex.MessagingUtilities;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationDetailList.RevoxSelection;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.StartHelp;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ann (Pro) has chats with Bob and Carol. From the chat list she marks all read; in Bob's chat she stars his message
 * (it lands in the starred chat, which the drawer opens) and unstars it, forwards it to Carol, and recalls a text of
 * her own; the drawer opens her notes. HTTP/2 transport on.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageOperationsTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void markReadStarUnstarForwardRecallAndDrawerChats() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String ann = b.signup("ann@example.com", "secret-a");
        b.signup("bob@example.com", "secret-b");
        String carol = b.signup("carol@example.com", "secret-c");
        b.signIn("ann@example.com", "secret-a");
        StubServer.setProPlusAi(ann, true);
        String bob = b.join("bob@example.com", "secret-b");
        String carolKey = b.join("carol@example.com", "secret-c");
        b.startThread(bob, "thread-ab", ann);
        String hello = b.postText(bob, "thread-ab", "hello ann");
        b.startThread(carolKey, "thread-ac", ann);
        b.postText(carolKey, "thread-ac", "hi ann");
        ConversationController cc = ConversationController.getInstance();
        Backend.waitFor(() -> unread("thread-ac") == 1
                && unread("thread-ab") == 1 && b.app.getFeatureManager().isRecallMessageAvailable(), 20_000);

        // Mark read from the chat list's menu: the counts clear and Bob gets a read receipt.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.mark_all));
        Backend.waitFor(() -> unread("thread-ab") == 0 && unread("thread-ac") == 0, 10_000);
        Backend.waitFor(() -> updates(b, bob).contains("\"read_receipt\""), 10_000);

        ConversationDetail chat = Robolectric.buildActivity(ConversationDetail.class,
                new Intent(b.app, ConversationDetail.class).putExtra("thread_id", "thread-ab")).setup().get();

        // Star: the copy arrives in the starred chat, which the drawer opens.
        act(chat, hello, MessageOperationsUIHelper.STAR_A_MESSAGE);
        String starred = Utils.getStarredChatThreadId();
        Backend.waitFor(() -> bodiesIn(starred).equals(Collections.singletonList("hello ann")), 10_000);
        assertEquals(starred, drawer(main, R.id.menu_starred));

        // Unstar: the copy leaves the starred chat.
        act(chat, hello, MessageOperationsUIHelper.UNSTAR_A_MESSAGE);
        Backend.waitFor(() -> bodiesIn(starred).isEmpty(), 10_000);

        // Forward to Carol, picked from the forward screen's chat list.
        act(chat, hello, MessageOperationsUIHelper.REVOX_MESSAGE);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        RevoxSelection selection = Robolectric.buildActivity(RevoxSelection.class, pick).setup().get();
        clickRowWithPreview(selection, "hi ann");
        shadowOf(chat).receiveResult(pick, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        Backend.waitFor(() -> SendTextTest.textsFrom(updates(b, carolKey), ann).contains("hello ann"), 10_000);

        // Recall a text of her own: Bob is told.
        SendTextTest.textBox(chat).setText("oops");
        chat.findViewById(R.id.cdl_sendButton).performClick();
        Backend.waitFor(() -> SendTextTest.textsFrom(updates(b, bob), ann).contains("oops"), 10_000);
        String oops = idOf(updates(b, bob), "oops");
        act(chat, oops, MessageOperationsUIHelper.RECALL_MESSAGE);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> updates(b, bob).contains("\"recall_messages\"") && updates(b, bob).contains(oops), 10_000);

        // Notes to self from the drawer.
        assertEquals(Utils.getNoteToSelfThreadId(), drawer(main, R.id.menu_notes));
        assertTrue(cc.getConversationWithThreadId(Utils.getNoteToSelfThreadId()).isNoteToSelf());
    }

    /** Chooses the message operation from the message's long-press menu. */
    static void act(ConversationDetail chat, String messageId, int operation) {
        ConversationController.getInstance().getConversationWithThreadId(chat.getThreadId()).setSelectedMessageId(messageId);
        chat.onContextItemSelected(new RoboMenuItem(operation));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the drawer, taps the item, closes the drawer; returns the chat the app opened. */
    private static String drawer(MainActivity main, int item) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationDetail.class.getName(), opened.getComponent().getClassName());
        return opened.getStringExtra("thread_id");
    }

    private static void clickRowWithPreview(RevoxSelection selection, String preview) throws Exception {
        RecyclerView list = selection.findViewById(R.id.conversation_list);
        Backend.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 2000);
            return list.getChildCount() > 0;
        }, 5_000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (preview.contentEquals(((TextView) row.findViewById(R.id.clc_preview)).getText())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no chat with preview " + preview);
    }

    static java.util.List<String> bodiesIn(String threadId) {
        java.util.List<String> out = new java.util.ArrayList<>();
        try (Cursor c = RVDB.getInstance().query("SELECT body FROM messages WHERE thread_id = ?", new String[] {threadId})) {
            while (c != null && c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    static String updates(Backend b, String key) {
        try {
            return b.pendingUpdates(key);
        } catch (Exception e) {
            return "";
        }
    }

    static String idOf(String updates, String body) throws Exception {
        org.json.JSONTokener t = new org.json.JSONTokener(updates);
        while (t.nextClean() != 0) {
            t.back();
            org.json.JSONObject args = ((org.json.JSONObject) t.nextValue()).optJSONObject("args");
            if (args != null && body.equals(args.optString("body"))) return args.getString("message_id");
        }
        throw new AssertionError("no message " + body);
    }

    private static int unread(String threadId) {
        com.norvibex.lanvodex.ConversationList.Conversation c = ConversationController.getInstance().getConversationWithThreadId(threadId);
        return c == null ? 0 : c.getUnconsumedCount();
    }
}
