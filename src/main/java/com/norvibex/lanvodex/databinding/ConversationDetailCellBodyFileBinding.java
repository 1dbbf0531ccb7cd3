/*
 * Binds the file cell layout. inflate builds the ConstraintLayout tree, and bind stores eight
 * required children in public final fields, throwing with the name of the first absent one.
 * Besides the body text, size text, container and icon views, each binding carries a Barrier and
 * three reply-to views of the types ReplyToAudioView, ReplyToImageView and ReplyToTextView. The
 * result is fixed after construction and only holds references into the inflated tree.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public final class ConversationDetailCellBodyFileBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A Barrier helper that draws nothing; its position follows the views it references.
   */
  @NonNull
  public final Barrier barrierReplyViewBottom;

  @NonNull
  public final TextView cdlBody;

  @NonNull
  public final TextView cdlBodySize;

  @NonNull
  public final RelativeLayout cdlFileshareContainer;

  @NonNull
  public final ImageView cdlFileshareIcon;

  /**
   * All three reply-to views must exist in the layout, and bind fails if any is absent, so every
   * instance holds one of each.
   */
  @NonNull
  public final ReplyToAudioView replyToAudioView;

  @NonNull
  public final ReplyToImageView replyToImageView;

  @NonNull
  public final ReplyToTextView replyToTextView;

  /**
   * Private, so instances come only from bind after every argument has been found.
   */
  private ConversationDetailCellBodyFileBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrierReplyViewBottom, @NonNull TextView cdlBody,
      @NonNull TextView cdlBodySize, @NonNull RelativeLayout cdlFileshareContainer,
      @NonNull ImageView cdlFileshareIcon, @NonNull ReplyToAudioView replyToAudioView,
      @NonNull ReplyToImageView replyToImageView, @NonNull ReplyToTextView replyToTextView) {
    this.rootView = rootView;
    this.barrierReplyViewBottom = barrierReplyViewBottom;
    this.cdlBody = cdlBody;
    this.cdlBodySize = cdlBodySize;
    this.cdlFileshareContainer = cdlFileshareContainer;
    this.cdlFileshareIcon = cdlFileshareIcon;
    this.replyToAudioView = replyToAudioView;
    this.replyToImageView = replyToImageView;
    this.replyToTextView = replyToTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to the three-argument form with no parent and no attaching, so the root's layout_
   * attributes yield no LayoutParams yet.
   */
  @NonNull
  public static ConversationDetailCellBodyFileBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationDetailCellBodyFileBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated with attach set to false and added by hand afterwards. This keeps the
    // returned view as the new root, which bind needs; inflating with attach set to true would
    // return the parent instead.
    View root = inflater.inflate(R.layout.conversation_detail_cell_body_file, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationDetailCellBodyFileBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // Lookups run in field order. If both cdl_body and cdl_body_size are missing, only cdl_body is
    // reported, because the first break ends the search.
    missingId: {
      id = R.id.barrier_reply_view_bottom;
      Barrier barrierReplyViewBottom = ViewBindings.findChildViewById(rootView, id);
      if (barrierReplyViewBottom == null) {
        break missingId;
      }

      id = R.id.cdl_body;
      TextView cdlBody = ViewBindings.findChildViewById(rootView, id);
      if (cdlBody == null) {
        break missingId;
      }

      id = R.id.cdl_body_size;
      TextView cdlBodySize = ViewBindings.findChildViewById(rootView, id);
      if (cdlBodySize == null) {
        break missingId;
      }

      id = R.id.cdl_fileshare_container;
      RelativeLayout cdlFileshareContainer = ViewBindings.findChildViewById(rootView, id);
      if (cdlFileshareContainer == null) {
        break missingId;
      }

      id = R.id.cdl_fileshare_icon;
      ImageView cdlFileshareIcon = ViewBindings.findChildViewById(rootView, id);
      if (cdlFileshareIcon == null) {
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

      // Reached only after all eight lookups succeed. The cast requires the layout's root to be a
      // ConstraintLayout.
      return new ConversationDetailCellBodyFileBinding((ConstraintLayout) rootView,
          barrierReplyViewBottom, cdlBody, cdlBodySize, cdlFileshareContainer, cdlFileshareIcon,
          replyToAudioView, replyToImageView, replyToTextView);
    }
    // Reports the resource name rather than the integer ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
