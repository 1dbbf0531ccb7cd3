/*
 * Holds the views of the tutorial_instr_cell layout: a RelativeLayout root with two required
 * children, the ImageView tutorialInstrCheck and the TextView tutorialInstrText. bind looks the
 * two up in that order and throws an exception naming the first missing id. Otherwise it wraps
 * them together with the root. Both inflate overloads create the root and end in bind.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class TutorialInstrCellBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView tutorialInstrCheck;

  @NonNull
  public final TextView tutorialInstrText;

  private TutorialInstrCellBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView tutorialInstrCheck, @NonNull TextView tutorialInstrText) {
    this.rootView = rootView;
    this.tutorialInstrCheck = tutorialInstrCheck;
    this.tutorialInstrText = tutorialInstrText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TutorialInstrCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TutorialInstrCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the cell's own root rather than parent, so bind
    // wraps the cell itself.
    View root = inflater.inflate(R.layout.tutorial_instr_cell, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TutorialInstrCellBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    missingId: {
      // The order decides the message: if both children are missing, only tutorial_instr_check is
      // reported.
      ImageView tutorialInstrCheck = ViewBindings.findChildViewById(rootView, R.id.tutorial_instr_check);
      if (tutorialInstrCheck == null) {
        id = R.id.tutorial_instr_check;
        break missingId;
      }
      TextView tutorialInstrText = ViewBindings.findChildViewById(rootView, R.id.tutorial_instr_text);
      if (tutorialInstrText == null) {
        id = R.id.tutorial_instr_text;
        break missingId;
      }
      // The root cast runs last, so a wrong root type shows up as ClassCastException only after
      // both lookups succeed.
      return new TutorialInstrCellBinding((RelativeLayout) rootView, tutorialInstrCheck,
          tutorialInstrText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
