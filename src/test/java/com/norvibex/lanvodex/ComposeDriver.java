package com.norvibex.lanvodex;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import static org.robolectric.Shadows.shadowOf;

/** Test support: taps and types on a Compose screen through its semantics, as accessibility services do. */
public final class ComposeDriver {
    private ComposeDriver() {}

    /** Runs frames and coroutines for a while (main-looper time advances; background work gets real time). */
    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Settles until the condition holds or the (real) time is up. */
    public static boolean until(Activity a, Predicate<Activity> condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            settle(100);
            if (condition.test(a)) return true;
        }
        return condition.test(a);
    }

    private static void roots(View view, List<SemanticsNode> out) {
        if (view instanceof ViewRootForTest) out.add(((ViewRootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode());
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) roots(g.getChildAt(i), out);
        }
    }

    private static void all(SemanticsNode node, List<SemanticsNode> out) {
        out.add(node);
        for (SemanticsNode child : node.getChildren()) all(child, out);
    }

    private static List<SemanticsNode> nodes(Activity a) {
        List<SemanticsNode> roots = new ArrayList<>();
        roots(a.getWindow().getDecorView(), roots);
        // A Compose dialog (AlertDialog) draws in its own window over the screen.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots(dialog.getWindow().getDecorView(), roots);
        List<SemanticsNode> out = new ArrayList<>();
        for (SemanticsNode r : roots) all(r, out);
        return out;
    }

    public static SemanticsNode byTag(Activity a, String tag) {
        for (SemanticsNode n : nodes(a)) {
            if (tag.equals(SemanticsConfigurationKt.getOrNull(n.getConfig(), SemanticsProperties.INSTANCE.getTestTag()))) return n;
        }
        return null;
    }

    public static boolean hasTag(Activity a, String tag) {
        return byTag(a, tag) != null;
    }

    private static void viewTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.widget.TextView) {
            CharSequence t = ((android.widget.TextView) view).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) viewTexts(g.getChildAt(i), out);
        }
    }

    /** Every text the screen shows: its views' and its Compose parts'. */
    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        viewTexts(a.getWindow().getDecorView(), out);
        for (SemanticsNode n : nodes(a)) nodeText(n, out);
        return out;
    }

    /** The texts a Compose part and everything inside it show. */
    public static List<String> texts(SemanticsNode node) {
        List<SemanticsNode> inside = new ArrayList<>();
        all(node, inside);
        List<String> out = new ArrayList<>();
        for (SemanticsNode n : inside) nodeText(n, out);
        return out;
    }

    private static void nodeText(SemanticsNode n, List<String> out) {
        List<AnnotatedString> text = SemanticsConfigurationKt.getOrNull(n.getConfig(), SemanticsProperties.INSTANCE.getText());
        if (text != null) for (AnnotatedString t : text) out.add(t.getText());
    }

    public static SemanticsNode byText(Activity a, String text) {
        for (SemanticsNode n : nodes(a)) {
            List<AnnotatedString> t = SemanticsConfigurationKt.getOrNull(n.getConfig(), SemanticsProperties.INSTANCE.getText());
            if (t != null) for (AnnotatedString s : t) if (s.getText().equals(text)) return n;
        }
        return null;
    }

    private static <T> T find(SemanticsNode node, androidx.compose.ui.semantics.SemanticsPropertyKey<T> key) {
        T v = SemanticsConfigurationKt.getOrNull(node.getConfig(), key);
        if (v != null) return v;
        for (SemanticsNode child : node.getChildren()) {
            v = find(child, key);
            if (v != null) return v;
        }
        return null;
    }

    /** Taps the node: its own click action, a child's, or the nearest clickable parent's. */
    @SuppressWarnings("unchecked")
    public static void click(SemanticsNode node) {
        if (node == null) throw new AssertionError("nothing to tap");
        AccessibilityAction<Function0<Boolean>> click = find(node, SemanticsActions.INSTANCE.getOnClick());
        for (SemanticsNode p = node.getParent(); click == null && p != null; p = p.getParent()) {
            click = SemanticsConfigurationKt.getOrNull(p.getConfig(), SemanticsActions.INSTANCE.getOnClick());
        }
        if (click == null) throw new AssertionError("not clickable");
        click.getAction().invoke();
    }

    /** Types the text into the field under the node (replacing what it holds). */
    public static void type(SemanticsNode node, String text) {
        if (node == null) throw new AssertionError("no field");
        AccessibilityAction<Function1<AnnotatedString, Boolean>> set = find(node, SemanticsActions.INSTANCE.getSetText());
        if (set == null) throw new AssertionError("not a text field");
        set.getAction().invoke(new AnnotatedString(text, Collections.emptyList(), Collections.emptyList()));
    }
}
