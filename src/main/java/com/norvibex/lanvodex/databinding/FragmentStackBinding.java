/*
 * Binds a layout whose LinearLayout root holds a Button and a FrameLayout, both found by id in
 * bind. inflate creates the tree without attaching it, adds it to the parent only when asked, and
 * then calls bind. A missing child makes bind throw a NullPointerException naming the first id not
 * found, so no binding is built with a null field.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class FragmentStackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button newFragment;

  @NonNull
  public final FrameLayout simpleFragment;

  private FragmentStackBinding(@NonNull LinearLayout rootView, @NonNull Button newFragment,
      @NonNull FrameLayout simpleFragment) {
    this.rootView = rootView;
    this.newFragment = newFragment;
    this.simpleFragment = simpleFragment;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStackBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root keeps its default layout params and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the check below, which calls addView on parent and so needs it to be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_stack, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStackBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Lookups run as new_fragment, then simple_fragment. If both are missing, only new_fragment is
    // reported, because the first break ends the block.
    missingId: {
      id = R.id.new_fragment;
      Button newFragment = ViewBindings.findChildViewById(rootView, id);
      if (newFragment == null) {
        break missingId;
      }

      id = R.id.simple_fragment;
      FrameLayout simpleFragment = ViewBindings.findChildViewById(rootView, id);
      if (simpleFragment == null) {
        break missingId;
      }

      // The root must be a LinearLayout or the cast throws.
      return new FragmentStackBinding((LinearLayout) rootView, newFragment, simpleFragment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
