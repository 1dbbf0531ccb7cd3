package com.norvibex.lanvodex.contacts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvibex.lanvodex.Network.Backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Accounts for the contacts/profile tests, over {@link Backend}: named sign-ups, the app signed in as one of them. */
public final class ContactsTestAccounts {
    public final Backend b;

    public ContactsTestAccounts() throws Exception {
        Backend.http2On();
        b = new Backend();
    }

    /** Test end: the app's session stops (so it does not reconnect into the next test) and the stand-in stops. */
    public static void stop() {
        com.norvibex.lanvodex.Network.SessionManager.getInstance().stopSession(false);
        com.norvibex.lanvodex.stubserver.StubServer.stop();
    }

    /** A new account with this name on the stand-in; returns its user id. */
    public String signup(String email, String first, String last) throws Exception {
        JSONObject r = b.call("2/cs/signup", null, new JSONObject().put("email", email).put("clienthash", "pw-" + email)
                .put("first", first).put("last", last).toString());
        return r.getJSONObject("args").getString("user_id");
    }

    public void signInApp(String email) throws Exception {
        b.signIn(email, "pw-" + email);
    }

    /** Session key of another account, signed in as another device would. */
    public String rawSession(String email) throws Exception {
        return b.join(email, "pw-" + email);
    }

    public JSONObject post(String endpoint, String session, JSONObject body) throws Exception {
        return b.call(endpoint, session, body.toString());
    }

    public static void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        Backend.waitFor(() -> System.currentTimeMillis() > end, ms + 1000);
    }

    /** Waits until the screen shows this text; on time-out, fails with what it shows. */
    public static void waitForText(View root, String text, long ms) throws Exception {
        try {
            Backend.waitFor(() -> texts(root).contains(text), ms);
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collectText(view, out);
        return out;
    }

    static void collectText(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
        }
    }
}
