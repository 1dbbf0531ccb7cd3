/*
 * Inflates navigation_drawer_header_list_divider, whose root is a plain View, and binds it with no
 * child lookups. The root itself serves as both rootView and navProfileListSeparator. Since
 * nothing can be missing, bind only rejects a null root, with a NullPointerException whose message
 * is the parameter name.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norvibex.lanvodex.R;

public final class NavigationDrawerHeaderListDividerBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View navProfileListSeparator;

  private NavigationDrawerHeaderListDividerBinding(@NonNull View rootView,
      @NonNull View navProfileListSeparator) {
    this.rootView = rootView;
    this.navProfileListSeparator = navProfileListSeparator;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationDrawerHeaderListDividerBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationDrawerHeaderListDividerBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.navigation_drawer_header_list_divider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationDrawerHeaderListDividerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The same object is passed twice, so getRoot() and navProfileListSeparator always refer to
    // one view. Changing either one changes the other.
    return new NavigationDrawerHeaderListDividerBinding(rootView, rootView);
  }
}
