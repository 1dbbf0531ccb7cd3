/*
 * Holds typed references to the views of the conversation_detail_cell_in layout, so callers reach
 * each child without repeating id lookups. Both inflate overloads inflate the layout and pass its
 * root to bind. bind looks up every required child by id in a fixed order and wraps the like
 * container in its own LikeLayoutBinding. It builds the instance only when every child is present;
 * otherwise it throws a NullPointerException naming the first id that was not found. All fields
 * are final, so a binding always points at the same views after it is built.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.UIHelpers.MaskableFrameLayout;
import com.norvibex.lanvodex.UIHelpers.WaveAnimationView;

public final class ConversationDetailCellInBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Barrier barrierLike;

  @NonNull
  public final Barrier barrierUnreadFav;

  @NonNull
  public final ConstraintLayout cdlBubble;

  @NonNull
  public final ImageView cdlEncryptionIcon;

  @NonNull
  public final ImageView cdlFav;

  @NonNull
  public final TextView cdlFrom;

  /**
   * This is a nested binding, not a view: its getRoot is the view found under cdl_like_container,
   * and its own fields reach that subtree's children.
   */
  @NonNull
  public final LikeLayoutBinding cdlLikeContainer;

  @NonNull
  public final TextView cdlMessageDetailMarker;

  @NonNull
  public final LetterImageView cdlProfileImage;

  @NonNull
  public final MaskableFrameLayout cdlProfileImageContainer;

  @NonNull
  public final TextView cdlTimestamp;

  @NonNull
  public final ConstraintLayout cdlTimestampContainer;

  @NonNull
  public final TextView cdlUlDlText;

  @NonNull
  public final ImageView cdlUnreadDot;

  @NonNull
  public final View leftSpacer;

  /**
   * Same object as rootView, so listItem and getRoot() return one view.
   */
  @NonNull
  public final ConstraintLayout listItem;

  @NonNull
  public final WaveAnimationView wavesView;

  /**
   * Private, so bind is the only path that creates an instance, and it passes only views it has
   * checked for null.
   */
  private ConversationDetailCellInBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrierLike, @NonNull Barrier barrierUnreadFav,
      @NonNull ConstraintLayout cdlBubble, @NonNull ImageView cdlEncryptionIcon,
      @NonNull ImageView cdlFav, @NonNull TextView cdlFrom,
      @NonNull LikeLayoutBinding cdlLikeContainer, @NonNull TextView cdlMessageDetailMarker,
      @NonNull LetterImageView cdlProfileImage,
      @NonNull MaskableFrameLayout cdlProfileImageContainer, @NonNull TextView cdlTimestamp,
      @NonNull ConstraintLayout cdlTimestampContainer, @NonNull TextView cdlUlDlText,
      @NonNull ImageView cdlUnreadDot, @NonNull View leftSpacer,
      @NonNull ConstraintLayout listItem, @NonNull WaveAnimationView wavesView) {
    this.rootView = rootView;
    this.barrierLike = barrierLike;
    this.barrierUnreadFav = barrierUnreadFav;
    this.cdlBubble = cdlBubble;
    this.cdlEncryptionIcon = cdlEncryptionIcon;
    this.cdlFav = cdlFav;
    this.cdlFrom = cdlFrom;
    this.cdlLikeContainer = cdlLikeContainer;
    this.cdlMessageDetailMarker = cdlMessageDetailMarker;
    this.cdlProfileImage = cdlProfileImage;
    this.cdlProfileImageContainer = cdlProfileImageContainer;
    this.cdlTimestamp = cdlTimestamp;
    this.cdlTimestampContainer = cdlTimestampContainer;
    this.cdlUlDlText = cdlUlDlText;
    this.cdlUnreadDot = cdlUnreadDot;
    this.leftSpacer = leftSpacer;
    this.listItem = listItem;
    this.wavesView = wavesView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationDetailCellInBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build the root's LayoutParams from, and the view
    // is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationDetailCellInBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets parent supply LayoutParams for the root while attaching stays
    // under this method's control; attachToParent true with a null parent fails at addView with a
    // NullPointerException.
    View root = inflater.inflate(R.layout.conversation_detail_cell_in, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout, because it is cast to one below and any other type raises
   * ClassCastException. Children are found with ViewBindings.findChildViewById, which searches the
   * views under rootView.
   */
  @NonNull
  public static ConversationDetailCellInBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Any break skips the return and lands on the throw with id still holding the lookup that
    // failed. For example, if cdl_fav is absent, the first four lookups have succeeded and id
    // equals R.id.cdl_fav.
    missingId: {
      id = R.id.barrier_like;
      Barrier barrierLike = ViewBindings.findChildViewById(rootView, id);
      if (barrierLike == null) {
        break missingId;
      }

      id = R.id.barrier_unread_fav;
      Barrier barrierUnreadFav = ViewBindings.findChildViewById(rootView, id);
      if (barrierUnreadFav == null) {
        break missingId;
      }

      id = R.id.cdl_bubble;
      ConstraintLayout cdlBubble = ViewBindings.findChildViewById(rootView, id);
      if (cdlBubble == null) {
        break missingId;
      }

      id = R.id.cdl_encryption_icon;
      ImageView cdlEncryptionIcon = ViewBindings.findChildViewById(rootView, id);
      if (cdlEncryptionIcon == null) {
        break missingId;
      }

      id = R.id.cdl_fav;
      ImageView cdlFav = ViewBindings.findChildViewById(rootView, id);
      if (cdlFav == null) {
        break missingId;
      }

      id = R.id.cdl_from;
      TextView cdlFrom = ViewBindings.findChildViewById(rootView, id);
      if (cdlFrom == null) {
        break missingId;
      }

      id = R.id.cdl_like_container;
      View cdlLikeContainer = ViewBindings.findChildViewById(rootView, id);
      if (cdlLikeContainer == null) {
        break missingId;
      }
      // Only the container's presence is checked here; LikeLayoutBinding.bind then looks inside
      // that subtree and can throw on its own.
      LikeLayoutBinding binding_cdlLikeContainer = LikeLayoutBinding.bind(cdlLikeContainer);

      id = R.id.cdl_messageDetailMarker;
      TextView cdlMessageDetailMarker = ViewBindings.findChildViewById(rootView, id);
      if (cdlMessageDetailMarker == null) {
        break missingId;
      }

      id = R.id.cdl_profileImage;
      LetterImageView cdlProfileImage = ViewBindings.findChildViewById(rootView, id);
      if (cdlProfileImage == null) {
        break missingId;
      }

      id = R.id.cdl_profileImage_container;
      MaskableFrameLayout cdlProfileImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (cdlProfileImageContainer == null) {
        break missingId;
      }

      id = R.id.cdl_timestamp;
      TextView cdlTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (cdlTimestamp == null) {
        break missingId;
      }

      id = R.id.cdl_timestamp_container;
      ConstraintLayout cdlTimestampContainer = ViewBindings.findChildViewById(rootView, id);
      if (cdlTimestampContainer == null) {
        break missingId;
      }

      id = R.id.cdl_ul_dl_text;
      TextView cdlUlDlText = ViewBindings.findChildViewById(rootView, id);
      if (cdlUlDlText == null) {
        break missingId;
      }

      id = R.id.cdl_unread_dot;
      ImageView cdlUnreadDot = ViewBindings.findChildViewById(rootView, id);
      if (cdlUnreadDot == null) {
        break missingId;
      }

      id = R.id.left_spacer;
      View leftSpacer = ViewBindings.findChildViewById(rootView, id);
      if (leftSpacer == null) {
        break missingId;
      }

      // The root needs no lookup or null check because it is the view passed in.
      ConstraintLayout listItem = (ConstraintLayout) rootView;

      id = R.id.waves_view;
      WaveAnimationView wavesView = ViewBindings.findChildViewById(rootView, id);
      if (wavesView == null) {
        break missingId;
      }

      return new ConversationDetailCellInBinding((ConstraintLayout) rootView, barrierLike,
          barrierUnreadFav, cdlBubble, cdlEncryptionIcon, cdlFav, cdlFrom, binding_cdlLikeContainer,
          cdlMessageDetailMarker, cdlProfileImage, cdlProfileImageContainer, cdlTimestamp,
          cdlTimestampContainer, cdlUlDlText, cdlUnreadDot, leftSpacer, listItem, wavesView);
    }
    // getResourceName turns the numeric id into its full "package:type/entry" name, using the
    // resources of the root view's context, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
