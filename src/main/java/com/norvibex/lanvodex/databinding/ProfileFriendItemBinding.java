/*
 * Binds the profile_friend_item layout to typed fields: inflate loads the layout and hands its
 * root to bind, which looks up three required child views and wraps them with the root. Lookups
 * run in a fixed order, and the first one that returns null stops bind with a NullPointerException
 * naming that view's resource. A returned binding therefore has every field set.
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
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.UIHelpers.MaskableFrameLayout;

public final class ProfileFriendItemBinding implements ViewBinding {
  /**
   * The root must be a RelativeLayout, because bind casts to it; any other root type fails with a
   * ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaskableFrameLayout profileFriendAvatar;

  @NonNull
  public final LetterImageView profileFriendImageView;

  @NonNull
  public final TextView profileFriendName;

  private ProfileFriendItemBinding(@NonNull RelativeLayout rootView,
      @NonNull MaskableFrameLayout profileFriendAvatar,
      @NonNull LetterImageView profileFriendImageView, @NonNull TextView profileFriendName) {
    this.rootView = rootView;
    this.profileFriendAvatar = profileFriendAvatar;
    this.profileFriendImageView = profileFriendImageView;
    this.profileFriendName = profileFriendName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileFriendItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileFriendItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching. The parent, when given, only supplies
    // layout params, and attaching is done separately on the next lines.
    View root = inflater.inflate(R.layout.profile_friend_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileFriendItemBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing required view.
    int id;
    missingId: {
      id = R.id.profile_friend_avatar;
      MaskableFrameLayout profileFriendAvatar = ViewBindings.findChildViewById(rootView, id);
      if (profileFriendAvatar == null) {
        break missingId;
      }

      id = R.id.profile_friend_image_view;
      LetterImageView profileFriendImageView = ViewBindings.findChildViewById(rootView, id);
      if (profileFriendImageView == null) {
        break missingId;
      }

      id = R.id.profile_friend_name;
      TextView profileFriendName = ViewBindings.findChildViewById(rootView, id);
      if (profileFriendName == null) {
        break missingId;
      }

      return new ProfileFriendItemBinding((RelativeLayout) rootView, profileFriendAvatar,
          profileFriendImageView, profileFriendName);
    }
    // getResourceName turns the id saved at the break into its package:type/entry name; for
    // example, a missing R.id.profile_friend_name gives a message ending in
    // id/profile_friend_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
