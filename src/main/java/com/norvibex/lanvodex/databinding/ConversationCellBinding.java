/*
 * Turns the conversation_cell layout into an object of typed references for one conversation row.
 * These cover the subject, preview, timestamp and unread-count texts, the checkmark and chat-type
 * icons, a divider and a wave animation view. They also cover three LetterImageView thread images
 * inside a MaskableFrameLayout with an overlay. inflate builds the tree and always passes it
 * through bind, which resolves each id in order and throws on the first absent one. The root
 * ConstraintLayout is also exposed as clcContainer, so that field and getRoot() are one object.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.UIHelpers.MaskableFrameLayout;
import com.norvibex.lanvodex.UIHelpers.WaveAnimationView;

public final class ConversationCellBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as a plain View, so any view class under clc_cell_divider is accepted without a cast.
   */
  @NonNull
  public final View clcCellDivider;

  @NonNull
  public final ImageView clcCheckmark;

  /**
   * Set to the root itself, not to a child found by id.
   */
  @NonNull
  public final ConstraintLayout clcContainer;

  @NonNull
  public final TextView clcPreview;

  @NonNull
  public final ImageView clcPrivateChatIcon;

  @NonNull
  public final TextView clcSubject;

  @NonNull
  public final LetterImageView clcThreadImage;

  @NonNull
  public final LetterImageView clcThreadImage2;

  @NonNull
  public final LetterImageView clcThreadImage3;

  @NonNull
  public final MaskableFrameLayout clcThreadImageContainer;

  @NonNull
  public final FrameLayout clcThreadImageOverlay;

  @NonNull
  public final TextView clcTimestamp;

  @NonNull
  public final TextView clcUnreadCount;

  @NonNull
  public final WaveAnimationView clcWaveAnimationView;

  @NonNull
  public final ImageView clcWtmChatIcon;

  /**
   * Reached only from bind, after all sixteen references were resolved non-null.
   */
  private ConversationCellBinding(@NonNull ConstraintLayout rootView, @NonNull View clcCellDivider,
      @NonNull ImageView clcCheckmark, @NonNull ConstraintLayout clcContainer,
      @NonNull TextView clcPreview, @NonNull ImageView clcPrivateChatIcon,
      @NonNull TextView clcSubject, @NonNull LetterImageView clcThreadImage,
      @NonNull LetterImageView clcThreadImage2, @NonNull LetterImageView clcThreadImage3,
      @NonNull MaskableFrameLayout clcThreadImageContainer,
      @NonNull FrameLayout clcThreadImageOverlay, @NonNull TextView clcTimestamp,
      @NonNull TextView clcUnreadCount, @NonNull WaveAnimationView clcWaveAnimationView,
      @NonNull ImageView clcWtmChatIcon) {
    this.rootView = rootView;
    this.clcCellDivider = clcCellDivider;
    this.clcCheckmark = clcCheckmark;
    this.clcContainer = clcContainer;
    this.clcPreview = clcPreview;
    this.clcPrivateChatIcon = clcPrivateChatIcon;
    this.clcSubject = clcSubject;
    this.clcThreadImage = clcThreadImage;
    this.clcThreadImage2 = clcThreadImage2;
    this.clcThreadImage3 = clcThreadImage3;
    this.clcThreadImageContainer = clcThreadImageContainer;
    this.clcThreadImageOverlay = clcThreadImageOverlay;
    this.clcTimestamp = clcTimestamp;
    this.clcUnreadCount = clcUnreadCount;
    this.clcWaveAnimationView = clcWaveAnimationView;
    this.clcWtmChatIcon = clcWtmChatIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationCellBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching. The row's root is returned unattached for the caller to place,
    // for example into a list.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params. Attaching happens through addView, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.conversation_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationCellBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // These two lookups run before the root cast below. If either is missing, the missing-view
      // error is reported first, even when the root type is also wrong.
      id = R.id.clc_cell_divider;
      View clcCellDivider = ViewBindings.findChildViewById(rootView, id);
      if (clcCellDivider == null) {
        break missingId;
      }

      id = R.id.clc_checkmark;
      ImageView clcCheckmark = ViewBindings.findChildViewById(rootView, id);
      if (clcCheckmark == null) {
        break missingId;
      }

      // The root cast sits between lookups. A root that is not a ConstraintLayout fails here with
      // ClassCastException, before clc_preview is looked up, but only if the divider and checkmark
      // were found.
      ConstraintLayout clcContainer = (ConstraintLayout) rootView;

      id = R.id.clc_preview;
      TextView clcPreview = ViewBindings.findChildViewById(rootView, id);
      if (clcPreview == null) {
        break missingId;
      }

      id = R.id.clc_privateChatIcon;
      ImageView clcPrivateChatIcon = ViewBindings.findChildViewById(rootView, id);
      if (clcPrivateChatIcon == null) {
        break missingId;
      }

      id = R.id.clc_subject;
      TextView clcSubject = ViewBindings.findChildViewById(rootView, id);
      if (clcSubject == null) {
        break missingId;
      }

      // All three thread images are required. A cell layout that defines only two fails at
      // clc_threadImage3 with a missing-view exception.
      id = R.id.clc_threadImage;
      LetterImageView clcThreadImage = ViewBindings.findChildViewById(rootView, id);
      if (clcThreadImage == null) {
        break missingId;
      }

      id = R.id.clc_threadImage2;
      LetterImageView clcThreadImage2 = ViewBindings.findChildViewById(rootView, id);
      if (clcThreadImage2 == null) {
        break missingId;
      }

      id = R.id.clc_threadImage3;
      LetterImageView clcThreadImage3 = ViewBindings.findChildViewById(rootView, id);
      if (clcThreadImage3 == null) {
        break missingId;
      }

      id = R.id.clc_threadImage_container;
      MaskableFrameLayout clcThreadImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (clcThreadImageContainer == null) {
        break missingId;
      }

      id = R.id.clc_threadImage_overlay;
      FrameLayout clcThreadImageOverlay = ViewBindings.findChildViewById(rootView, id);
      if (clcThreadImageOverlay == null) {
        break missingId;
      }

      id = R.id.clc_timestamp;
      TextView clcTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (clcTimestamp == null) {
        break missingId;
      }

      id = R.id.clc_unreadCount;
      TextView clcUnreadCount = ViewBindings.findChildViewById(rootView, id);
      if (clcUnreadCount == null) {
        break missingId;
      }

      id = R.id.clc_wave_animation_view;
      WaveAnimationView clcWaveAnimationView = ViewBindings.findChildViewById(rootView, id);
      if (clcWaveAnimationView == null) {
        break missingId;
      }

      id = R.id.clc_wtmChatIcon;
      ImageView clcWtmChatIcon = ViewBindings.findChildViewById(rootView, id);
      if (clcWtmChatIcon == null) {
        break missingId;
      }

      // This cast repeats the one made for clcContainer, so at this point it cannot fail.
      return new ConversationCellBinding((ConstraintLayout) rootView, clcCellDivider, clcCheckmark,
          clcContainer, clcPreview, clcPrivateChatIcon, clcSubject, clcThreadImage, clcThreadImage2,
          clcThreadImage3, clcThreadImageContainer, clcThreadImageOverlay, clcTimestamp,
          clcUnreadCount, clcWaveAnimationView, clcWtmChatIcon);
    }
    // id names whichever lookup failed last. For example, if clc_timestamp is absent, the message
    // names clc_timestamp and not any later id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
