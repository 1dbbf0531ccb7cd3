/*
 * Binds the letter_cell layout, a LinearLayout holding one TextView, lcLetter. inflate loads the
 * layout detached, adds it to the parent when asked, and passes it to bind, which needs only that
 * one child to be present.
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

public final class LetterCellBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView lcLetter;

  private LetterCellBinding(@NonNull LinearLayout rootView, @NonNull TextView lcLetter) {
    this.rootView = rootView;
    this.lcLetter = lcLetter;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LetterCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LetterCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.letter_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LetterCellBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.lc_letter;
      // The lookup searches below the root, so a root without an lc_letter child leads to the
      // exception below, which names that id.
      TextView lcLetter = ViewBindings.findChildViewById(rootView, id);
      if (lcLetter == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after the lookup succeeds, so a root of another type that
      // has a letter child fails here with ClassCastException.
      return new LetterCellBinding((LinearLayout) rootView, lcLetter);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
