/*
 * Holds the views of the tutorial_instrview layout, whose root is a LinearLayout. bind requires
 * one child TextView, tutorialInstrLabel, and throws an exception naming its id if it is absent.
 * tutorialInstrLayout is not looked up; it is the root itself, so it and getRoot return the same
 * object.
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

public final class TutorialInstrviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tutorialInstrLabel;

  /**
   * An alias of rootView, not a separate child view.
   */
  @NonNull
  public final LinearLayout tutorialInstrLayout;

  private TutorialInstrviewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tutorialInstrLabel, @NonNull LinearLayout tutorialInstrLayout) {
    this.rootView = rootView;
    this.tutorialInstrLabel = tutorialInstrLabel;
    this.tutorialInstrLayout = tutorialInstrLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TutorialInstrviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TutorialInstrviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the result as this layout's root instead of parent, which is the view
    // that bind casts and wraps.
    View root = inflater.inflate(R.layout.tutorial_instrview, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TutorialInstrviewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    missingId: {
      TextView tutorialInstrLabel = ViewBindings.findChildViewById(rootView, R.id.tutorial_instr_label);
      if (tutorialInstrLabel == null) {
        id = R.id.tutorial_instr_label;
        break missingId;
      }
      // Taken from the root rather than searched for. This cast and the one below apply to the
      // same view and give the same reference.
      LinearLayout tutorialInstrLayout = (LinearLayout) rootView;

      return new TutorialInstrviewBinding((LinearLayout) rootView, tutorialInstrLabel,
          tutorialInstrLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
