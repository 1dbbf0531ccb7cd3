/*
 * Wraps the bulk_search_result_row_empty layout, whose root is a single AppCompatTextView, so the
 * root and textview fields refer to the same view. Both inflate variants end in bind, which does
 * only a null check and a cast.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.norvibex.lanvodex.R;

public final class BulkSearchResultRowEmptyBinding implements ViewBinding {
  @NonNull
  private final AppCompatTextView rootView;

  @NonNull
  public final AppCompatTextView textview;

  private BulkSearchResultRowEmptyBinding(@NonNull AppCompatTextView rootView,
      @NonNull AppCompatTextView textview) {
    this.rootView = rootView;
    this.textview = textview;
  }

  @Override
  @NonNull
  public AppCompatTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static BulkSearchResultRowEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BulkSearchResultRowEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the root to parent afterwards only when attachToParent
    // is true; the binding returned is the same either way.
    View root = inflater.inflate(R.layout.bulk_search_result_row_empty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BulkSearchResultRowEmptyBinding bind(@NonNull View rootView) {
    // A null root throws NullPointerException naming rootView; a non-null root of another type
    // throws ClassCastException at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    AppCompatTextView textview = (AppCompatTextView) rootView;

    return new BulkSearchResultRowEmptyBinding((AppCompatTextView) rootView, textview);
  }
}
