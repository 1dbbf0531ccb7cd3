/*
 * Binds the phone_text_input_layout layout by inflating it directly into the given parent; the
 * binding keeps only that parent as its root and exposes no child views.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.norvibex.lanvodex.R;

public final class PhoneTextInputLayoutBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private PhoneTextInputLayoutBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PhoneTextInputLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Explicit checks make a null argument fail fast with the parameter name as message, even
    // though the annotations already forbid it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.phone_text_input_layout, parent);
    return bind(parent);
  }

  @NonNull
  public static PhoneTextInputLayoutBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new PhoneTextInputLayoutBinding(rootView);
  }
}
