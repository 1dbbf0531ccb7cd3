/*
 * Binds the giphy_single layout, whose RelativeLayout root holds a toolbar, a target ImageView and
 * an optional status bar scrim. inflate builds the tree and hands it to bind. bind stores null for
 * a missing scrim but throws a NullPointerException naming the resource if the image view or the
 * toolbar is absent. rootIdV2 and getRoot() return the same RelativeLayout.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class GiphySingleBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Null when no cdl_status_bar_scrim view exists under the root, so callers must check it before
   * use.
   */
  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final RelativeLayout rootIdV2;

  @NonNull
  public final ImageView targetImageView;

  @NonNull
  public final Toolbar toolbar;

  private GiphySingleBinding(@NonNull RelativeLayout rootView, @Nullable View cdlStatusBarScrim,
      @NonNull RelativeLayout rootIdV2, @NonNull ImageView targetImageView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.rootIdV2 = rootIdV2;
    this.targetImageView = targetImageView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GiphySingleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GiphySingleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used for layout params only; when attachToParent is true it must not be null,
    // because addView is called on it directly.
    View root = inflater.inflate(R.layout.giphy_single, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GiphySingleBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that was not found;
    // the status bar scrim is optional and may be null.
    int id;
    missingId: {
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);

      // The cast comes before the required lookups, so a root of another type throws
      // ClassCastException even if every child is present.
      RelativeLayout rootIdV2 = (RelativeLayout) rootView;

      id = R.id.target_imageView;
      ImageView targetImageView = ViewBindings.findChildViewById(rootView, id);
      if (targetImageView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new GiphySingleBinding((RelativeLayout) rootView, cdlStatusBarScrim, rootIdV2, targetImageView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
