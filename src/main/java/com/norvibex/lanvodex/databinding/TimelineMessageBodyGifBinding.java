/*
 * Wraps the inflated GIF message body layout, whose root is a relative layout holding a GIF image
 * view and a play button, so callers reach both children through final fields. Each inflate
 * overload inflates the layout and hands the root to bind. bind looks up each child by id and
 * builds the binding, or throws naming the first id it could not find.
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

public final class TimelineMessageBodyGifBinding implements ViewBinding {
  /**
   * Root of the inflated layout, which getRoot returns; the two child fields below are views found
   * under it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final GifImageVIew imageGif;

  @NonNull
  public final Button imageGifPlay;

  /**
   * Private, so bind is the only way to get an instance, and it calls this only after both lookups
   * return non-null views.
   */
  private TimelineMessageBodyGifBinding(@NonNull RelativeLayout rootView,
      @NonNull GifImageVIew imageGif, @NonNull Button imageGifPlay) {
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
  public static TimelineMessageBodyGifBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimelineMessageBodyGifBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only so the root can take layout params from it. Attaching is done
    // separately with addView, so the view handed to bind is always the layout root and never the
    // parent. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.timeline_message_body_gif, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimelineMessageBodyGifBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.image_gif;
      // The lookup result is cast to the declared type on assignment, so a view with this id but
      // of another class throws ClassCastException here rather than breaking out.
      GifImageVIew imageGif = ViewBindings.findChildViewById(rootView, id);
      if (imageGif == null) {
        break missingId;
      }

      id = R.id.image_gif_play;
      Button imageGifPlay = ViewBindings.findChildViewById(rootView, id);
      if (imageGifPlay == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout root is not a RelativeLayout.
      return new TimelineMessageBodyGifBinding((RelativeLayout) rootView, imageGif, imageGifPlay);
    }
    // id still holds the lookup that failed, and getResourceName turns it into its
    // package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
