/*
 * Wraps the bulk_search_result_row_header layout, whose root is one AppCompatTextView, so textview
 * and the root are the same object. inflate goes through bind, which does a null check and a cast
 * but no id lookups.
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

public final class BulkSearchResultRowHeaderBinding implements ViewBinding {
  @NonNull
  private final AppCompatTextView rootView;

  @NonNull
  public final AppCompatTextView textview;

  private BulkSearchResultRowHeaderBinding(@NonNull AppCompatTextView rootView,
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
  public static BulkSearchResultRowHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BulkSearchResultRowHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When parent is given, it only supplies layout params during inflation; the addView below
    // does the attaching.
    View root = inflater.inflate(R.layout.bulk_search_result_row_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BulkSearchResultRowHeaderBinding bind(@NonNull View rootView) {
    // Rejects a null root with NullPointerException; a root that is not an AppCompatTextView fails
    // with ClassCastException on the next line.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    AppCompatTextView textview = (AppCompatTextView) rootView;

    return new BulkSearchResultRowHeaderBinding((AppCompatTextView) rootView, textview);
  }
}
