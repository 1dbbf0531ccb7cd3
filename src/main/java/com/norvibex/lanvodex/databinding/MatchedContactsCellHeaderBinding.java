/*
 * Binds matched_contacts_cell_header, whose only referenced view is its RelativeLayout root, so
 * bind just checks and casts the root and looks up no children.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norvibex.lanvodex.R;

public final class MatchedContactsCellHeaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private MatchedContactsCellHeaderBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MatchedContactsCellHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MatchedContactsCellHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses the parent for layout params but never attaches to it here; attaching happens only
    // through the addView call below.
    View root = inflater.inflate(R.layout.matched_contacts_cell_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MatchedContactsCellHeaderBinding bind(@NonNull View rootView) {
    // Makes a null root fail at once with the message rootView, instead of yielding a binding
    // whose getRoot returns null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new MatchedContactsCellHeaderBinding((RelativeLayout) rootView);
  }
}
