/*
 * Binds the picture_preview layout, whose LinearLayout root holds an empty-state group and a
 * TouchImageView. All five child lookups in bind are required, and the root is reused for
 * pvRelativeLayout, so every field of a constructed binding is non-null. Any missing child stops
 * binding with a NullPointerException carrying that child's resource name.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.TouchImageView;

public final class PicturePreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout emptyStateContainer;

  @NonNull
  public final ImageView emptyStateImage;

  @NonNull
  public final ImageView emptyStateImageIcon;

  @NonNull
  public final TextView emptyStateText;

  @NonNull
  public final TouchImageView ppvImageView;

  /**
   * Declared as LinearLayout and set to the root view, so it is the same object as getRoot().
   */
  @NonNull
  public final LinearLayout pvRelativeLayout;

  private PicturePreviewBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout emptyStateContainer, @NonNull ImageView emptyStateImage,
      @NonNull ImageView emptyStateImageIcon, @NonNull TextView emptyStateText,
      @NonNull TouchImageView ppvImageView, @NonNull LinearLayout pvRelativeLayout) {
    this.rootView = rootView;
    this.emptyStateContainer = emptyStateContainer;
    this.emptyStateImage = emptyStateImage;
    this.emptyStateImageIcon = emptyStateImageIcon;
    this.emptyStateText = emptyStateText;
    this.ppvImageView = ppvImageView;
    this.pvRelativeLayout = pvRelativeLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PicturePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PicturePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Created detached; when attachToParent is true the root is added with addView, which requires
    // a non-null parent.
    View root = inflater.inflate(R.layout.picture_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PicturePreviewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run in a fixed order and stop at the first null: with the container present but
    // empty_state_image absent, id holds R.id.empty_state_image at the break and the later three
    // checks are skipped.
    missingId: {
      id = R.id.emptyState_container;
      RelativeLayout emptyStateContainer = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateContainer == null) {
        break missingId;
      }

      id = R.id.empty_state_image;
      ImageView emptyStateImage = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateImage == null) {
        break missingId;
      }

      id = R.id.empty_state_image_icon;
      ImageView emptyStateImageIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateImageIcon == null) {
        break missingId;
      }

      id = R.id.empty_state_text;
      TextView emptyStateText = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateText == null) {
        break missingId;
      }

      id = R.id.ppv_imageView;
      // The generic lookup casts to TouchImageView on assignment; a plain ImageView under this id
      // would throw ClassCastException.
      TouchImageView ppvImageView = ViewBindings.findChildViewById(rootView, id);
      if (ppvImageView == null) {
        break missingId;
      }

      // Cast after all child checks, so a wrong root type only shows up once every child was
      // found.
      LinearLayout pvRelativeLayout = (LinearLayout) rootView;

      return new PicturePreviewBinding((LinearLayout) rootView, emptyStateContainer, emptyStateImage,
          emptyStateImageIcon, emptyStateText, ppvImageView, pvRelativeLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
