/*
 * Holds typed references to the ten views that sit below the ScrollView root of the public_profile
 * layout, so callers reach them as fields instead of looking them up by id. Callers either let
 * inflate build the view tree or pass an already inflated tree to bind. Both paths end in bind,
 * which looks up every required id and only then builds the instance through the private
 * constructor. A built instance therefore has no null view field, and getRoot returns the
 * ScrollView that contains them all. A missing view stops construction with an exception that
 * names that view's resource.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.UIHelpers.MaskableFrameLayout;

public final class PublicProfileBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button learnAbtPro;

  @NonNull
  public final Button ppAddContactOrVoxButton;

  @NonNull
  public final LinearLayout ppContainer;

  @NonNull
  public final TextView ppEmail;

  @NonNull
  public final TextView ppFullName;

  @NonNull
  public final TextView ppLocation;

  @NonNull
  public final MaskableFrameLayout ppPictureRelativeLayout;

  @NonNull
  public final ImageView ppProBadge;

  @NonNull
  public final LetterImageView ppProfilePicture;

  @NonNull
  public final TextView ppUsernameText;

  /**
   * Private so that every instance goes through bind, which has already found each argument in the
   * tree.
   */
  private PublicProfileBinding(@NonNull ScrollView rootView, @NonNull Button learnAbtPro,
      @NonNull Button ppAddContactOrVoxButton, @NonNull LinearLayout ppContainer,
      @NonNull TextView ppEmail, @NonNull TextView ppFullName, @NonNull TextView ppLocation,
      @NonNull MaskableFrameLayout ppPictureRelativeLayout, @NonNull ImageView ppProBadge,
      @NonNull LetterImageView ppProfilePicture, @NonNull TextView ppUsernameText) {
    this.rootView = rootView;
    this.learnAbtPro = learnAbtPro;
    this.ppAddContactOrVoxButton = ppAddContactOrVoxButton;
    this.ppContainer = ppContainer;
    this.ppEmail = ppEmail;
    this.ppFullName = ppFullName;
    this.ppLocation = ppLocation;
    this.ppPictureRelativeLayout = ppPictureRelativeLayout;
    this.ppProBadge = ppProBadge;
    this.ppProfilePicture = ppProfilePicture;
    this.ppUsernameText = ppUsernameText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PublicProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent, so the root's layout params are not resolved
    // against any container and the root is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PublicProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false builds the root's layout params for that parent
    // without adding the root to it. The addView below attaches the root only on request, so
    // parent must not be null when attachToParent is true.
    View root = inflater.inflate(R.layout.public_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PublicProfileBinding bind(@NonNull View rootView) {
    // Breaking out of the block leaves id set to the first view that is missing.
    int id;
    // Lookups run in a fixed order, so when several views are missing only the first one in this
    // order is reported.
    missingId: {
      id = R.id.learn_abt_pro;
      Button learnAbtPro = ViewBindings.findChildViewById(rootView, id);
      if (learnAbtPro == null) {
        break missingId;
      }

      id = R.id.pp_addContactOrVoxButton;
      Button ppAddContactOrVoxButton = ViewBindings.findChildViewById(rootView, id);
      if (ppAddContactOrVoxButton == null) {
        break missingId;
      }

      id = R.id.pp_container;
      LinearLayout ppContainer = ViewBindings.findChildViewById(rootView, id);
      if (ppContainer == null) {
        break missingId;
      }

      id = R.id.pp_email;
      TextView ppEmail = ViewBindings.findChildViewById(rootView, id);
      if (ppEmail == null) {
        break missingId;
      }

      id = R.id.pp_full_name;
      TextView ppFullName = ViewBindings.findChildViewById(rootView, id);
      if (ppFullName == null) {
        break missingId;
      }

      id = R.id.pp_location;
      TextView ppLocation = ViewBindings.findChildViewById(rootView, id);
      if (ppLocation == null) {
        break missingId;
      }

      id = R.id.pp_pictureRelativeLayout;
      MaskableFrameLayout ppPictureRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (ppPictureRelativeLayout == null) {
        break missingId;
      }

      id = R.id.pp_pro_badge;
      ImageView ppProBadge = ViewBindings.findChildViewById(rootView, id);
      if (ppProBadge == null) {
        break missingId;
      }

      id = R.id.pp_profilePicture;
      LetterImageView ppProfilePicture = ViewBindings.findChildViewById(rootView, id);
      if (ppProfilePicture == null) {
        break missingId;
      }

      id = R.id.pp_username_text;
      TextView ppUsernameText = ViewBindings.findChildViewById(rootView, id);
      if (ppUsernameText == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ScrollView. Any other root type throws
      // ClassCastException here, after all lookups have succeeded.
      return new PublicProfileBinding((ScrollView) rootView, learnAbtPro, ppAddContactOrVoxButton,
          ppContainer, ppEmail, ppFullName, ppLocation, ppPictureRelativeLayout, ppProBadge,
          ppProfilePicture, ppUsernameText);
    }
    // Turns the numeric id into its full resource name, such as com.norvibex.lanvodex:id/pp_email,
    // so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
