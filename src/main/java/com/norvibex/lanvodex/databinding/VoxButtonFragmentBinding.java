/*
 * Binds the vox_button_fragment layout to typed view references. inflate builds the view tree from
 * the layout, can add it to a parent, and passes the root to bind. bind finds three child views by
 * ID and stores them, with the root FrameLayout, in final fields.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.WaveAnimationView;

public final class VoxButtonFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View cdlIsVoxing;

  @NonNull
  public final ImageButton voxButtonFragmentButton;

  @NonNull
  public final WaveAnimationView wavesView;

  private VoxButtonFragmentBinding(@NonNull FrameLayout rootView, @NonNull View cdlIsVoxing,
      @NonNull ImageButton voxButtonFragmentButton, @NonNull WaveAnimationView wavesView) {
    this.rootView = rootView;
    this.cdlIsVoxing = cdlIsVoxing;
    this.voxButtonFragmentButton = voxButtonFragmentButton;
    this.wavesView = wavesView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoxButtonFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoxButtonFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false lets a non-null parent supply layout params while bind still
    // receives the inflated root. If attachToParent is true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.vox_button_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoxButtonFragmentBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the exception.
    int id;
    // Each failed lookup breaks out of this block with id still set to that view's ID. So only the
    // first missing view, in this order, is reported.
    missingId: {
      id = R.id.cdl_is_voxing;
      View cdlIsVoxing = ViewBindings.findChildViewById(rootView, id);
      if (cdlIsVoxing == null) {
        break missingId;
      }

      id = R.id.vox_button_fragment_button;
      ImageButton voxButtonFragmentButton = ViewBindings.findChildViewById(rootView, id);
      if (voxButtonFragmentButton == null) {
        break missingId;
      }

      id = R.id.waves_view;
      WaveAnimationView wavesView = ViewBindings.findChildViewById(rootView, id);
      if (wavesView == null) {
        break missingId;
      }

      // The cast needs the root to be a FrameLayout; any other root type throws
      // ClassCastException.
      return new VoxButtonFragmentBinding((FrameLayout) rootView, cdlIsVoxing,
          voxButtonFragmentButton, wavesView);
    }
    // getResourceName returns the package:type/entry form, so a missing wave view gives a message
    // ending in id/waves_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
