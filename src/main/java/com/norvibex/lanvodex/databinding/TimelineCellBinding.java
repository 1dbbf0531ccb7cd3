/*
 * Binds a timeline cell whose root RelativeLayout doubles as tcBubble, plus the tcFav image, the
 * tcMoreButton ImageButton and the tcTimestamp label. bind checks the three child views in order
 * and throws, naming the first missing id. The bubble is never looked up, so it can never be
 * reported missing.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class TimelineCellBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout tcBubble;

  @NonNull
  public final ImageView tcFav;

  @NonNull
  public final ImageButton tcMoreButton;

  @NonNull
  public final TextView tcTimestamp;

  private TimelineCellBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout tcBubble,
      @NonNull ImageView tcFav, @NonNull ImageButton tcMoreButton, @NonNull TextView tcTimestamp) {
    this.rootView = rootView;
    this.tcBubble = tcBubble;
    this.tcFav = tcFav;
    this.tcMoreButton = tcMoreButton;
    this.tcTimestamp = tcTimestamp;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TimelineCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimelineCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params here. Attachment is a separate addView step, so
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.timeline_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimelineCellBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The bubble is the root itself rather than a child lookup. The cast requires the layout's
      // root to be a RelativeLayout.
      RelativeLayout tcBubble = (RelativeLayout) rootView;

      // Checked in order tcFav, tcMoreButton, tcTimestamp; the first null stops the search, and
      // only that id appears in the exception.
      ImageView tcFav = ViewBindings.findChildViewById(rootView, R.id.tc_fav);
      if (tcFav == null) {
        id = R.id.tc_fav;
        break missingId;
      }

      ImageButton tcMoreButton = ViewBindings.findChildViewById(rootView, R.id.tc_more_button);
      if (tcMoreButton == null) {
        id = R.id.tc_more_button;
        break missingId;
      }

      TextView tcTimestamp = ViewBindings.findChildViewById(rootView, R.id.tc_timestamp);
      if (tcTimestamp == null) {
        id = R.id.tc_timestamp;
        break missingId;
      }

      // The same RelativeLayout is passed as both root and tcBubble, so getRoot() and tcBubble are
      // one object, and styling either changes the whole cell.
      return new TimelineCellBinding(tcBubble, tcBubble, tcFav, tcMoreButton, tcTimestamp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
