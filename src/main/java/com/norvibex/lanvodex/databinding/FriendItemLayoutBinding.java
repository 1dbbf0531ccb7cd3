/*
 * Holds typed references to the root and seven child views of one inflated friend_item_layout.
 * inflate produces the tree and passes it to bind, which looks up each child, stops at the first
 * one missing, and otherwise builds the instance through the private constructor. All fields are
 * required and final, so a returned instance has none null.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class FriendItemLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView friendAdd;

  /**
   * Typed as the app's LetterImageView; a view with this id of another class fails in bind with a
   * ClassCastException instead of the missing-view error.
   */
  @NonNull
  public final LetterImageView friendAvatar;

  /**
   * Looked up separately from friendAvatar, so both ids must be present for bind to succeed.
   */
  @NonNull
  public final MaskableFrameLayout friendAvatarLayout;

  @NonNull
  public final TextView friendMutual;

  @NonNull
  public final TextView friendName;

  @NonNull
  public final ImageView friendProIcon;

  @NonNull
  public final TextView friendUsername;

  /**
   * Private, so instances come only from bind after all seven lookups succeed.
   */
  private FriendItemLayoutBinding(@NonNull RelativeLayout rootView, @NonNull TextView friendAdd,
      @NonNull LetterImageView friendAvatar, @NonNull MaskableFrameLayout friendAvatarLayout,
      @NonNull TextView friendMutual, @NonNull TextView friendName,
      @NonNull ImageView friendProIcon, @NonNull TextView friendUsername) {
    this.rootView = rootView;
    this.friendAdd = friendAdd;
    this.friendAvatar = friendAvatar;
    this.friendAvatarLayout = friendAvatarLayout;
    this.friendMutual = friendMutual;
    this.friendName = friendName;
    this.friendProIcon = friendProIcon;
    this.friendUsername = friendUsername;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FriendItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FriendItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives the root its LayoutParams. Adding it manually afterwards keeps the returned
    // view as the item root.
    View root = inflater.inflate(R.layout.friend_item_layout, parent, false);
    // A true attachToParent needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FriendItemLayoutBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id set.
    int id;
    // Children are checked in a fixed order, and the first missing one ends the block. If
    // friend_add and friend_name are both absent, the error names friend_add, the first check.
    missingId: {
      id = R.id.friend_add;
      TextView friendAdd = ViewBindings.findChildViewById(rootView, id);
      if (friendAdd == null) {
        break missingId;
      }

      id = R.id.friend_avatar;
      LetterImageView friendAvatar = ViewBindings.findChildViewById(rootView, id);
      if (friendAvatar == null) {
        break missingId;
      }

      id = R.id.friend_avatar_layout;
      MaskableFrameLayout friendAvatarLayout = ViewBindings.findChildViewById(rootView, id);
      if (friendAvatarLayout == null) {
        break missingId;
      }

      id = R.id.friend_mutual;
      TextView friendMutual = ViewBindings.findChildViewById(rootView, id);
      if (friendMutual == null) {
        break missingId;
      }

      id = R.id.friend_name;
      TextView friendName = ViewBindings.findChildViewById(rootView, id);
      if (friendName == null) {
        break missingId;
      }

      id = R.id.friend_pro_icon;
      ImageView friendProIcon = ViewBindings.findChildViewById(rootView, id);
      if (friendProIcon == null) {
        break missingId;
      }

      id = R.id.friend_username;
      TextView friendUsername = ViewBindings.findChildViewById(rootView, id);
      if (friendUsername == null) {
        break missingId;
      }

      // The cast requires the item layout's root to be a RelativeLayout.
      return new FriendItemLayoutBinding((RelativeLayout) rootView, friendAdd, friendAvatar,
          friendAvatarLayout, friendMutual, friendName, friendProIcon, friendUsername);
    }
    // Only a break reaches here, and every break follows an assignment to id, so id names the view
    // whose lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
