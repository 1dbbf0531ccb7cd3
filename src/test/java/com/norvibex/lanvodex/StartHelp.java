package com.norvibex.lanvodex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.login.EmailFieldFragment;
import com.norvibex.lanvodex.login.LanvodexSignup;
import com.norvibex.lanvodex.login.LoginLanding;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test support: starts the app against the backend stand-in and signs in through the app's own screens. */
public final class StartHelp {
    private StartHelp() {}

    /** Runs the app's start-up, starts the stand-in and points the app's host setting at it. */
    public static LanvodexApplication start() throws Exception {
        if (Boolean.getBoolean("start.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            java.lang.reflect.Field f = com.norvibex.lanvodex.Utils.RVLog.class.getDeclaredField("isDebugBuild");
            f.setAccessible(true);
            f.set(null, true);
        }
        // The app's own HTTP/2 transport flag: the default SPDY path expects server pushes that the stand-in can't send.
        Object rc = com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager.INSTANCE;
        for (java.lang.reflect.Method m : rc.getClass().getDeclaredMethods()) {
            if (m.getName().startsWith("setHttp2TransportConfigForTest")) m.invoke(rc, true);
        }
        StubServer server = StubServer.start();
        LanvodexApplication app = (LanvodexApplication) RuntimeEnvironment.getApplication();
        com.norvibex.lanvodex.Network.Backend.onWifi(app);
        createProviders(app);
        // As Splash.onCreate does before anything else.
        com.norvibex.lanvodex.Utils.RecaptchaClient.getInstance().initializeRecaptchaClient(app);
        app.handleOnCreate();
        com.norvibex.lanvodex.Network.Backend.waitForStartUp(app);
        app.getPreferences().write("lanvodex_host_name", "127.0.0.1");
        app.getPreferences().write("lanvodex_port", String.valueOf(server.port()));
        // The start-up may have read the host setting before it was written: have the session re-read it.
        waitFor(() -> SessionManager.getInstance().getHostname() != null, 10000);
        // The session manager outlives a test in this JVM: end a session an earlier test left, as a new process has none.
        SessionManager.getInstance().stopSession(false);
        SessionManager.getInstance().resetCredentials();
        return app;
    }

    /**
     * Android creates the manifest's content providers before the application starts; Robolectric does not
     * (robolectric#8461). The Facebook SDK initialises itself from its provider.
     */
    public static void createProviders(android.content.Context app) {
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                app.getPackageName() + ".FacebookInitProvider");
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** The next activity intent the app started (from any activity or the application), waiting for it. */
    public static Intent nextStarted(long millis) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
        return found[0];
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Signs in with email and password on LoginLanding, as a user types them and taps log in. */
    public static LoginLanding logIn(String email, String password) throws Exception {
        LoginLanding login = launch(LoginLanding.class, new Intent(RuntimeEnvironment.getApplication(), LoginLanding.class));
        emailField(login, R.id.ll_email).setText(email);
        ((EditText) login.findViewById(R.id.ll_password)).setText(password);
        login.findViewById(R.id.ll_login_button).performClick();
        waitFor(() -> SessionManager.getInstance().hasLoginCredentials() && SessionManager.getInstance().getSessionKey() != null, 20000);
        return login;
    }

    /** Creates an account on LanvodexSignup, as a user fills in the form and taps sign up. */
    public static LanvodexSignup signUp(String email, String name, String password) throws Exception {
        LanvodexSignup signup = launch(LanvodexSignup.class, new Intent(RuntimeEnvironment.getApplication(), LanvodexSignup.class));
        emailField(signup, R.id.vs_emailFieldLayout).setText(email);
        ((EditText) signup.findViewById(R.id.vs_name)).setText(name);
        ((EditText) signup.findViewById(R.id.vs_password)).setText(password);
        signup.findViewById(R.id.vs_signup_button).performClick();
        waitFor(() -> SessionManager.getInstance().hasLoginCredentials() && SessionManager.getInstance().getSessionKey() != null, 20000);
        if (Boolean.getBoolean("start.log")) dumpAppLog();
        return signup;
    }

    /** Prints the app's own log files (RVLog writes them under the external cache). */
    public static void dumpAppLog() throws Exception {
        java.io.File root = RuntimeEnvironment.getApplication().getExternalCacheDir().getParentFile();
        java.nio.file.Files.walk(root.toPath()).filter(p -> p.getFileName().toString().startsWith("LogNet")).forEach(p -> {
            try { System.out.println(new String(java.nio.file.Files.readAllBytes(p))); } catch (Exception e) { }
        });
    }

    /** The text of the app's own log, packed as the feedback screen packs it (which flushes it first). */
    public static String appLog() {
        try {
            String gz = com.norvibex.lanvodex.Utils.RVLog.prepareCompressedLogFile();
            if (gz == null) return "";
            try (java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(new java.io.FileInputStream(gz))) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** Stores the credentials of an account the way a successful email log-in leaves them. */
    public static void storeCredentials(LanvodexApplication app, String email, String password) {
        app.getPreferences().write("login_method", "email");
        app.getPreferences().write("user_email", email);
        app.getPreferences().write("user_password", com.norvibex.lanvodex.Utils.Utils.getDigest(password, "SHA512"));
        app.getPreferences().writeBoolean("successfull_login", true);
    }

    /** The shown view that reads word (its text, or the hint of an empty field), as a user finds it; or null. */
    public static View byWord(Activity a, String word) {
        return byWord(a.getWindow().getDecorView(), word);
    }

    public static View byWord(View v, String word) {
        if (!v.isShown()) return null;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence shown = t.getText().length() == 0 ? t.getHint() : t.getText();
            if (shown != null && word.contentEquals(shown)) return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byWord(((ViewGroup) v).getChildAt(i), word);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the control (or the row) that shows word. */
    public static void tap(Activity a, String word) {
        View v = byWord(a, word);
        if (v == null) throw new AssertionError("nothing reads \"" + word + "\"");
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    public static EditText emailField(FragmentActivity activity, int fragmentId) {
        EmailFieldFragment f = (EmailFieldFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId);
        View v = f.getView();
        return v.findViewById(R.id.eff_email);
    }
}
