/*
 * Binds the map detail layout, whose FrameLayout root holds two view stubs and one image view.
 * bind checks the three children in order and throws naming the first missing ID; the inflate
 * overloads inflate the layout detached, optionally attach it, and bind the result.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class VoxDetailViewMapBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Holds the ViewStub itself, not the view it produces; code using it has to inflate the stub to
   * get that view.
   */
  @NonNull
  public final ViewStub voxMapViewStub;

  /**
   * Typed as an ImageView, not a ViewStub, so it is a real view present from inflation.
   */
  @NonNull
  public final ImageView voxMyNoLocStub;

  @NonNull
  public final ViewStub voxNoLocStub;

  private VoxDetailViewMapBinding(@NonNull FrameLayout rootView,
      @NonNull ViewStub voxMapViewStub, @NonNull ImageView voxMyNoLocStub,
      @NonNull ViewStub voxNoLocStub) {
    this.rootView = rootView;
    this.voxMapViewStub = voxMapViewStub;
    this.voxMyNoLocStub = voxMyNoLocStub;
    this.voxNoLocStub = voxNoLocStub;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoxDetailViewMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoxDetailViewMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached keeps root the FrameLayout that bind casts; the parent only lends layout
    // params.
    View root = inflater.inflate(R.layout.vox_detail_view_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoxDetailViewMapBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.vox_map_view_stub;
      ViewStub voxMapViewStub = ViewBindings.findChildViewById(rootView, id);
      if (voxMapViewStub == null) {
        break missingId;
      }

      id = R.id.vox_my_no_loc_stub;
      ImageView voxMyNoLocStub = ViewBindings.findChildViewById(rootView, id);
      if (voxMyNoLocStub == null) {
        break missingId;
      }

      id = R.id.vox_no_loc_stub;
      ViewStub voxNoLocStub = ViewBindings.findChildViewById(rootView, id);
      if (voxNoLocStub == null) {
        break missingId;
      }

      // The FrameLayout cast fails with ClassCastException if the layout root is another type,
      // after all three lookups have passed.
      return new VoxDetailViewMapBinding((FrameLayout) rootView, voxMapViewStub, voxMyNoLocStub,
          voxNoLocStub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
