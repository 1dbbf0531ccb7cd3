/*
 * Binds mention_user_layout, a RelativeLayout row with a LetterImageView, a MaskableFrameLayout
 * and a text view. Both inflate overloads end in bind, which requires all three children and
 * throws an exception naming the first one missing.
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

public final class MentionUserLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LetterImageView mulImage;

  @NonNull
  public final MaskableFrameLayout mulImageFrame;

  @NonNull
  public final TextView mulText;

  private MentionUserLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull LetterImageView mulImage, @NonNull MaskableFrameLayout mulImageFrame,
      @NonNull TextView mulText) {
    this.rootView = rootView;
    this.mulImage = mulImage;
    this.mulImageFrame = mulImageFrame;
    this.mulText = mulText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MentionUserLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MentionUserLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.mention_user_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MentionUserLayoutBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a failed lookup reports it.
    int id;
    // Lookups run in the order image, frame, text. A layout lacking mul_image_frame, for example,
    // stops with id at R.id.mul_image_frame, and mul_text is never searched.
    missingId: {
      id = R.id.mul_image;
      // findChildViewById searches the root's children and their descendants rather than the root
      // itself, so these views may sit at any depth below it.
      LetterImageView mulImage = ViewBindings.findChildViewById(rootView, id);
      if (mulImage == null) {
        break missingId;
      }

      id = R.id.mul_image_frame;
      MaskableFrameLayout mulImageFrame = ViewBindings.findChildViewById(rootView, id);
      if (mulImageFrame == null) {
        break missingId;
      }

      id = R.id.mul_text;
      TextView mulText = ViewBindings.findChildViewById(rootView, id);
      if (mulText == null) {
        break missingId;
      }

      // All three views are non-null here, matching the @NonNull fields; the root cast requires a
      // RelativeLayout.
      return new MentionUserLayoutBinding((RelativeLayout) rootView, mulImage, mulImageFrame,
          mulText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
