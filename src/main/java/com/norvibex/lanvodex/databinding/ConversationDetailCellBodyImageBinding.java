/*
 * Binds the image cell layout, storing a Barrier, an ImageView and three reply-to views under a
 * ConstraintLayout root in public final fields. Both inflate overloads end in bind. bind either
 * returns a full binding or throws an exception naming the first absent ID, so a returned instance
 * never has null fields.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToAudioView;
import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToImageView;
import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToTextView;
import com.norvibex.lanvodex.R;

public final class ConversationDetailCellBodyImageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Barrier barrierReplyViewBottom;

  @NonNull
  public final ImageView image;

  @NonNull
  public final ReplyToAudioView replyToAudioView;

  @NonNull
  public final ReplyToImageView replyToImageView;

  @NonNull
  public final ReplyToTextView replyToTextView;

  /**
   * Private, so the only way to get an instance is through bind.
   */
  private ConversationDetailCellBodyImageBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrierReplyViewBottom, @NonNull ImageView image,
      @NonNull ReplyToAudioView replyToAudioView, @NonNull ReplyToImageView replyToImageView,
      @NonNull ReplyToTextView replyToTextView) {
    this.rootView = rootView;
    this.barrierReplyViewBottom = barrierReplyViewBottom;
    this.image = image;
    this.replyToAudioView = replyToAudioView;
    this.replyToImageView = replyToImageView;
    this.replyToTextView = replyToTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationDetailCellBodyImageBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout_ attributes are not applied as LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationDetailCellBodyImageBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the LayoutParams here. Attaching is done on the next lines so that
    // the returned view stays the new root.
    View root = inflater.inflate(R.layout.conversation_detail_cell_body_image, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationDetailCellBodyImageBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // The order of IDs decides which name appears in the message. With both reply_to_image_view
    // and reply_to_text_view absent, reply_to_image_view is reported.
    missingId: {
      id = R.id.barrier_reply_view_bottom;
      Barrier barrierReplyViewBottom = ViewBindings.findChildViewById(rootView, id);
      if (barrierReplyViewBottom == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.reply_to_audio_view;
      ReplyToAudioView replyToAudioView = ViewBindings.findChildViewById(rootView, id);
      if (replyToAudioView == null) {
        break missingId;
      }

      id = R.id.reply_to_image_view;
      ReplyToImageView replyToImageView = ViewBindings.findChildViewById(rootView, id);
      if (replyToImageView == null) {
        break missingId;
      }

      id = R.id.reply_to_text_view;
      ReplyToTextView replyToTextView = ViewBindings.findChildViewById(rootView, id);
      if (replyToTextView == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed. A root that is not a ConstraintLayout fails
      // on this cast.
      return new ConversationDetailCellBodyImageBinding((ConstraintLayout) rootView,
          barrierReplyViewBottom, image, replyToAudioView, replyToImageView, replyToTextView);
    }
    // Converts the failing ID into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
