/*
 * Gives typed access to the hint_layout views: a LinearLayout root containing a hint body, title
 * and content text, a close button, and up and down arrow images. inflate builds the tree and
 * passes it to bind. bind checks the six children in a fixed order and throws a
 * NullPointerException naming the first absent one, so a layout lacking both arrows reports
 * hint_arrow_down. getRoot() returns the root typed as a LinearLayout.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class HintLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView hintArrowDown;

  @NonNull
  public final ImageView hintArrowUp;

  @NonNull
  public final RelativeLayout hintBody;

  @NonNull
  public final ImageButton hintClose;

  @NonNull
  public final TextView hintContent;

  @NonNull
  public final TextView hintTitle;

  private HintLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView hintArrowDown,
      @NonNull ImageView hintArrowUp, @NonNull RelativeLayout hintBody,
      @NonNull ImageButton hintClose, @NonNull TextView hintContent, @NonNull TextView hintTitle) {
    this.rootView = rootView;
    this.hintArrowDown = hintArrowDown;
    this.hintArrowUp = hintArrowUp;
    this.hintBody = hintBody;
    this.hintClose = hintClose;
    this.hintContent = hintContent;
    this.hintTitle = hintTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HintLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the view without a parent, so the LinearLayout root gets no container layout params
    // and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HintLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; if attachToParent is true, parent must not be null, as
    // addView is called on it directly.
    View root = inflater.inflate(R.layout.hint_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HintLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that was not found.
    int id;
    missingId: {
      // The lookups run in this order, so the order decides which id the exception reports when
      // several views are absent.
      id = R.id.hint_arrow_down;
      ImageView hintArrowDown = ViewBindings.findChildViewById(rootView, id);
      if (hintArrowDown == null) {
        break missingId;
      }

      id = R.id.hint_arrow_up;
      ImageView hintArrowUp = ViewBindings.findChildViewById(rootView, id);
      if (hintArrowUp == null) {
        break missingId;
      }

      id = R.id.hint_body;
      RelativeLayout hintBody = ViewBindings.findChildViewById(rootView, id);
      if (hintBody == null) {
        break missingId;
      }

      id = R.id.hint_close;
      ImageButton hintClose = ViewBindings.findChildViewById(rootView, id);
      if (hintClose == null) {
        break missingId;
      }

      id = R.id.hint_content;
      TextView hintContent = ViewBindings.findChildViewById(rootView, id);
      if (hintContent == null) {
        break missingId;
      }

      id = R.id.hint_title;
      TextView hintTitle = ViewBindings.findChildViewById(rootView, id);
      if (hintTitle == null) {
        break missingId;
      }

      // The root is cast last, after all six lookups; a root that is not a LinearLayout fails here
      // with ClassCastException.
      return new HintLayoutBinding((LinearLayout) rootView, hintArrowDown, hintArrowUp, hintBody,
          hintClose, hintContent, hintTitle);
    }
    // The name has the form "com.norvibex.lanvodex:id/hint_title", which identifies the absent view
    // by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
