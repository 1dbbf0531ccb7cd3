/*
 * Binds the picture_flipper layout, whose RelativeLayout root also fills parentContainer. bind
 * resolves a HackyViewPager and a title TextView as required children and a status-bar scrim and
 * Toolbar as optional ones, so only the first two can make binding fail; the optional references
 * stay null when the layout lacks them.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.ConversationDetailList.HackyViewPager;
import com.norvibex.lanvodex.R;

public final class PictureFlipperBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final RelativeLayout parentContainer;

  @NonNull
  public final HackyViewPager pictureSwipeView;

  @NonNull
  public final TextView targetTitle;

  /**
   * Null when the inflated layout has no toolbar; callers must check before use.
   */
  @Nullable
  public final Toolbar toolbar;

  private PictureFlipperBinding(@NonNull RelativeLayout rootView,
      @Nullable View cdlStatusBarScrim, @NonNull RelativeLayout parentContainer,
      @NonNull HackyViewPager pictureSwipeView, @NonNull TextView targetTitle,
      @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.parentContainer = parentContainer;
    this.pictureSwipeView = pictureSwipeView;
    this.targetTitle = targetTitle;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PictureFlipperBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PictureFlipperBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is created detached and attached by addView only when asked; a true flag with a
    // null parent throws at addView.
    View root = inflater.inflate(R.layout.picture_flipper, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PictureFlipperBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.cdl_status_bar_scrim;
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, id);

      // The root view itself fills parentContainer; a non-RelativeLayout root throws
      // ClassCastException here, before any required lookup.
      RelativeLayout parentContainer = (RelativeLayout) rootView;

      id = R.id.picture_swipe_view;
      // If the pager is missing, id is R.id.picture_swipe_view at the break and the message names
      // it; whether the scrim was found has no effect on this.
      HackyViewPager pictureSwipeView = ViewBindings.findChildViewById(rootView, id);
      if (pictureSwipeView == null) {
        break missingId;
      }

      id = R.id.target_title;
      TextView targetTitle = ViewBindings.findChildViewById(rootView, id);
      if (targetTitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Optional lookup after the last required check, so a missing toolbar never reaches the
      // throw below.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);

      return new PictureFlipperBinding((RelativeLayout) rootView, cdlStatusBarScrim, parentContainer,
          pictureSwipeView, targetTitle, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
