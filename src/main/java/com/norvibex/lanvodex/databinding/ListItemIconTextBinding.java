/*
 * Binds the list_item_icon_text layout, a LinearLayout root holding an icon and a text view, into
 * an object with one field per view. The one-argument inflate delegates with no parent. The
 * three-argument inflate inflates and optionally attaches. Both hand the root to bind, which
 * checks both children before constructing.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ListItemIconTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView text;

  private ListItemIconTextBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull TextView text) {
    this.rootView = rootView;
    this.icon = icon;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemIconTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating against parent without attaching lets the root take parent-derived layout
   * parameters, and the single addView below then attaches it once.
   */
  @NonNull
  public static ListItemIconTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_icon_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemIconTextBinding bind(@NonNull View rootView) {
    // The icon is looked up first, so when both views are missing only the icon's ID appears in
    // the exception message.
    ImageView _icon = ViewBindings.findChildViewById(rootView, R.id.icon);
    if (_icon == null) {
      throw new NullPointerException("Missing required view with ID: "
              .concat(rootView.getResources().getResourceName(R.id.icon)));
    }
    TextView _text = ViewBindings.findChildViewById(rootView, R.id.text);
    if (_text == null) {
      throw new NullPointerException("Missing required view with ID: "
              .concat(rootView.getResources().getResourceName(R.id.text)));
    }

    // The cast throws ClassCastException if the root passed to bind is not a LinearLayout.
    return new ListItemIconTextBinding((LinearLayout) rootView, _icon, _text);
  }
}
