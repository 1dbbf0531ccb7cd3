/*
 * Binds the contact_cell layout, a RelativeLayout root holding a checkbox, name, username and
 * location texts, an ImageView, and a profile picture shown by a LetterImageView inside a
 * MaskableFrameLayout. Inflating builds the tree and passes its root to bind, which finds all
 * seven children by id in order and stores them in final fields. Every child is required. The
 * first one not found aborts bind with a NullPointerException naming its id, and no instance is
 * created.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.UIHelpers.MaskableFrameLayout;

public final class ContactCellBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox cntlcChkBox;

  @NonNull
  public final TextView cntlcLocation;

  @NonNull
  public final TextView cntlcName;

  @NonNull
  public final LetterImageView cntlcProfilePicture;

  @NonNull
  public final MaskableFrameLayout cntlcProfilePictureContainer;

  @NonNull
  public final TextView cntlcUsername;

  @NonNull
  public final ImageView cntlcLanvodexProIcon;

  /**
   * Private; bind is the only caller, and it passes only views that have already passed their null
   * checks.
   */
  private ContactCellBinding(@NonNull RelativeLayout rootView, @NonNull CheckBox cntlcChkBox,
      @NonNull TextView cntlcLocation, @NonNull TextView cntlcName,
      @NonNull LetterImageView cntlcProfilePicture,
      @NonNull MaskableFrameLayout cntlcProfilePictureContainer, @NonNull TextView cntlcUsername,
      @NonNull ImageView cntlcLanvodexProIcon) {
    this.rootView = rootView;
    this.cntlcChkBox = cntlcChkBox;
    this.cntlcLocation = cntlcLocation;
    this.cntlcName = cntlcName;
    this.cntlcProfilePicture = cntlcProfilePicture;
    this.cntlcProfilePictureContainer = cntlcProfilePictureContainer;
    this.cntlcUsername = cntlcUsername;
    this.cntlcLanvodexProIcon = cntlcLanvodexProIcon;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so bind gets the cell root; parent is used only for layout params and,
    // when attachToParent is true, must be non-null.
    View root = inflater.inflate(R.layout.contact_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactCellBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so the message after the block can name the missing view.
    int id;
    missingId: {
      id = R.id.cntlc_chkBox;
      CheckBox cntlcChkBox = ViewBindings.findChildViewById(rootView, id);
      if (cntlcChkBox == null) {
        break missingId;
      }

      id = R.id.cntlc_location;
      TextView cntlcLocation = ViewBindings.findChildViewById(rootView, id);
      if (cntlcLocation == null) {
        break missingId;
      }

      id = R.id.cntlc_name;
      TextView cntlcName = ViewBindings.findChildViewById(rootView, id);
      if (cntlcName == null) {
        break missingId;
      }

      id = R.id.cntlc_profilePicture;
      // The lookup result takes the type of the assigned variable, so if the view under this id is
      // of another class the assignment throws ClassCastException instead of breaking out.
      LetterImageView cntlcProfilePicture = ViewBindings.findChildViewById(rootView, id);
      if (cntlcProfilePicture == null) {
        break missingId;
      }

      id = R.id.cntlc_profile_picture_container;
      MaskableFrameLayout cntlcProfilePictureContainer = ViewBindings.findChildViewById(rootView, id);
      if (cntlcProfilePictureContainer == null) {
        break missingId;
      }

      id = R.id.cntlc_username;
      TextView cntlcUsername = ViewBindings.findChildViewById(rootView, id);
      if (cntlcUsername == null) {
        break missingId;
      }

      id = R.id.cntlc_lanvodexProIcon;
      ImageView cntlcLanvodexProIcon = ViewBindings.findChildViewById(rootView, id);
      if (cntlcLanvodexProIcon == null) {
        break missingId;
      }

      // Casting the root to RelativeLayout throws ClassCastException when bind is handed some
      // other kind of view, even after all children were found.
      return new ContactCellBinding((RelativeLayout) rootView, cntlcChkBox, cntlcLocation,
          cntlcName, cntlcProfilePicture, cntlcProfilePictureContainer, cntlcUsername,
          cntlcLanvodexProIcon);
    }
    // Reached only by a break, so id is the first missing one, such as cntlc_location when the
    // checkbox was found but the location text was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
