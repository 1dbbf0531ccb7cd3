/*
 * Binds the image_list_header layout, a RelativeLayout root with a header CheckBox and a header
 * TextView. inflate creates the tree and delegates to bind. bind requires both children, checking
 * the check box first, and throws a NullPointerException naming whichever one is absent.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ImageListHeaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox headerCheckBox;

  @NonNull
  public final TextView headerTextView;

  private ImageListHeaderBinding(@NonNull RelativeLayout rootView,
      @NonNull CheckBox headerCheckBox, @NonNull TextView headerTextView) {
    this.rootView = rootView;
    this.headerCheckBox = headerCheckBox;
    this.headerTextView = headerTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageListHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageListHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to build layout params for the root. It must be non-null when
    // attachToParent is true, since addView is called on it.
    View root = inflater.inflate(R.layout.image_list_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageListHeaderBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that was not found.
    int id;
    missingId: {
      id = R.id.header_checkBox;
      CheckBox headerCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (headerCheckBox == null) {
        break missingId;
      }

      id = R.id.header_textView;
      TextView headerTextView = ViewBindings.findChildViewById(rootView, id);
      if (headerTextView == null) {
        break missingId;
      }

      // Reached only when both lookups succeed; the cast assumes a RelativeLayout root and throws
      // ClassCastException otherwise.
      return new ImageListHeaderBinding((RelativeLayout) rootView, headerCheckBox, headerTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
