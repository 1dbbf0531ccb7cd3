/*
 * Binds the settings_themes_cell layout, whose root must be a RelativeLayout. Its three child
 * views are all required. inflate optionally attaches the root and then calls bind, which checks
 * each child in order, throws a NullPointerException naming the first missing id, and otherwise
 * casts the root and builds the binding.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class SettingsThemesCellBinding implements ViewBinding {
  /**
   * Typed as RelativeLayout because bind casts the root, so getRoot can return it without a cast
   * at the call site.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView themesImage;

  @NonNull
  public final TextView themesName;

  @NonNull
  public final ImageView themesVproBadge;

  private SettingsThemesCellBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView themesImage, @NonNull TextView themesName,
      @NonNull ImageView themesVproBadge) {
    this.rootView = rootView;
    this.themesImage = themesImage;
    this.themesName = themesName;
    this.themesVproBadge = themesVproBadge;
  }

  /**
   * Narrows the interface's View return type to RelativeLayout, which Java allows for overriding
   * methods.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsThemesCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsThemesCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_themes_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A root that is not a RelativeLayout fails only at the cast in the constructor call. A missing
   * child throws the NullPointerException first, since all three checks come before that cast.
   */
  @NonNull
  public static SettingsThemesCellBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id and is reported below.
    int id;
    missingId: {
      // The checks run in field order: image, name, badge. If both image and badge are missing,
      // only themes_image is reported.
      id = R.id.themes_image;
      ImageView themesImage = ViewBindings.findChildViewById(rootView, R.id.themes_image);
      if (themesImage == null) {
        break missingId;
      }

      id = R.id.themes_name;
      TextView themesName = ViewBindings.findChildViewById(rootView, R.id.themes_name);
      if (themesName == null) {
        break missingId;
      }

      id = R.id.themes_vpro_badge;
      ImageView themesVproBadge = ViewBindings.findChildViewById(rootView, R.id.themes_vpro_badge);
      if (themesVproBadge == null) {
        break missingId;
      }

      // Reached only after all three children were found. The cast throws ClassCastException if
      // the root is not a RelativeLayout.
      return new SettingsThemesCellBinding((RelativeLayout) rootView, themesImage, themesName,
          themesVproBadge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
