/*
 * Holds direct references to the nine child views of the contact cell layout, whose root is a
 * RelativeLayout, so callers avoid repeated lookups. inflate builds the layout from
 * R.layout.voxersignal_safetynumber_contact_cell and hands the result to bind. Callers that
 * already hold an inflated view can call bind directly. bind looks up every child in a fixed order
 * and only then calls the private constructor, so each public field of a finished instance refers
 * to a real view; otherwise it throws and names the first ID it could not find.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

public final class VoxersignalSafetynumberContactCellBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView clcPrivateChatIcon;

  @NonNull
  public final FrameLayout clcThreadImageOverlay;

  @NonNull
  public final View fcDivider;

  @NonNull
  public final TextView fcLabel;

  @NonNull
  public final MaskableFrameLayout fcLeftImageBlock;

  @NonNull
  public final TextView fcName;

  @NonNull
  public final LetterImageView fcProfilePicture;

  @NonNull
  public final ImageView fcShield;

  @NonNull
  public final TextView fcUsername;

  private VoxersignalSafetynumberContactCellBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView clcPrivateChatIcon, @NonNull FrameLayout clcThreadImageOverlay,
      @NonNull View fcDivider, @NonNull TextView fcLabel, @NonNull MaskableFrameLayout fcLeftImageBlock,
      @NonNull TextView fcName, @NonNull LetterImageView fcProfilePicture,
      @NonNull ImageView fcShield, @NonNull TextView fcUsername) {
    this.rootView = rootView;
    this.clcPrivateChatIcon = clcPrivateChatIcon;
    this.clcThreadImageOverlay = clcThreadImageOverlay;
    this.fcDivider = fcDivider;
    this.fcLabel = fcLabel;
    this.fcLeftImageBlock = fcLeftImageBlock;
    this.fcName = fcName;
    this.fcProfilePicture = fcProfilePicture;
    this.fcShield = fcShield;
    this.fcUsername = fcUsername;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoxersignalSafetynumberContactCellBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no ViewGroup to make LayoutParams for the root, so the
    // root's own layout_ attributes are dropped and the parent's defaults apply once something
    // adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoxersignalSafetynumberContactCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so parent only supplies LayoutParams and the view is
    // added by hand below. When attachToParent is true, parent must be non-null or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.voxersignal_safetynumber_contact_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoxersignalSafetynumberContactCellBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported by name.
    int id;
    missingId: {
      // Lookups run in this order and stop at the first absent view. For example, if fc_label is
      // absent, the first three succeed, id is left at R.id.fc_label, and the five views after it
      // are never searched.
      id = R.id.clc_privateChatIcon;
      // findChildViewById searches below rootView and returns null when nothing matches. The
      // result is cast to the variable's type, so a view of another type carrying this ID fails
      // with ClassCastException rather than the missing-view error.
      ImageView clcPrivateChatIcon = ViewBindings.findChildViewById(rootView, id);
      if (clcPrivateChatIcon == null) {
        break missingId;
      }

      id = R.id.clc_threadImage_overlay;
      FrameLayout clcThreadImageOverlay = ViewBindings.findChildViewById(rootView, id);
      if (clcThreadImageOverlay == null) {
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
      MaskableFrameLayout fcLeftImageBlock = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.fc_shield;
      ImageView fcShield = ViewBindings.findChildViewById(rootView, id);
      if (fcShield == null) {
        break missingId;
      }

      id = R.id.fc_username;
      TextView fcUsername = ViewBindings.findChildViewById(rootView, id);
      if (fcUsername == null) {
        break missingId;
      }

      return new VoxersignalSafetynumberContactCellBinding((RelativeLayout) rootView,
          clcPrivateChatIcon, clcThreadImageOverlay, fcDivider, fcLabel, fcLeftImageBlock, fcName,
          fcProfilePicture, fcShield, fcUsername);
    }
    // Runs only after a break, with id still holding the ID that failed. getResourceName gives the
    // full package:type/entry name and throws Resources.NotFoundException if these resources do
    // not know the ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
