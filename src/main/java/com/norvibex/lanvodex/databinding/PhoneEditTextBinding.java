/*
 * Binds the phone_edit_text layout, which is inflated straight into a caller-supplied parent
 * rather than into a root of its own, so the binding's root is that parent and no child views are
 * exposed.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.norvibex.lanvodex.R;

public final class PhoneEditTextBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private PhoneEditTextBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PhoneEditTextBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Passing parent as root attaches the inflated views to it; bind then wraps parent itself.
    inflater.inflate(R.layout.phone_edit_text, parent);
    return bind(parent);
  }

  @NonNull
  public static PhoneEditTextBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new PhoneEditTextBinding(rootView);
  }
}
