/*
 * Binds the friends_list_participant_item layout: a name label, a profile picture inside its
 * container, and a delete button with its icon. Instances come only from bind, reached directly or
 * through inflate. bind requires all five children and throws a NullPointerException with the
 * resource name of the first one it cannot find. The picture and its container are typed as
 * LetterImageView and MaskableFrameLayout from the app's UIHelpers package, so the views at those
 * ids must be of those classes.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.UIHelpers.MaskableFrameLayout;

public final class FriendsListParticipantItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button paDeleteButton;

  @NonNull
  public final ImageView paDeleteIcon;

  @NonNull
  public final TextView paName;

  @NonNull
  public final LetterImageView paProfilePicture;

  @NonNull
  public final MaskableFrameLayout paProfilePictureContainer;

  private FriendsListParticipantItemBinding(@NonNull RelativeLayout rootView,
      @NonNull Button paDeleteButton, @NonNull ImageView paDeleteIcon, @NonNull TextView paName,
      @NonNull LetterImageView paProfilePicture,
      @NonNull MaskableFrameLayout paProfilePictureContainer) {
    this.rootView = rootView;
    this.paDeleteButton = paDeleteButton;
    this.paDeleteIcon = paDeleteIcon;
    this.paName = paName;
    this.paProfilePicture = paProfilePicture;
    this.paProfilePictureContainer = paProfilePictureContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FriendsListParticipantItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attachment, so the item gets no layout parameters from a
    // containing list.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FriendsListParticipantItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached returns the item root. The parent, if given, supplies layout
    // parameters, and addView is called only when attachToParent is true.
    View root = inflater.inflate(R.layout.friends_list_participant_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FriendsListParticipantItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order delete button, delete icon, name, picture, container. A null result
    // records that id and breaks out of the block, so the later views are not looked up.
    missingId: {
      Button paDeleteButton = ViewBindings.findChildViewById(rootView, R.id.pa_deleteButton);
      if (paDeleteButton == null) {
        id = R.id.pa_deleteButton;
        break missingId;
      }
      ImageView paDeleteIcon = ViewBindings.findChildViewById(rootView, R.id.pa_deleteIcon);
      if (paDeleteIcon == null) {
        id = R.id.pa_deleteIcon;
        break missingId;
      }
      TextView paName = ViewBindings.findChildViewById(rootView, R.id.pa_name);
      if (paName == null) {
        id = R.id.pa_name;
        break missingId;
      }
      LetterImageView paProfilePicture = ViewBindings.findChildViewById(rootView, R.id.pa_profilePicture);
      if (paProfilePicture == null) {
        id = R.id.pa_profilePicture;
        break missingId;
      }
      MaskableFrameLayout paProfilePictureContainer = ViewBindings.findChildViewById(rootView,
          R.id.pa_profilePicture_container);
      if (paProfilePictureContainer == null) {
        id = R.id.pa_profilePicture_container;
        break missingId;
      }
      // Reached only after all five lookups succeed; the root cast throws ClassCastException if
      // the root is not a RelativeLayout.
      return new FriendsListParticipantItemBinding((RelativeLayout) rootView, paDeleteButton,
          paDeleteIcon, paName, paProfilePicture, paProfilePictureContainer);
    }
    // The message carries the full resource name of the missing id rather than its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
