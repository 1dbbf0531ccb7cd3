/*
 * Holds typed references to the like_layout views: an image button and a counter text view inside
 * a LinearLayout root. The root is exposed both as cdlLikeContainer and through getRoot. inflate
 * always delegates to bind, which finds the button, casts the root, then finds the counter, and
 * builds the object only when both children exist.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class LikeLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton cdlLikeButton;

  @NonNull
  public final LinearLayout cdlLikeContainer;

  @NonNull
  public final TextView cdlLikeCounter;

  private LikeLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageButton cdlLikeButton,
      @NonNull LinearLayout cdlLikeContainer, @NonNull TextView cdlLikeCounter) {
    this.rootView = rootView;
    this.cdlLikeButton = cdlLikeButton;
    this.cdlLikeContainer = cdlLikeContainer;
    this.cdlLikeCounter = cdlLikeCounter;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LikeLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LikeLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.like_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LikeLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.cdl_like_button;
      ImageButton cdlLikeButton = ViewBindings.findChildViewById(rootView, id);
      if (cdlLikeButton == null) {
        break missingId;
      }

      // This cast sits between the two lookups and uses no id; a root that is not a LinearLayout
      // throws ClassCastException after the button lookup but before the counter lookup.
      LinearLayout cdlLikeContainer = (LinearLayout) rootView;

      id = R.id.cdl_like_counter;
      TextView cdlLikeCounter = ViewBindings.findChildViewById(rootView, id);
      if (cdlLikeCounter == null) {
        break missingId;
      }

      return new LikeLayoutBinding((LinearLayout) rootView, cdlLikeButton, cdlLikeContainer,
          cdlLikeCounter);
    }
    // If the button is found but the counter is not, id still holds cdl_like_counter, and that
    // resource name ends up in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
