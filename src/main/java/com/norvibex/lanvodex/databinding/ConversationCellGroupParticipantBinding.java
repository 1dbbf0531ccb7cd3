/*
 * Gives typed access to a group-participant row built from conversation_cell_group_participant.
 * The row holds an admin label, a first-name text, an options icon and a LetterImageView inside a
 * MaskableFrameLayout. inflate builds the tree and hands it to bind, which looks up the five ids
 * in order and returns the holder only when all are found. Otherwise it throws a
 * NullPointerException naming the first missing id. Each reference is stored once in a final
 * field.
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

public final class ConversationCellGroupParticipantBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView clgpAdminLabel;

  @NonNull
  public final TextView clgpFirstnameText;

  @NonNull
  public final ImageView clgpOptions;

  @NonNull
  public final LetterImageView clgpThreadimage;

  @NonNull
  public final MaskableFrameLayout clgpThreadimageContainer;

  /**
   * Private, so instances come only through bind with every child already found.
   */
  private ConversationCellGroupParticipantBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView clgpAdminLabel, @NonNull TextView clgpFirstnameText,
      @NonNull ImageView clgpOptions, @NonNull LetterImageView clgpThreadimage,
      @NonNull MaskableFrameLayout clgpThreadimageContainer) {
    this.rootView = rootView;
    this.clgpAdminLabel = clgpAdminLabel;
    this.clgpFirstnameText = clgpFirstnameText;
    this.clgpOptions = clgpOptions;
    this.clgpThreadimage = clgpThreadimage;
    this.clgpThreadimageContainer = clgpThreadimageContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationCellGroupParticipantBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and leaves the root detached. Use the three-argument form to get
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationCellGroupParticipantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the returned root is this row and not the parent. addView
    // attaches it only when asked, and in that case parent must be non-null.
    View root = inflater.inflate(R.layout.conversation_cell_group_participant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationCellGroupParticipantBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The order fixes which id the error reports. If both the admin label and the options icon
      // are missing, the message names clgp_admin_label.
      id = R.id.clgp_admin_label;
      TextView clgpAdminLabel = ViewBindings.findChildViewById(rootView, id);
      if (clgpAdminLabel == null) {
        break missingId;
      }

      id = R.id.clgp_firstname_text;
      TextView clgpFirstnameText = ViewBindings.findChildViewById(rootView, id);
      if (clgpFirstnameText == null) {
        break missingId;
      }

      id = R.id.clgp_options;
      ImageView clgpOptions = ViewBindings.findChildViewById(rootView, id);
      if (clgpOptions == null) {
        break missingId;
      }

      id = R.id.clgp_threadimage;
      LetterImageView clgpThreadimage = ViewBindings.findChildViewById(rootView, id);
      if (clgpThreadimage == null) {
        break missingId;
      }

      id = R.id.clgp_threadimage_container;
      MaskableFrameLayout clgpThreadimageContainer = ViewBindings.findChildViewById(rootView, id);
      if (clgpThreadimageContainer == null) {
        break missingId;
      }

      // The RelativeLayout cast happens only after all five lookups succeed. A root of another
      // type surfaces as ClassCastException at this point.
      return new ConversationCellGroupParticipantBinding((RelativeLayout) rootView, clgpAdminLabel,
          clgpFirstnameText, clgpOptions, clgpThreadimage, clgpThreadimageContainer);
    }
    // id holds the last value assigned before the break, which is the id of the view that was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
