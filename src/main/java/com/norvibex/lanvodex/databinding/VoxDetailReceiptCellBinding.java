/*
 * Binds the vox_detail_receipt_cell layout to seven typed children under a RelativeLayout root.
 * These are a text container, a checkbox, name, username and timestamp texts, one LetterImageView
 * picture and a MaskableFrameLayout. inflate builds the tree and can attach it to a parent; bind
 * finds the children by ID and throws on the first one missing.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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

public final class VoxDetailReceiptCellBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout clcTextContainer;

  @NonNull
  public final CheckBox pcCheckbox;

  @NonNull
  public final TextView pcName;

  @NonNull
  public final LetterImageView pcProfilePicture;

  @NonNull
  public final MaskableFrameLayout pcProfilePictureContainer;

  @NonNull
  public final TextView pcTimestamp;

  /**
   * Required here, while VoxDetailConversationReceiptCellBinding has no username field but needs
   * two more pictures. The two bindings share their other six child IDs.
   */
  @NonNull
  public final TextView pcUsername;

  /**
   * Private; the three TextView parameters must be passed in declared order, since swapping them
   * would still compile.
   */
  private VoxDetailReceiptCellBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout clcTextContainer, @NonNull CheckBox pcCheckbox,
      @NonNull TextView pcName, @NonNull LetterImageView pcProfilePicture,
      @NonNull MaskableFrameLayout pcProfilePictureContainer, @NonNull TextView pcTimestamp,
      @NonNull TextView pcUsername) {
    this.rootView = rootView;
    this.clcTextContainer = clcTextContainer;
    this.pcCheckbox = pcCheckbox;
    this.pcName = pcName;
    this.pcProfilePicture = pcProfilePicture;
    this.pcProfilePictureContainer = pcProfilePictureContainer;
    this.pcTimestamp = pcTimestamp;
    this.pcUsername = pcUsername;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoxDetailReceiptCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoxDetailReceiptCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach stays false so bind gets the cell root. If attachToParent is true, parent must be
    // non-null or addView throws.
    View root = inflater.inflate(R.layout.vox_detail_receipt_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoxDetailReceiptCellBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the exception.
    int id;
    // Seven lookups run in declaration order. When only pc_username is absent, the first six
    // succeed and id is left at R.id.pc_username for the message.
    missingId: {
      id = R.id.clc_text_container;
      LinearLayout clcTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (clcTextContainer == null) {
        break missingId;
      }

      id = R.id.pc_checkbox;
      CheckBox pcCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (pcCheckbox == null) {
        break missingId;
      }

      id = R.id.pc_name;
      TextView pcName = ViewBindings.findChildViewById(rootView, id);
      if (pcName == null) {
        break missingId;
      }

      id = R.id.pc_profile_picture;
      LetterImageView pcProfilePicture = ViewBindings.findChildViewById(rootView, id);
      if (pcProfilePicture == null) {
        break missingId;
      }

      id = R.id.pc_profile_picture_container;
      MaskableFrameLayout pcProfilePictureContainer = ViewBindings.findChildViewById(rootView, id);
      if (pcProfilePictureContainer == null) {
        break missingId;
      }

      id = R.id.pc_timestamp;
      TextView pcTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (pcTimestamp == null) {
        break missingId;
      }

      id = R.id.pc_username;
      TextView pcUsername = ViewBindings.findChildViewById(rootView, id);
      if (pcUsername == null) {
        break missingId;
      }

      // Reached only when all seven views were found; the root must be a RelativeLayout.
      return new VoxDetailReceiptCellBinding((RelativeLayout) rootView, clcTextContainer,
          pcCheckbox, pcName, pcProfilePicture, pcProfilePictureContainer, pcTimestamp, pcUsername);
    }
    // The ID is turned into its resource name so the message identifies the missing layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
