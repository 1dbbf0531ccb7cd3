/*
 * Binds the delete_user_confirmation layout: a heading, two descriptions, a user id, a profile
 * avatar inside a maskable frame, and cancel and confirm-deletion buttons. Unlike the
 * labelled-block pattern in the sibling bindings, bind checks each required view right after its
 * lookup and throws at once with that view's resource name. The four scrim views and the toolbar
 * are looked up with no check and stored as returned. The root is kept as a plain View with no
 * cast, so any root type is accepted. Code reading the nullable fields has to null-check them
 * first.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.UIHelpers.MaskableFrameLayout;

/**
 * ViewBinding for the delete-user confirmation layout.
 * Scrims and toolbar are optional and null when the layout lacks them.
 */
public final class DeleteUserConfirmationBinding implements ViewBinding {

  /** Root view for binding/inflation. */
  @NonNull
  private final View rootView;

  // Required actions
  @NonNull public final Button cancelButton;
  /**
   * The field is typed AppCompatButton, so the view under this id must be an AppCompatButton or a
   * subclass. A plain Button there would fail the generic assignment in bind with
   * ClassCastException.
   */
  @NonNull public final AppCompatButton confirmAccountDeletionButton;

  // Required copy + profile
  @NonNull public final TextView description1Tv;
  @NonNull public final TextView description2Tv;
  @NonNull public final TextView headingTv;

  /**
   * The same typing rule applies here: the view under profile_avatar must be a LetterImageView,
   * and the one under profile_image_layout must be a MaskableFrameLayout.
   */
  @NonNull public final LetterImageView profileAvatar;
  @NonNull public final MaskableFrameLayout profileImageLayout;

  @NonNull public final TextView userIdTv;

  // Optional scrims
  @Nullable public final View cdlGestureBarScrim;
  @Nullable public final View cdlStatusBarScrim;
  @Nullable public final View maLeftScrim;
  @Nullable public final View maRightScrim;

  /**
   * This is the androidx Toolbar, not android.widget.Toolbar, and the lookup result is assigned as
   * that type.
   */
  @Nullable public final Toolbar toolbar;

  /**
   * The arguments are ordered alphabetically by id name, not grouped into required and optional
   * views, so bind must pass them in exactly this order.
   */
  private DeleteUserConfirmationBinding(
      @NonNull View rootView,

      @NonNull Button cancelButton,
      @Nullable View cdlGestureBarScrim,
      @Nullable View cdlStatusBarScrim,
      @NonNull AppCompatButton confirmAccountDeletionButton,
      @NonNull TextView description1Tv,
      @NonNull TextView description2Tv,
      @NonNull TextView headingTv,
      @Nullable View maLeftScrim,
      @Nullable View maRightScrim,
      @NonNull LetterImageView profileAvatar,
      @NonNull MaskableFrameLayout profileImageLayout,
      @Nullable Toolbar toolbar,
      @NonNull TextView userIdTv
  ) {
    this.rootView = rootView;

    this.cancelButton = cancelButton;
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;

    this.confirmAccountDeletionButton = confirmAccountDeletionButton;
    this.description1Tv = description1Tv;
    this.description2Tv = description2Tv;
    this.headingTv = headingTv;

    this.maLeftScrim = maLeftScrim;
    this.maRightScrim = maRightScrim;

    this.profileAvatar = profileAvatar;
    this.profileImageLayout = profileImageLayout;

    this.toolbar = toolbar;
    this.userIdTv = userIdTv;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static DeleteUserConfirmationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeleteUserConfirmationBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent
  ) {
    // Inflation never attaches by itself. The addView below does, and it needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.delete_user_confirmation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeleteUserConfirmationBinding bind(@NonNull View rootView) {

    // The required views are checked in this sequence: cancel_button,
    // confirm_account_deletion_button, the two descriptions, headingTv, profile_avatar,
    // profile_image_layout, userIdTv. The first one absent is the one named. For example, a layout
    // lacking both headingTv and userIdTv reports only headingTv.
    final Button cancelButton = ViewBindings.findChildViewById(rootView, R.id.cancel_button);
    if (cancelButton == null) {
      String missingName = rootView.getResources().getResourceName(R.id.cancel_button);
      throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }

    // Optional scrims
    final View cdlGestureBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_gesture_bar_scrim);
    // There is no null check, so a missing scrim just leaves its field null. Optional lookups
    // never decide which exception is thrown.
    final View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);

    // Required
    final AppCompatButton confirmAccountDeletionButton = ViewBindings.findChildViewById(rootView, R.id.confirm_account_deletion_button);
    if (confirmAccountDeletionButton == null) {
      String missingName = rootView.getResources().getResourceName(R.id.confirm_account_deletion_button);
      throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }

    // Required copy + profile
    final TextView description1Tv = ViewBindings.findChildViewById(rootView, R.id.description_1_tv);
    if (description1Tv == null) {
      String missingName = rootView.getResources().getResourceName(R.id.description_1_tv);
      throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }

    final TextView description2Tv = ViewBindings.findChildViewById(rootView, R.id.description_2_tv);
    if (description2Tv == null) {
      String missingName = rootView.getResources().getResourceName(R.id.description_2_tv);
      throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }

    final TextView headingTv = ViewBindings.findChildViewById(rootView, R.id.headingTv);
    if (headingTv == null) {
      String missingName = rootView.getResources().getResourceName(R.id.headingTv);
      throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }

    // Optional side scrims
    final View maLeftScrim = ViewBindings.findChildViewById(rootView, R.id.ma_left_scrim);
    // These side scrims are typed as View and accept any view class. If one is absent, its field
    // is null rather than an error being raised.
    final View maRightScrim = ViewBindings.findChildViewById(rootView, R.id.ma_right_scrim);

    final LetterImageView profileAvatar = ViewBindings.findChildViewById(rootView, R.id.profile_avatar);
    if (profileAvatar == null) {
      String missingName = rootView.getResources().getResourceName(R.id.profile_avatar);
      throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }

    final MaskableFrameLayout profileImageLayout = ViewBindings.findChildViewById(rootView, R.id.profile_image_layout);
    if (profileImageLayout == null) {
      String missingName = rootView.getResources().getResourceName(R.id.profile_image_layout);
      throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }

    // Optional
    final Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

    // userIdTv is checked last, so it is reported only when every earlier required view exists.
    final TextView userIdTv = ViewBindings.findChildViewById(rootView, R.id.userIdTv);
    if (userIdTv == null) {
      String missingName = rootView.getResources().getResourceName(R.id.userIdTv);
      throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }

    // rootView is passed through unchanged, so getRoot returns exactly the view that was given to
    // bind.
    return new DeleteUserConfirmationBinding(
        rootView,

        cancelButton,
        cdlGestureBarScrim,
        cdlStatusBarScrim,

        confirmAccountDeletionButton,
        description1Tv,
        description2Tv,
        headingTv,
        maLeftScrim,
        maRightScrim,
        profileAvatar,
        profileImageLayout,
        toolbar,
        userIdTv
    );
  }
}
