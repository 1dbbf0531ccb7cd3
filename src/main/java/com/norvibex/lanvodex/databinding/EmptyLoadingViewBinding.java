/*
 * Wraps the empty-or-loading layout in a holder with typed references to its image, progress bar
 * and two text views, all under a RelativeLayout root. The inflate overloads produce the view tree
 * and pass it to bind, which checks the four children in a fixed order and throws on the first
 * that is absent, so a holder never exists with a missing view.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class EmptyLoadingViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imageViewEmpty;

  @NonNull
  public final ProgressBar progressViewEmpty;

  @NonNull
  public final TextView textViewEmpty1;

  @NonNull
  public final TextView textViewEmpty2;

  private EmptyLoadingViewBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView imageViewEmpty, @NonNull ProgressBar progressViewEmpty,
      @NonNull TextView textViewEmpty1, @NonNull TextView textViewEmpty2) {
    this.rootView = rootView;
    this.imageViewEmpty = imageViewEmpty;
    this.progressViewEmpty = progressViewEmpty;
    this.textViewEmpty1 = textViewEmpty1;
    this.textViewEmpty2 = textViewEmpty2;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EmptyLoadingViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent gives a root without parent-supplied layout parameters and attaches
    // it nowhere; the caller must add it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EmptyLoadingViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.empty_loading_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EmptyLoadingViewBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order image, progress bar, first text, second text, and id is set before
    // each search, so if only textView_Empty2 is missing, id ends at R.id.textView_Empty2 and the
    // message names it.
    missingId: {
      id = R.id.imageView_Empty;
      ImageView imageViewEmpty = ViewBindings.findChildViewById(rootView, id);
      if (imageViewEmpty == null) {
        break missingId;
      }

      id = R.id.progressView_Empty;
      ProgressBar progressViewEmpty = ViewBindings.findChildViewById(rootView, id);
      if (progressViewEmpty == null) {
        break missingId;
      }

      id = R.id.textView_Empty1;
      TextView textViewEmpty1 = ViewBindings.findChildViewById(rootView, id);
      if (textViewEmpty1 == null) {
        break missingId;
      }

      id = R.id.textView_Empty2;
      TextView textViewEmpty2 = ViewBindings.findChildViewById(rootView, id);
      if (textViewEmpty2 == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a RelativeLayout; any other root type fails here
      // with a ClassCastException.
      return new EmptyLoadingViewBinding((RelativeLayout) rootView, imageViewEmpty,
          progressViewEmpty, textViewEmpty1, textViewEmpty2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
