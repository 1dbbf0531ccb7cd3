/*
 * Reads and clears the stored user theme and resolves theme attributes to resource ids.
 * getCurrentThemeId falls back to the default when preferences are unavailable or the stored id is
 * not below the length of THEMEIDMAP, writing the default back in the latter case;
 * isDarkThemeSelected compares that result with the dark theme's id.
 */
package com.norvibex.lanvodex.Settings;

import android.content.Context;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;

import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.LanvodexApplication;

public final class ThemeUtils {

    public static int getCurrentThemeId() {
        int themeId = Preferences.DEFAULT_THEME;
        PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
        if (preferences != null) {
            themeId = preferences.readInt("user_theme", Preferences.DEFAULT_THEME);
        }

        // An id equal to or above the map's length is reset and saved, so later reads return the
        // default.
        if (themeId >= Preferences.THEMES.THEMEIDMAP.length){
            themeId = Preferences.DEFAULT_THEME;
            preferences.writeInt("user_theme", themeId);
        }
        return themeId;
    }

    public static boolean isDarkThemeSelected() {
        return getCurrentThemeId() == Preferences.THEMES.USER_THEME_DARK.themeId;
    }

    /**
     * Removes the user's stored theme choice.
     */
    public static void clearThemeSetting() {
        LanvodexApplication.getInstance().getPreferences().remove("user_theme");
    }

    public static int getResourceId(@NonNull Context context, @AttrRes int attrId) {
        TypedValue typedValue = new TypedValue();
        // Passing true follows references to the final value; if the attribute does not resolve,
        // resourceId stays 0.
        context.getTheme().resolveAttribute(attrId, typedValue, true);
        return typedValue.resourceId;
    }

}
