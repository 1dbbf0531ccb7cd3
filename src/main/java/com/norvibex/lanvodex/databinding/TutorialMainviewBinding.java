/*
 * Holds the views of the tutorial_mainview layout, whose root is a LinearLayout. bind requires one
 * child ImageView, tutorialCloseButton, and throws an exception naming its id if it is absent.
 * tutorialLayout is the root itself rather than a looked-up child, so it and getRoot share one
 * object.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class TutorialMainviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView tutorialCloseButton;

  /**
   * The same reference as rootView, assigned in bind without any lookup.
   */
  @NonNull
  public final LinearLayout tutorialLayout;

  private TutorialMainviewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView tutorialCloseButton, @NonNull LinearLayout tutorialLayout) {
    this.rootView = rootView;
    this.tutorialCloseButton = tutorialCloseButton;
    this.tutorialLayout = tutorialLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TutorialMainviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TutorialMainviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater hands back this layout's root rather than parent, so
    // bind casts the right view.
    View root = inflater.inflate(R.layout.tutorial_mainview, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TutorialMainviewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    missingId: {
      // An ImageView is expected here; a view with this id of another type fails with
      // ClassCastException at this assignment rather than with the missing-view error.
      ImageView tutorialCloseButton = ViewBindings.findChildViewById(rootView, R.id.tutorial_close_button);
      if (tutorialCloseButton == null) {
        id = R.id.tutorial_close_button;
        break missingId;
      }
      LinearLayout tutorialLayout = (LinearLayout) rootView;

      return new TutorialMainviewBinding((LinearLayout) rootView, tutorialCloseButton,
          tutorialLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
