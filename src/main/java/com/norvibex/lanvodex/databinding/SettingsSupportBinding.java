/*
 * Holds the views of the settings_support layout so callers can reach them by field. bind looks up
 * twelve required st_ views (TextViews, RelativeLayouts and one LinearLayout) and throws on the
 * first one that is missing. The four scrim views and the toolbar are looked up as well but may be
 * null. The root is kept as a plain View and is never cast, so bind accepts any root view type.
 * Both inflate overloads create the root and pass it to bind.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class SettingsSupportBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * The four scrim fields are nullable because bind stores whatever the lookup returns, null
   * included, so callers must check them before use.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @Nullable
  public final View maLeftScrim;

  @Nullable
  public final View maRightScrim;

  /**
   * This field and the other st_ fields are non-null once a binding exists, because bind throws
   * before construction if any of them is absent.
   */
  @NonNull
  public final TextView stFeedback;

  @NonNull
  public final RelativeLayout stFeedbackRelativeLayout;

  @NonNull
  public final TextView stFollowTwitter;

  @NonNull
  public final RelativeLayout stFollowTwitterRelativeLayout;

  @NonNull
  public final TextView stHelp;

  @NonNull
  public final TextView stHelpDesc;

  @NonNull
  public final RelativeLayout stHelpRelativeLayout;

  @NonNull
  public final TextView stLikeFacebook;

  @NonNull
  public final RelativeLayout stLikeFacebookRelativeLayout;

  @NonNull
  public final LinearLayout stLinearLayout;

  @NonNull
  public final TextView stRateGooglePlay;

  @NonNull
  public final RelativeLayout stRateGooglePlayRelativeLayout;

  /**
   * Nullable like the scrims: bind looks it up last, only after all required checks pass, and
   * keeps a null result.
   */
  @Nullable
  public final Toolbar toolbar;

  /**
   * Only bind calls this constructor, and it checks nothing, so every non-null guarantee comes
   * from the checks in bind.
   */
  private SettingsSupportBinding(@NonNull View rootView, @Nullable View cdlGestureBarScrim,
      @Nullable View cdlStatusBarScrim, @Nullable View maLeftScrim, @Nullable View maRightScrim,
      @NonNull TextView stFeedback, @NonNull RelativeLayout stFeedbackRelativeLayout,
      @NonNull TextView stFollowTwitter, @NonNull RelativeLayout stFollowTwitterRelativeLayout,
      @NonNull TextView stHelp, @NonNull TextView stHelpDesc,
      @NonNull RelativeLayout stHelpRelativeLayout, @NonNull TextView stLikeFacebook,
      @NonNull RelativeLayout stLikeFacebookRelativeLayout,
      @NonNull LinearLayout stLinearLayout, @NonNull TextView stRateGooglePlay,
      @NonNull RelativeLayout stRateGooglePlayRelativeLayout, @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;
    this.stFeedback = stFeedback;
    this.stFeedbackRelativeLayout = stFeedbackRelativeLayout;
    this.stFollowTwitter = stFollowTwitter;
    this.stFollowTwitterRelativeLayout = stFollowTwitterRelativeLayout;
    this.stHelp = stHelp;
    this.stHelpDesc = stHelpDesc;
    this.stHelpRelativeLayout = stHelpRelativeLayout;
    this.stLikeFacebook = stLikeFacebook;
    this.stLikeFacebookRelativeLayout = stLikeFacebookRelativeLayout;
    this.stLinearLayout = stLinearLayout;
    this.stRateGooglePlay = stRateGooglePlay;
    this.stRateGooglePlayRelativeLayout = stRateGooglePlayRelativeLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsSupportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsSupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as this layout's root rather than parent, so bind wraps
    // the right view; parent still supplies layout params.
    View root = inflater.inflate(R.layout.settings_support, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsSupportBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    missingId: {
      // These four lookups are optional: a null result is kept as it is and never triggers the
      // missing-view exception.
      View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);
      View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);
      View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);
      // Required views are checked in this order and the first miss wins. If st_feedback and
      // st_help are both absent, the message names only st_feedback.
      TextView stFeedback = ViewBindings.findChildViewById(rootView, R.id.st_feedback);
      if (stFeedback == null) {
        id = R.id.st_feedback;
        break missingId;
      }
      // Example: if st_feedback is found but st_feedbackRelativeLayout is absent, id is set to
      // R.id.st_feedbackRelativeLayout and every later lookup is skipped, toolbar included.
      RelativeLayout stFeedbackRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_feedbackRelativeLayout);
      if (stFeedbackRelativeLayout == null) {
        id = R.id.st_feedbackRelativeLayout;
        break missingId;
      }
      TextView stFollowTwitter = ViewBindings.findChildViewById(rootView, R.id.st_followTwitter);
      if (stFollowTwitter == null) {
        id = R.id.st_followTwitter;
        break missingId;
      }
      RelativeLayout stFollowTwitterRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_followTwitterRelativeLayout);
      if (stFollowTwitterRelativeLayout == null) {
        id = R.id.st_followTwitterRelativeLayout;
        break missingId;
      }
      TextView stHelp = ViewBindings.findChildViewById(rootView, R.id.st_help);
      if (stHelp == null) {
        id = R.id.st_help;
        break missingId;
      }
      TextView stHelpDesc = ViewBindings.findChildViewById(rootView, R.id.st_helpDesc);
      if (stHelpDesc == null) {
        id = R.id.st_helpDesc;
        break missingId;
      }
      RelativeLayout stHelpRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_helpRelativeLayout);
      if (stHelpRelativeLayout == null) {
        id = R.id.st_helpRelativeLayout;
        break missingId;
      }
      TextView stLikeFacebook = ViewBindings.findChildViewById(rootView, R.id.st_likeFacebook);
      if (stLikeFacebook == null) {
        id = R.id.st_likeFacebook;
        break missingId;
      }
      RelativeLayout stLikeFacebookRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_likeFacebookRelativeLayout);
      if (stLikeFacebookRelativeLayout == null) {
        id = R.id.st_likeFacebookRelativeLayout;
        break missingId;
      }
      // If a view with this id is not a LinearLayout, this assignment fails with
      // ClassCastException rather than the missing-view error.
      LinearLayout stLinearLayout = ViewBindings.findChildViewById(rootView, R.id.st_linearLayout);
      if (stLinearLayout == null) {
        id = R.id.st_linearLayout;
        break missingId;
      }
      TextView stRateGooglePlay = ViewBindings.findChildViewById(rootView, R.id.st_rateGooglePlay);
      if (stRateGooglePlay == null) {
        id = R.id.st_rateGooglePlay;
        break missingId;
      }
      RelativeLayout stRateGooglePlayRelativeLayout = ViewBindings.findChildViewById(rootView, R.id.st_rateGooglePlayRelativeLayout);
      if (stRateGooglePlayRelativeLayout == null) {
        id = R.id.st_rateGooglePlayRelativeLayout;
        break missingId;
      }
      // Reached only after every required check passes, and its value is passed on even when null.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
      // The argument order must match the constructor's parameter order; several parameters share
      // a type, so a swap would still compile.
      return new SettingsSupportBinding(rootView, cdlGestureBarScrim, cdlStatusBarScrim,
          maLeftScrim, maRightScrim, stFeedback, stFeedbackRelativeLayout, stFollowTwitter,
          stFollowTwitterRelativeLayout, stHelp, stHelpDesc, stHelpRelativeLayout, stLikeFacebook,
          stLikeFacebookRelativeLayout, stLinearLayout, stRateGooglePlay,
          stRateGooglePlayRelativeLayout, toolbar);
    }
    // Runs only when the block was left by break, since success returns inside it. getResourceName
    // turns the int id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers get a NullPointerException here instead of a binding whose required field is null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
