/*
 * Holds direct references to the views of one inflated conversation_detail_cell_body_video layout:
 * its root ConstraintLayout, a barrier, a VideoMessageView and the three reply-to views. inflate
 * builds the tree and passes its root to bind, the sole caller of the private constructor. bind
 * fetches the five children by id in a fixed order and throws a NullPointerException naming the
 * first one that is absent, so a returned holder never has a null field.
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

import com.norvibex.lanvodex.ConversationDetailList.VideoMessageView;
import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToAudioView;
import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToImageView;
import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToTextView;
import com.norvibex.lanvodex.R;

public final class ConversationDetailCellBodyVideoBinding implements ViewBinding {
  /**
   * The same instance that bind received; getRoot hands it back.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Barrier barrierReplyViewBottom;

  @NonNull
  public final VideoMessageView cdlVideoBody;

  @NonNull
  public final ReplyToAudioView replyToAudioView;

  @NonNull
  public final ReplyToImageView replyToImageView;

  @NonNull
  public final ReplyToTextView replyToTextView;

  private ConversationDetailCellBodyVideoBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrierReplyViewBottom, @NonNull VideoMessageView cdlVideoBody,
      @NonNull ReplyToAudioView replyToAudioView, @NonNull ReplyToImageView replyToImageView,
      @NonNull ReplyToTextView replyToTextView) {
    this.rootView = rootView;
    this.barrierReplyViewBottom = barrierReplyViewBottom;
    this.cdlVideoBody = cdlVideoBody;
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
  public static ConversationDetailCellBodyVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment, so the root's layout params are not derived from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationDetailCellBodyVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached even when parent is given, so attaching is done once, by the
    // check below.
    View root = inflater.inflate(R.layout.conversation_detail_cell_body_video, parent, false);
    // A true flag with a null parent fails at addView with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationDetailCellBodyVideoBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found when the block is left early.
    int id;
    missingId: {
      id = R.id.barrier_reply_view_bottom;
      Barrier barrierReplyViewBottom = ViewBindings.findChildViewById(rootView, id);
      if (barrierReplyViewBottom == null) {
        break missingId;
      }

      // A view carrying this id that is not a VideoMessageView causes a ClassCastException at this
      // assignment instead of a null result.
      id = R.id.cdl_videoBody;
      VideoMessageView cdlVideoBody = ViewBindings.findChildViewById(rootView, id);
      if (cdlVideoBody == null) {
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

      // Throws ClassCastException if the inflated root is not a ConstraintLayout.
      return new ConversationDetailCellBodyVideoBinding((ConstraintLayout) rootView,
          barrierReplyViewBottom, cdlVideoBody, replyToAudioView, replyToImageView,
          replyToTextView);
    }
    // Example: with the barrier and cdl_videoBody present but reply_to_audio_view missing, id is
    // R.id.reply_to_audio_view and the message names it as package:id/reply_to_audio_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
