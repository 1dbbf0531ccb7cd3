/*
 * Binds the team_member layout: a LinearLayout root with a name TextView and a LetterImageView
 * profile picture inside a MaskableFrameLayout container. bind looks up the three children in a
 * fixed order and builds the holder only when all exist. inflate wraps layout inflation around
 * that same bind step, so both entry points apply the same checks.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.UIHelpers.MaskableFrameLayout;

public final class TeamMemberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tmName;

  /**
   * The result of findChildViewById is assigned to this custom type, so a view of another class
   * under this ID fails with ClassCastException.
   */
  @NonNull
  public final LetterImageView tmProfilePicture;

  @NonNull
  public final MaskableFrameLayout tmProfilePictureContainer;

  private TeamMemberBinding(@NonNull LinearLayout rootView, @NonNull TextView tmName,
      @NonNull LetterImageView tmProfilePicture,
      @NonNull MaskableFrameLayout tmProfilePictureContainer) {
    this.rootView = rootView;
    this.tmName = tmName;
    this.tmProfilePicture = tmProfilePicture;
    this.tmProfilePictureContainer = tmProfilePictureContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TeamMemberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TeamMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation, so that the inflated root, not parent, reaches bind.
    View root = inflater.inflate(R.layout.team_member, parent, false);
    // parent is dereferenced here, so it must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TeamMemberBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.tm_name;
      TextView tmName = ViewBindings.findChildViewById(rootView, id);
      if (tmName == null) {
        break missingId;
      }

      // The picture is checked before its container, so a layout missing both reports
      // tm_profilePicture.
      id = R.id.tm_profilePicture;
      LetterImageView tmProfilePicture = ViewBindings.findChildViewById(rootView, id);
      if (tmProfilePicture == null) {
        break missingId;
      }

      id = R.id.tm_profilePicture_container;
      MaskableFrameLayout tmProfilePictureContainer = ViewBindings.findChildViewById(rootView, id);
      if (tmProfilePictureContainer == null) {
        break missingId;
      }

      return new TeamMemberBinding((LinearLayout) rootView, tmName, tmProfilePicture,
          tmProfilePictureContainer);
    }
    // id still holds the ID of the failed lookup, which is turned into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
