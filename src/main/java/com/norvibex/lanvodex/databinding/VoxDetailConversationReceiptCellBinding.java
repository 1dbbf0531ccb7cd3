/*
 * Binds the vox_detail_conversation_receipt_cell layout, rooted in a RelativeLayout, to eight
 * typed child views. These are a text container, a checkbox, name and timestamp texts, three
 * LetterImageView pictures and a MaskableFrameLayout picture container. inflate creates the tree
 * and can attach it to a parent, then bind finds each child by ID and returns the binding or
 * throws, naming the first missing view.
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

public final class VoxDetailConversationReceiptCellBinding implements ViewBinding {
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

  /**
   * A second and third picture view sit beside pcProfilePicture. Unlike
   * VoxDetailReceiptCellBinding, all three pictures are required here, so the layout must declare
   * each one.
   */
  @NonNull
  public final LetterImageView pcProfilePicture2;

  @NonNull
  public final LetterImageView pcProfilePicture3;

  @NonNull
  public final MaskableFrameLayout pcProfilePictureContainer;

  @NonNull
  public final TextView pcTimestamp;

  /**
   * Private, with bind as its only caller here. The three LetterImageView parameters share a type,
   * so their order decides which field gets which view.
   */
  private VoxDetailConversationReceiptCellBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout clcTextContainer, @NonNull CheckBox pcCheckbox,
      @NonNull TextView pcName, @NonNull LetterImageView pcProfilePicture,
      @NonNull LetterImageView pcProfilePicture2, @NonNull LetterImageView pcProfilePicture3,
      @NonNull MaskableFrameLayout pcProfilePictureContainer, @NonNull TextView pcTimestamp) {
    this.rootView = rootView;
    this.clcTextContainer = clcTextContainer;
    this.pcCheckbox = pcCheckbox;
    this.pcName = pcName;
    this.pcProfilePicture = pcProfilePicture;
    this.pcProfilePicture2 = pcProfilePicture2;
    this.pcProfilePicture3 = pcProfilePicture3;
    this.pcProfilePictureContainer = pcProfilePictureContainer;
    this.pcTimestamp = pcTimestamp;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoxDetailConversationReceiptCellBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives a detached root with no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoxDetailConversationReceiptCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so bind sees the cell's own root. When attachToParent is true, parent must
    // be non-null and the root is added after its existing children.
    View root = inflater.inflate(R.layout.vox_detail_conversation_receipt_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoxDetailConversationReceiptCellBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the exception.
    int id;
    // Lookups run in this fixed order. If pc_profile_picture2 is absent while the first picture
    // exists, id holds R.id.pc_profile_picture2 at the break and the remaining lookups are
    // skipped.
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

      id = R.id.pc_profile_picture2;
      LetterImageView pcProfilePicture2 = ViewBindings.findChildViewById(rootView, id);
      if (pcProfilePicture2 == null) {
        break missingId;
      }

      id = R.id.pc_profile_picture3;
      LetterImageView pcProfilePicture3 = ViewBindings.findChildViewById(rootView, id);
      if (pcProfilePicture3 == null) {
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

      // Reached only when all eight lookups succeed; the root must be a RelativeLayout or the cast
      // throws.
      return new VoxDetailConversationReceiptCellBinding((RelativeLayout) rootView,
          clcTextContainer, pcCheckbox, pcName, pcProfilePicture, pcProfilePicture2,
          pcProfilePicture3, pcProfilePictureContainer, pcTimestamp);
    }
    // Turns the remembered ID into its resource name, so the exception message names the layout
    // entry that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
