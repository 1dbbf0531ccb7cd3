/*
 * Binds message_body_gif, a RelativeLayout holding a GifImageVIew and a play button, and exposes
 * both as final fields. Inflation goes through bind, which resolves the two children and, if one
 * is absent, throws an exception with that view's resource name.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.GifImageVIew;

public final class MessageBodyGifBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Required by bind; the layout view with this id must be a GifImageVIew or a subclass, or the
   * assignment from the lookup throws ClassCastException.
   */
  @NonNull
  public final GifImageVIew imageGif;

  @NonNull
  public final Button imageGifPlay;

  private MessageBodyGifBinding(@NonNull RelativeLayout rootView, @NonNull GifImageVIew imageGif,
      @NonNull Button imageGifPlay) {
    this.rootView = rootView;
    this.imageGif = imageGif;
    this.imageGifPlay = imageGifPlay;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageBodyGifBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageBodyGifBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.message_body_gif, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageBodyGifBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a failed lookup reports it.
    int id;
    // The image is checked before the play button, so a layout missing both views reports
    // image_gif.
    missingId: {
      id = R.id.image_gif;
      GifImageVIew imageGif = ViewBindings.findChildViewById(rootView, id);
      if (imageGif == null) {
        break missingId;
      }

      id = R.id.image_gif_play;
      Button imageGifPlay = ViewBindings.findChildViewById(rootView, id);
      if (imageGifPlay == null) {
        break missingId;
      }

      // The root must be a RelativeLayout or this cast throws ClassCastException.
      return new MessageBodyGifBinding((RelativeLayout) rootView, imageGif, imageGifPlay);
    }
    // Reached only through a break, with id set to the child that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
