/*
 * Binds the main settings layout: a RelativeLayout root with a RecyclerView, a divider view and a
 * FrameLayout banner container, plus a status bar scrim and a toolbar that may be absent. inflate
 * inflates R.layout.settings and hands the root to bind. bind requires the three views and stores
 * the other two as null when they are missing. Only after all lookups does it cast the root.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class SettingsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Null when the layout has no view with this id, so every caller has to check it before use.
   */
  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final View stGoProBannerDivider;

  /**
   * Optional like the scrim; null when the layout carries no view with this id.
   */
  @Nullable
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout lanvodexBanner;

  private SettingsBinding(@NonNull RelativeLayout rootView, @Nullable View cdlStatusBarScrim,
      @NonNull RecyclerView recycler, @NonNull View stGoProBannerDivider, @Nullable Toolbar toolbar,
      @NonNull FrameLayout lanvodexBanner) {
    this.rootView = rootView;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.recycler = recycler;
    this.stGoProBannerDivider = stGoProBannerDivider;
    this.toolbar = toolbar;
    this.lanvodexBanner = lanvodexBanner;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is the layout root. Attaching happens by hand below
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsBinding bind(@NonNull View rootView) {
    // Looks up each child in turn; the first missing required one is reported.
    // The status bar scrim and the toolbar are optional.
    int id;
    missingId: {
      // Looked up without setting id and without a null check, so its absence never reaches the
      // error path.
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.st_go_pro_banner_divider;
      View stGoProBannerDivider = ViewBindings.findChildViewById(rootView, id);
      if (stGoProBannerDivider == null) {
        break missingId;
      }

      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

      id = R.id.lanvodex_banner;
      FrameLayout lanvodexBanner = ViewBindings.findChildViewById(rootView, id);
      if (lanvodexBanner == null) {
        break missingId;
      }

      // The root is cast only here, so a root that is not a RelativeLayout throws
      // ClassCastException after all lookups have passed.
      return new SettingsBinding((RelativeLayout) rootView, cdlStatusBarScrim, recycler,
          stGoProBannerDivider, toolbar, lanvodexBanner);
    }
    // Reached only when recycler, the divider or lanvodexBanner is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
