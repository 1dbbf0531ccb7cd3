package com.norvibex.lanvodex.Settings;

import android.content.Intent;
import android.widget.GridView;

import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemeSwitchTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** Preferences > Themes > Dark: the choice is kept, the main screen restarts, and screens open dark. */
    @Test
    public void pickingDarkThemeRethemesTheApp() throws Exception {
        SettingsTestSession s = SettingsTestSession.signIn();
        PreferencesActivity prefsScreen = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(s.app, PreferencesActivity.class)).setup().get();
        prefsScreen.findViewById(R.id.st_themesLayout).performClick();
        Intent themesIntent = shadowOf(prefsScreen).getNextStartedActivity();
        assertEquals(Themes.class.getName(), themesIntent.getComponent().getClassName());
        Themes themes = Robolectric.buildActivity(Themes.class, themesIntent).setup().get();
        GridView grid = themes.findViewById(R.id.gridview);
        int dark = Preferences.THEMES.USER_THEME_DARK.ordinal();
        grid.performItemClick(null, dark, dark);

        assertEquals(Preferences.THEMES.USER_THEME_DARK.themeId, s.app.getPreferences().readInt("user_theme", -1));
        Intent main = shadowOf(themes).getNextStartedActivity();
        assertEquals(LanvodexApplication.MAIN_ACTIVITY_CLASS.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra(Themes.THEMES_CHANGED, false));
        assertTrue(ThemeUtils.isDarkThemeSelected());

        Settings next = Robolectric.buildActivity(Settings.class, new Intent(s.app, Settings.class)).setup().get();
        assertEquals((long) Preferences.THEMES.USER_THEME_DARK.noActionBarThemeRsrcId, (long) shadowOf(next).callGetThemeResId());
    }
}
