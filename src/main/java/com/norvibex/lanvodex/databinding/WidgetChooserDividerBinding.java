/*
 * Wraps the widget_chooser_divider layout, whose root is a LinearLayout with no child views
 * referenced, so the binding holds only that root.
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

public final class WidgetChooserDividerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private WidgetChooserDividerBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetChooserDividerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetChooserDividerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the layout's own root; attaching happens by hand below.
    View root = inflater.inflate(R.layout.widget_chooser_divider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetChooserDividerBinding bind(@NonNull View rootView) {
    // Casting null to LinearLayout would succeed silently, so this check is what keeps getRoot
    // from ever returning null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new WidgetChooserDividerBinding((LinearLayout) rootView);
  }
}
