/*
 * Holds direct references to the views of one inflated conversation_detail_cell_body_image_gif
 * layout: its root ConstraintLayout and five required children, which are a barrier, a
 * GifMessageView and three reply-to views. Both inflate overloads build the tree and pass its root
 * to bind, the only place instances are created. bind looks up each child by id in a fixed order,
 * stops at the first one that is absent, and throws a NullPointerException naming it. When bind
 * succeeds, every field is non-null for the life of the holder.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.ConversationDetailList.GifMessageView;
import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToAudioView;
import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToImageView;
import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToTextView;
import com.norvibex.lanvodex.R;

public final class ConversationDetailCellBodyImageGifBinding implements ViewBinding {
  /**
   * The same object bind received, cast to ConstraintLayout; getRoot returns it unchanged.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Barrier barrierReplyViewBottom;

  @NonNull
  public final GifMessageView cdlImageGif;

  @NonNull
  public final ReplyToAudioView replyToAudioView;

  @NonNull
  public final ReplyToImageView replyToImageView;

  @NonNull
  public final ReplyToTextView replyToTextView;

  /**
   * Private, so each argument has already passed bind's null check before it is stored.
   */
  private ConversationDetailCellBodyImageGifBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrierReplyViewBottom, @NonNull GifMessageView cdlImageGif,
      @NonNull ReplyToAudioView replyToAudioView, @NonNull ReplyToImageView replyToImageView,
      @NonNull ReplyToTextView replyToTextView) {
    this.rootView = rootView;
    this.barrierReplyViewBottom = barrierReplyViewBottom;
    this.cdlImageGif = cdlImageGif;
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
  public static ConversationDetailCellBodyImageGifBinding inflate(
      @NonNull LayoutInflater inflater) {
    // A null parent with false yields a detached root whose layout params are not taken from any
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationDetailCellBodyImageGifBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach. parent only shapes the root's layout params, and
    // addView below does the attaching, so bind always receives this layout's own root.
    View root = inflater.inflate(R.layout.conversation_detail_cell_body_image_gif, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationDetailCellBodyImageGifBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found when the block is left early.
    int id;
    missingId: {
      id = R.id.barrier_reply_view_bottom;
      // A null result ends the block at once, so ids after it are not searched.
      Barrier barrierReplyViewBottom = ViewBindings.findChildViewById(rootView, id);
      if (barrierReplyViewBottom == null) {
        break missingId;
      }

      id = R.id.cdl_image_gif;
      GifMessageView cdlImageGif = ViewBindings.findChildViewById(rootView, id);
      if (cdlImageGif == null) {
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

      // Throws ClassCastException if the layout's top view is not a ConstraintLayout.
      return new ConversationDetailCellBodyImageGifBinding((ConstraintLayout) rootView,
          barrierReplyViewBottom, cdlImageGif, replyToAudioView, replyToImageView, replyToTextView);
    }
    // Example: if the barrier is found but cdl_image_gif is not, id still equals
    // R.id.cdl_image_gif, and the message ends with that resource's full name in
    // package:id/cdl_image_gif form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
