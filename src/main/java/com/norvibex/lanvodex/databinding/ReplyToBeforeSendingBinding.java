/*
 * Binds the reply_to_before_sending layout into thirteen typed fields. The layout is a
 * ConstraintLayout root with separate audio, image and text containers, two dividers, a close
 * button and a GifMessageView. inflate builds the tree, attaches it only when asked, and hands the
 * root to bind. bind resolves twelve children by id one after another; the first absent id stops
 * the run and is reported by name in a NullPointerException. Partway through, the root is cast for
 * replyToBeforeSendingViewId, before the text container and the vertical divider are looked up.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.ConversationDetailList.GifMessageView;
import com.norvibex.lanvodex.R;

public final class ReplyToBeforeSendingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout audioContainer;

  @NonNull
  public final TextView audioDuration;

  @NonNull
  public final ImageButton closeButton;

  /**
   * Typed as a plain View, so any View subclass placed at horizontal_divider satisfies the lookup.
   * The same holds for verticalDivider.
   */
  @NonNull
  public final View horizontalDivider;

  /**
   * Resolved by id as a child, so it is a different view from the ConstraintLayout root even
   * though both have the same type.
   */
  @NonNull
  public final ConstraintLayout imageContainer;

  @NonNull
  public final ImageView replyAudioThumbnail;

  @NonNull
  public final TextView replyBody;

  /**
   * The field's type is GifMessageView, so a view of another class at reply_gif fails with a
   * ClassCastException when it is assigned in bind.
   */
  @NonNull
  public final GifMessageView replyGif;

  @NonNull
  public final TextView replyHeader;

  @NonNull
  public final ImageView replyThumbnail;

  /**
   * Always the same object as rootView, because it is taken by the cast in bind rather than by a
   * lookup.
   */
  @NonNull
  public final ConstraintLayout replyToBeforeSendingViewId;

  @NonNull
  public final LinearLayout textContainer;

  @NonNull
  public final View verticalDivider;

  private ReplyToBeforeSendingBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout audioContainer, @NonNull TextView audioDuration,
      @NonNull ImageButton closeButton, @NonNull View horizontalDivider,
      @NonNull ConstraintLayout imageContainer, @NonNull ImageView replyAudioThumbnail,
      @NonNull TextView replyBody, @NonNull GifMessageView replyGif, @NonNull TextView replyHeader,
      @NonNull ImageView replyThumbnail, @NonNull ConstraintLayout replyToBeforeSendingViewId,
      @NonNull LinearLayout textContainer, @NonNull View verticalDivider) {
    this.rootView = rootView;
    this.audioContainer = audioContainer;
    this.audioDuration = audioDuration;
    this.closeButton = closeButton;
    this.horizontalDivider = horizontalDivider;
    this.imageContainer = imageContainer;
    this.replyAudioThumbnail = replyAudioThumbnail;
    this.replyBody = replyBody;
    this.replyGif = replyGif;
    this.replyHeader = replyHeader;
    this.replyThumbnail = replyThumbnail;
    this.replyToBeforeSendingViewId = replyToBeforeSendingViewId;
    this.textContainer = textContainer;
    this.verticalDivider = verticalDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReplyToBeforeSendingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReplyToBeforeSendingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached and added below only when attachToParent is true. In that case
    // the parent must not be null.
    View root = inflater.inflate(R.layout.reply_to_before_sending, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReplyToBeforeSendingBinding bind(@NonNull View rootView) {
    // On a missing child, id is set and control breaks to the exception below.
    int id;
    // The lookups run in field order, so when several ids are missing the message names the
    // earliest. For example, if audio_duration and vertical_divider are both absent, the message
    // names audio_duration.
    missingId: {
      LinearLayout audioContainer = ViewBindings.findChildViewById(rootView, R.id.audio_container);
      if (audioContainer == null) {
        id = R.id.audio_container;
        break missingId;
      }

      TextView audioDuration = ViewBindings.findChildViewById(rootView, R.id.audio_duration);
      if (audioDuration == null) {
        id = R.id.audio_duration;
        break missingId;
      }

      ImageButton closeButton = ViewBindings.findChildViewById(rootView, R.id.close_button);
      if (closeButton == null) {
        id = R.id.close_button;
        break missingId;
      }

      View horizontalDivider = ViewBindings.findChildViewById(rootView, R.id.horizontal_divider);
      if (horizontalDivider == null) {
        id = R.id.horizontal_divider;
        break missingId;
      }

      ConstraintLayout imageContainer = ViewBindings.findChildViewById(rootView, R.id.image_container);
      if (imageContainer == null) {
        id = R.id.image_container;
        break missingId;
      }

      ImageView replyAudioThumbnail = ViewBindings.findChildViewById(rootView, R.id.reply_audio_thumbnail);
      if (replyAudioThumbnail == null) {
        id = R.id.reply_audio_thumbnail;
        break missingId;
      }

      TextView replyBody = ViewBindings.findChildViewById(rootView, R.id.reply_body);
      if (replyBody == null) {
        id = R.id.reply_body;
        break missingId;
      }

      GifMessageView replyGif = ViewBindings.findChildViewById(rootView, R.id.reply_gif);
      if (replyGif == null) {
        id = R.id.reply_gif;
        break missingId;
      }

      TextView replyHeader = ViewBindings.findChildViewById(rootView, R.id.reply_header);
      if (replyHeader == null) {
        id = R.id.reply_header;
        break missingId;
      }

      ImageView replyThumbnail = ViewBindings.findChildViewById(rootView, R.id.reply_thumbnail);
      if (replyThumbnail == null) {
        id = R.id.reply_thumbnail;
        break missingId;
      }

      // The root is cast here, between the reply_thumbnail and text_container checks. A root that
      // is not a ConstraintLayout throws a ClassCastException at this point, even if
      // text_container or vertical_divider would also be missing.
      ConstraintLayout replyToBeforeSendingViewId = (ConstraintLayout) rootView;

      LinearLayout textContainer = ViewBindings.findChildViewById(rootView, R.id.text_container);
      if (textContainer == null) {
        id = R.id.text_container;
        break missingId;
      }

      View verticalDivider = ViewBindings.findChildViewById(rootView, R.id.vertical_divider);
      if (verticalDivider == null) {
        id = R.id.vertical_divider;
        break missingId;
      }

      // The root is passed twice, once as rootView and once as replyToBeforeSendingViewId, so
      // getRoot and that field return the same view.
      return new ReplyToBeforeSendingBinding((ConstraintLayout) rootView, audioContainer,
          audioDuration, closeButton, horizontalDivider, imageContainer, replyAudioThumbnail,
          replyBody, replyGif, replyHeader, replyThumbnail, replyToBeforeSendingViewId, textContainer,
          verticalDivider);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
