/*
 * Binds the profile_page_header layout, whose root is a CollapsingToolbarLayout, to twenty-three
 * public fields. inflate loads the layout and passes the root to bind, which first takes the root
 * itself as collapsingToolbar and then looks up twenty-two child views in a fixed order. Every
 * field is required: the first lookup that returns null stops bind with a NullPointerException
 * naming that view's resource, and later views are not searched. A returned binding therefore has
 * no null field, and getRoot and collapsingToolbar give the same root object.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.UIHelpers.MaskableFrameLayout;

public final class ProfilePageHeaderBinding implements ViewBinding {
  /**
   * This is the same object as collapsingToolbar, since both come from the one root passed to
   * bind.
   */
  @NonNull
  private final CollapsingToolbarLayout rootView;

  /**
   * This field is taken straight from the root rather than by an id lookup, because
   * findChildViewById searches the root's descendants and would not match the root's own view.
   */
  @NonNull
  public final CollapsingToolbarLayout collapsingToolbar;

  /**
   * This is one of four FloatingActionButton fields (add, message, record and share), each looked
   * up by its own id.
   */
  @NonNull
  public final FloatingActionButton profileAddButton;

  @NonNull
  public final LetterImageView profileAvatar;

  @NonNull
  public final ImageView profileAvatarBorder;

  @NonNull
  public final ImageButton profileAvatarChange;

  @NonNull
  public final TextView profileBioText;

  @NonNull
  public final ImageView profileCoverImage;

  @NonNull
  public final LinearLayout profileFriendsLayout;

  @NonNull
  public final ProgressBar profileFriendsLoading;

  @NonNull
  public final TextView profileFullName;

  @NonNull
  public final RelativeLayout profileHeaderBottom;

  @NonNull
  public final RelativeLayout profileHeaderFriends;

  @NonNull
  public final RelativeLayout profileHeaderTop;

  @NonNull
  public final MaskableFrameLayout profileImageLayout;

  @NonNull
  public final TextView profileLocationText;

  @NonNull
  public final FloatingActionButton profileMessageButton;

  @NonNull
  public final TextView profileMutualFriendsText;

  @NonNull
  public final ImageView profileProIcon;

  @NonNull
  public final FloatingActionButton profileRecordButton;

  @NonNull
  public final TextView profileSeeMoreLayout;

  @NonNull
  public final FloatingActionButton profileShareButton;

  @NonNull
  public final TextView profileUsername;

  @NonNull
  public final Toolbar toolbar;

  /**
   * The constructor is private, so instances come only from bind, which passes the root twice:
   * once as rootView and once as collapsingToolbar.
   */
  private ProfilePageHeaderBinding(@NonNull CollapsingToolbarLayout rootView,
      @NonNull CollapsingToolbarLayout collapsingToolbar,
      @NonNull FloatingActionButton profileAddButton, @NonNull LetterImageView profileAvatar,
      @NonNull ImageView profileAvatarBorder, @NonNull ImageButton profileAvatarChange,
      @NonNull TextView profileBioText, @NonNull ImageView profileCoverImage,
      @NonNull LinearLayout profileFriendsLayout, @NonNull ProgressBar profileFriendsLoading,
      @NonNull TextView profileFullName, @NonNull RelativeLayout profileHeaderBottom,
      @NonNull RelativeLayout profileHeaderFriends, @NonNull RelativeLayout profileHeaderTop,
      @NonNull MaskableFrameLayout profileImageLayout, @NonNull TextView profileLocationText,
      @NonNull FloatingActionButton profileMessageButton,
      @NonNull TextView profileMutualFriendsText, @NonNull ImageView profileProIcon,
      @NonNull FloatingActionButton profileRecordButton, @NonNull TextView profileSeeMoreLayout,
      @NonNull FloatingActionButton profileShareButton, @NonNull TextView profileUsername,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.collapsingToolbar = collapsingToolbar;
    this.profileAddButton = profileAddButton;
    this.profileAvatar = profileAvatar;
    this.profileAvatarBorder = profileAvatarBorder;
    this.profileAvatarChange = profileAvatarChange;
    this.profileBioText = profileBioText;
    this.profileCoverImage = profileCoverImage;
    this.profileFriendsLayout = profileFriendsLayout;
    this.profileFriendsLoading = profileFriendsLoading;
    this.profileFullName = profileFullName;
    this.profileHeaderBottom = profileHeaderBottom;
    this.profileHeaderFriends = profileHeaderFriends;
    this.profileHeaderTop = profileHeaderTop;
    this.profileImageLayout = profileImageLayout;
    this.profileLocationText = profileLocationText;
    this.profileMessageButton = profileMessageButton;
    this.profileMutualFriendsText = profileMutualFriendsText;
    this.profileProIcon = profileProIcon;
    this.profileRecordButton = profileRecordButton;
    this.profileSeeMoreLayout = profileSeeMoreLayout;
    this.profileShareButton = profileShareButton;
    this.profileUsername = profileUsername;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CollapsingToolbarLayout getRoot() {
    // Returns the CollapsingToolbarLayout root, which is the view to add to a hierarchy when
    // inflate was called without attaching.
    return rootView;
  }

  @NonNull
  public static ProfilePageHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfilePageHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here whatever the caller asked. When attachToParent is true, the root
    // is added with addView on the next lines and then bound, so bind runs on the root in both
    // cases.
    View root = inflater.inflate(R.layout.profile_page_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfilePageHeaderBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing required view.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a CollapsingToolbarLayout fails
      // with a ClassCastException before any missing-view check. id is still unassigned here,
      // which is fine because no break can happen yet.
      CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) rootView;

      // From here on, each step stores the id first and then searches for it, so when a search
      // returns null the break carries exactly that id to the error below.
      id = R.id.profile_add_button;
      FloatingActionButton profileAddButton = ViewBindings.findChildViewById(rootView, id);
      if (profileAddButton == null) {
        break missingId;
      }

      id = R.id.profile_avatar;
      LetterImageView profileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatar == null) {
        break missingId;
      }

      id = R.id.profile_avatar_border;
      ImageView profileAvatarBorder = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatarBorder == null) {
        break missingId;
      }

      id = R.id.profile_avatar_change;
      ImageButton profileAvatarChange = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatarChange == null) {
        break missingId;
      }

      // For example, if profile_bio_text is absent, the first four lookups succeed, id is
      // R.id.profile_bio_text at the break, and the seventeen later views are never searched.
      id = R.id.profile_bio_text;
      TextView profileBioText = ViewBindings.findChildViewById(rootView, id);
      if (profileBioText == null) {
        break missingId;
      }

      id = R.id.profile_cover_image;
      ImageView profileCoverImage = ViewBindings.findChildViewById(rootView, id);
      if (profileCoverImage == null) {
        break missingId;
      }

      id = R.id.profile_friends_layout;
      LinearLayout profileFriendsLayout = ViewBindings.findChildViewById(rootView, id);
      if (profileFriendsLayout == null) {
        break missingId;
      }

      id = R.id.profile_friends_loading;
      ProgressBar profileFriendsLoading = ViewBindings.findChildViewById(rootView, id);
      if (profileFriendsLoading == null) {
        break missingId;
      }

      id = R.id.profile_full_name;
      TextView profileFullName = ViewBindings.findChildViewById(rootView, id);
      if (profileFullName == null) {
        break missingId;
      }

      id = R.id.profile_header_bottom;
      RelativeLayout profileHeaderBottom = ViewBindings.findChildViewById(rootView, id);
      if (profileHeaderBottom == null) {
        break missingId;
      }

      id = R.id.profile_header_friends;
      RelativeLayout profileHeaderFriends = ViewBindings.findChildViewById(rootView, id);
      if (profileHeaderFriends == null) {
        break missingId;
      }

      id = R.id.profile_header_top;
      RelativeLayout profileHeaderTop = ViewBindings.findChildViewById(rootView, id);
      if (profileHeaderTop == null) {
        break missingId;
      }

      id = R.id.profile_image_layout;
      MaskableFrameLayout profileImageLayout = ViewBindings.findChildViewById(rootView, id);
      if (profileImageLayout == null) {
        break missingId;
      }

      id = R.id.profile_location_text;
      TextView profileLocationText = ViewBindings.findChildViewById(rootView, id);
      if (profileLocationText == null) {
        break missingId;
      }

      id = R.id.profile_message_button;
      FloatingActionButton profileMessageButton = ViewBindings.findChildViewById(rootView, id);
      if (profileMessageButton == null) {
        break missingId;
      }

      id = R.id.profile_mutual_friends_text;
      TextView profileMutualFriendsText = ViewBindings.findChildViewById(rootView, id);
      if (profileMutualFriendsText == null) {
        break missingId;
      }

      id = R.id.profile_pro_icon;
      ImageView profileProIcon = ViewBindings.findChildViewById(rootView, id);
      if (profileProIcon == null) {
        break missingId;
      }

      id = R.id.profile_record_button;
      FloatingActionButton profileRecordButton = ViewBindings.findChildViewById(rootView, id);
      if (profileRecordButton == null) {
        break missingId;
      }

      id = R.id.profile_see_more_layout;
      TextView profileSeeMoreLayout = ViewBindings.findChildViewById(rootView, id);
      if (profileSeeMoreLayout == null) {
        break missingId;
      }

      id = R.id.profile_share_button;
      FloatingActionButton profileShareButton = ViewBindings.findChildViewById(rootView, id);
      if (profileShareButton == null) {
        break missingId;
      }

      id = R.id.profile_username;
      TextView profileUsername = ViewBindings.findChildViewById(rootView, id);
      if (profileUsername == null) {
        break missingId;
      }

      // This is the last required lookup; a layout without a view under this id fails here even
      // though every earlier view was found.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The arguments follow the constructor's order exactly. Several share a type (TextView,
      // ImageView, RelativeLayout, FloatingActionButton), so swapping two would still compile and
      // bind the wrong view to a field.
      return new ProfilePageHeaderBinding((CollapsingToolbarLayout) rootView, collapsingToolbar,
          profileAddButton, profileAvatar, profileAvatarBorder, profileAvatarChange, profileBioText,
          profileCoverImage, profileFriendsLayout, profileFriendsLoading, profileFullName,
          profileHeaderBottom, profileHeaderFriends, profileHeaderTop, profileImageLayout,
          profileLocationText, profileMessageButton, profileMutualFriendsText, profileProIcon,
          profileRecordButton, profileSeeMoreLayout, profileShareButton, profileUsername, toolbar);
    }
    // getResourceName maps the saved id to its package:type/entry string, so the message for a
    // missing toolbar ends in id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    // bind throws instead of returning null, so callers never check its result for null but do
    // rely on the layout holding every listed id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
