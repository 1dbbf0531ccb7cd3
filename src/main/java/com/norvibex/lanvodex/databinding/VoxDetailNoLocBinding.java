/*
 * Binds the vox_detail_no_loc layout, whose root is itself the only view held: an ImageView, with
 * no child lookups.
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

public final class VoxDetailNoLocBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  private VoxDetailNoLocBinding(@NonNull ImageView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static VoxDetailNoLocBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoxDetailNoLocBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.vox_detail_no_loc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoxDetailNoLocBinding bind(@NonNull View rootView) {
    // With no child lookups, this is the only check. A null root throws NullPointerException with
    // the message rootView before the cast is reached.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any type other than ImageView throws ClassCastException here.
    return new VoxDetailNoLocBinding((ImageView) rootView);
  }
}
