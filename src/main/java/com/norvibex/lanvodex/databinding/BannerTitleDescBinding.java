/*
 * Wraps the banner_title_desc layout, holding a banner container, a close image, and heading and
 * description text views beneath a FrameLayout root. It has no icon view. inflate creates the tree
 * and delegates to bind, which finds each view by id and calls the private constructor only after
 * all four are found. A missing view causes a NullPointerException that carries its resource name.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class BannerTitleDescBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout bepBannerRelativeLayout;

  @NonNull
  public final ImageView bepCloseButton;

  @NonNull
  public final TextView bepTextDesc;

  @NonNull
  public final TextView bepTextHead;

  private BannerTitleDescBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout bepBannerRelativeLayout, @NonNull ImageView bepCloseButton,
      @NonNull TextView bepTextDesc, @NonNull TextView bepTextHead) {
    this.rootView = rootView;
    this.bepBannerRelativeLayout = bepBannerRelativeLayout;
    this.bepCloseButton = bepCloseButton;
    this.bepTextDesc = bepTextDesc;
    this.bepTextHead = bepTextHead;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout root that the binding was created from.
    return rootView;
  }

  @NonNull
  public static BannerTitleDescBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a binding whose root has no parent; the caller attaches it where needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BannerTitleDescBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout params during inflation. Whether the root joins that parent
    // depends only on attachToParent in the next step.
    View root = inflater.inflate(R.layout.banner_title_desc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BannerTitleDescBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported below.
    int id;
    // Four lookups in order: container, close button, description, heading. If the close image is
    // absent, the description and heading are never searched, and bep_closeButton is reported.
    missingId: {
      id = R.id.bep_bannerRelativeLayout;
      RelativeLayout bepBannerRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (bepBannerRelativeLayout == null) {
        break missingId;
      }

      id = R.id.bep_closeButton;
      ImageView bepCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (bepCloseButton == null) {
        break missingId;
      }

      id = R.id.bep_text_desc;
      TextView bepTextDesc = ViewBindings.findChildViewById(rootView, id);
      if (bepTextDesc == null) {
        break missingId;
      }

      id = R.id.bep_text_head;
      TextView bepTextHead = ViewBindings.findChildViewById(rootView, id);
      if (bepTextHead == null) {
        break missingId;
      }

      // Only reached with every view present. The root is cast to FrameLayout, which throws
      // ClassCastException for any other root type.
      return new BannerTitleDescBinding((FrameLayout) rootView, bepBannerRelativeLayout,
          bepCloseButton, bepTextDesc, bepTextHead);
    }
    // id still holds the lookup that failed, and its resource name becomes part of the message
    // below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
