/*
 * Binds the fullscreen_profile_pic_view layout, whose root is itself the ImageView, so getRoot and
 * fsppImageview return the same object. bind does no child lookups and so never reports a missing
 * id. It fails only on a null root, or with ClassCastException on a root that is not an ImageView.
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

public final class FullscreenProfilePicViewBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView fsppImageview;

  private FullscreenProfilePicViewBinding(@NonNull ImageView rootView,
      @NonNull ImageView fsppImageview) {
    this.rootView = rootView;
    this.fsppImageview = fsppImageview;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static FullscreenProfilePicViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FullscreenProfilePicViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the ImageView root because attach is false. The root is added to parent only on
    // request, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.fullscreen_profile_pic_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FullscreenProfilePicViewBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    ImageView fsppImageview = (ImageView) rootView;

    return new FullscreenProfilePicViewBinding((ImageView) rootView, fsppImageview);
  }
}
