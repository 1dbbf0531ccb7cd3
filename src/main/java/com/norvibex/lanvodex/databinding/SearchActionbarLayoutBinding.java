/*
 * Binds R.layout.search_actionbar_layout, whose root is itself a SearchView with no child lookups,
 * so the binding carries only that root. inflate loads the layout and passes the result to bind.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norvibex.lanvodex.R;

public final class SearchActionbarLayoutBinding implements ViewBinding {
  @NonNull
  private final SearchView rootView;

  private SearchActionbarLayoutBinding(@NonNull SearchView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public SearchView getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchActionbarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchActionbarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and attached below only on request; attaching needs a non-null parent.
    View root = inflater.inflate(R.layout.search_actionbar_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchActionbarLayoutBinding bind(@NonNull View rootView) {
    // The explicit check throws before the cast; a null would otherwise pass the cast and be
    // stored as the root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type fails here with ClassCastException.
    return new SearchActionbarLayoutBinding((SearchView) rootView);
  }
}
