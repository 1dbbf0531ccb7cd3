/*
 * Binds the profile_edit_container layout, whose only bound view is its root LinearLayout. inflate
 * inflates without attaching, adds the root to the parent only when asked, then calls bind, which
 * checks the root for null, casts it and stores it both as the root and as profileEditContainer.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norvibex.lanvodex.R;

/**
 * A view binding for {@link android.view.View} instances.
 */
public final class ProfileEditContainerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout profileEditContainer;

  private ProfileEditContainerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout profileEditContainer) {
    this.rootView = rootView;
    this.profileEditContainer = profileEditContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileEditContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileEditContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.profile_edit_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileEditContainerBinding bind(@NonNull View rootView) {
    // With no child lookups, this check and the cast are the only ways bind can fail; the message
    // names the parameter, not a resource ID.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The container field and the root are the same view object.
    LinearLayout profileEditContainer = (LinearLayout) rootView;

    return new ProfileEditContainerBinding((LinearLayout) rootView, profileEditContainer);
  }
}
