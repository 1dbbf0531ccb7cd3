/*
 * Inflates on_board and binds its RelativeLayout root with two optional scrim Views and four
 * required views: an ImageView, a Button, a LinearLayout and a Toolbar. bind fetches the scrims
 * first without any check, then looks up the required views in order. It throws a
 * NullPointerException naming the first missing required view. The scrim fields are @Nullable and
 * must be tested before use, while the other four fields are always non-null.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class OnBoardBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Null when the inflated layout has no view with id cdl_gesture_bar_scrim; callers must check
   * before use.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final Button next;

  @NonNull
  public final LinearLayout onboardMainbody;

  @NonNull
  public final Toolbar onboardToolbar;

  private OnBoardBinding(@NonNull RelativeLayout rootView, @Nullable View cdlGestureBarScrim,
      @Nullable View cdlStatusBarScrim, @NonNull ImageView imageView2, @NonNull Button next,
      @NonNull LinearLayout onboardMainbody, @NonNull Toolbar onboardToolbar) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.imageView2 = imageView2;
    this.next = next;
    this.onboardMainbody = onboardMainbody;
    this.onboardToolbar = onboardToolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnBoardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnBoardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.on_board, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnBoardBinding bind(@NonNull View rootView) {
    int id;
    // The scrim lookups do not assign id, so id is only ever set by a required lookup, and a
    // missing scrim never reaches the throw.
    missingId: {
      // The scrim views are optional and may be absent.
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);
      // Example: with both scrims absent and next missing, the scrims just become null, imageView2
      // is found, and id becomes R.id.next. The exception names next, and onboard_mainbody and
      // onboard_toolbar go unchecked.
      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.next;
      Button next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.onboard_mainbody;
      LinearLayout onboardMainbody = ViewBindings.findChildViewById(rootView, id);
      if (onboardMainbody == null) {
        break missingId;
      }

      id = R.id.onboard_toolbar;
      // The variable is the androidx.appcompat Toolbar, so the view with this id must be that
      // class or a subclass. A platform android.widget.Toolbar is unrelated and would throw
      // ClassCastException here.
      Toolbar onboardToolbar = ViewBindings.findChildViewById(rootView, id);
      if (onboardToolbar == null) {
        break missingId;
      }

      // Reached only when all four required lookups succeeded, with either scrim possibly null.
      // The cast throws ClassCastException if the root is not a RelativeLayout.
      return new OnBoardBinding((RelativeLayout) rootView, cdlGestureBarScrim, cdlStatusBarScrim,
          imageView2, next, onboardMainbody, onboardToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
