/*
 * Binds the background_notification_layout tree to typed references for a status image and two
 * text views under a RelativeLayout root. inflate creates the tree and passes it to bind. bind
 * looks up each view in turn, fails on the first one that is absent, and otherwise builds the
 * instance through the private constructor. This layout has the same two text view ids as the big
 * notification layout, plus the extra image.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class BackgroundNotificationLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView bgNotifStatusImg;

  @NonNull
  public final TextView bgNotifUsernameTv;

  @NonNull
  public final TextView bgNotifUserstatusTv;

  private BackgroundNotificationLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView bgNotifStatusImg, @NonNull TextView bgNotifUsernameTv,
      @NonNull TextView bgNotifUserstatusTv) {
    this.rootView = rootView;
    this.bgNotifStatusImg = bgNotifStatusImg;
    this.bgNotifUsernameTv = bgNotifUsernameTv;
    this.bgNotifUserstatusTv = bgNotifUserstatusTv;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BackgroundNotificationLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached tree with no parent-derived layout params; the caller must attach
    // getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BackgroundNotificationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always uses false for attaching so the root is returned directly. The optional
    // addView that follows attaches it to parent when requested.
    View root = inflater.inflate(R.layout.background_notification_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BackgroundNotificationLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported below.
    int id;
    // Checks run in the order image, username, status. If only the status text view is absent, the
    // first two lookups succeed and the message names bg_notif_userstatus_tv.
    missingId: {
      id = R.id.bg_notif_status_img;
      ImageView bgNotifStatusImg = ViewBindings.findChildViewById(rootView, id);
      if (bgNotifStatusImg == null) {
        break missingId;
      }

      id = R.id.bg_notif_username_tv;
      TextView bgNotifUsernameTv = ViewBindings.findChildViewById(rootView, id);
      if (bgNotifUsernameTv == null) {
        break missingId;
      }

      id = R.id.bg_notif_userstatus_tv;
      TextView bgNotifUserstatusTv = ViewBindings.findChildViewById(rootView, id);
      if (bgNotifUserstatusTv == null) {
        break missingId;
      }

      // All three views are known to be non-null here. The root is cast to RelativeLayout, which
      // throws ClassCastException for any other root type.
      return new BackgroundNotificationLayoutBinding((RelativeLayout) rootView, bgNotifStatusImg,
          bgNotifUsernameTv, bgNotifUserstatusTv);
    }
    // getResourceName gives the readable resource name, so the message identifies the view by name
    // rather than by raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
