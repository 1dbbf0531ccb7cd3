/*
 * Binds the reply_to_image_view layout into typed fields: a LinearLayout root holding a header, an
 * image-type label, a plain ImageView thumbnail and a GifMessageView thumbnail. inflate creates
 * the tree, adds it to the parent only when asked, and passes the root to bind. bind looks up the
 * four children by id in order and stops at the first missing one, throwing a NullPointerException
 * with its resource name. After all four are found, it casts the root for the replyToImageViewId
 * field.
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

import com.norvibex.lanvodex.ConversationDetailList.GifMessageView;
import com.norvibex.lanvodex.R;

public final class ReplyToImageViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Both this and replyImageThumbnail are required, so the layout must contain a GifMessageView
   * and an ImageView together. bind gives no way to have only one of them.
   */
  @NonNull
  public final GifMessageView replyGifThumbnail;

  @NonNull
  public final TextView replyHeader;

  @NonNull
  public final ImageView replyImageThumbnail;

  @NonNull
  public final TextView replyImageType;

  @NonNull
  public final LinearLayout replyToImageViewId;

  private ReplyToImageViewBinding(@NonNull LinearLayout rootView,
      @NonNull GifMessageView replyGifThumbnail, @NonNull TextView replyHeader,
      @NonNull ImageView replyImageThumbnail, @NonNull TextView replyImageType,
      @NonNull LinearLayout replyToImageViewId) {
    this.rootView = rootView;
    this.replyGifThumbnail = replyGifThumbnail;
    this.replyHeader = replyHeader;
    this.replyImageThumbnail = replyImageThumbnail;
    this.replyImageType = replyImageType;
    this.replyToImageViewId = replyToImageViewId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReplyToImageViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached root with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReplyToImageViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.reply_to_image_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReplyToImageViewBinding bind(@NonNull View rootView) {
    // On a missing child, id is set and control breaks to the exception below.
    int id;
    // For example, if reply_header and reply_image_type are both missing, reply_header is reported
    // because it is looked up earlier.
    missingId: {
      GifMessageView replyGifThumbnail = ViewBindings.findChildViewById(rootView, R.id.reply_gif_thumbnail);
      if (replyGifThumbnail == null) {
        id = R.id.reply_gif_thumbnail;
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

      TextView replyImageType = ViewBindings.findChildViewById(rootView, R.id.reply_image_type);
      if (replyImageType == null) {
        id = R.id.reply_image_type;
        break missingId;
      }

      // A cast, not a lookup, fills this field, so it is the root itself. A root that is not a
      // LinearLayout throws a ClassCastException here, after all four children were found.
      LinearLayout replyToImageViewId = (LinearLayout) rootView;

      return new ReplyToImageViewBinding((LinearLayout) rootView, replyGifThumbnail, replyHeader,
          replyImageThumbnail, replyImageType, replyToImageViewId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
