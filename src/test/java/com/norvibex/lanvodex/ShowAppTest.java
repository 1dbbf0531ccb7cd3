package com.norvibex.lanvodex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn test -Dtest=ShowAppTest): starts the backend stand-in, points the app's host
 * setting at it, launches the launcher activity from the manifest as Android would, and follows the screens the
 * app opens by itself, saving a PNG of each (target/screenshots, or -Dscreenshot.dir) and printing its visible
 * text (views and Compose semantics). With -Dstart.account=email:password it first signs that account in through
 * the app's own log-in screen, signing it up on the stand-in through the sign-up screen if it doesn't exist yet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowAppTest {

    @Test
    public void showApp() throws Exception {
        LanvodexApplication app = StartHelp.start();
        String account = System.getProperty("start.account", "");
        if (account.contains(":")) {
            String email = account.substring(0, account.indexOf(':'));
            String password = account.substring(account.indexOf(':') + 1);
            StartHelp.logIn(email, password);
            if (!SessionManager.getInstance().hasLoginCredentials()) {
                String local = email.substring(0, Math.max(1, email.indexOf('@')));
                StartHelp.signUp(email, Character.toUpperCase(local.charAt(0)) + local.substring(1) + " User", password);
            }
            System.out.println("ACCOUNT " + email + " signed in: " + SessionManager.getInstance().hasLoginCredentials());
            while (StartHelp.nextStarted(300) != null) { }
        }

        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int screen = 1; intent != null && screen <= 6; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            Activity activity = controller.get();
            Intent next = StartHelp.nextStarted(3000);
            View root = activity.getWindow().getDecorView();
            String name = screen + "-" + cls.getSimpleName();
            save(root, new File(dir, name + ".png"));
            List<String> texts = new ArrayList<>();
            collectText(root, texts);
            System.out.println("SCREEN " + name + ": " + String.join(" | ", texts));
            intent = next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName()) ? next : null;
        }
        StubServer.stop();
    }

    private static void save(View root, File file) throws Exception {
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectText(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewRootForTest) {
            collectSemantics(((ViewRootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode(), out);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
        }
    }

    /** The text a Compose screen shows: each node's Text and EditableText semantics. */
    private static void collectSemantics(SemanticsNode node, List<String> out) {
        List<AnnotatedString> text = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getText());
        if (text != null) for (AnnotatedString t : text) if (t.length() > 0) out.add(t.getText());
        AnnotatedString edit = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getEditableText());
        if (edit != null && edit.length() > 0) out.add(edit.getText());
        for (SemanticsNode child : node.getChildren()) collectSemantics(child, out);
    }
}
