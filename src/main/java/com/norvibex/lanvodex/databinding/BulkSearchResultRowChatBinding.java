/*
 * Holds references to the views of the bulk_search_result_row_chat layout; clcContainer is the
 * root view itself, not a child. inflate always inflates without attaching and adds the root to
 * parent itself when asked, and both inflate paths end in bind. bind looks up each required id
 * under the root in a fixed order. When a lookup returns null, bind stops at that view and throws
 * with its resource name, so a layout missing several ids reports only the first one in this
 * order.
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

public final class BulkSearchResultRowChatBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView clcCheckmark;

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
   * The constructor is private, so instances come only from bind after every view has been found.
   */
  private BulkSearchResultRowChatBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView clcCheckmark, @NonNull ConstraintLayout clcContainer,
      @NonNull TextView clcPreview, @NonNull ImageView clcPrivateChatIcon,
      @NonNull TextView clcSubject, @NonNull LetterImageView clcThreadImage,
      @NonNull LetterImageView clcThreadImage2, @NonNull LetterImageView clcThreadImage3,
      @NonNull MaskableFrameLayout clcThreadImageContainer,
      @NonNull FrameLayout clcThreadImageOverlay, @NonNull TextView clcTimestamp,
      @NonNull TextView clcUnreadCount, @NonNull WaveAnimationView clcWaveAnimationView,
      @NonNull ImageView clcWtmChatIcon) {
    this.rootView = rootView;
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
  public static BulkSearchResultRowChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BulkSearchResultRowChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attaching even when parent is given, so parent only supplies layout params
    // here; the addView call below does the attaching.
    View root = inflater.inflate(R.layout.bulk_search_result_row_chat, parent, false);
    if (attachToParent) {
      // Appends the root as the last child of parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BulkSearchResultRowChatBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so the code after the labeled block can name
    // whichever view was missing.
    int id;
    // Each failed lookup breaks out of this block; the block ends in a return only when every view
    // was found.
    missingId: {
      id = R.id.clc_checkmark;
      // findChildViewById returns null when no matching view is found, which leads to the
      // missing-id error below.
      ImageView clcCheckmark = ViewBindings.findChildViewById(rootView, id);
      if (clcCheckmark == null) {
        break missingId;
      }

      // The container is the root itself rather than a child found by id, so a root that is not a
      // ConstraintLayout fails here with ClassCastException instead of the missing-id error.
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

      // The root is cast again for the private rootView field, so getRoot and clcContainer return
      // the same object.
      return new BulkSearchResultRowChatBinding((ConstraintLayout) rootView, clcCheckmark,
          clcContainer, clcPreview, clcPrivateChatIcon, clcSubject, clcThreadImage,
          clcThreadImage2, clcThreadImage3, clcThreadImageContainer, clcThreadImageOverlay,
          clcTimestamp, clcUnreadCount, clcWaveAnimationView, clcWtmChatIcon);
    }
    // getResourceName turns the last id tried into its package:type/entry name for the message; an
    // id unknown to the resources would throw Resources.NotFoundException here instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
