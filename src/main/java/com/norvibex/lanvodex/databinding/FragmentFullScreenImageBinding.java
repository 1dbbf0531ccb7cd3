/*
 * Inflates or wraps a full-screen image layout and holds typed references to its ConstraintLayout
 * root and the single PhotoView inside it. Both inflate overloads end in bind, which looks up the
 * PhotoView by id and throws if it is absent, so a binding is built only when the required view
 * was found.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import com.norvibex.lanvodex.R;

public final class FragmentFullScreenImageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final PhotoView pvImageView;

  private FragmentFullScreenImageBinding(@NonNull ConstraintLayout rootView,
      @NonNull PhotoView pvImageView) {
    this.rootView = rootView;
    this.pvImageView = pvImageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFullScreenImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFullScreenImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view while it still takes layout params
    // from parent; attaching is done by hand below, so attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_full_screen_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFullScreenImageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.pv_imageView;
      PhotoView pvImageView = ViewBindings.findChildViewById(rootView, id);
      // A null result means the layout has no child with this id; the break skips the constructor
      // and goes to the exception below.
      if (pvImageView == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout, or this cast throws ClassCastException.
      return new FragmentFullScreenImageBinding((ConstraintLayout) rootView, pvImageView);
    }
    // Reached only by a break, with id still holding the lookup that failed, so the message names
    // that view's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
