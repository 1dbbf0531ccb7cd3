/*
 * Binds the full_screen_image layout, which pairs a TouchImageView from the app's UIHelpers
 * package with a ProgressBar. inflate inflates the layout and hands the root to bind. bind
 * requires both children, checking the progress bar first, and throws a NullPointerException
 * naming the first missing id.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.TouchImageView;

public final class FullScreenImageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar fsiImageLoading;

  @NonNull
  public final TouchImageView fsiImageView;

  private FullScreenImageBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar fsiImageLoading, @NonNull TouchImageView fsiImageView) {
    this.rootView = rootView;
    this.fsiImageLoading = fsiImageLoading;
    this.fsiImageView = fsiImageView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullScreenImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FullScreenImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the layout root is returned. It is added to parent only when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.full_screen_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FullScreenImageBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup stores its id and jumps past the return to the exception below.
    missingId: {
      ProgressBar fsiImageLoading = ViewBindings.findChildViewById(rootView, R.id.fsi_image_loading);
      if (fsiImageLoading == null) {
        id = R.id.fsi_image_loading;
        break missingId;
      }
      TouchImageView fsiImageView = ViewBindings.findChildViewById(rootView, R.id.fsi_imageView);
      if (fsiImageView == null) {
        id = R.id.fsi_imageView;
        break missingId;
      }
      // The root must be a RelativeLayout, or this cast throws ClassCastException.
      return new FullScreenImageBinding((RelativeLayout) rootView, fsiImageLoading, fsiImageView);
    }
    // getResourceName gives the full resource name of the missing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
