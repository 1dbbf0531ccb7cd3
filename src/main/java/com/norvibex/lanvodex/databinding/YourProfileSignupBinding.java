/*
 * Binds the your_profile_signup layout in the same way: inflate inflates it, optionally attaches
 * it to a parent, and passes the root to bind. bind requires seven child views: camera,
 * inputUsername, peImageLayout, profileAvatar, profileFullName, scroll and textField. It throws a
 * NullPointerException naming the first one that is absent. The four scrim views and the toolbar
 * are looked up but may be null, so those five fields can hold null on a successful bind.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.MaskableFrameLayout;
import com.norvibex.lanvodex.login.NUXFormEditText;

/**
 * Like the other bindings, the constructor is private, so only bind can produce an instance, and
 * it does so only after all seven required views are found.
 */
public final class YourProfileSignupBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton camera;

  /**
   * Nullable because bind accepts a missing view for this id, so callers must check for null
   * before using this scrim.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final NUXFormEditText inputUsername;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  @NonNull
  public final MaskableFrameLayout peImageLayout;

  @NonNull
  public final ImageButton profileAvatar;

  @NonNull
  public final TextView profileFullName;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final TextView textField;

  @Nullable
  public final Toolbar toolbar;

  private YourProfileSignupBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton camera,
      @Nullable View cdlGestureBarScrim, @Nullable View cdlStatusBarScrim,
      @NonNull NUXFormEditText inputUsername, @Nullable View maLeftScrim,
      @Nullable View maRightScrim, @NonNull MaskableFrameLayout peImageLayout,
      @NonNull ImageButton profileAvatar, @NonNull TextView profileFullName,
      @NonNull ScrollView scroll, @NonNull TextView textField, @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.camera = camera;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.inputUsername = inputUsername;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.peImageLayout = peImageLayout;
    this.profileAvatar = profileAvatar;
    this.profileFullName = profileFullName;
    this.scroll = scroll;
    this.textField = textField;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static YourProfileSignupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static YourProfileSignupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only for LayoutParams; attaching happens separately, so root is
    // always the inflated layout that bind expects.
    View root = inflater.inflate(R.layout.your_profile_signup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static YourProfileSignupBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing;
    // the scrims and the toolbar are optional.
    int id;
    missingId: {
      id = R.id.camera;
      ImageButton camera = ViewBindings.findChildViewById(rootView, id);
      if (camera == null) {
        break missingId;
      }

      // Optional lookups pass their id directly, without updating id, so a missing scrim neither
      // ends the block nor changes which id a later required-view failure reports.
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);

      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);

      id = R.id.input_username;
      NUXFormEditText inputUsername = ViewBindings.findChildViewById(rootView, id);
      if (inputUsername == null) {
        break missingId;
      }

      View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);

      View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);

      id = R.id.pe_image_layout;
      MaskableFrameLayout peImageLayout = ViewBindings.findChildViewById(rootView, id);
      if (peImageLayout == null) {
        break missingId;
      }

      id = R.id.profile_avatar;
      ImageButton profileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatar == null) {
        break missingId;
      }

      id = R.id.profile_full_name;
      TextView profileFullName = ViewBindings.findChildViewById(rootView, id);
      if (profileFullName == null) {
        break missingId;
      }

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.text_field;
      TextView textField = ViewBindings.findChildViewById(rootView, id);
      if (textField == null) {
        break missingId;
      }

      // The toolbar is optional, but if a view with this id exists and is not an androidx Toolbar,
      // the assignment throws ClassCastException rather than yielding null.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

      // Succeeds only if the root is a RelativeLayout; optional fields are passed through as
      // found, including any nulls.
      return new YourProfileSignupBinding((RelativeLayout) rootView, camera, cdlGestureBarScrim,
          cdlStatusBarScrim, inputUsername, maLeftScrim, maRightScrim, peImageLayout, profileAvatar,
          profileFullName, scroll, textField, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
