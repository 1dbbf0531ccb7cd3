/*
 * Wraps the root RelativeLayout of the activity_whats_new_container layout, either by inflating
 * that layout or by taking an existing view. Both inflate overloads end in bind, so getRoot() and
 * whatsNewRootContainer return the same object.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norvibex.lanvodex.R;

public final class ActivityWhatsNewContainerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout whatsNewRootContainer;

  private ActivityWhatsNewContainerBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout whatsNewRootContainer) {
    this.rootView = rootView;
    this.whatsNewRootContainer = whatsNewRootContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWhatsNewContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWhatsNewContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and added by hand afterwards, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_whats_new_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWhatsNewContainerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The container is the layout's root, so no child lookup is needed; a root of any other view
    // type fails here with ClassCastException.
    RelativeLayout whatsNewRootContainer = (RelativeLayout) rootView;

    return new ActivityWhatsNewContainerBinding((RelativeLayout) rootView, whatsNewRootContainer);
  }
}
