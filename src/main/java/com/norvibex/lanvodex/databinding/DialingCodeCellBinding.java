/*
 * Binds the dialing_code_cell layout: a RelativeLayout root holding a country-name TextView and a
 * dialing-code TextView. Both inflate overloads end in bind, which looks up the two children by
 * id. It either returns a binding holding them or throws an exception naming the first id it could
 * not find.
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

public final class DialingCodeCellBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView dcCountryName;

  @NonNull
  public final TextView dcDialingCode;

  private DialingCodeCellBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView dcCountryName, @NonNull TextView dcDialingCode) {
    this.rootView = rootView;
    this.dcCountryName = dcCountryName;
    this.dcDialingCode = dcDialingCode;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialingCodeCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialingCodeCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching is
    // done by hand below, so attachToParent alone decides whether the root is added.
    View root = inflater.inflate(R.layout.dialing_code_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialingCodeCellBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing
    int id;
    // Each failed lookup breaks out of this labeled block, skipping the constructor and falling
    // through to the throw with id still holding the id that failed.
    missingId: {
      id = R.id.dc_countryName;
      TextView dcCountryName = ViewBindings.findChildViewById(rootView, id);
      if (dcCountryName == null) {
        break missingId;
      }

      id = R.id.dc_dialingCode;
      TextView dcDialingCode = ViewBindings.findChildViewById(rootView, id);
      if (dcDialingCode == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the layout root is not a RelativeLayout.
      return new DialingCodeCellBinding((RelativeLayout) rootView, dcCountryName, dcDialingCode);
    }
    // getResourceName turns the numeric id into its package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
