/*
 * Holds only the LinearLayout root of the search_others layout, with no child views to look up.
 * inflate produces the root and bind wraps it.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norvibex.lanvodex.R;

public final class SearchOthersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private SearchOthersBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchOthersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchOthersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater returns this layout's root rather than parent, and
    // that root is what bind must wrap.
    View root = inflater.inflate(R.layout.search_others, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchOthersBinding bind(@NonNull View rootView) {
    // This check makes a null root fail with the message rootView instead of being wrapped.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new SearchOthersBinding((LinearLayout) rootView);
  }
}
