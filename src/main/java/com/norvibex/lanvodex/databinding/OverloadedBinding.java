/*
 * Holds typed references into the inflated overloaded layout: a RelativeLayout root and one
 * required TextView. Both inflate overloads end in bind, which looks the TextView up under the
 * root and throws a NullPointerException naming the id if it is absent.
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

public final class OverloadedBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView ceErrorText;

  private OverloadedBinding(@NonNull RelativeLayout rootView, @NonNull TextView ceErrorText) {
    this.rootView = rootView;
    this.ceErrorText = ceErrorText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverloadedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverloadedBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflation is always detached (attach flag false), even when parent is given, so parent only
    // supplies layout params and attaching is done by addView below. With attachToParent true,
    // parent must be non-null.
    View root = inflater.inflate(R.layout.overloaded, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverloadedBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.ce_errorText;
      TextView ceErrorText = ViewBindings.findChildViewById(rootView, id);
      if (ceErrorText == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a RelativeLayout; any other root type throws
      // ClassCastException here.
      return new OverloadedBinding((RelativeLayout) rootView, ceErrorText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
