/*
 * Exposes the views of the invite_list layout: a ListView under the platform list ID, invite and
 * select-all buttons, an empty-state ViewStub, and optional scrims and toolbar. bind requires six
 * children in a fixed order and throws on the first one missing. The four scrims and the toolbar
 * are fetched without checks, so callers must null-test those fields. flListContainer is the root
 * itself.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class InviteListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Null when the layout has no view with this ID; bind does not require it.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  /**
   * A ViewStub removes itself from the hierarchy when inflated, so after that this reference is no
   * longer attached.
   */
  @NonNull
  public final ViewStub emptyStub;

  /**
   * Same RelativeLayout as the root, taken by casting rather than by lookup.
   */
  @NonNull
  public final RelativeLayout flListContainer;

  @NonNull
  public final Button ilInviteButton;

  @NonNull
  public final LinearLayout ilInviteButtonLayout;

  @NonNull
  public final RelativeLayout ilRelativeLayout1;

  @NonNull
  public final Button ilSelectAllButton;

  /**
   * Uses the platform's android.R.id.list rather than an app resource ID.
   */
  @NonNull
  public final ListView list;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  /**
   * Optional like the scrims; null when absent from the layout.
   */
  @Nullable
  public final Toolbar toolbar;

  private InviteListBinding(@NonNull RelativeLayout rootView, @Nullable View cdlGestureBarScrim,
      @Nullable View cdlStatusBarScrim, @NonNull ViewStub emptyStub,
      @NonNull RelativeLayout flListContainer, @NonNull Button ilInviteButton,
      @NonNull LinearLayout ilInviteButtonLayout, @NonNull RelativeLayout ilRelativeLayout1,
      @NonNull Button ilSelectAllButton, @NonNull ListView list, @Nullable View maLeftScrim,
      @Nullable View maRightScrim, @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.emptyStub = emptyStub;
    this.flListContainer = flListContainer;
    this.ilInviteButton = ilInviteButton;
    this.ilInviteButtonLayout = ilInviteButtonLayout;
    this.ilRelativeLayout1 = ilRelativeLayout1;
    this.ilSelectAllButton = ilSelectAllButton;
    this.list = list;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InviteListBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached and without layout parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InviteListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the layout's own root as the return value for bind. A true attachToParent then
    // needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.invite_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InviteListBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds its ID for the error message;
    // the scrims and the toolbar are optional.
    View cdlGestureBarScrim;
    View cdlStatusBarScrim;
    int id;
    missingId: {
      // These lookups do not touch id or break, so a missing scrim is stored as null instead of
      // raising an error.
      cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);
      cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);
      id = R.id.emptyStub;
      ViewStub emptyStub = ViewBindings.findChildViewById(rootView, id);
      if (emptyStub == null) {
        break missingId;
      }

      // The root doubles as the list container. A non-RelativeLayout root throws
      // ClassCastException here, before the remaining lookups.
      RelativeLayout flListContainer = (RelativeLayout) rootView;

      id = R.id.il_inviteButton;
      Button ilInviteButton = ViewBindings.findChildViewById(rootView, id);
      if (ilInviteButton == null) {
        break missingId;
      }

      id = R.id.il_inviteButtonLayout;
      LinearLayout ilInviteButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (ilInviteButtonLayout == null) {
        break missingId;
      }

      id = R.id.il_relativeLayout1;
      RelativeLayout ilRelativeLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (ilRelativeLayout1 == null) {
        break missingId;
      }

      id = R.id.il_selectAllButton;
      Button ilSelectAllButton = ViewBindings.findChildViewById(rootView, id);
      if (ilSelectAllButton == null) {
        break missingId;
      }

      // Checked like the app IDs. If absent, the message names the platform resource.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Fetched after all required views pass, so they are never searched when an error is thrown.
      View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);
      View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

      return new InviteListBinding((RelativeLayout) rootView, cdlGestureBarScrim, cdlStatusBarScrim,
          emptyStub, flListContainer, ilInviteButton, ilInviteButtonLayout, ilRelativeLayout1,
          ilSelectAllButton, list, maLeftScrim, maRightScrim, toolbar);
    }
    // Reached only through a break; id holds the first missing required view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
