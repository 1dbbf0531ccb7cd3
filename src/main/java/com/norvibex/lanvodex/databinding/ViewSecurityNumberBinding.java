/*
 * Binds the security number screen layout, rooted at a scroll view. Under it are a chat icon, an
 * overlay frame, a LetterImageView avatar, a MaskableFrameLayout, user name, security number and
 * message texts, a manage devices button, and a change reason text. inflate builds the layout and
 * passes its root to bind. bind resolves nine children by id in order, takes the scroll view field
 * from the root itself, and returns a binding holding ten public view fields. A missing child ends
 * bind with a NullPointerException naming its id.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.UIHelpers.MaskableFrameLayout;

public final class ViewSecurityNumberBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind stores the same root again in viewSecurityScroll.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView clcPrivateChatIcon;

  @NonNull
  public final FrameLayout clcThreadImageOverlay;

  @NonNull
  public final LetterImageView profileAvatar;

  @NonNull
  public final MaskableFrameLayout profileImageLayout;

  @NonNull
  public final TextView profileUserName;

  @NonNull
  public final TextView securityNumber;

  @NonNull
  public final TextView verifySecurityNumMsg;

  /**
   * Not found by id: bind fills it with the cast root, so it is the same object as rootView.
   */
  @NonNull
  public final ScrollView viewSecurityScroll;

  @NonNull
  public final Button vsScrtManageDevicesButton;

  @NonNull
  public final TextView vsScrtSafetyChangeReason;

  /**
   * Private, so only bind creates instances, after all nine lookups returned non-null views.
   */
  private ViewSecurityNumberBinding(@NonNull ScrollView rootView,
      @NonNull ImageView clcPrivateChatIcon, @NonNull FrameLayout clcThreadImageOverlay,
      @NonNull LetterImageView profileAvatar, @NonNull MaskableFrameLayout profileImageLayout,
      @NonNull TextView profileUserName, @NonNull TextView securityNumber,
      @NonNull TextView verifySecurityNumMsg, @NonNull ScrollView viewSecurityScroll,
      @NonNull Button vsScrtManageDevicesButton, @NonNull TextView vsScrtSafetyChangeReason) {
    this.rootView = rootView;
    this.clcPrivateChatIcon = clcPrivateChatIcon;
    this.clcThreadImageOverlay = clcThreadImageOverlay;
    this.profileAvatar = profileAvatar;
    this.profileImageLayout = profileImageLayout;
    this.profileUserName = profileUserName;
    this.securityNumber = securityNumber;
    this.verifySecurityNumMsg = verifySecurityNumMsg;
    this.viewSecurityScroll = viewSecurityScroll;
    this.vsScrtManageDevicesButton = vsScrtManageDevicesButton;
    this.vsScrtSafetyChangeReason = vsScrtSafetyChangeReason;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSecurityNumberBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSecurityNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the returned view is the scroll view root rather than parent. addView
    // below does the attaching and needs parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_security_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSecurityNumberBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.clc_privateChatIcon;
      ImageView clcPrivateChatIcon = ViewBindings.findChildViewById(rootView, id);
      if (clcPrivateChatIcon == null) {
        break missingId;
      }

      id = R.id.clc_threadImage_overlay;
      FrameLayout clcThreadImageOverlay = ViewBindings.findChildViewById(rootView, id);
      if (clcThreadImageOverlay == null) {
        break missingId;
      }

      id = R.id.profile_avatar;
      // The result is cast to LetterImageView on assignment, so a view with this id but of another
      // class throws ClassCastException instead of being reported missing.
      LetterImageView profileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatar == null) {
        break missingId;
      }

      id = R.id.profile_image_layout;
      MaskableFrameLayout profileImageLayout = ViewBindings.findChildViewById(rootView, id);
      if (profileImageLayout == null) {
        break missingId;
      }

      id = R.id.profile_user_name;
      TextView profileUserName = ViewBindings.findChildViewById(rootView, id);
      if (profileUserName == null) {
        break missingId;
      }

      id = R.id.security_number;
      TextView securityNumber = ViewBindings.findChildViewById(rootView, id);
      if (securityNumber == null) {
        break missingId;
      }

      id = R.id.verify_security_num_msg;
      TextView verifySecurityNumMsg = ViewBindings.findChildViewById(rootView, id);
      if (verifySecurityNumMsg == null) {
        break missingId;
      }

      // This cast comes after seven lookups, so a root that is not a ScrollView passes those
      // checks and then throws ClassCastException here, before the last two ids are checked.
      ScrollView viewSecurityScroll = (ScrollView) rootView;

      id = R.id.vs_scrt_manage_devices_button;
      Button vsScrtManageDevicesButton = ViewBindings.findChildViewById(rootView, id);
      if (vsScrtManageDevicesButton == null) {
        break missingId;
      }

      id = R.id.vs_scrt_safety_change_reason;
      TextView vsScrtSafetyChangeReason = ViewBindings.findChildViewById(rootView, id);
      if (vsScrtSafetyChangeReason == null) {
        break missingId;
      }

      // The root is cast to ScrollView a second time for rootView, so rootView and
      // viewSecurityScroll hold the same view.
      return new ViewSecurityNumberBinding((ScrollView) rootView, clcPrivateChatIcon,
          clcThreadImageOverlay, profileAvatar, profileImageLayout, profileUserName, securityNumber,
          verifySecurityNumMsg, viewSecurityScroll, vsScrtManageDevicesButton,
          vsScrtSafetyChangeReason);
    }
    // For example, if only the manage devices button is missing, lookups one to seven pass, the
    // root cast succeeds, and the message names vs_scrt_manage_devices_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
