/*
 * Holds typed references to the root and eleven child views of one inflated friend_cell layout. It
 * shares many ids with friend_and_contact_cell. Here, though, fc_leftImageBlock is a LinearLayout,
 * and the cell adds fc_friend_of_friend, fc_options and fc_profile_picture_container. inflate
 * builds the tree and hands it to bind, which checks each child in turn and then calls the private
 * constructor. A returned instance has all fields set and never changes them.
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
import com.norvibex.lanvodex.UIHelpers.MaskableFrameLayout;

public final class FriendCellBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind requires the layout's top-level view to be a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox fcChkBox;

  @NonNull
  public final TextView fcFriendOfFriend;

  /**
   * This is a LinearLayout here but a RelativeLayout in FriendAndContactCellBinding, so code
   * handling both cell types cannot use this field through one shared type.
   */
  @NonNull
  public final LinearLayout fcLeftImageBlock;

  @NonNull
  public final TextView fcName;

  @NonNull
  public final ImageView fcOptions;

  @NonNull
  public final LetterImageView fcProfilePicture;

  /**
   * Typed as the app's MaskableFrameLayout, so a view with this id of another class fails in bind
   * with a ClassCastException.
   */
  @NonNull
  public final MaskableFrameLayout fcProfilePictureContainer;

  @NonNull
  public final LinearLayout fcRightImageBlock;

  @NonNull
  public final TextView fcUsername;

  @NonNull
  public final ImageView fcLanvodexContactIcon;

  @NonNull
  public final ImageView fcLanvodexProIcon;

  /**
   * Private: only bind creates instances, and only after all eleven lookups have returned non-null
   * views.
   */
  private FriendCellBinding(@NonNull RelativeLayout rootView, @NonNull CheckBox fcChkBox,
      @NonNull TextView fcFriendOfFriend, @NonNull LinearLayout fcLeftImageBlock,
      @NonNull TextView fcName, @NonNull ImageView fcOptions,
      @NonNull LetterImageView fcProfilePicture,
      @NonNull MaskableFrameLayout fcProfilePictureContainer,
      @NonNull LinearLayout fcRightImageBlock, @NonNull TextView fcUsername,
      @NonNull ImageView fcLanvodexContactIcon, @NonNull ImageView fcLanvodexProIcon) {
    this.rootView = rootView;
    this.fcChkBox = fcChkBox;
    this.fcFriendOfFriend = fcFriendOfFriend;
    this.fcLeftImageBlock = fcLeftImageBlock;
    this.fcName = fcName;
    this.fcOptions = fcOptions;
    this.fcProfilePicture = fcProfilePicture;
    this.fcProfilePictureContainer = fcProfilePictureContainer;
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
  public static FriendCellBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is unattached and has no container-derived
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FriendCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build LayoutParams. Passing false keeps the cell root as the
    // return value that bind needs.
    View root = inflater.inflate(R.layout.friend_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FriendCellBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id set.
    int id;
    // The first missing view in check order is the one reported. For example, if fc_options and
    // fc_username are both absent, the error names fc_options, which is checked earlier.
    missingId: {
      id = R.id.fc_chkBox;
      CheckBox fcChkBox = ViewBindings.findChildViewById(rootView, id);
      if (fcChkBox == null) {
        break missingId;
      }

      id = R.id.fc_friend_of_friend;
      TextView fcFriendOfFriend = ViewBindings.findChildViewById(rootView, id);
      if (fcFriendOfFriend == null) {
        break missingId;
      }

      id = R.id.fc_leftImageBlock;
      LinearLayout fcLeftImageBlock = ViewBindings.findChildViewById(rootView, id);
      if (fcLeftImageBlock == null) {
        break missingId;
      }

      id = R.id.fc_name;
      TextView fcName = ViewBindings.findChildViewById(rootView, id);
      if (fcName == null) {
        break missingId;
      }

      id = R.id.fc_options;
      ImageView fcOptions = ViewBindings.findChildViewById(rootView, id);
      if (fcOptions == null) {
        break missingId;
      }

      id = R.id.fc_profilePicture;
      LetterImageView fcProfilePicture = ViewBindings.findChildViewById(rootView, id);
      if (fcProfilePicture == null) {
        break missingId;
      }

      id = R.id.fc_profile_picture_container;
      // The lookup's generic result is cast to MaskableFrameLayout by this assignment; a null
      // result means no view below rootView carries the id.
      MaskableFrameLayout fcProfilePictureContainer = ViewBindings.findChildViewById(rootView, id);
      if (fcProfilePictureContainer == null) {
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

      // Reached only when every lookup has succeeded. The root cast assumes a RelativeLayout.
      return new FriendCellBinding((RelativeLayout) rootView, fcChkBox, fcFriendOfFriend,
          fcLeftImageBlock, fcName, fcOptions, fcProfilePicture, fcProfilePictureContainer,
          fcRightImageBlock, fcUsername, fcLanvodexContactIcon, fcLanvodexProIcon);
    }
    // id still holds the value set just before the failing lookup, so the message names exactly
    // that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
