/*
 * Wraps the list_item_header layout so callers reach its header text view and container through
 * fields instead of repeated ID lookups. Callers either inflate the layout, which then binds it,
 * or pass an already inflated root to bind. Both paths end in the private constructor, so every
 * instance holds a non-null text view.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ListItemHeaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final RelativeLayout headerTextContainer;

  private ListItemHeaderBinding(@NonNull RelativeLayout rootView, @NonNull TextView headerText,
      @NonNull RelativeLayout headerTextContainer) {
    this.rootView = rootView;
    this.headerText = headerText;
    this.headerTextContainer = headerTextContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is given to the inflater only for layout parameters, and attaching is left to
   * addView, so attachToParent true requires a non-null parent.
   */
  @NonNull
  public static ListItemHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemHeaderBinding bind(@NonNull View rootView) {
    // When the text view is absent this throws NullPointerException with the full resource name,
    // one ending in id/header_text.
    TextView _headerText = ViewBindings.findChildViewById(rootView, R.id.header_text);
    if (_headerText == null) {
      throw new NullPointerException("Missing required view with ID: "
              .concat(rootView.getResources().getResourceName(R.id.header_text)));
    }
    // The root layout doubles as the header text container
    RelativeLayout _headerTextContainer = (RelativeLayout) rootView;

    return new ListItemHeaderBinding((RelativeLayout) rootView, _headerText,
        _headerTextContainer);
  }
}
