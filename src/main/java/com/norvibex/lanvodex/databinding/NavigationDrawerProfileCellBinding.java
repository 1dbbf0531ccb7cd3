/*
 * Inflates navigation_drawer_profile_cell and binds its RelativeLayout root plus six required
 * children: three TextViews, two ImageViews and a MaskableFrameLayout. The root is exposed twice,
 * as rootView and as navigationViewHeader, both taken from the same cast. bind checks the children
 * in a fixed order and throws a NullPointerException naming the first id not found. So every field
 * of a returned binding is non-null.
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
import com.norvibex.lanvodex.UIHelpers.MaskableFrameLayout;

public final class NavigationDrawerProfileCellBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout navigationViewHeader;

  @NonNull
  public final TextView pcAccessory;

  @NonNull
  public final ImageView pcLargeImage;

  @NonNull
  public final TextView pcName;

  @NonNull
  public final ImageView pcProfilePicture;

  @NonNull
  public final MaskableFrameLayout pcProfilePictureContainer;

  @NonNull
  public final TextView pcUsername;

  private NavigationDrawerProfileCellBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout navigationViewHeader, @NonNull TextView pcAccessory,
      @NonNull ImageView pcLargeImage, @NonNull TextView pcName,
      @NonNull ImageView pcProfilePicture,
      @NonNull MaskableFrameLayout pcProfilePictureContainer, @NonNull TextView pcUsername) {
    this.rootView = rootView;
    this.navigationViewHeader = navigationViewHeader;
    this.pcAccessory = pcAccessory;
    this.pcLargeImage = pcLargeImage;
    this.pcName = pcName;
    this.pcProfilePicture = pcProfilePicture;
    this.pcProfilePictureContainer = pcProfilePictureContainer;
    this.pcUsername = pcUsername;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationDrawerProfileCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationDrawerProfileCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.navigation_drawer_profile_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationDrawerProfileCellBinding bind(@NonNull View rootView) {
    // The root view itself is the navigation view header.
    RelativeLayout navigationViewHeader = (RelativeLayout) rootView;

    // The root cast runs before any lookup. A root that is not a RelativeLayout therefore fails
    // with ClassCastException even when every child exists, and before any missing-id check.
    int id;
    // Example: if pc_profile_picture is missing, accessory, large_image and name are found, and id
    // becomes R.id.pc_profile_picture. Its null result breaks out, and the message names that id,
    // while container and username go unchecked.
    missingId: {
      id = R.id.pc_accessory;
      // findChildViewById is generic, so the declared variable type fixes the expected class. A
      // view with this id that is not a TextView makes the assignment throw ClassCastException,
      // while no view at all yields null.
      TextView pcAccessory = ViewBindings.findChildViewById(rootView, id);
      if (pcAccessory == null) {
        break missingId;
      }

      id = R.id.pc_large_image;
      ImageView pcLargeImage = ViewBindings.findChildViewById(rootView, id);
      if (pcLargeImage == null) {
        break missingId;
      }

      id = R.id.pc_name;
      TextView pcName = ViewBindings.findChildViewById(rootView, id);
      if (pcName == null) {
        break missingId;
      }

      id = R.id.pc_profile_picture;
      ImageView pcProfilePicture = ViewBindings.findChildViewById(rootView, id);
      if (pcProfilePicture == null) {
        break missingId;
      }

      id = R.id.pc_profile_picture_container;
      MaskableFrameLayout pcProfilePictureContainer = ViewBindings.findChildViewById(rootView, id);
      if (pcProfilePictureContainer == null) {
        break missingId;
      }

      id = R.id.pc_username;
      TextView pcUsername = ViewBindings.findChildViewById(rootView, id);
      if (pcUsername == null) {
        break missingId;
      }

      // navigationViewHeader and the first argument are the same object, so getRoot() ==
      // navigationViewHeader holds for every binding.
      return new NavigationDrawerProfileCellBinding((RelativeLayout) rootView, navigationViewHeader,
          pcAccessory, pcLargeImage, pcName, pcProfilePicture, pcProfilePictureContainer,
          pcUsername);
    }
    // The id here is whichever lookup broke out, which is the first missing child in the order
    // above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
