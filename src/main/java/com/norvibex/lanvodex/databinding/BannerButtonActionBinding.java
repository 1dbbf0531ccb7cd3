/*
 * Wraps the banner_button_action layout, a FrameLayout root holding a banner container, a button
 * bar with one button, a close image, an icon, and heading and description text. The inflate
 * overloads create the tree and delegate to bind. bind resolves all seven views by id and
 * constructs the object through the private constructor. A failed lookup ends in a
 * NullPointerException naming the view, not in a partly filled object.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class BannerButtonActionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout bepBannerRelativeLayout;

  @NonNull
  public final LinearLayout bepButtonBar;

  @NonNull
  public final Button bepButtonOne;

  @NonNull
  public final ImageView bepCloseButton;

  @NonNull
  public final ImageView bepIcon;

  @NonNull
  public final TextView bepTextDesc;

  @NonNull
  public final TextView bepTextHead;

  private BannerButtonActionBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout bepBannerRelativeLayout, @NonNull LinearLayout bepButtonBar,
      @NonNull Button bepButtonOne, @NonNull ImageView bepCloseButton, @NonNull ImageView bepIcon,
      @NonNull TextView bepTextDesc, @NonNull TextView bepTextHead) {
    this.rootView = rootView;
    this.bepBannerRelativeLayout = bepBannerRelativeLayout;
    this.bepButtonBar = bepButtonBar;
    this.bepButtonOne = bepButtonOne;
    this.bepCloseButton = bepCloseButton;
    this.bepIcon = bepIcon;
    this.bepTextDesc = bepTextDesc;
    this.bepTextHead = bepTextHead;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout root, which encloses every other view this object references.
    return rootView;
  }

  @NonNull
  public static BannerButtonActionBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload: no parent, no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BannerButtonActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent to the inflater while attaching separately means the root's layout params
    // match that parent type. It also means the root is attached only when attachToParent asks for
    // it.
    View root = inflater.inflate(R.layout.banner_button_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BannerButtonActionBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported below.
    int id;
    // The seven lookups run top to bottom and the first null one ends the block. For example, if
    // bep_icon is missing, the banner container, button bar, button and close image are found
    // first, and the error names bep_icon.
    missingId: {
      id = R.id.bep_bannerRelativeLayout;
      RelativeLayout bepBannerRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (bepBannerRelativeLayout == null) {
        break missingId;
      }

      id = R.id.bep_button_bar;
      LinearLayout bepButtonBar = ViewBindings.findChildViewById(rootView, id);
      if (bepButtonBar == null) {
        break missingId;
      }

      id = R.id.bep_button_one;
      Button bepButtonOne = ViewBindings.findChildViewById(rootView, id);
      if (bepButtonOne == null) {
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

      // Reached only when every lookup succeeded. The cast requires the layout root to be a
      // FrameLayout.
      return new BannerButtonActionBinding((FrameLayout) rootView, bepBannerRelativeLayout,
          bepButtonBar, bepButtonOne, bepCloseButton, bepIcon, bepTextDesc, bepTextHead);
    }
    // id was left at the failing lookup, and its resource name is added to the message below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
