/*
 * Binds a two-sided choice layout: a left and a right half, each a RelativeLayout holding a label
 * and a radio button, under a LinearLayout root. The inflate overloads inflate it detached, attach
 * it on request and pass it to bind, which checks all six children in a fixed left-then-right
 * order and throws with the name of the first one not found.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class VoxPositionLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView vplLeft;

  /**
   * An AppCompatRadioButton from the AppCompat library; the layout's view must be that class or a
   * subclass for the lookup's cast to succeed.
   */
  @NonNull
  public final AppCompatRadioButton vplLeftCheck;

  @NonNull
  public final RelativeLayout vplLeftLayout;

  @NonNull
  public final TextView vplRight;

  @NonNull
  public final AppCompatRadioButton vplRightCheck;

  @NonNull
  public final RelativeLayout vplRightLayout;

  /**
   * Called only from bind, after all six lookups returned non-null views.
   */
  private VoxPositionLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView vplLeft,
      @NonNull AppCompatRadioButton vplLeftCheck, @NonNull RelativeLayout vplLeftLayout,
      @NonNull TextView vplRight, @NonNull AppCompatRadioButton vplRightCheck,
      @NonNull RelativeLayout vplRightLayout) {
    this.rootView = rootView;
    this.vplLeft = vplLeft;
    this.vplLeftCheck = vplLeftCheck;
    this.vplLeftLayout = vplLeftLayout;
    this.vplRight = vplRight;
    this.vplRightCheck = vplRightCheck;
    this.vplRightLayout = vplRightLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoxPositionLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoxPositionLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so root is the LinearLayout itself; attaching here would return
    // the parent instead and break the cast in bind.
    View root = inflater.inflate(R.layout.vox_position_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoxPositionLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.vpl_left;
      // Lookups search the whole subtree under the root, so the label does not have to be a direct
      // child of the root or sit inside its half's layout for bind to succeed.
      TextView vplLeft = ViewBindings.findChildViewById(rootView, id);
      if (vplLeft == null) {
        break missingId;
      }

      id = R.id.vpl_left_check;
      AppCompatRadioButton vplLeftCheck = ViewBindings.findChildViewById(rootView, id);
      if (vplLeftCheck == null) {
        break missingId;
      }

      id = R.id.vpl_left_layout;
      RelativeLayout vplLeftLayout = ViewBindings.findChildViewById(rootView, id);
      if (vplLeftLayout == null) {
        break missingId;
      }

      id = R.id.vpl_right;
      TextView vplRight = ViewBindings.findChildViewById(rootView, id);
      if (vplRight == null) {
        break missingId;
      }

      id = R.id.vpl_right_check;
      AppCompatRadioButton vplRightCheck = ViewBindings.findChildViewById(rootView, id);
      if (vplRightCheck == null) {
        break missingId;
      }

      id = R.id.vpl_right_layout;
      RelativeLayout vplRightLayout = ViewBindings.findChildViewById(rootView, id);
      if (vplRightLayout == null) {
        break missingId;
      }

      return new VoxPositionLayoutBinding((LinearLayout) rootView, vplLeft, vplLeftCheck,
          vplLeftLayout, vplRight, vplRightCheck, vplRightLayout);
    }
    // If both right-side views are missing, only vpl_right is named, because it is checked before
    // vpl_right_check and the first failure ends the search.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
