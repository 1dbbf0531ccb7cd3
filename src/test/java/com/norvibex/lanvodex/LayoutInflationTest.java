package com.norvibex.lanvodex;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every layout in res/layout inflates under the app theme. Layouts whose own view classes are not built yet, and
 * layouts that host fragments (those need their own activity), are left to the activity tests. Every component the
 * manifest names is a built class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutInflationTest {
    private static final Pattern VIEW_CLASS = Pattern.compile("<([a-z]\\w*(?:\\.\\w+)+)[\\s/>]|(?:android:name|class)=\"([a-z]\\w*(?:\\.\\w+)+)\"");
    private static final Pattern INCLUDE = Pattern.compile("layout=\"@layout/(\\w+)\"");

    @Test
    public void everyLayoutInflates() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContextThemeWrapper context = new ContextThemeWrapper(activity, R.style.Theme_Lanvodex_Light);
        LayoutInflater inflater = activity.getLayoutInflater().cloneInContext(context);
        List<String> failures = new ArrayList<>();
        int inflated = 0;
        for (Field field : R.layout.class.getFields()) {
            String xml = read(field.getName());
            if (xml == null || xml.contains("<fragment") || xml.contains("FragmentContainerView") || !viewClassesBuilt(xml)) continue;
            try {
                inflater.inflate(field.getInt(null), new FrameLayout(context), xml.contains("<merge"));
                inflated++;
            } catch (RuntimeException e) {
                failures.add(field.getName() + ": " + e);
            }
        }
        assertTrue("layouts that failed to inflate: " + failures, failures.isEmpty());
        assertTrue(inflated > 100);
    }

    @Test
    public void everyManifestComponentIsBuilt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES
                | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS);
        List<ComponentInfo> components = new ArrayList<>();
        for (ComponentInfo[] kind : new ComponentInfo[][] {info.activities, info.services, info.receivers, info.providers}) {
            if (kind != null) components.addAll(Arrays.asList(kind));
        }
        List<String> missing = new ArrayList<>();
        for (ComponentInfo c : components) {
            try {
                Class.forName(c.name, false, getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                missing.add(c.name);
            }
        }
        assertTrue("the manifest names classes that are not built: " + missing, missing.isEmpty());
        assertTrue(components.size() > 100);
    }

    private static String read(String layout) throws Exception {
        File file = new File("src/main/res/layout/" + layout + ".xml");
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
    }

    private static boolean viewClassesBuilt(String xml) throws Exception {
        Matcher m = VIEW_CLASS.matcher(xml);
        while (m.find()) {
            try {
                Class.forName(m.group(1) != null ? m.group(1) : m.group(2));
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        Matcher include = INCLUDE.matcher(xml);
        while (include.find()) {
            String included = read(include.group(1));
            if (included != null && !viewClassesBuilt(included)) return false;
        }
        return true;
    }
}
