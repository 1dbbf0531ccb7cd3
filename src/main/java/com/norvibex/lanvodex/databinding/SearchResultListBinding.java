/*
 * Binds R.layout.search_result_list: a LinearLayout root holding a ListView. inflate loads the
 * layout and hands the root to bind, which requires the list and throws if it is absent. getRoot
 * and clMainLinearLayout return the same root object.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class SearchResultListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView; bind assigns the root here instead of searching for it.
   */
  @NonNull
  public final LinearLayout clMainLinearLayout;

  @NonNull
  public final ListView list;

  private SearchResultListBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout clMainLinearLayout, @NonNull ListView list) {
    this.rootView = rootView;
    this.clMainLinearLayout = clMainLinearLayout;
    this.list = list;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchResultListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchResultListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation returns the root itself for bind; attaching with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.search_result_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchResultListBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // A root that is not a LinearLayout fails with ClassCastException here, before the list
      // lookup runs.
      LinearLayout clMainLinearLayout = (LinearLayout) rootView;

      // A framework id, so the ListView in the layout must be declared with @android:id/list;
      // findChildViewById finds it anywhere below the root.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      return new SearchResultListBinding((LinearLayout) rootView, clMainLinearLayout, list);
    }
    // The list is the only checked lookup, so this message always names the framework list id, in
    // the form android:id/list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
