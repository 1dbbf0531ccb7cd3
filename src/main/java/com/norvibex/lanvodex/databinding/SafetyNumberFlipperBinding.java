/*
 * Binds R.layout.safety_number_flipper. It requires the next and previous image buttons, a parent
 * ConstraintLayout and a ViewPager, while four scrim views and a toolbar may be absent. inflate
 * loads the layout and passes its root to bind. bind looks the views up in order: a missing
 * required view aborts with a NullPointerException naming it, while a missing optional view is
 * stored as null. Code using the @Nullable fields has to check them before each use.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.norvibex.lanvodex.R;

public final class SafetyNumberFlipperBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView buttonNext;

  @NonNull
  public final ImageView buttonPrevious;

  /**
   * May be null: bind stores whatever the lookup returns without checking, so a layout without
   * this view still binds.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  @NonNull
  public final ConstraintLayout safetyNumberParentContainer;

  @NonNull
  public final ViewPager safetyNumberSwipeView;

  /**
   * Null when the layout has no view with R.id.toolbar, by the same unchecked lookup as the
   * scrims.
   */
  @Nullable
  public final Toolbar toolbar;

  private SafetyNumberFlipperBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView buttonNext, @NonNull ImageView buttonPrevious,
      @Nullable View cdlGestureBarScrim, @Nullable View cdlStatusBarScrim,
      @Nullable View maLeftScrim, @Nullable View maRightScrim,
      @NonNull ConstraintLayout safetyNumberParentContainer,
      @NonNull ViewPager safetyNumberSwipeView, @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.buttonNext = buttonNext;
    this.buttonPrevious = buttonPrevious;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.safetyNumberParentContainer = safetyNumberParentContainer;
    this.safetyNumberSwipeView = safetyNumberSwipeView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SafetyNumberFlipperBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SafetyNumberFlipperBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so bind receives the new root; an attachToParent of true with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.safety_number_flipper, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SafetyNumberFlipperBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // A break leaves id holding the required view that was not found; with button_previous absent,
    // the message names that id even if later views are also missing.
    missingId: {
      id = R.id.button_next;
      ImageView buttonNext = ViewBindings.findChildViewById(rootView, id);
      if (buttonNext == null) {
        break missingId;
      }

      id = R.id.button_previous;
      ImageView buttonPrevious = ViewBindings.findChildViewById(rootView, id);
      if (buttonPrevious == null) {
        break missingId;
      }

      // The optional lookups overwrite id with no break. Each later required lookup sets id again
      // before its check, so a failure message never names an optional view.
      id = R.id.cdl_gesture_bar_scrim;
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.cdl_status_bar_scrim;
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.ma_left_scrim;
      View maLeftScrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.ma_right_scrim;
      View maRightScrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.safety_number_parent_container;
      ConstraintLayout safetyNumberParentContainer = ViewBindings.findChildViewById(rootView, id);
      if (safetyNumberParentContainer == null) {
        break missingId;
      }

      id = R.id.safety_number_swipe_view;
      ViewPager safetyNumberSwipeView = ViewBindings.findChildViewById(rootView, id);
      if (safetyNumberSwipeView == null) {
        break missingId;
      }

      // The toolbar lookup is the last and unchecked; reaching it means every required view was
      // found, so nothing after it can break.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);

      // The root must be a RelativeLayout or this cast throws ClassCastException; it runs only
      // after the required children are found.
      return new SafetyNumberFlipperBinding((RelativeLayout) rootView, buttonNext, buttonPrevious,
          cdlGestureBarScrim, cdlStatusBarScrim, maLeftScrim, maRightScrim,
          safetyNumberParentContainer, safetyNumberSwipeView, toolbar);
    }
    // getResourceName gives the package:id/name form of the id left by the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
