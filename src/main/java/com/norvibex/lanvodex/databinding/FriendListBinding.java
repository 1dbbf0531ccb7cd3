/*
 * Binds the friend_list layout, whose root is a LinearLayout. It exposes that root under two names
 * and adds one required FrameLayout child, lanvodex_banner. bind either returns a full instance or
 * throws when the banner is absent.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class FriendListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as the root view, taken by a cast rather than a lookup, so it can never be
   * null or make bind fail.
   */
  @NonNull
  public final LinearLayout clMainLinearLayout;

  @NonNull
  public final FrameLayout lanvodexBanner;

  private FriendListBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout clMainLinearLayout, @NonNull FrameLayout lanvodexBanner) {
    this.rootView = rootView;
    this.clMainLinearLayout = clMainLinearLayout;
    this.lanvodexBanner = lanvodexBanner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FriendListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FriendListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only, so the returned view stays the list root.
    View root = inflater.inflate(R.layout.friend_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FriendListBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id set.
    int id;
    missingId: {
      // The root must be a LinearLayout. This cast runs before any lookup, so a root of the wrong
      // type fails with a ClassCastException before the banner is checked.
      LinearLayout clMainLinearLayout = (LinearLayout) rootView;

      // lanvodex_banner is the only required lookup, so it is the only id that can reach the error
      // below.
      id = R.id.lanvodex_banner;
      FrameLayout lanvodexBanner = ViewBindings.findChildViewById(rootView, id);
      if (lanvodexBanner == null) {
        break missingId;
      }

      // The root appears twice in this call: once as rootView and once as clMainLinearLayout.
      return new FriendListBinding((LinearLayout) rootView, clMainLinearLayout, lanvodexBanner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
