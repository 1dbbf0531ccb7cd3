/*
 * Binds the image_picker_item layout, a RelativeLayout root with seven required children: four
 * ImageViews (target, select, video and size warning), an image_controls RelativeLayout, a
 * show_more FrameLayout and a total TextView. inflate creates the tree and passes it to bind. bind
 * finds the children one by one, in the same order as the fields are declared, and throws a
 * NullPointerException naming the first absent id. Once an instance exists, every public field is
 * non-null, so callers need no null checks.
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

public final class ImagePickerItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout imageControls;

  @NonNull
  public final ImageView selectImageView;

  @NonNull
  public final FrameLayout showMore;

  @NonNull
  public final ImageView sizeWarningImageView;

  @NonNull
  public final ImageView targetImageView;

  @NonNull
  public final TextView total;

  @NonNull
  public final ImageView videoImageView;

  private ImagePickerItemBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout imageControls, @NonNull ImageView selectImageView,
      @NonNull FrameLayout showMore, @NonNull ImageView sizeWarningImageView,
      @NonNull ImageView targetImageView, @NonNull TextView total,
      @NonNull ImageView videoImageView) {
    this.rootView = rootView;
    this.imageControls = imageControls;
    this.selectImageView = selectImageView;
    this.showMore = showMore;
    this.sizeWarningImageView = sizeWarningImageView;
    this.targetImageView = targetImageView;
    this.total = total;
    this.videoImageView = videoImageView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImagePickerItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImagePickerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; when attachToParent is true it must not be null, because
    // addView is called on it.
    View root = inflater.inflate(R.layout.image_picker_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImagePickerItemBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that was not found.
    int id;
    missingId: {
      // For example, if only the total view is absent, the five earlier lookups pass, id is left
      // at R.id.total, and the message names that resource.
      id = R.id.image_controls;
      RelativeLayout imageControls = ViewBindings.findChildViewById(rootView, id);
      if (imageControls == null) {
        break missingId;
      }

      id = R.id.select_imageView;
      ImageView selectImageView = ViewBindings.findChildViewById(rootView, id);
      if (selectImageView == null) {
        break missingId;
      }

      id = R.id.show_more;
      FrameLayout showMore = ViewBindings.findChildViewById(rootView, id);
      if (showMore == null) {
        break missingId;
      }

      id = R.id.size_warning_imageView;
      ImageView sizeWarningImageView = ViewBindings.findChildViewById(rootView, id);
      if (sizeWarningImageView == null) {
        break missingId;
      }

      id = R.id.target_imageView;
      ImageView targetImageView = ViewBindings.findChildViewById(rootView, id);
      if (targetImageView == null) {
        break missingId;
      }

      id = R.id.total;
      TextView total = ViewBindings.findChildViewById(rootView, id);
      if (total == null) {
        break missingId;
      }

      id = R.id.video_imageView;
      ImageView videoImageView = ViewBindings.findChildViewById(rootView, id);
      if (videoImageView == null) {
        break missingId;
      }

      // The root is cast only after all seven children are found; a root that is not a
      // RelativeLayout then throws ClassCastException.
      return new ImagePickerItemBinding((RelativeLayout) rootView, imageControls, selectImageView,
          showMore, sizeWarningImageView, targetImageView, total, videoImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
