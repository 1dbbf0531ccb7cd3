/*
 * Binds the GIF message body, whose layout root is a GifMessageView exposed both as the root and
 * as cdlImageGif. There are no child lookups, so bind only checks for null and casts the root.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norvibex.lanvodex.ConversationDetailList.GifMessageView;
import com.norvibex.lanvodex.R;

public final class TimelineCellBodyImageGifBinding implements ViewBinding {
  @NonNull
  private final GifMessageView rootView;

  @NonNull
  public final GifMessageView cdlImageGif;

  private TimelineCellBodyImageGifBinding(@NonNull GifMessageView rootView,
      @NonNull GifMessageView cdlImageGif) {
    this.rootView = rootView;
    this.cdlImageGif = cdlImageGif;
  }

  @Override
  @NonNull
  public GifMessageView getRoot() {
    return rootView;
  }

  @NonNull
  public static TimelineCellBodyImageGifBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimelineCellBodyImageGifBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent gives layout params only. Attachment is done by the following addView when
    // attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.timeline_cell_body_image_gif, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimelineCellBodyImageGifBinding bind(@NonNull View rootView) {
    // A null cast would succeed silently and yield null fields, so the null check makes the
    // failure explicit and names the argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Both fields get the same GifMessageView, and the cast fails with ClassCastException if the
    // layout's root is any other view type.
    return new TimelineCellBodyImageGifBinding((GifMessageView) rootView, (GifMessageView) rootView);
  }
}
