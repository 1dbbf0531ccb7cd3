/*
 * Binds the profile_edit layout, whose root is a ScrollView, to typed fields for its twelve views
 * plus a nested binding for an included banner. inflate inflates without attaching, adds the root
 * to the parent only when asked, then defers to bind. bind looks up each required view by ID in a
 * fixed order, wraps the included banner view in a BannerTitleDescBinding, and constructs the
 * binding only when every lookup succeeds. On the first missing view it throws a
 * NullPointerException carrying that view's resource name, so a layout change that drops or
 * renames an ID fails at bind time.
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

/**
 * A view binding for {@link android.view.View} instances.
 */
public final class ProfileEditBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView camera;

  /**
   * Binding of the included banner, created in bind from the view found at go_pro_banner_ref.
   */
  @NonNull
  public final BannerTitleDescBinding goProBannerRef;

  @NonNull
  public final LinearLayout peContainer;

  @NonNull
  public final TextView peEmail;

  @NonNull
  public final Button peFavButton;

  @NonNull
  public final TextView peFullName;

  @NonNull
  public final MaskableFrameLayout peImageLayout;

  @NonNull
  public final TextView peLocation;

  @NonNull
  public final Button peNoteToSelfButton;

  @NonNull
  public final TextView pePhoneNumber;

  @NonNull
  public final LetterImageView peProfilePicture;

  @NonNull
  public final Button peShareProfile;

  @NonNull
  public final TextView peUsername;

  private ProfileEditBinding(@NonNull ScrollView rootView, @NonNull ImageView camera,
      @NonNull BannerTitleDescBinding goProBannerRef, @NonNull LinearLayout peContainer,
      @NonNull TextView peEmail, @NonNull Button peFavButton, @NonNull TextView peFullName,
      @NonNull MaskableFrameLayout peImageLayout, @NonNull TextView peLocation,
      @NonNull Button peNoteToSelfButton, @NonNull TextView pePhoneNumber,
      @NonNull LetterImageView peProfilePicture, @NonNull Button peShareProfile,
      @NonNull TextView peUsername) {
    this.rootView = rootView;
    this.camera = camera;
    this.goProBannerRef = goProBannerRef;
    this.peContainer = peContainer;
    this.peEmail = peEmail;
    this.peFavButton = peFavButton;
    this.peFullName = peFullName;
    this.peImageLayout = peImageLayout;
    this.peLocation = peLocation;
    this.peNoteToSelfButton = peNoteToSelfButton;
    this.pePhoneNumber = pePhoneNumber;
    this.peProfilePicture = peProfilePicture;
    this.peShareProfile = peShareProfile;
    this.peUsername = peUsername;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout parameters; attachToRoot is false so the inflated root, not
    // the parent, comes back and can be bound, and with attachToParent true the parent must not be
    // null.
    View root = inflater.inflate(R.layout.profile_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileEditBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so a break out of this block leaves the failing ID
    // behind for the exception below.
    missingId: {
      id = R.id.camera;
      ImageView camera = ViewBindings.findChildViewById(rootView, id);
      if (camera == null) {
        break missingId;
      }

      id = R.id.go_pro_banner_ref;
      // Found as a plain View and handed to BannerTitleDescBinding.bind only after the null check,
      // so that call always receives an existing view.
      View goProBannerRef = ViewBindings.findChildViewById(rootView, id);
      if (goProBannerRef == null) {
        break missingId;
      }
      BannerTitleDescBinding binding_goProBannerRef = BannerTitleDescBinding.bind(goProBannerRef);

      id = R.id.pe_container;
      LinearLayout peContainer = ViewBindings.findChildViewById(rootView, id);
      if (peContainer == null) {
        break missingId;
      }

      id = R.id.pe_email;
      TextView peEmail = ViewBindings.findChildViewById(rootView, id);
      if (peEmail == null) {
        break missingId;
      }

      id = R.id.pe_favButton;
      Button peFavButton = ViewBindings.findChildViewById(rootView, id);
      if (peFavButton == null) {
        break missingId;
      }

      id = R.id.pe_full_name;
      TextView peFullName = ViewBindings.findChildViewById(rootView, id);
      if (peFullName == null) {
        break missingId;
      }

      id = R.id.pe_image_layout;
      // Custom view types must match the classes declared in the layout; findChildViewById returns
      // a generic type, so a mismatch shows up as a ClassCastException at this assignment.
      MaskableFrameLayout peImageLayout = ViewBindings.findChildViewById(rootView, id);
      if (peImageLayout == null) {
        break missingId;
      }

      id = R.id.pe_location;
      TextView peLocation = ViewBindings.findChildViewById(rootView, id);
      if (peLocation == null) {
        break missingId;
      }

      id = R.id.pe_noteToSelfButton;
      Button peNoteToSelfButton = ViewBindings.findChildViewById(rootView, id);
      if (peNoteToSelfButton == null) {
        break missingId;
      }

      id = R.id.pe_phone_number;
      TextView pePhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (pePhoneNumber == null) {
        break missingId;
      }

      id = R.id.pe_profilePicture;
      LetterImageView peProfilePicture = ViewBindings.findChildViewById(rootView, id);
      if (peProfilePicture == null) {
        break missingId;
      }

      id = R.id.pe_shareProfile;
      Button peShareProfile = ViewBindings.findChildViewById(rootView, id);
      if (peShareProfile == null) {
        break missingId;
      }

      id = R.id.pe_username;
      TextView peUsername = ViewBindings.findChildViewById(rootView, id);
      if (peUsername == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeed; the root cast assumes the layout's top
      // element is a ScrollView.
      return new ProfileEditBinding((ScrollView) rootView, camera, binding_goProBannerRef, peContainer,
          peEmail, peFavButton, peFullName, peImageLayout, peLocation, peNoteToSelfButton,
          pePhoneNumber, peProfilePicture, peShareProfile, peUsername);
    }
    // getResourceName gives the package, type and entry name of the missing ID, which is appended
    // to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
