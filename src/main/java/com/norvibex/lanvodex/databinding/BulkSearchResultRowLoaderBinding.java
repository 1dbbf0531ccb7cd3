/*
 * Wraps the bulk_search_result_row_loader layout and exposes only its root ConstraintLayout,
 * holding no child view. inflate inflates without attaching, optionally appends the root to
 * parent, and then calls bind.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.norvibex.lanvodex.R;

public final class BulkSearchResultRowLoaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Only the root is stored; callers reach any child views through getRoot.
   */
  private BulkSearchResultRowLoaderBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BulkSearchResultRowLoaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BulkSearchResultRowLoaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bulk_search_result_row_loader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BulkSearchResultRowLoaderBinding bind(@NonNull View rootView) {
    // Throws NullPointerException for a null root; a root that is not a ConstraintLayout fails
    // with ClassCastException in the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new BulkSearchResultRowLoaderBinding((ConstraintLayout) rootView);
  }
}
