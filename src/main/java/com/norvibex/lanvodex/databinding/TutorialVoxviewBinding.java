/*
 * Wraps the views of the tutorial_voxview layout so callers reach each child through a typed field
 * instead of repeated lookups. Either inflate variant inflates the layout and hands the root to
 * bind, which resolves all seven children by ID and builds the instance. bind can also be called
 * on a view that was inflated elsewhere. Once built, the root and child references never change.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class TutorialVoxviewBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns the narrower RelativeLayout type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView tutorialCylon;

  @NonNull
  public final ImageView tutorialCylonArrow;

  @NonNull
  public final TextView tutorialCylonText;

  @NonNull
  public final ImageView tutorialImage;

  @NonNull
  public final ImageView tutorialIncomingImage;

  @NonNull
  public final ImageView tutorialOutgoingImage;

  @NonNull
  public final FrameLayout tutorialPttButton;

  /**
   * Private so instances come only from bind, which has already checked that every child is
   * non-null.
   */
  private TutorialVoxviewBinding(@NonNull RelativeLayout rootView, @NonNull ImageView tutorialCylon,
      @NonNull ImageView tutorialCylonArrow, @NonNull TextView tutorialCylonText,
      @NonNull ImageView tutorialImage, @NonNull ImageView tutorialIncomingImage,
      @NonNull ImageView tutorialOutgoingImage, @NonNull FrameLayout tutorialPttButton) {
    this.rootView = rootView;
    this.tutorialCylon = tutorialCylon;
    this.tutorialCylonArrow = tutorialCylonArrow;
    this.tutorialCylonText = tutorialCylonText;
    this.tutorialImage = tutorialImage;
    this.tutorialIncomingImage = tutorialIncomingImage;
    this.tutorialOutgoingImage = tutorialOutgoingImage;
    this.tutorialPttButton = tutorialPttButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TutorialVoxviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the caller must add the returned root to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TutorialVoxviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the root afterward when asked, so the parent supplies
    // layout params either way. attachToParent true requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.tutorial_voxview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TutorialVoxviewBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup jump straight to the error path. id is updated
    // before every lookup, so on a break it holds the ID of the first child that was not found.
    missingId: {
      id = R.id.tutorial_cylon;
      ImageView tutorialCylon = ViewBindings.findChildViewById(rootView, R.id.tutorial_cylon);
      if (tutorialCylon == null) {
        break missingId;
      }

      id = R.id.tutorial_cylon_arrow;
      ImageView tutorialCylonArrow = ViewBindings.findChildViewById(rootView, R.id.tutorial_cylon_arrow);
      if (tutorialCylonArrow == null) {
        break missingId;
      }

      id = R.id.tutorial_cylon_text;
      TextView tutorialCylonText = ViewBindings.findChildViewById(rootView, R.id.tutorial_cylon_text);
      if (tutorialCylonText == null) {
        break missingId;
      }

      id = R.id.tutorial_image;
      ImageView tutorialImage = ViewBindings.findChildViewById(rootView, R.id.tutorial_image);
      if (tutorialImage == null) {
        break missingId;
      }

      id = R.id.tutorial_incoming_image;
      ImageView tutorialIncomingImage = ViewBindings.findChildViewById(rootView, R.id.tutorial_incoming_image);
      if (tutorialIncomingImage == null) {
        break missingId;
      }

      id = R.id.tutorial_outgoing_image;
      ImageView tutorialOutgoingImage = ViewBindings.findChildViewById(rootView, R.id.tutorial_outgoing_image);
      if (tutorialOutgoingImage == null) {
        break missingId;
      }

      id = R.id.tutorial_ptt_button;
      FrameLayout tutorialPttButton = ViewBindings.findChildViewById(rootView, R.id.tutorial_ptt_button);
      if (tutorialPttButton == null) {
        break missingId;
      }

      // Reached only when all seven children were found; the cast requires the root itself to be a
      // RelativeLayout.
      return new TutorialVoxviewBinding((RelativeLayout) rootView, tutorialCylon, tutorialCylonArrow,
          tutorialCylonText, tutorialImage, tutorialIncomingImage, tutorialOutgoingImage,
          tutorialPttButton);
    }
    // Turns the numeric ID into its resource name so the exception message names the missing view
    // rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
