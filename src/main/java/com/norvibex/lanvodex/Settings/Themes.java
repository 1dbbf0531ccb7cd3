/*
 * Activity that lists every entry of THEMES.THEMEIDMAP in a grid and highlights the current theme
 * with the accent color. Tapping a pro theme while the extra-themes feature is unavailable goes to
 * the purchase flow. Any other tap goes through confirmTheme, which saves the theme id, tracks an
 * event and restarts the main activity. The click handler, the up button and onPause share
 * mainMenuEventFired, and onPause passes it to PredictiveBackController.shouldRunExitSideEffect to
 * decide whether to send the back event.
 */
package com.norvibex.lanvodex.Settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.Preferences.THEMES;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BillingUtils;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.PredictiveBackController;
import com.norvibex.lanvodex.LanvodexActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class Themes extends LanvodexActivity {

  /**
   * Intent extra key that confirmTheme sets to true on the main-activity intent.
   */
  public static final String THEMES_CHANGED = "themes_changed";

  private      PredictiveBackController predictiveBack;
  /**
   * Set to true once the activity leaves through a theme choice or the up button, or after the
   * back event has been sent, so that later pauses do not send the event again.
   */
  private      boolean                  mainMenuEventFired;
  private final PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
  /**
   * Computed once, when the activity is constructed, by using the current theme id as an index
   * into THEMEIDMAP, so that id must be a valid index. bindView compares each cell's drawable id
   * against this value.
   */
  private final int              selectedTheme = Preferences.THEMES.THEMEIDMAP[ThemeUtils.getCurrentThemeId()].drawableSelectorId;
  /**
   * Source label handed to the purchase flow.
   */
  private       String           purchaseProFrom = "settings";

  @Override
  protected boolean shouldIncludeActionBarInTheme() {
    // Below Vanilla Ice Cream the theme supplies the action bar. On newer versions onCreate uses
    // the layout's toolbar instead, so this check must match the branch there.
    return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings_themes);
    if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
      setupActionBar(R.string.themes_settings);
    } else {
      // On newer versions the status bar, gesture bar and side scrims are set up by hand, and the
      // toolbar becomes the support action bar.
      applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
      applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim), R.attr.appBackgroundColor);
      applySideScrimsWithCustomBackground(findViewById(R.id.ma_left_scrim), findViewById(R.id.ma_right_scrim), R.attr.appBackgroundColor);

      Toolbar toolbar = findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);

      ActionBar actionBar = getSupportActionBar();

      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.themes_settings);
      }
    }

    prefs.readCategory("cat_settings", "sub_cat_themes");

    GridView gridView = (GridView) findViewById(R.id.gridview);
    gridView.setAdapter(new ThemesGridAdapter(this, Preferences.THEMES.THEMEIDMAP));
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The adapter is built from the same THEMEIDMAP array, so a grid position is also the
        // array index.
        THEMES theme = THEMES.THEMEIDMAP[position];
        if((!(LanvodexApplication.getInstance().getFeatureManager().isExtraThemesAvailable()))
                && theme.isProTheme) {
          // The purchase path leaves mainMenuEventFired unset, because the activity is not leaving
          // through a theme choice.
          BillingUtils.navigateToPurchaseThemes(Themes.this, purchaseProFrom);
        } else {
          mainMenuEventFired = true;
          confirmTheme(prefs, Themes.this, theme);
        }
      }
    });

    setupPredictiveBackHandling();
  }

  //For Predictive Back Flow
  private void setupPredictiveBackHandling() {
    // The controller is attached with an empty callback, and interception is turned off straight
    // away.
    predictiveBack = PredictiveBackController.attach(this, getOnBackPressedDispatcher(), () -> {});
    predictiveBack.setIntercepting(false);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The third argument is fixed at false. When the helper reports an exit, the flag is set
    // before the event is sent, which blocks a second send.
    boolean predictiveExitBackDetected = PredictiveBackController.shouldRunExitSideEffect(
            isFinishing(),
            isChangingConfigurations(),
            false,
            mainMenuEventFired);
    if (predictiveExitBackDetected) {
      mainMenuEventFired = true;
      Info.sendBackButtonMainMenuMixpanelEvent();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        mainMenuEventFired = true;
        finish();
        Info.sendMainMenuMixpanelEvent();
        return true;
    }

    // Returns true for every item, including ones that are not handled.
    return true;
  }

  /**
   * Static, so it can apply a theme from any context. If prefs is null the theme is not saved, but
   * the event is still tracked and the main activity is still started.
   */
  public static void confirmTheme(PreferencesCache prefs, Context context, THEMES theme) {

    if (prefs != null) {

      prefs.writeInt("user_theme", theme.themeId);
    }

    Intent i = new Intent(context, LanvodexApplication.MAIN_ACTIVITY_CLASS);
    // If the main activity is already in the back stack, CLEAR_TOP finishes the activities above
    // it, this one included.
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.putExtra(Themes.THEMES_CHANGED, true);

    JSONObject jsonObject = new JSONObject();
    // If put throws, the exception is ignored and the event is sent with an empty object.
    try {
      jsonObject.put("theme_selected", theme.trackingName);
    } catch (JSONException e) {

    }
    LanvodexApplication.getInstance().trackMixPanelEvent("/upgrade/theme", jsonObject);

    // Reset the stored avatar settings too
    ImageCache.getInstance().setAvatarCache();

    // The activity starts last, after the preference write and the avatar cache reset.
    context.startActivity(i);
  }

  private class ThemesGridAdapter extends ArrayAdapter<THEMES> {

    public ThemesGridAdapter(Context context, THEMES[] objects) {
      super(context, R.layout.settings_themes_cell, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      ViewHolder holder = null;

      // A new row is inflated and its views are looked up only when there is no view to recycle.
      // Otherwise the holder is taken back from the tag.
      if (convertView == null) {

        holder = new ViewHolder();
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_themes_cell, parent, false);
        holder.themeImage = (ImageView) convertView.findViewById(R.id.themes_image);
        holder.proBadge = (ImageView) convertView.findViewById(R.id.themes_vpro_badge);
        holder.themeName = (TextView) convertView.findViewById(R.id.themes_name);
        convertView.setTag(holder);
      } else {

        holder = (ViewHolder) convertView.getTag();
      }

      bindView(holder, getItem(position));

      return convertView;
    }

    private void bindView(ViewHolder holder, THEMES theme) {

      holder.themeImage.setImageResource(theme.drawableSelectorId);
      holder.proBadge.setVisibility(theme.isProTheme ? View.VISIBLE : View.GONE);
      // getString here is the enclosing activity's method.
      holder.themeName.setText(getString(theme.stringTextId));

      if (theme.drawableSelectorId == selectedTheme) {
        // Target Theme
        lanvodexTheme.resolveAttribute(R.attr.themeAccentColor, lanvodexAttrValue, true);
        holder.themeImage.setBackgroundColor(getResources().getColor(lanvodexAttrValue.resourceId));
      } else {
        // Other themes
        holder.themeImage.setBackgroundColor(getResources().getColor(android.R.color.transparent));
      }
    }

    private class ViewHolder {

      ImageView themeImage;
      ImageView proBadge;
      TextView themeName;
    }
  }
}
