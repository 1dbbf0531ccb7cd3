/*
 * Holds typed references to the root and ten child views of one inflated friend_and_contact_cell
 * layout, so callers can reach each child without repeated id lookups. Both inflate overloads
 * build the view tree and pass it to bind, and bind can also be called directly on a tree built
 * elsewhere. Every child is required, so bind either returns an instance with all fields set or
 * throws. After construction the public fields are never null, and the instance holds no other
 * state.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;

public final class FriendAndContactCellBinding implements ViewBinding {
  /**
   * Root of the cell, returned by getRoot; bind casts the given root to RelativeLayout, so the
   * layout's top-level view must be one.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox fcChkBox;

  @NonNull
  public final View fcDivider;

  @NonNull
  public final TextView fcLabel;

  @NonNull
  public final RelativeLayout fcLeftImageBlock;

  @NonNull
  public final TextView fcName;

  /**
   * Typed as the app's LetterImageView: a view with id fc_profilePicture of any other class makes
   * bind fail with a ClassCastException rather than the missing-view error.
   */
  @NonNull
  public final LetterImageView fcProfilePicture;

  @NonNull
  public final LinearLayout fcRightImageBlock;

  @NonNull
  public final TextView fcUsername;

  @NonNull
  public final ImageView fcLanvodexContactIcon;

  @NonNull
  public final ImageView fcLanvodexProIcon;

  /**
   * Private, so bind is the only way to get an instance, and it calls this only after every lookup
   * has succeeded.
   */
  private FriendAndContactCellBinding(@NonNull RelativeLayout rootView, @NonNull CheckBox fcChkBox,
      @NonNull View fcDivider, @NonNull TextView fcLabel, @NonNull RelativeLayout fcLeftImageBlock,
      @NonNull TextView fcName, @NonNull LetterImageView fcProfilePicture,
      @NonNull LinearLayout fcRightImageBlock, @NonNull TextView fcUsername,
      @NonNull ImageView fcLanvodexContactIcon, @NonNull ImageView fcLanvodexProIcon) {
    this.rootView = rootView;
    this.fcChkBox = fcChkBox;
    this.fcDivider = fcDivider;
    this.fcLabel = fcLabel;
    this.fcLeftImageBlock = fcLeftImageBlock;
    this.fcName = fcName;
    this.fcProfilePicture = fcProfilePicture;
    this.fcRightImageBlock = fcRightImageBlock;
    this.fcUsername = fcUsername;
    this.fcLanvodexContactIcon = fcLanvodexContactIcon;
    this.fcLanvodexProIcon = fcLanvodexProIcon;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FriendAndContactCellBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build LayoutParams from, so the root's
    // layout_ attributes are not applied until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FriendAndContactCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create matching LayoutParams for the root.
    // attachToParent is false here so the call returns the cell root rather than the parent, which
    // is the view bind expects.
    View root = inflater.inflate(R.layout.friend_and_contact_cell, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FriendAndContactCellBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id set.
    int id;
    // Lookups run in a fixed order and the first missing one ends the search. For example, if both
    // fc_name and fc_username are absent, the error names fc_name because it is checked first.
    missingId: {
      id = R.id.fc_chkBox;
      // findChildViewById searches below rootView and returns null when no view has the id. The
      // result is cast to the declared variable type, here CheckBox.
      CheckBox fcChkBox = ViewBindings.findChildViewById(rootView, id);
      if (fcChkBox == null) {
        break missingId;
      }

      id = R.id.fc_divider;
      View fcDivider = ViewBindings.findChildViewById(rootView, id);
      if (fcDivider == null) {
        break missingId;
      }

      id = R.id.fc_label;
      TextView fcLabel = ViewBindings.findChildViewById(rootView, id);
      if (fcLabel == null) {
        break missingId;
      }

      id = R.id.fc_leftImageBlock;
      RelativeLayout fcLeftImageBlock = ViewBindings.findChildViewById(rootView, id);
      if (fcLeftImageBlock == null) {
        break missingId;
      }

      id = R.id.fc_name;
      TextView fcName = ViewBindings.findChildViewById(rootView, id);
      if (fcName == null) {
        break missingId;
      }

      id = R.id.fc_profilePicture;
      LetterImageView fcProfilePicture = ViewBindings.findChildViewById(rootView, id);
      if (fcProfilePicture == null) {
        break missingId;
      }

      id = R.id.fc_rightImageBlock;
      LinearLayout fcRightImageBlock = ViewBindings.findChildViewById(rootView, id);
      if (fcRightImageBlock == null) {
        break missingId;
      }

      id = R.id.fc_username;
      TextView fcUsername = ViewBindings.findChildViewById(rootView, id);
      if (fcUsername == null) {
        break missingId;
      }

      id = R.id.fc_lanvodexContactIcon;
      ImageView fcLanvodexContactIcon = ViewBindings.findChildViewById(rootView, id);
      if (fcLanvodexContactIcon == null) {
        break missingId;
      }

      id = R.id.fc_lanvodexProIcon;
      ImageView fcLanvodexProIcon = ViewBindings.findChildViewById(rootView, id);
      if (fcLanvodexProIcon == null) {
        break missingId;
      }

      // All ten lookups succeeded, so every argument is non-null. The cast assumes the root is a
      // RelativeLayout.
      return new FriendAndContactCellBinding((RelativeLayout) rootView, fcChkBox, fcDivider,
          fcLabel, fcLeftImageBlock, fcName, fcProfilePicture, fcRightImageBlock, fcUsername,
          fcLanvodexContactIcon, fcLanvodexProIcon);
    }
    // This line is reached only through a break, so id holds the id whose lookup just failed.
    // getResourceName turns it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
