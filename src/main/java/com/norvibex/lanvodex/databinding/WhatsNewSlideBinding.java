/*
 * Holds typed references to the six views under the ConstraintLayout root of the whats_new_slide
 * layout: an ImageButton, an AppCompatButton, an ImageView, two TextViews and a plain View. Every
 * path to an instance goes through bind, which confirms that each id exists before calling the
 * private constructor, so no public field is null. A missing id ends in an exception that names
 * its resource.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class WhatsNewSlideBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton wniCloseButton;

  @NonNull
  public final TextView wniDesc;

  @NonNull
  public final ImageView wniImage;

  @NonNull
  public final AppCompatButton wniLearnMoreButton;

  /**
   * Declared as a plain View, so any view type with the id wni_separator satisfies the lookup in
   * bind.
   */
  @NonNull
  public final View wniSeparator;

  @NonNull
  public final TextView wniTitle;

  private WhatsNewSlideBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton wniCloseButton, @NonNull TextView wniDesc, @NonNull ImageView wniImage,
      @NonNull AppCompatButton wniLearnMoreButton, @NonNull View wniSeparator,
      @NonNull TextView wniTitle) {
    this.rootView = rootView;
    this.wniCloseButton = wniCloseButton;
    this.wniDesc = wniDesc;
    this.wniImage = wniImage;
    this.wniLearnMoreButton = wniLearnMoreButton;
    this.wniSeparator = wniSeparator;
    this.wniTitle = wniTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WhatsNewSlideBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; the caller adds the root wherever it is needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WhatsNewSlideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root itself, which bind expects.
    // Attaching, when requested, happens separately and needs a non-null parent.
    View root = inflater.inflate(R.layout.whats_new_slide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WhatsNewSlideBinding bind(@NonNull View rootView) {
    // Breaking out of the block leaves id set to the first view that is missing.
    int id;
    // For example, if wni_image is absent, the close button and description lookups pass, then the
    // block breaks out with id set to wni_image. The message names wni_image even if later views
    // are also missing.
    missingId: {
      id = R.id.wni_close_button;
      ImageButton wniCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (wniCloseButton == null) {
        break missingId;
      }

      id = R.id.wni_desc;
      TextView wniDesc = ViewBindings.findChildViewById(rootView, id);
      if (wniDesc == null) {
        break missingId;
      }

      id = R.id.wni_image;
      ImageView wniImage = ViewBindings.findChildViewById(rootView, id);
      if (wniImage == null) {
        break missingId;
      }

      id = R.id.wni_learn_more_button;
      AppCompatButton wniLearnMoreButton = ViewBindings.findChildViewById(rootView, id);
      if (wniLearnMoreButton == null) {
        break missingId;
      }

      id = R.id.wni_separator;
      View wniSeparator = ViewBindings.findChildViewById(rootView, id);
      if (wniSeparator == null) {
        break missingId;
      }

      id = R.id.wni_title;
      TextView wniTitle = ViewBindings.findChildViewById(rootView, id);
      if (wniTitle == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed; the cast requires the layout root to be a
      // ConstraintLayout.
      return new WhatsNewSlideBinding((ConstraintLayout) rootView, wniCloseButton, wniDesc, wniImage,
          wniLearnMoreButton, wniSeparator, wniTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
