package com.norvibex.lanvodex.translate;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationDetailList.MessageDetailActivity;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.TranslateLanguageSelectionActivity;
import com.norvibex.lanvodex.billing.ProPlusAiUtil;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import kotlin.jvm.functions.Function0;

import static com.norvibex.lanvodex.transcription.TranscribeTest.findVisible;
import static com.norvibex.lanvodex.transcription.TranscribeTest.idle;
import static com.norvibex.lanvodex.transcription.TranscribeTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Ann (the app, Pro+AI) picks Spanish in the language screen and translates Bob's text message. */
@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void translateMessageIntoPickedLanguage() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String ann = b.signup("ann@example.com", "secret-a");
        b.signup("bob@example.com", "secret-b");
        b.signIn("ann@example.com", "secret-a");
        StubServer.setProPlusAi(ann, true);
        String bob = b.join("bob@example.com", "secret-b");
        b.startThread(bob, "thread-ab", ann);
        String text = "Hello my friend, good morning";
        String id = b.postText(bob, "thread-ab", text);
        Backend.waitFor(() -> stored(id) && ProPlusAiUtil.isProPlusAiUser(), 20_000);

        TranslateLanguageSelectionActivity pick = Robolectric.buildActivity(TranslateLanguageSelectionActivity.class).setup().get();
        idle(10);
        click(pick, "Spanish");
        idle(5);
        pick.finish();

        ConversationDetail chat = Robolectric.buildActivity(ConversationDetail.class,
                new Intent(b.app, ConversationDetail.class).putExtra("thread_id", "thread-ab")).setup().get();
        idle(20);
        rowShowing(chat.getWindow().getDecorView(), text).performClick();
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), next.getComponent().getClassName());
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, next).setup().get();
        idle(10);
        View translate = findVisible(detail.getWindow().getDecorView(), R.id.vdm_translate_icon);
        assertNotNull("the message details offer no translation", translate);
        translate.performClick();
        String expected = "Hola mi amigo, bueno mañana";
        Backend.waitFor(() -> {
            idle(1);
            View t = findVisible(detail.getWindow().getDecorView(), R.id.translated_text_id);
            return t != null && expected.equals(((TextView) t).getText().toString());
        }, 20_000);
        assertEquals(1, b.server.requests("message/translate/1"));
    }

    /** The chat's list row that shows the text. */
    static View rowShowing(View root, String text) {
        android.widget.ListView list = com.norvibex.lanvodex.transcription.TranscribeTest.find(root, android.widget.ListView.class);
        assertNotNull("the chat shows no message list", list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View shown = showing(list.getChildAt(i), text);
            if (shown != null) return com.norvibex.lanvodex.transcription.TranscribeTest.cellAround(shown, list);
        }
        throw new AssertionError("no row of the chat shows " + text);
    }

    private static View showing(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = showing(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Clicks the Compose node that shows the text, as a tap would. */
    @SuppressWarnings("unchecked")
    static void click(android.app.Activity activity, String label) {
        SemanticsNode node = nodeWith(composeRoot(activity.getWindow().getDecorView()).getSemanticsOwner().getRootSemanticsNode(), label);
        assertNotNull("nothing on screen shows " + label, node);
        AccessibilityAction<Function0<Boolean>> click = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsActions.INSTANCE.getOnClick());
        assertNotNull(label + " can't be tapped", click);
        click.getAction().invoke();
    }

    private static ViewRootForTest composeRoot(View v) {
        if (v instanceof ViewRootForTest) return (ViewRootForTest) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ViewRootForTest r = composeRoot(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    private static SemanticsNode nodeWith(SemanticsNode node, String label) {
        List<AnnotatedString> text = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getText());
        if (text != null) for (AnnotatedString t : text) if (label.equals(t.getText())) return node;
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode f = nodeWith(child, label);
            if (f != null) return f;
        }
        return null;
    }
}
