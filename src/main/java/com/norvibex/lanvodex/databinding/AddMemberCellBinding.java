/*
 * Gives typed access to one add_member_cell row. The row is a ConstraintLayout holding a name
 * TextView, a LetterImageView and its MaskableFrameLayout container, two ImageViews and a
 * CheckBox. Both inflate overloads end in bind. bind requires all six child views and throws a
 * NullPointerException that names the first one it cannot find, so a row that binds successfully
 * never has a null field.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.UIHelpers.MaskableFrameLayout;

public final class AddMemberCellBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView amcName;

  /**
   * Typed as the app's own view class, so the layout must declare a LetterImageView under
   * amc_profilePicture; otherwise the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final LetterImageView amcProfilePicture;

  @NonNull
  public final MaskableFrameLayout amcProfilePictureContainer;

  @NonNull
  public final ImageView amcLanvodexContactIcon;

  @NonNull
  public final ImageView amcLanvodexProIcon;

  @NonNull
  public final CheckBox checkbox;

  private AddMemberCellBinding(@NonNull ConstraintLayout rootView, @NonNull TextView amcName,
      @NonNull LetterImageView amcProfilePicture,
      @NonNull MaskableFrameLayout amcProfilePictureContainer,
      @NonNull ImageView amcLanvodexContactIcon, @NonNull ImageView amcLanvodexProIcon,
      @NonNull CheckBox checkbox) {
    this.rootView = rootView;
    this.amcName = amcName;
    this.amcProfilePicture = amcProfilePicture;
    this.amcProfilePictureContainer = amcProfilePictureContainer;
    this.amcLanvodexContactIcon = amcLanvodexContactIcon;
    this.amcLanvodexProIcon = amcLanvodexProIcon;
    this.checkbox = checkbox;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddMemberCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddMemberCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false still lets the inflater build layout params from the parent,
    // while attaching the view is left to the caller unless attachToParent is true. In that case
    // parent must be non-null.
    View root = inflater.inflate(R.layout.add_member_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddMemberCellBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below.
    int id;
    // The lookups run in field order, so when several views are missing only the earliest is
    // reported. For example, if both the pro icon and the checkbox are absent, the error names
    // amc_lanvodexProIcon.
    missingId: {
      id = R.id.amc_name;
      TextView amcName = ViewBindings.findChildViewById(rootView, id);
      if (amcName == null) {
        break missingId;
      }

      id = R.id.amc_profilePicture;
      LetterImageView amcProfilePicture = ViewBindings.findChildViewById(rootView, id);
      if (amcProfilePicture == null) {
        break missingId;
      }

      id = R.id.amc_profile_picture_container;
      MaskableFrameLayout amcProfilePictureContainer = ViewBindings.findChildViewById(rootView, id);
      if (amcProfilePictureContainer == null) {
        break missingId;
      }

      id = R.id.amc_lanvodexContactIcon;
      ImageView amcLanvodexContactIcon = ViewBindings.findChildViewById(rootView, id);
      if (amcLanvodexContactIcon == null) {
        break missingId;
      }

      id = R.id.amc_lanvodexProIcon;
      ImageView amcLanvodexProIcon = ViewBindings.findChildViewById(rootView, id);
      if (amcLanvodexProIcon == null) {
        break missingId;
      }

      id = R.id.checkbox;
      CheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      // The cast requires the row root to be a ConstraintLayout; a view inflated from another
      // layout with a different root type throws ClassCastException here.
      return new AddMemberCellBinding((ConstraintLayout) rootView, amcName, amcProfilePicture,
          amcProfilePictureContainer, amcLanvodexContactIcon, amcLanvodexProIcon, checkbox);
    }
    // The id left by the failed lookup is resolved to its full package:type/name resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
