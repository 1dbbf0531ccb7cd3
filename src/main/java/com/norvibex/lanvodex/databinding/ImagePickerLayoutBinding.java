/*
 * Binds image_picker_layout, whose root view is itself the grid RecyclerView, so there are no
 * child lookups. inflate builds the tree and passes it to bind, which only null-checks and casts
 * the root.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.norvibex.lanvodex.R;

public final class ImagePickerLayoutBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView gridRecyclerView;

  private ImagePickerLayoutBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView gridRecyclerView) {
    this.rootView = rootView;
    this.gridRecyclerView = gridRecyclerView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ImagePickerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImagePickerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.image_picker_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImagePickerLayoutBinding bind(@NonNull View rootView) {
    // With no child lookups there is no missing-id path, so a null root is reported here by the
    // parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // gridRecyclerView and getRoot() therefore return the same RecyclerView; a root of any other
    // type throws ClassCastException.
    RecyclerView gridRecyclerView = (RecyclerView) rootView;

    return new ImagePickerLayoutBinding((RecyclerView) rootView, gridRecyclerView);
  }
}
