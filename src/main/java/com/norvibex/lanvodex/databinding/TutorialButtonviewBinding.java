/*
 * Holds the views of the tutorial_buttonview layout, whose root is a LinearLayout. bind looks up
 * six required children in a fixed order and throws an exception naming the first one that is
 * missing. The seventh field, tutorialBtnviewLayout, is not looked up; it is the root itself cast
 * to LinearLayout. Both inflate overloads create the root and pass it to bind.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class TutorialButtonviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button tutorialBtn;

  /**
   * The same object as rootView, not a separate child, so changes made through either field show
   * on the other.
   */
  @NonNull
  public final LinearLayout tutorialBtnviewLayout;

  @NonNull
  public final TextView tutorialDescText;

  @NonNull
  public final ImageView tutorialImage;

  @NonNull
  public final TextView tutorialImageText;

  @NonNull
  public final RelativeLayout tutorialImageTextLayout;

  @NonNull
  public final TextView tutorialTitleText;

  private TutorialButtonviewBinding(@NonNull LinearLayout rootView, @NonNull Button tutorialBtn,
      @NonNull LinearLayout tutorialBtnviewLayout, @NonNull TextView tutorialDescText,
      @NonNull ImageView tutorialImage, @NonNull TextView tutorialImageText,
      @NonNull RelativeLayout tutorialImageTextLayout, @NonNull TextView tutorialTitleText) {
    this.rootView = rootView;
    this.tutorialBtn = tutorialBtn;
    this.tutorialBtnviewLayout = tutorialBtnviewLayout;
    this.tutorialDescText = tutorialDescText;
    this.tutorialImage = tutorialImage;
    this.tutorialImageText = tutorialImageText;
    this.tutorialImageTextLayout = tutorialImageTextLayout;
    this.tutorialTitleText = tutorialTitleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TutorialButtonviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TutorialButtonviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the inflater returns this layout's root instead of parent,
    // which is what bind expects.
    View root = inflater.inflate(R.layout.tutorial_buttonview, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TutorialButtonviewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    missingId: {
      // Checked first, so a layout that lacks both the button and the title text reports
      // tutorial_btn.
      Button tutorialBtn = ViewBindings.findChildViewById(rootView, R.id.tutorial_btn);
      if (tutorialBtn == null) {
        id = R.id.tutorial_btn;
        break missingId;
      }
      // Reuses the root instead of searching for it. The cast runs only after tutorialBtn has been
      // found, so a non-LinearLayout root without tutorial_btn gives the missing-view error rather
      // than ClassCastException.
      LinearLayout tutorialBtnviewLayout = (LinearLayout) rootView;

      TextView tutorialDescText = ViewBindings.findChildViewById(rootView, R.id.tutorial_desc_text);
      if (tutorialDescText == null) {
        id = R.id.tutorial_desc_text;
        break missingId;
      }
      ImageView tutorialImage = ViewBindings.findChildViewById(rootView, R.id.tutorial_image);
      if (tutorialImage == null) {
        id = R.id.tutorial_image;
        break missingId;
      }
      TextView tutorialImageText = ViewBindings.findChildViewById(rootView, R.id.tutorial_image_text);
      if (tutorialImageText == null) {
        id = R.id.tutorial_image_text;
        break missingId;
      }
      // If a view with this id is not a RelativeLayout, this line fails with ClassCastException
      // instead of the missing-view error.
      RelativeLayout tutorialImageTextLayout = ViewBindings.findChildViewById(rootView, R.id.tutorial_image_text_layout);
      if (tutorialImageTextLayout == null) {
        id = R.id.tutorial_image_text_layout;
        break missingId;
      }
      TextView tutorialTitleText = ViewBindings.findChildViewById(rootView, R.id.tutorial_title_text);
      if (tutorialTitleText == null) {
        id = R.id.tutorial_title_text;
        break missingId;
      }
      // rootView is cast again here; both casts give the same reference, which is stored in
      // rootView and in tutorialBtnviewLayout.
      return new TutorialButtonviewBinding((LinearLayout) rootView, tutorialBtn,
          tutorialBtnviewLayout, tutorialDescText, tutorialImage, tutorialImageText,
          tutorialImageTextLayout, tutorialTitleText);
    }
    // Reached only through break. getResourceName supplies the id's full package:type/entry name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
