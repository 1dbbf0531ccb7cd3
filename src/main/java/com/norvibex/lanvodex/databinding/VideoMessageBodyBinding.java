/*
 * Binds the video_message_body layout, a relative layout root containing a play image button,
 * progress text and bar, a duration label, and error, thumbnail and camera icons. Both inflate
 * overloads end in bind. bind looks up seven children by id in a fixed order, reuses the root as
 * the container field, and returns a binding holding every view, so videoMessageContainer and
 * getRoot give the same object. The first child not found stops bind with a NullPointerException
 * carrying its resource name.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class VideoMessageBodyBinding implements ViewBinding {
  /**
   * Root view handed back by getRoot; bind also stores it in videoMessageContainer.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton videoMessageButton;

  /**
   * Filled from the root itself rather than by an id lookup.
   */
  @NonNull
  public final RelativeLayout videoMessageContainer;

  @NonNull
  public final TextView videoMessageDownloadProgressText;

  @NonNull
  public final ProgressBar videoMessageDownloadProgressbar;

  @NonNull
  public final TextView videoMessageDuration;

  @NonNull
  public final ImageView videoMessageErrorIcon;

  @NonNull
  public final ImageView videoMessageThumbnail;

  @NonNull
  public final ImageView videoMessageVidcamIcon;

  /**
   * Private; bind calls it only after all seven lookups return non-null views.
   */
  private VideoMessageBodyBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton videoMessageButton, @NonNull RelativeLayout videoMessageContainer,
      @NonNull TextView videoMessageDownloadProgressText,
      @NonNull ProgressBar videoMessageDownloadProgressbar, @NonNull TextView videoMessageDuration,
      @NonNull ImageView videoMessageErrorIcon, @NonNull ImageView videoMessageThumbnail,
      @NonNull ImageView videoMessageVidcamIcon) {
    this.rootView = rootView;
    this.videoMessageButton = videoMessageButton;
    this.videoMessageContainer = videoMessageContainer;
    this.videoMessageDownloadProgressText = videoMessageDownloadProgressText;
    this.videoMessageDownloadProgressbar = videoMessageDownloadProgressbar;
    this.videoMessageDuration = videoMessageDuration;
    this.videoMessageErrorIcon = videoMessageErrorIcon;
    this.videoMessageThumbnail = videoMessageThumbnail;
    this.videoMessageVidcamIcon = videoMessageVidcamIcon;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoMessageBodyBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root is neither attached nor given layout params by a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoMessageBodyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here. addView below attaches the root when asked,
    // which keeps the returned view the layout root and needs parent to be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.video_message_body, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoMessageBodyBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.video_message_button;
      // findChildViewById yields null when no view has this id; a view of another class throws
      // ClassCastException on this assignment instead.
      ImageButton videoMessageButton = ViewBindings.findChildViewById(rootView, id);
      if (videoMessageButton == null) {
        break missingId;
      }

      // Cast early, right after the first lookup, so a root that is not a RelativeLayout throws
      // ClassCastException here before the progress, duration and icon ids are checked.
      RelativeLayout videoMessageContainer = (RelativeLayout) rootView;

      id = R.id.video_message_download_progress_text;
      TextView videoMessageDownloadProgressText = ViewBindings.findChildViewById(rootView, id);
      if (videoMessageDownloadProgressText == null) {
        break missingId;
      }

      id = R.id.video_message_download_progressbar;
      ProgressBar videoMessageDownloadProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (videoMessageDownloadProgressbar == null) {
        break missingId;
      }

      id = R.id.video_message_duration;
      TextView videoMessageDuration = ViewBindings.findChildViewById(rootView, id);
      if (videoMessageDuration == null) {
        break missingId;
      }

      id = R.id.video_message_error_icon;
      ImageView videoMessageErrorIcon = ViewBindings.findChildViewById(rootView, id);
      if (videoMessageErrorIcon == null) {
        break missingId;
      }

      id = R.id.video_message_thumbnail;
      ImageView videoMessageThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (videoMessageThumbnail == null) {
        break missingId;
      }

      id = R.id.video_message_vidcam_icon;
      ImageView videoMessageVidcamIcon = ViewBindings.findChildViewById(rootView, id);
      if (videoMessageVidcamIcon == null) {
        break missingId;
      }

      return new VideoMessageBodyBinding((RelativeLayout) rootView, videoMessageButton,
          videoMessageContainer, videoMessageDownloadProgressText, videoMessageDownloadProgressbar,
          videoMessageDuration, videoMessageErrorIcon, videoMessageThumbnail, videoMessageVidcamIcon);
    }
    // The message names the first missing id in lookup order. If both the duration text and the
    // error icon are absent, it names video_message_duration, since the search stops there.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
