package com.norvibex.lanvodex.AudioControl;

import android.widget.EditText;
import com.norvibex.lanvodex.MessagingUtilities.QuickMessagingActivity;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import org.json.JSONObject;
import org.junit.Test;
import static org.junit.Assert.assertTrue;

/** The widget's text button opens the quick messaging screen; what the user types there goes to the widget's chat. */
public class QuickMessagingTest extends AudioJobs {
    @Test
    public void widgetTextButtonSendsToItsChat() throws Exception {
        twoAccounts();
        String thread = peerStartsChat();
        QuickMessagingActivity screen = widgetOpensQuickMessaging(thread, R.id.vw_textbutton);

        // The user types a message and sends it; the screen closes and the peer has it in the chat.
        ((EditText) screen.findViewById(R.id.cdl_textField)).setText("On my way");
        screen.findViewById(R.id.cdl_sendButton).performClick();
        idle(100);
        assertTrue("the screen closes", screen.isFinishing());
        Backend.waitFor(() -> count(() -> textFromMe(thread, "On my way")) == 1, 20_000);
    }

    /** The text messages of mine with this body in the thread, as the peer has them. */
    int textFromMe(String thread, String body) throws Exception {
        int n = 0;
        for (String line : timeline(peerKey).split("\n")) {
            JSONObject args = line.trim().startsWith("{") ? new JSONObject(line).optJSONObject("args") : null;
            if (args != null && "text".equals(args.optString("content_type")) && myId.equals(args.optString("from"))
                    && thread.equals(args.optString("thread_id")) && body.equals(args.optString("body"))) n++;
        }
        return n;
    }
}
