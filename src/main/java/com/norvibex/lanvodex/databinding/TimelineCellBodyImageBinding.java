/*
 * Binds the image message body, whose layout is a single ImageView that serves as both the root
 * and the image field. There are no child lookups, so bind can fail only on a null root or a root
 * that is not an ImageView.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norvibex.lanvodex.R;

public final class TimelineCellBodyImageBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView image;

  private TimelineCellBodyImageBinding(@NonNull ImageView rootView, @NonNull ImageView image) {
    this.rootView = rootView;
    this.image = image;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static TimelineCellBodyImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimelineCellBodyImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation keeps parent for layout params only. addView runs just when
    // attachToParent is true, and then needs a non-null parent.
    View root = inflater.inflate(R.layout.timeline_cell_body_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimelineCellBodyImageBinding bind(@NonNull View rootView) {
    // Casting null does not throw, so without this check a binding with two null fields would be
    // returned despite the @NonNull annotations, which are not enforced at runtime.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The same view is cast twice, so getRoot() and image are one object; a root of any other type
    // throws ClassCastException.
    return new TimelineCellBodyImageBinding((ImageView) rootView, (ImageView) rootView);
  }
}
