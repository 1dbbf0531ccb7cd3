/*
 * Binds the staged_image_attachment layout, a ConstraintLayout holding a thumbnail, a label, a
 * close button and two divider views. inflate produces the view tree and hands it to bind. bind
 * checks the five children one by one and builds the holder only when all are present. The root
 * view fills two fields, rootView and stagedAttachmentViewId, so callers reach the same object
 * either through getRoot or through that field.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class StagedImageAttachmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView; bind sets both from the one root view.
   */
  @NonNull
  public final ConstraintLayout stagedAttachmentViewId;

  @NonNull
  public final ImageButton stagedCloseButton;

  /**
   * Typed as plain View, so the layout may use any view class for the dividers.
   */
  @NonNull
  public final View stagedHorizontalDivider;

  @NonNull
  public final TextView stagedLabel;

  @NonNull
  public final ImageView stagedThumbnail;

  @NonNull
  public final View stagedVerticalDivider;

  private StagedImageAttachmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout stagedAttachmentViewId, @NonNull ImageButton stagedCloseButton,
      @NonNull View stagedHorizontalDivider, @NonNull TextView stagedLabel,
      @NonNull ImageView stagedThumbnail, @NonNull View stagedVerticalDivider) {
    this.rootView = rootView;
    this.stagedAttachmentViewId = stagedAttachmentViewId;
    this.stagedCloseButton = stagedCloseButton;
    this.stagedHorizontalDivider = stagedHorizontalDivider;
    this.stagedLabel = stagedLabel;
    this.stagedThumbnail = stagedThumbnail;
    this.stagedVerticalDivider = stagedVerticalDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StagedImageAttachmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StagedImageAttachmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the returned view is the layout root that bind expects;
    // parent, if given, still shapes its layout params.
    View root = inflater.inflate(R.layout.staged_image_attachment, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StagedImageAttachmentBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // This field is the root itself, so it takes no lookup or null check. The cast fails with
      // ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout stagedAttachmentViewId = (ConstraintLayout) rootView;

      // id is reassigned before each lookup, so that a break leaves it holding the child that was
      // not found.
      id = R.id.staged_close_button;
      ImageButton stagedCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (stagedCloseButton == null) {
        break missingId;
      }

      id = R.id.staged_horizontal_divider;
      View stagedHorizontalDivider = ViewBindings.findChildViewById(rootView, id);
      if (stagedHorizontalDivider == null) {
        break missingId;
      }

      id = R.id.staged_label;
      TextView stagedLabel = ViewBindings.findChildViewById(rootView, id);
      if (stagedLabel == null) {
        break missingId;
      }

      id = R.id.staged_thumbnail;
      ImageView stagedThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (stagedThumbnail == null) {
        break missingId;
      }

      id = R.id.staged_vertical_divider;
      View stagedVerticalDivider = ViewBindings.findChildViewById(rootView, id);
      if (stagedVerticalDivider == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded. The root ends up in two fields, once as
      // rootView and once as stagedAttachmentViewId.
      return new StagedImageAttachmentBinding((ConstraintLayout) rootView, stagedAttachmentViewId,
          stagedCloseButton, stagedHorizontalDivider, stagedLabel, stagedThumbnail,
          stagedVerticalDivider);
    }
    // Resolves the failed numeric ID to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
