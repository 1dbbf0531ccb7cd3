/*
 * Holds direct references to the views of one inflated conversation_detail_cell_body_text layout:
 * its root ConstraintLayout and eighteen required children. These are five barriers, a
 * ModernEmojiTextView, a ProgressBar, three reply-to views, a second ConstraintLayout and seven
 * more views whose names begin with translate. Either inflate overload builds the tree and passes
 * its root to bind, which alone constructs the holder. bind searches for each child by id in
 * alphabetical order of the id names and throws at the first one that is absent, so a successful
 * bind leaves every field non-null.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.ConversationDetailList.ModernEmojiTextView;
import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToAudioView;
import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToImageView;
import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToTextView;
import com.norvibex.lanvodex.R;

public final class ConversationDetailCellBodyTextBinding implements ViewBinding {
  /**
   * Cast from the view passed to bind; getRoot returns this exact object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Barriers are layout helpers positioned by the views they reference. They are bound like any
   * other child, so a layout without one makes bind throw even if no caller reads the field.
   */
  @NonNull
  public final Barrier barrierReplyViewBottom;

  @NonNull
  public final Barrier barrierTranslateProgressIconEnd;

  @NonNull
  public final Barrier barrierTranslateProgressIconStart;

  @NonNull
  public final Barrier barrierTranslateProgressIconTop;

  @NonNull
  public final Barrier barrierTranslateWarningBottom;

  @NonNull
  public final ModernEmojiTextView cdlBody;

  @NonNull
  public final ProgressBar imfTranslateProgress;

  /**
   * The three reply-to views are required here with the same ids as in the gif and video body
   * bindings.
   */
  @NonNull
  public final ReplyToAudioView replyToAudioView;

  @NonNull
  public final ReplyToImageView replyToImageView;

  @NonNull
  public final ReplyToTextView replyToTextView;

  /**
   * A second ConstraintLayout below the root. Every field, whatever container holds it in the
   * layout, is found by searching from the outer root, not from this view.
   */
  @NonNull
  public final ConstraintLayout translateClId;

  @NonNull
  public final AppCompatImageView translateIconId;

  @NonNull
  public final AppCompatTextView translateLanguageTextId;

  @NonNull
  public final AppCompatImageView translateThumbsDownIcon;

  @NonNull
  public final AppCompatImageView translateThumbsUpIcon;

  @NonNull
  public final AppCompatTextView translateWarningTextId;

  @NonNull
  public final AppCompatTextView translatedShowMoreId;

  @NonNull
  public final AppCompatTextView translatedTextId;

  /**
   * Parameters follow the same order as bind's lookups and the field declarations. Swapping two
   * arguments of the same type would still compile, so keep this order aligned with bind.
   */
  private ConversationDetailCellBodyTextBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrierReplyViewBottom, @NonNull Barrier barrierTranslateProgressIconEnd,
      @NonNull Barrier barrierTranslateProgressIconStart,
      @NonNull Barrier barrierTranslateProgressIconTop,
      @NonNull Barrier barrierTranslateWarningBottom, @NonNull ModernEmojiTextView cdlBody,
      @NonNull ProgressBar imfTranslateProgress, @NonNull ReplyToAudioView replyToAudioView,
      @NonNull ReplyToImageView replyToImageView, @NonNull ReplyToTextView replyToTextView,
      @NonNull ConstraintLayout translateClId, @NonNull AppCompatImageView translateIconId,
      @NonNull AppCompatTextView translateLanguageTextId,
      @NonNull AppCompatImageView translateThumbsDownIcon,
      @NonNull AppCompatImageView translateThumbsUpIcon,
      @NonNull AppCompatTextView translateWarningTextId,
      @NonNull AppCompatTextView translatedShowMoreId, @NonNull AppCompatTextView translatedTextId) {
    this.rootView = rootView;
    this.barrierReplyViewBottom = barrierReplyViewBottom;
    this.barrierTranslateProgressIconEnd = barrierTranslateProgressIconEnd;
    this.barrierTranslateProgressIconStart = barrierTranslateProgressIconStart;
    this.barrierTranslateProgressIconTop = barrierTranslateProgressIconTop;
    this.barrierTranslateWarningBottom = barrierTranslateWarningBottom;
    this.cdlBody = cdlBody;
    this.imfTranslateProgress = imfTranslateProgress;
    this.replyToAudioView = replyToAudioView;
    this.replyToImageView = replyToImageView;
    this.replyToTextView = replyToTextView;
    this.translateClId = translateClId;
    this.translateIconId = translateIconId;
    this.translateLanguageTextId = translateLanguageTextId;
    this.translateThumbsDownIcon = translateThumbsDownIcon;
    this.translateThumbsUpIcon = translateThumbsUpIcon;
    this.translateWarningTextId = translateWarningTextId;
    this.translatedShowMoreId = translatedShowMoreId;
    this.translatedTextId = translatedTextId;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationDetailCellBodyTextBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the root is created without a parent's layout
    // params and left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationDetailCellBodyTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false. parent, when given, only supplies layout params, and the
    // following lines decide attachment.
    View root = inflater.inflate(R.layout.conversation_detail_cell_body_text, parent, false);
    // With attachToParent true and a null parent, addView throws a NullPointerException before
    // bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationDetailCellBodyTextBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found when the block is left early.
    int id;
    missingId: {
      id = R.id.barrier_reply_view_bottom;
      // Lookups run in alphabetical order of id name. If both cdl_body and translate_icon_id are
      // missing, the exception names cdl_body because its check comes first.
      Barrier barrierReplyViewBottom = ViewBindings.findChildViewById(rootView, id);
      if (barrierReplyViewBottom == null) {
        break missingId;
      }

      id = R.id.barrier_translate_progress_icon_end;
      Barrier barrierTranslateProgressIconEnd = ViewBindings.findChildViewById(rootView, id);
      if (barrierTranslateProgressIconEnd == null) {
        break missingId;
      }

      id = R.id.barrier_translate_progress_icon_start;
      Barrier barrierTranslateProgressIconStart = ViewBindings.findChildViewById(rootView, id);
      if (barrierTranslateProgressIconStart == null) {
        break missingId;
      }

      id = R.id.barrier_translate_progress_icon_top;
      Barrier barrierTranslateProgressIconTop = ViewBindings.findChildViewById(rootView, id);
      if (barrierTranslateProgressIconTop == null) {
        break missingId;
      }

      id = R.id.barrier_translate_warning_bottom;
      Barrier barrierTranslateWarningBottom = ViewBindings.findChildViewById(rootView, id);
      if (barrierTranslateWarningBottom == null) {
        break missingId;
      }

      id = R.id.cdl_body;
      // findChildViewById is generic, so the result is cast to ModernEmojiTextView at this
      // assignment. A view with this id but another class throws ClassCastException here rather
      // than yielding null.
      ModernEmojiTextView cdlBody = ViewBindings.findChildViewById(rootView, id);
      if (cdlBody == null) {
        break missingId;
      }

      id = R.id.imf_translate_progress;
      ProgressBar imfTranslateProgress = ViewBindings.findChildViewById(rootView, id);
      if (imfTranslateProgress == null) {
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

      id = R.id.translate_cl_id;
      ConstraintLayout translateClId = ViewBindings.findChildViewById(rootView, id);
      if (translateClId == null) {
        break missingId;
      }

      id = R.id.translate_icon_id;
      AppCompatImageView translateIconId = ViewBindings.findChildViewById(rootView, id);
      if (translateIconId == null) {
        break missingId;
      }

      id = R.id.translate_language_text_id;
      AppCompatTextView translateLanguageTextId = ViewBindings.findChildViewById(rootView, id);
      if (translateLanguageTextId == null) {
        break missingId;
      }

      id = R.id.translate_thumbs_down_icon;
      AppCompatImageView translateThumbsDownIcon = ViewBindings.findChildViewById(rootView, id);
      if (translateThumbsDownIcon == null) {
        break missingId;
      }

      id = R.id.translate_thumbs_up_icon;
      AppCompatImageView translateThumbsUpIcon = ViewBindings.findChildViewById(rootView, id);
      if (translateThumbsUpIcon == null) {
        break missingId;
      }

      id = R.id.translate_warning_text_id;
      AppCompatTextView translateWarningTextId = ViewBindings.findChildViewById(rootView, id);
      if (translateWarningTextId == null) {
        break missingId;
      }

      id = R.id.translated_show_more_id;
      AppCompatTextView translatedShowMoreId = ViewBindings.findChildViewById(rootView, id);
      if (translatedShowMoreId == null) {
        break missingId;
      }

      id = R.id.translated_text_id;
      // This is the last lookup; reaching the return below means all eighteen children were found.
      AppCompatTextView translatedTextId = ViewBindings.findChildViewById(rootView, id);
      if (translatedTextId == null) {
        break missingId;
      }

      // The cast assumes the layout's top view is a ConstraintLayout and throws ClassCastException
      // otherwise.
      return new ConversationDetailCellBodyTextBinding((ConstraintLayout) rootView,
          barrierReplyViewBottom, barrierTranslateProgressIconEnd,
          barrierTranslateProgressIconStart, barrierTranslateProgressIconTop,
          barrierTranslateWarningBottom, cdlBody, imfTranslateProgress, replyToAudioView,
          replyToImageView, replyToTextView, translateClId, translateIconId,
          translateLanguageTextId, translateThumbsDownIcon, translateThumbsUpIcon,
          translateWarningTextId, translatedShowMoreId, translatedTextId);
    }
    // getResourceName turns the int id into its package:type/entry name, for example
    // package:id/translated_text_id when only the final lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
