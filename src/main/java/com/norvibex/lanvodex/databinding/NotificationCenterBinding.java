/*
 * Inflates notification_center and binds it with no child lookups: its FrameLayout root doubles as
 * the notificationCenter field. bind rejects a null root with a NullPointerException whose message
 * is the parameter name. The cast requires the root to be a FrameLayout and throws
 * ClassCastException otherwise.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norvibex.lanvodex.R;

public final class NotificationCenterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout notificationCenter;

  private NotificationCenterBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout notificationCenter) {
    this.rootView = rootView;
    this.notificationCenter = notificationCenter;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationCenterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.notification_center, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationCenterBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // This is the same object as rootView, so getRoot() and notificationCenter are
    // interchangeable. No id check is needed because the root is the only view bound.
    FrameLayout notificationCenter = (FrameLayout) rootView;

    return new NotificationCenterBinding((FrameLayout) rootView, notificationCenter);
  }
}
