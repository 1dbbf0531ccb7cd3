/*
 * Binds the full_screen_video layout: a VideoView, a thumbnail image and a play button under a
 * RelativeLayout root, plus an optional status bar scrim and toolbar. inflate inflates the layout
 * and passes the root to bind. bind requires the three media views and throws a
 * NullPointerException naming the first missing one. The scrim and toolbar stay null when absent.
 * fsRootView is the root itself, so it and getRoot are one view.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class FullScreenVideoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Nullable because bind looks it up without checking the result; the same holds for toolbar.
   */
  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final ImageButton fsPlay;

  @NonNull
  public final RelativeLayout fsRootView;

  @NonNull
  public final ImageView fsThumbnail;

  @NonNull
  public final VideoView fsVideoView;

  @Nullable
  public final Toolbar toolbar;

  private FullScreenVideoBinding(@NonNull RelativeLayout rootView,
      @Nullable View cdlStatusBarScrim, @NonNull ImageButton fsPlay,
      @NonNull RelativeLayout fsRootView, @NonNull ImageView fsThumbnail,
      @NonNull VideoView fsVideoView, @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.fsPlay = fsPlay;
    this.fsRootView = fsRootView;
    this.fsThumbnail = fsThumbnail;
    this.fsVideoView = fsVideoView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullScreenVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FullScreenVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Unattached inflation returns the layout root. Attaching is a separate addView that needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.full_screen_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FullScreenVideoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Looked up before any required check, but a null result here does not stop binding.
      View cdlStatusBarScrim = ViewBindings.findChildViewById(rootView, R.id.cdl_status_bar_scrim);
      ImageButton fsPlay = ViewBindings.findChildViewById(rootView, R.id.fs_play);
      if (fsPlay == null) {
        id = R.id.fs_play;
        break missingId;
      }
      // Cast, not lookup: a root that is not a RelativeLayout throws ClassCastException here, even
      // before fs_thumbnail is checked.
      RelativeLayout fsRootView = (RelativeLayout) rootView;
      ImageView fsThumbnail = ViewBindings.findChildViewById(rootView, R.id.fs_thumbnail);
      if (fsThumbnail == null) {
        id = R.id.fs_thumbnail;
        break missingId;
      }
      VideoView fsVideoView = ViewBindings.findChildViewById(rootView, R.id.fs_videoView);
      if (fsVideoView == null) {
        id = R.id.fs_videoView;
        break missingId;
      }
      // Looked up only after all required views are found; a missing toolbar is passed on as null.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
      return new FullScreenVideoBinding((RelativeLayout) rootView, cdlStatusBarScrim, fsPlay,
          fsRootView, fsThumbnail, fsVideoView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
