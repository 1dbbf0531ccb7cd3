/*
 * Wraps one slide of the theme picker: a RelativeLayout root holding a Button, an image, a
 * TextView name and a second ImageView (tsVproBadge). Both inflate overloads go through bind,
 * which looks up the four children in a fixed order and throws on the first one it cannot find,
 * naming that id. Callers keep the returned object and use its public final fields instead of
 * calling findViewById again.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ThemesSelectionSlideBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button tsThemeButton;

  @NonNull
  public final ImageView tsThemeImage;

  @NonNull
  public final TextView tsThemeName;

  @NonNull
  public final ImageView tsVproBadge;

  private ThemesSelectionSlideBinding(@NonNull RelativeLayout rootView,
      @NonNull Button tsThemeButton, @NonNull ImageView tsThemeImage,
      @NonNull TextView tsThemeName, @NonNull ImageView tsVproBadge) {
    this.rootView = rootView;
    this.tsThemeButton = tsThemeButton;
    this.tsThemeImage = tsThemeImage;
    this.tsThemeName = tsThemeName;
    this.tsVproBadge = tsVproBadge;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ThemesSelectionSlideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThemesSelectionSlideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached (false) so parent only provides layout params. The caller's attachToParent
    // flag is applied afterwards by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.themes_selection_slide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThemesSelectionSlideBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order. If several views are missing, only the first absent one is
    // reported, in the order button, image, name, badge.
    missingId: {
      Button tsThemeButton = ViewBindings.findChildViewById(rootView, R.id.ts_theme_button);
      if (tsThemeButton == null) {
        id = R.id.ts_theme_button;
        break missingId;
      }

      ImageView tsThemeImage = ViewBindings.findChildViewById(rootView, R.id.ts_theme_image);
      if (tsThemeImage == null) {
        id = R.id.ts_theme_image;
        break missingId;
      }

      TextView tsThemeName = ViewBindings.findChildViewById(rootView, R.id.ts_theme_name);
      if (tsThemeName == null) {
        id = R.id.ts_theme_name;
        break missingId;
      }

      ImageView tsVproBadge = ViewBindings.findChildViewById(rootView, R.id.ts_vpro_badge);
      if (tsVproBadge == null) {
        id = R.id.ts_vpro_badge;
        break missingId;
      }

      // Casting rootView requires the slide layout's root to be a RelativeLayout; otherwise a
      // ClassCastException is thrown instead of the missing-view message.
      return new ThemesSelectionSlideBinding((RelativeLayout) rootView, tsThemeButton, tsThemeImage,
          tsThemeName, tsVproBadge);
    }
    // Resolves the id recorded before the break into its resource name, so the message reads as a
    // name rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
