/*
 * Binds the default_empty_layout, a RelativeLayout root holding an ImageView and a TextView for an
 * empty state. inflate creates the view tree and defers to bind. bind requires both children and
 * checks the image before the text, throwing a NullPointerException that names the first one found
 * absent.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class DefaultEmptyLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imageViewEmpty;

  @NonNull
  public final TextView textViewEmpty;

  private DefaultEmptyLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView imageViewEmpty, @NonNull TextView textViewEmpty) {
    this.rootView = rootView;
    this.imageViewEmpty = imageViewEmpty;
    this.textViewEmpty = textViewEmpty;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DefaultEmptyLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DefaultEmptyLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. It is added to the parent below when
    // attachToParent is true, so parent must then be non-null.
    View root = inflater.inflate(R.layout.default_empty_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DefaultEmptyLayoutBinding bind(@NonNull View rootView) {
    int id;
    // If imageView_Empty is missing, the text lookup never runs and id still holds
    // R.id.imageView_Empty, so only that name appears in the error even if textView_Empty is
    // missing too.
    missingId: {
      id = R.id.imageView_Empty;
      ImageView imageViewEmpty = ViewBindings.findChildViewById(rootView, id);
      if (imageViewEmpty == null) {
        break missingId;
      }

      id = R.id.textView_Empty;
      TextView textViewEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textViewEmpty == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a RelativeLayout.
      return new DefaultEmptyLayoutBinding((RelativeLayout) rootView, imageViewEmpty,
          textViewEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
