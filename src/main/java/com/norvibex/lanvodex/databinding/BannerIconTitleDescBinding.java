/*
 * Wraps the banner_icon_title_desc layout, giving typed access to a banner container, a close
 * image, an icon, and heading and description text views under a FrameLayout root. Both inflate
 * overloads create the view tree and send it through bind. bind resolves the five views in a fixed
 * order and either returns a fully filled instance or throws, naming the first view it could not
 * find.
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

public final class BannerIconTitleDescBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout bepBannerRelativeLayout;

  @NonNull
  public final ImageView bepCloseButton;

  @NonNull
  public final ImageView bepIcon;

  @NonNull
  public final TextView bepTextDesc;

  @NonNull
  public final TextView bepTextHead;

  private BannerIconTitleDescBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout bepBannerRelativeLayout, @NonNull ImageView bepCloseButton,
      @NonNull ImageView bepIcon, @NonNull TextView bepTextDesc, @NonNull TextView bepTextHead) {
    this.rootView = rootView;
    this.bepBannerRelativeLayout = bepBannerRelativeLayout;
    this.bepCloseButton = bepCloseButton;
    this.bepIcon = bepIcon;
    this.bepTextDesc = bepTextDesc;
    this.bepTextHead = bepTextHead;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Gives back the FrameLayout that the five bound views sit under.
    return rootView;
  }

  @NonNull
  public static BannerIconTitleDescBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BannerIconTitleDescBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets layout params follow the parent. The
    // explicit addView then attaches the root only when attachToParent is true.
    View root = inflater.inflate(R.layout.banner_icon_title_desc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BannerIconTitleDescBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported below.
    int id;
    // Lookups go container, close button, icon, description, heading. If just the heading is
    // missing, four lookups succeed before the break, and the message names bep_text_head.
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

      // The five local references are all non-null at this point. The root must be a FrameLayout,
      // or the cast fails with ClassCastException.
      return new BannerIconTitleDescBinding((FrameLayout) rootView, bepBannerRelativeLayout,
          bepCloseButton, bepIcon, bepTextDesc, bepTextHead);
    }
    // Reached only through a break, so id always names the missing view and never a view that was
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
