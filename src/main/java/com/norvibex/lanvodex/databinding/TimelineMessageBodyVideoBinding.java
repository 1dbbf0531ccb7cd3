/*
 * Binds the video message body layout: a relative layout root holding a play button, download
 * progress text and bar, a duration text, and error, thumbnail and camera icons. inflate builds
 * the layout and passes its root to bind. bind fetches each child by id in a fixed order and
 * returns a binding whose final fields keep those views. The root is stored twice, as rootView and
 * as videoMessageContainer, so both fields refer to one object. A missing child ends bind with a
 * NullPointerException naming that child's id.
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

public final class TimelineMessageBodyVideoBinding implements ViewBinding {
  /**
   * Returned by getRoot, and the same object that bind stores in videoMessageContainer.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton videoMessageButton;

  /**
   * Not looked up by id: bind fills it with the root view itself, so changes made through it act
   * on the whole layout root.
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
   * Private, so instances come only from bind, after every looked-up child has been found
   * non-null.
   */
  private TimelineMessageBodyVideoBinding(@NonNull RelativeLayout rootView,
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
  public static TimelineMessageBodyVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimelineMessageBodyVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the inflated root, not the parent, is what bind receives. Attaching
    // happens through addView below, which needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.timeline_message_body_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimelineMessageBodyVideoBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.video_message_button;
      // The found view is cast to ImageButton on assignment, so a view with this id but of another
      // class throws ClassCastException instead of breaking out.
      ImageButton videoMessageButton = ViewBindings.findChildViewById(rootView, id);
      if (videoMessageButton == null) {
        break missingId;
      }

      // This cast runs after only the button lookup, so a root that is not a RelativeLayout throws
      // ClassCastException here, before the remaining five ids are checked.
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

      return new TimelineMessageBodyVideoBinding((RelativeLayout) rootView, videoMessageButton,
          videoMessageContainer, videoMessageDownloadProgressText, videoMessageDownloadProgressbar,
          videoMessageDuration, videoMessageErrorIcon, videoMessageThumbnail, videoMessageVidcamIcon);
    }
    // id is set before each lookup, so it names the failing child. For example, if only the
    // thumbnail is absent, the first five lookups pass, the sixth breaks out, and the message
    // names video_message_thumbnail.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
