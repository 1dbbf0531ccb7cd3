/*
 * Binds the six children of the invite_cell layout to final fields: a checkbox, three text views,
 * a LetterImageView picture and its MaskableFrameLayout container. inflate builds the layout and
 * delegates to bind. bind finds each child by ID in declaration order and throws a
 * NullPointerException naming the first one missing.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.UIHelpers.MaskableFrameLayout;

public final class InviteCellBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox icChkBox;

  @NonNull
  public final TextView icLabel;

  @NonNull
  public final TextView icName;

  @NonNull
  public final TextView icPhoneNumber;

  @NonNull
  public final LetterImageView icProfilePicture;

  /**
   * Looked up separately from icProfilePicture. Nothing here checks that the picture sits inside
   * this container.
   */
  @NonNull
  public final MaskableFrameLayout icProfilePictureContainer;

  /**
   * Private, so a binding exists only after all six lookups succeed.
   */
  private InviteCellBinding(@NonNull RelativeLayout rootView, @NonNull CheckBox icChkBox,
      @NonNull TextView icLabel, @NonNull TextView icName, @NonNull TextView icPhoneNumber,
      @NonNull LetterImageView icProfilePicture,
      @NonNull MaskableFrameLayout icProfilePictureContainer) {
    this.rootView = rootView;
    this.icChkBox = icChkBox;
    this.icLabel = icLabel;
    this.icName = icName;
    this.icPhoneNumber = icPhoneNumber;
    this.icProfilePicture = icProfilePicture;
    this.icProfilePictureContainer = icProfilePictureContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InviteCellBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is detached and gets no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InviteCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflated root as the return value, which bind requires. addView then
    // attaches it and needs a non-null parent.
    View root = inflater.inflate(R.layout.invite_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InviteCellBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds its ID for the error message.
    int id;
    // A break leaves id on the first missing view. For example, with ic_chkBox and ic_label
    // present but ic_name absent, the message names ic_name.
    missingId: {
      id = R.id.ic_chkBox;
      CheckBox icChkBox = ViewBindings.findChildViewById(rootView, id);
      if (icChkBox == null) {
        break missingId;
      }

      id = R.id.ic_label;
      TextView icLabel = ViewBindings.findChildViewById(rootView, id);
      if (icLabel == null) {
        break missingId;
      }

      id = R.id.ic_name;
      TextView icName = ViewBindings.findChildViewById(rootView, id);
      if (icName == null) {
        break missingId;
      }

      id = R.id.ic_phoneNumber;
      TextView icPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (icPhoneNumber == null) {
        break missingId;
      }

      id = R.id.ic_profilePicture;
      LetterImageView icProfilePicture = ViewBindings.findChildViewById(rootView, id);
      if (icProfilePicture == null) {
        break missingId;
      }

      id = R.id.ic_profilePicture_container;
      MaskableFrameLayout icProfilePictureContainer = ViewBindings.findChildViewById(rootView, id);
      if (icProfilePictureContainer == null) {
        break missingId;
      }

      // Casting requires a RelativeLayout root; any other type throws ClassCastException here.
      return new InviteCellBinding((RelativeLayout) rootView, icChkBox, icLabel, icName,
          icPhoneNumber, icProfilePicture, icProfilePictureContainer);
    }
    // Reached only through a break; the numeric ID becomes a resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
