/*
 * Binds the video message body, whose layout root is a VideoMessageView exposed both as the root
 * and as cdlVideoBody. bind does no child lookups: it rejects a null root, then casts the same
 * view into both fields.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norvibex.lanvodex.ConversationDetailList.VideoMessageView;
import com.norvibex.lanvodex.R;

public final class TimelineCellBodyVideoBinding implements ViewBinding {
  @NonNull
  private final VideoMessageView rootView;

  @NonNull
  public final VideoMessageView cdlVideoBody;

  private TimelineCellBodyVideoBinding(@NonNull VideoMessageView rootView,
      @NonNull VideoMessageView cdlVideoBody) {
    this.rootView = rootView;
    this.cdlVideoBody = cdlVideoBody;
  }

  @Override
  @NonNull
  public VideoMessageView getRoot() {
    return rootView;
  }

  @NonNull
  public static TimelineCellBodyVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimelineCellBodyVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used for layout params only. If attachToParent is true, addView attaches the view,
    // which requires a non-null parent.
    View root = inflater.inflate(R.layout.timeline_cell_body_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimelineCellBodyVideoBinding bind(@NonNull View rootView) {
    // Without this check a null root would pass the casts and produce a binding whose @NonNull
    // fields are null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // One instance fills both fields, so getRoot() and cdlVideoBody are interchangeable; a root of
    // another type throws ClassCastException.
    return new TimelineCellBodyVideoBinding((VideoMessageView) rootView,
        (VideoMessageView) rootView);
  }
}
