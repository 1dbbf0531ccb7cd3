package com.norvibex.lanvodex.Network;

import android.os.Looper;

import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test setup: the backend stand-in, the app pointed at it and signed in with stored credentials, and a second
 * account ("peer") that talks to the stand-in over plain HTTPS the way another device would.
 */
public final class Backend {
    public final StubServer server;
    public final LanvodexApplication app;
    /** Set by {@link #annAndBobInAChat()}: Ann's user id and Bob's session key. */
    public String ann, bob;

    public Backend() throws Exception {
        server = StubServer.start();
        app = (LanvodexApplication) RuntimeEnvironment.getApplication();
        onWifi(app);
        app.handleOnCreate();
        waitForStartUp(app);
        if (Boolean.getBoolean("tnet.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            java.lang.reflect.Field f = com.norvibex.lanvodex.Utils.RVLog.class.getDeclaredField("isDebugBuild");
            f.setAccessible(true);
            f.set(null, true);
        }
        app.getPreferences().write("lanvodex_host_name", "127.0.0.1");
        app.getPreferences().write("lanvodex_port", String.valueOf(server.port()));
        // The start-up may have read the host setting before it was written: have the session re-read it.
        SessionManager sm = SessionManager.getInstance();
        waitFor(() -> sm.getHostname() != null, 10_000);
        sm.resetCredentials();
    }

    /**
     * The usual chat set-up: the app signed in as Ann over its HTTP/2 transport, and Bob (the peer) in the chat
     * "thread-ab" that he started with her.
     */
    public static Backend annAndBobInAChat() throws Exception {
        http2On();
        Backend b = new Backend();
        b.ann = b.signup("ann@example.com", "secret-a");
        b.signup("bob@example.com", "secret-b");
        b.signIn("ann@example.com", "secret-a");
        b.bob = b.join("bob@example.com", "secret-b");
        b.startThread(b.bob, "thread-ab", b.ann);
        return b;
    }

    /** A 64x48 JPEG of one colour in the app's cache, as a photo to send. */
    public java.io.File photo(int color) throws java.io.IOException {
        java.io.File photo = new java.io.File(app.getCacheDir(), "photo.jpg");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    /** The device is on Wi-Fi (Robolectric's default network has no type name, which the app's join log reads). */
    public static void onWifi(LanvodexApplication app) {
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, true);
        org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    /**
     * Lets WorkManager run the app's workers: the app runs in its main process, named after the package as on a
     * device (Robolectric leaves the application's process name unset, and WorkManager runs work only in the main
     * process). Call before {@link #Backend()} starts the app.
     */
    public static void mainProcess() {
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = RuntimeEnvironment.getApplication().getPackageName();
    }

    /** The Wi-Fi reaches the internet (validated), which WorkManager's network constraint asks for. */
    public void internetValidated() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Turns on the app's own HTTP/2 transport flag (Remote Config "http2_transport_enabled"): the default SPDY
     * path expects server pushes that the stand-in (HTTP/1.1 over TLS) cannot deliver.
     */
    public static void http2On() throws Exception {
        Object rc = com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager.INSTANCE;
        for (java.lang.reflect.Method m : rc.getClass().getDeclaredMethods()) {
            if (m.getName().startsWith("setHttp2TransportConfigForTest")) m.invoke(rc, true);
        }
    }

    /**
     * The start-up runs on a background thread: tests let it finish before they write the host setting, so that it
     * doesn't read the setting midway.
     */
    public static void waitForStartUp(LanvodexApplication app) throws Exception {
        java.lang.reflect.Field done = LanvodexApplication.class.getDeclaredField("onCreateCompleted");
        done.setAccessible(true);
        waitFor(() -> {
            try {
                return Boolean.TRUE.equals(done.get(app));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }, 30_000);
    }

    /** Stores the credentials the way a successful log-in leaves them. */
    public void storeCredentials(String email, String secret) {
        app.getPreferences().write("login_method", "email");
        app.getPreferences().write("user_email", email);
        app.getPreferences().write("user_password", secret);
        app.getPreferences().writeBoolean("successfull_login", true);
    }

    /** Signs the app in with stored credentials and waits until the session is online. */
    public SessionManager signIn(String email, String secret) throws Exception {
        storeCredentials(email, secret);
        SessionManager sm = SessionManager.getInstance();
        sm.requestStartSession();
        waitFor(sm::isSessionOnline, 20_000);
        return sm;
    }

    public String signup(String email, String secret) throws Exception {
        JSONObject r = call("2/cs/signup", null, new JSONObject().put("email", email).put("clienthash", secret)
                .put("first", email.substring(0, email.indexOf('@'))).put("last", "Tester").toString());
        return r.getJSONObject("args").getString("user_id");
    }

    /** Joins as the peer and returns its session key (the join stream is left after its first reply). */
    public String join(String email, String secret) throws Exception {
        JSONObject r = call("2/join_lanvodex", null, new JSONObject().put("credential_flavor", "lanvodex")
                .put("user_identifier", email).put("response", secret).put("uuid", UUID.randomUUID().toString()).toString());
        return r.getString("Rv_session_key");
    }

    public void startThread(String key, String threadId, String... recipients) throws Exception {
        call("2/cs/start_thread", key, new JSONObject().put("thread_id", threadId)
                .put("recipients", new org.json.JSONArray(recipients)).toString());
    }

    public String postText(String key, String threadId, String text) throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject header = new JSONObject().put("content_type", "text").put("message_id", id)
                .put("thread_id", threadId).put("body", text);
        call("2/cs/post_message", key, header + "\n");
        return id;
    }

    /** Posts a message with a body (a picture, a video, audio): the JSON header line, then the body's bytes. */
    public String postWithBody(String key, String threadId, String contentType, byte[] body) throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject header = new JSONObject().put("content_type", contentType).put("message_id", id).put("thread_id", threadId);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write((header + "\n").getBytes(StandardCharsets.UTF_8));
        all.write(body);
        URL url = new URL("https://127.0.0.1:" + server.port() + "/2/cs/post_message?Rv_session_key=" + key);
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(all.toByteArray());
        }
        if (c.getResponseCode() >= 400) throw new AssertionError("post_message -> " + c.getResponseCode());
        c.getInputStream().readAllBytes();
        c.disconnect();
        return id;
    }

    /** Everything waiting in the account's updates stream (read once, not acknowledged). */
    public String pendingUpdates(String key) throws Exception {
        URL url = new URL("https://127.0.0.1:" + server.port() + "/2/updates?since_id=0&Rv_session_key=" + key);
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /** One request to the stand-in; reads the first JSON object of the reply. */
    public JSONObject call(String endpoint, String key, String body) throws Exception {
        URL url = new URL("https://127.0.0.1:" + server.port() + "/" + endpoint + (key == null ? "" : "?Rv_session_key=" + key));
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int depth = 0, ch;
        while ((ch = in.read()) != -1) {
            b.write(ch);
            if (ch == '{') depth++;
            if (ch == '}' && --depth == 0) break;
        }
        c.disconnect();
        return new JSONObject(b.toString("UTF-8"));
    }

    public static void waitFor(BooleanSupplier done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
