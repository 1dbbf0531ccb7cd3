/*
 * Binds the banner_generic_icon layout to typed references for a banner container, a close image,
 * an icon and a heading text under a FrameLayout root. inflate builds the tree and passes it to
 * bind. bind checks each of the four ids in order and builds the instance only when all are
 * present. Unlike the other banner bindings, this one has no description text or button.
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

public final class BannerGenericIconBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout bepBannerRelativeLayout;

  @NonNull
  public final ImageView bepCloseButton;

  @NonNull
  public final ImageView bepIcon;

  @NonNull
  public final TextView bepTextHead;

  private BannerGenericIconBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout bepBannerRelativeLayout, @NonNull ImageView bepCloseButton,
      @NonNull ImageView bepIcon, @NonNull TextView bepTextHead) {
    this.rootView = rootView;
    this.bepBannerRelativeLayout = bepBannerRelativeLayout;
    this.bepCloseButton = bepCloseButton;
    this.bepIcon = bepIcon;
    this.bepTextHead = bepTextHead;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BannerGenericIconBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the inflated root unattached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BannerGenericIconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, shapes the root's layout params. The root is added to that parent
    // only on the following line.
    View root = inflater.inflate(R.layout.banner_generic_icon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BannerGenericIconBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported below.
    int id;
    // The order is container, close button, icon, heading. A layout missing both bep_icon and
    // bep_text_head reports bep_icon, the earlier of the two.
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

      id = R.id.bep_icon;
      ImageView bepIcon = ViewBindings.findChildViewById(rootView, id);
      if (bepIcon == null) {
        break missingId;
      }

      id = R.id.bep_text_head;
      TextView bepTextHead = ViewBindings.findChildViewById(rootView, id);
      if (bepTextHead == null) {
        break missingId;
      }

      // Every field is known to be non-null here. The root must be a FrameLayout or the cast
      // throws ClassCastException.
      return new BannerGenericIconBinding((FrameLayout) rootView, bepBannerRelativeLayout,
          bepCloseButton, bepIcon, bepTextHead);
    }
    // Turns the id of the first missing view into its resource name so the failure can be traced
    // to the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
