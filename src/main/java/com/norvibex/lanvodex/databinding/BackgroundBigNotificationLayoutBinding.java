/*
 * Binds the background_big_notification_layout tree, whose root must be a RelativeLayout, to typed
 * references for its two text views. inflate builds the tree and hands it to bind. bind finds both
 * views by id and only then calls the private constructor, so an instance never holds a null view.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class BackgroundBigNotificationLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView bgNotifUsernameTv;

  @NonNull
  public final TextView bgNotifUserstatusTv;

  private BackgroundBigNotificationLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView bgNotifUsernameTv, @NonNull TextView bgNotifUserstatusTv) {
    this.rootView = rootView;
    this.bgNotifUsernameTv = bgNotifUsernameTv;
    this.bgNotifUserstatusTv = bgNotifUserstatusTv;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BackgroundBigNotificationLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BackgroundBigNotificationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params during inflation; it is added to explicitly when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.background_big_notification_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BackgroundBigNotificationLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported below.
    int id;
    // The username view is checked before the status view. When both are missing, the exception
    // names bg_notif_username_tv, because that is the id held when the block breaks.
    missingId: {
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

      // The cast requires the layout's top element to be a RelativeLayout; any other type throws
      // ClassCastException before the object is built.
      return new BackgroundBigNotificationLayoutBinding((RelativeLayout) rootView,
          bgNotifUsernameTv, bgNotifUserstatusTv);
    }
    // Reached only by a break, so id always holds the id of the first view that could not be
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
