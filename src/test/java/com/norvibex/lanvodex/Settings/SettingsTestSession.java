package com.norvibex.lanvodex.Settings;

import android.os.Looper;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import static org.robolectric.Shadows.shadowOf;

/** Test set-up for this package: starts the stand-in, points the app at it, signs a fresh account in. */
public final class SettingsTestSession {
    final StubServer server;
    public final LanvodexApplication app;
    final String email;

    private SettingsTestSession(StubServer server, LanvodexApplication app, String email) {
        this.server = server;
        this.app = app;
        this.email = email;
    }

    static LanvodexApplication startApp(StubServer server) throws Exception {
        LanvodexApplication app = (LanvodexApplication) RuntimeEnvironment.getApplication();
        // As at process start: the Facebook SDK's provider (the logout also logs out of Facebook).
        com.norvibex.lanvodex.StartHelp.createProviders(app);
        app.handleOnCreate();
        for (int i = 0; i < 400 && app.getPreferences() == null; i++) Thread.sleep(25);
        app.getPreferences().write("lanvodex_host_name", "127.0.0.1");
        app.getPreferences().write("lanvodex_port", String.valueOf(server.port()));
        return app;
    }

    /** Signs up on the stand-in (as LanvodexSignup's request does) and starts the app's session with it. */
    public static SettingsTestSession signIn() throws Exception {
        StubServer server = StubServer.start();
        LanvodexApplication app = startApp(server);
        String email = "settings-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        String secret = "digest-" + UUID.randomUUID();
        post(server, "2/cs/signup", new JSONObject().put("email", email).put("clienthash", secret)
                .put("first", "Set").put("last", "Tings"));
        app.getPreferences().write("login_method", "email");
        app.getPreferences().write("user_email", email);
        app.getPreferences().write("user_password", secret);
        app.getPreferences().writeBoolean("successfull_login", true);
        SessionManager.getInstance().requestStartSession();
        return new SettingsTestSession(server, app, email);
    }

    static String post(StubServer server, String path, JSONObject body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.port() + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        String text = new String((code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        if (code != 200) throw new AssertionError(path + " -> " + code + " " + text);
        return text;
    }

    public interface Check { boolean ok() throws Exception; }

    /** Runs the main looper and waits until the check holds. */
    public static void waitFor(Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static void idle(int times) throws Exception {
        for (int i = 0; i < times; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
    }
}
