/*
 * Binds the reply_to_audio_view layout into typed fields: a LinearLayout root holding a header, an
 * audio duration text and a thumbnail image. inflate builds the tree, attaches it only on request,
 * and calls bind. bind looks up the three children by id in order and throws a
 * NullPointerException naming the first one that is absent. The root is exposed twice, through
 * getRoot and through replyToAudioViewId.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class ReplyToAudioViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView replyAudioDuration;

  @NonNull
  public final TextView replyHeader;

  @NonNull
  public final ImageView replyImageThumbnail;

  /**
   * This field is the root itself, obtained in bind by casting rather than by a child lookup, so
   * it always equals rootView.
   */
  @NonNull
  public final LinearLayout replyToAudioViewId;

  private ReplyToAudioViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView replyAudioDuration, @NonNull TextView replyHeader,
      @NonNull ImageView replyImageThumbnail, @NonNull LinearLayout replyToAudioViewId) {
    this.rootView = rootView;
    this.replyAudioDuration = replyAudioDuration;
    this.replyHeader = replyHeader;
    this.replyImageThumbnail = replyImageThumbnail;
    this.replyToAudioViewId = replyToAudioViewId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReplyToAudioViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReplyToAudioViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView below keeps a single attach path. With attachToParent
    // true, a null parent fails at addView after inflation has already run.
    View root = inflater.inflate(R.layout.reply_to_audio_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReplyToAudioViewBinding bind(@NonNull View rootView) {
    // On a missing child, id is set and control breaks to the exception below.
    int id;
    missingId: {
      TextView replyAudioDuration = ViewBindings.findChildViewById(rootView, R.id.reply_audio_duration);
      if (replyAudioDuration == null) {
        id = R.id.reply_audio_duration;
        break missingId;
      }

      TextView replyHeader = ViewBindings.findChildViewById(rootView, R.id.reply_header);
      if (replyHeader == null) {
        id = R.id.reply_header;
        break missingId;
      }

      ImageView replyImageThumbnail = ViewBindings.findChildViewById(rootView, R.id.reply_image_thumbnail);
      if (replyImageThumbnail == null) {
        id = R.id.reply_image_thumbnail;
        break missingId;
      }

      // findChildViewById searches only beneath the root, so the root is covered by this cast
      // instead. The cast throws a ClassCastException for a root that is not a LinearLayout.
      LinearLayout replyToAudioViewId = (LinearLayout) rootView;

      return new ReplyToAudioViewBinding((LinearLayout) rootView, replyAudioDuration, replyHeader,
          replyImageThumbnail, replyToAudioViewId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
