/*
 * Binds R.layout.safety_numbers_changed_banner, exposing its image, its text and an inner
 * ConstraintLayout under a FrameLayout root. inflate loads the layout and passes the root to bind,
 * which finds the three children in order and throws a NullPointerException naming the first
 * missing one. getRoot returns the FrameLayout for adding to a container.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class SafetyNumbersChangedBannerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView cdlSafetyNumChangedBannerImg;

  @NonNull
  public final TextView cdlSafetyNumChangedBannerTxt;

  /**
   * A ConstraintLayout despite the field name; the assignment in bind fails with
   * ClassCastException if the view under R.id.relativeLayout is of another type.
   */
  @NonNull
  public final ConstraintLayout relativeLayout;

  private SafetyNumbersChangedBannerBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView cdlSafetyNumChangedBannerImg,
      @NonNull TextView cdlSafetyNumChangedBannerTxt,
      @NonNull ConstraintLayout relativeLayout) {
    this.rootView = rootView;
    this.cdlSafetyNumChangedBannerImg = cdlSafetyNumChangedBannerImg;
    this.cdlSafetyNumChangedBannerTxt = cdlSafetyNumChangedBannerTxt;
    this.relativeLayout = relativeLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SafetyNumbersChangedBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SafetyNumbersChangedBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation returns the banner root itself for bind; attaching is done below only on
    // request and needs a non-null parent.
    View root = inflater.inflate(R.layout.safety_numbers_changed_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SafetyNumbersChangedBannerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id is set before each lookup so a break reports the first missing view; with the image
    // absent, the message names cdl_safety_num_changed_banner_img even if the text is missing too.
    missingId: {
      id = R.id.cdl_safety_num_changed_banner_img;
      ImageView cdlSafetyNumChangedBannerImg = ViewBindings.findChildViewById(rootView, id);
      if (cdlSafetyNumChangedBannerImg == null) {
        break missingId;
      }

      id = R.id.cdl_safety_num_changed_banner_txt;
      TextView cdlSafetyNumChangedBannerTxt = ViewBindings.findChildViewById(rootView, id);
      if (cdlSafetyNumChangedBannerTxt == null) {
        break missingId;
      }

      id = R.id.relativeLayout;
      // The search covers the subtree under the root, so this container is found at any depth, but
      // not if it were the root itself.
      ConstraintLayout relativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here, after all three children
      // have been found.
      return new SafetyNumbersChangedBannerBinding((FrameLayout) rootView,
          cdlSafetyNumChangedBannerImg, cdlSafetyNumChangedBannerTxt, relativeLayout);
    }
    // Only a break reaches this line, so id is always one of the three required ids.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
