/*
 * Holds typed references to the root and 51 child views of the conversation_detail_cell_body_audio
 * layout, so callers can read fields instead of calling findViewById. The inflate overloads
 * inflate that layout, attach it to a parent if asked, and hand the root to bind. bind looks up
 * each child by id in a fixed order and stops at the first one that is absent, throwing a
 * NullPointerException that names it. If every lookup succeeds, bind passes the root and all the
 * children to the private constructor. Instances therefore exist only when all lookups succeeded,
 * and every field is final, so a binding stays tied to the one view tree it was built from.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToAudioView;
import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToImageView;
import com.norvibex.lanvodex.ConversationDetailList.replyToViews.ReplyToTextView;
import com.norvibex.lanvodex.R;

/**
 * Implements ViewBinding, whose only requirement is getRoot; the rest of the class is the public
 * view fields and the static factories that fill them.
 */
public final class ConversationDetailCellBodyAudioBinding implements ViewBinding {
  /**
   * The same object that was passed to bind, cast to ConstraintLayout there; it is kept private
   * and exposed only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The 16 Barrier fields that follow are ConstraintLayout helpers whose position tracks the
   * outermost edge of the views they reference; they are looked up and held like any other child
   * even though they draw nothing.
   */
  @NonNull
  public final Barrier barrierPlaySpinner;

  @NonNull
  public final Barrier barrierProgressbarEnd;

  @NonNull
  public final Barrier barrierReplyViewBottom;

  @NonNull
  public final Barrier barrierSummarizeProgressIconEnd;

  @NonNull
  public final Barrier barrierSummarizeProgressIconStart;

  @NonNull
  public final Barrier barrierSummarizeProgressIconTop;

  @NonNull
  public final Barrier barrierSummarizeWarningBottom;

  @NonNull
  public final Barrier barrierSummaryTranscription;

  @NonNull
  public final Barrier barrierTranscribeProgressIconEnd;

  @NonNull
  public final Barrier barrierTranscribeProgressIconStart;

  @NonNull
  public final Barrier barrierTranscribeProgressIconTop;

  @NonNull
  public final Barrier barrierTranscriptionWarningBottom;

  @NonNull
  public final Barrier barrierTranslateProgressIconEnd;

  @NonNull
  public final Barrier barrierTranslateProgressIconStart;

  @NonNull
  public final Barrier barrierTranslateProgressIconTop;

  @NonNull
  public final Barrier barrierTranslateWarningBottom;

  /**
   * Views of the audio message itself: body text, loading spinner, play button, seek bar and the
   * summarize and transcribe buttons.
   */
  @NonNull
  public final TextView cdlBody;

  @NonNull
  public final ProgressBar cdlLoadingSpinner;

  @NonNull
  public final ImageButton cdlPlayButton;

  /**
   * Typed as SeekBar rather than ProgressBar, so the layout must declare a SeekBar or subclass
   * under this id or the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final SeekBar cdlProgressBar;

  @NonNull
  public final ImageView cdlSummarizeButton;

  @NonNull
  public final ImageView cdlTranscribeButton;

  /**
   * Three progress indicators, one each for the summarize, transcribe and translate areas.
   */
  @NonNull
  public final ProgressBar imfSummarizeProgress;

  @NonNull
  public final ProgressBar imfTranscribeProgress;

  @NonNull
  public final ProgressBar imfTranslateProgress;

  /**
   * Typed as ConstraintLayout whatever its name suggests; the view with this id must be a
   * ConstraintLayout or subclass for bind to succeed.
   */
  @NonNull
  public final ConstraintLayout relativeLayout3;

  /**
   * App-specific view classes from the replyToViews package; bind only finds and stores them and
   * does nothing else with them.
   */
  @NonNull
  public final ReplyToAudioView replyToAudioView;

  @NonNull
  public final ReplyToImageView replyToImageView;

  @NonNull
  public final ReplyToTextView replyToTextView;

  /**
   * Container and child views for the summary area: icon, text, show-more link, thumbs up and down
   * icons and warning text.
   */
  @NonNull
  public final ConstraintLayout summarizationClId;

  @NonNull
  public final ImageView summarizeIconId;

  @NonNull
  public final TextView summarizeShowMoreId;

  @NonNull
  public final TextView summarizeTextId;

  @NonNull
  public final ImageView summarizeThumbsDownIcon;

  @NonNull
  public final ImageView summarizeThumbsUpIcon;

  @NonNull
  public final TextView summarizeWarningTextId;

  /**
   * Views of the transcription area; they follow the same icon, text, show-more, thumbs and
   * warning pattern as the summary group, with transcriptionClId as their container.
   */
  @NonNull
  public final ImageView transcribeIconId;

  @NonNull
  public final ImageView transcribeThumbsDownIcon;

  @NonNull
  public final ImageView transcribeThumbsUpIcon;

  @NonNull
  public final TextView transcribedShowMoreId;

  @NonNull
  public final TextView transcribedTextId;

  @NonNull
  public final ConstraintLayout transcriptionClId;

  @NonNull
  public final TextView transcriptionWarningTextId;

  /**
   * Translation area views typed with the AppCompat widget classes, so the layout must use those
   * classes or subclasses for these ids; a plain ImageView or TextView here would fail the cast in
   * bind.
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
   * Private, so bind is the only way to create an instance, and by the time it runs every argument
   * has already been checked for null.
   */
  private ConversationDetailCellBodyAudioBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrierPlaySpinner, @NonNull Barrier barrierProgressbarEnd,
      @NonNull Barrier barrierReplyViewBottom, @NonNull Barrier barrierSummarizeProgressIconEnd,
      @NonNull Barrier barrierSummarizeProgressIconStart,
      @NonNull Barrier barrierSummarizeProgressIconTop,
      @NonNull Barrier barrierSummarizeWarningBottom, @NonNull Barrier barrierSummaryTranscription,
      @NonNull Barrier barrierTranscribeProgressIconEnd,
      @NonNull Barrier barrierTranscribeProgressIconStart,
      @NonNull Barrier barrierTranscribeProgressIconTop,
      @NonNull Barrier barrierTranscriptionWarningBottom,
      @NonNull Barrier barrierTranslateProgressIconEnd,
      @NonNull Barrier barrierTranslateProgressIconStart,
      @NonNull Barrier barrierTranslateProgressIconTop,
      @NonNull Barrier barrierTranslateWarningBottom, @NonNull TextView cdlBody,
      @NonNull ProgressBar cdlLoadingSpinner, @NonNull ImageButton cdlPlayButton,
      @NonNull SeekBar cdlProgressBar, @NonNull ImageView cdlSummarizeButton,
      @NonNull ImageView cdlTranscribeButton, @NonNull ProgressBar imfSummarizeProgress,
      @NonNull ProgressBar imfTranscribeProgress, @NonNull ProgressBar imfTranslateProgress,
      @NonNull ConstraintLayout relativeLayout3, @NonNull ReplyToAudioView replyToAudioView,
      @NonNull ReplyToImageView replyToImageView, @NonNull ReplyToTextView replyToTextView,
      @NonNull ConstraintLayout summarizationClId, @NonNull ImageView summarizeIconId,
      @NonNull TextView summarizeShowMoreId, @NonNull TextView summarizeTextId,
      @NonNull ImageView summarizeThumbsDownIcon, @NonNull ImageView summarizeThumbsUpIcon,
      @NonNull TextView summarizeWarningTextId, @NonNull ImageView transcribeIconId,
      @NonNull ImageView transcribeThumbsDownIcon, @NonNull ImageView transcribeThumbsUpIcon,
      @NonNull TextView transcribedShowMoreId, @NonNull TextView transcribedTextId,
      @NonNull ConstraintLayout transcriptionClId, @NonNull TextView transcriptionWarningTextId,
      @NonNull ConstraintLayout translateClId, @NonNull AppCompatImageView translateIconId,
      @NonNull AppCompatTextView translateLanguageTextId,
      @NonNull AppCompatImageView translateThumbsDownIcon,
      @NonNull AppCompatImageView translateThumbsUpIcon,
      @NonNull AppCompatTextView translateWarningTextId,
      @NonNull AppCompatTextView translatedShowMoreId, @NonNull AppCompatTextView translatedTextId) {
    // Only references are stored; the binding shares the live views with the hierarchy, so any
    // change made through a field shows on screen.
    this.rootView = rootView;
    this.barrierPlaySpinner = barrierPlaySpinner;
    this.barrierProgressbarEnd = barrierProgressbarEnd;
    this.barrierReplyViewBottom = barrierReplyViewBottom;
    this.barrierSummarizeProgressIconEnd = barrierSummarizeProgressIconEnd;
    this.barrierSummarizeProgressIconStart = barrierSummarizeProgressIconStart;
    this.barrierSummarizeProgressIconTop = barrierSummarizeProgressIconTop;
    this.barrierSummarizeWarningBottom = barrierSummarizeWarningBottom;
    this.barrierSummaryTranscription = barrierSummaryTranscription;
    this.barrierTranscribeProgressIconEnd = barrierTranscribeProgressIconEnd;
    this.barrierTranscribeProgressIconStart = barrierTranscribeProgressIconStart;
    this.barrierTranscribeProgressIconTop = barrierTranscribeProgressIconTop;
    this.barrierTranscriptionWarningBottom = barrierTranscriptionWarningBottom;
    this.barrierTranslateProgressIconEnd = barrierTranslateProgressIconEnd;
    this.barrierTranslateProgressIconStart = barrierTranslateProgressIconStart;
    this.barrierTranslateProgressIconTop = barrierTranslateProgressIconTop;
    this.barrierTranslateWarningBottom = barrierTranslateWarningBottom;
    this.cdlBody = cdlBody;
    this.cdlLoadingSpinner = cdlLoadingSpinner;
    this.cdlPlayButton = cdlPlayButton;
    this.cdlProgressBar = cdlProgressBar;
    this.cdlSummarizeButton = cdlSummarizeButton;
    this.cdlTranscribeButton = cdlTranscribeButton;
    this.imfSummarizeProgress = imfSummarizeProgress;
    this.imfTranscribeProgress = imfTranscribeProgress;
    this.imfTranslateProgress = imfTranslateProgress;
    this.relativeLayout3 = relativeLayout3;
    this.replyToAudioView = replyToAudioView;
    this.replyToImageView = replyToImageView;
    this.replyToTextView = replyToTextView;
    this.summarizationClId = summarizationClId;
    this.summarizeIconId = summarizeIconId;
    this.summarizeShowMoreId = summarizeShowMoreId;
    this.summarizeTextId = summarizeTextId;
    this.summarizeThumbsDownIcon = summarizeThumbsDownIcon;
    this.summarizeThumbsUpIcon = summarizeThumbsUpIcon;
    this.summarizeWarningTextId = summarizeWarningTextId;
    this.transcribeIconId = transcribeIconId;
    this.transcribeThumbsDownIcon = transcribeThumbsDownIcon;
    this.transcribeThumbsUpIcon = transcribeThumbsUpIcon;
    this.transcribedShowMoreId = transcribedShowMoreId;
    this.transcribedTextId = transcribedTextId;
    this.transcriptionClId = transcriptionClId;
    this.transcriptionWarningTextId = transcriptionWarningTextId;
    this.translateClId = translateClId;
    this.translateIconId = translateIconId;
    this.translateLanguageTextId = translateLanguageTextId;
    this.translateThumbsDownIcon = translateThumbsDownIcon;
    this.translateThumbsUpIcon = translateThumbsUpIcon;
    this.translateWarningTextId = translateWarningTextId;
    this.translatedShowMoreId = translatedShowMoreId;
    this.translatedTextId = translatedTextId;
  }

  /**
   * Fulfils the ViewBinding contract by returning the outermost view, which is the view a caller
   * adds to a window or container.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the view bind received, so for inflate(inflater) it is the freshly inflated layout
    // and for bind(view) it is that same view.
    return rootView;
  }

  /**
   * Inflates with no parent, so the layout_ attributes on the layout's root element are not
   * resolved against any container; use the three-argument overload when a parent is known.
   */
  @NonNull
  public static ConversationDetailCellBodyAudioBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the addView branch of the other
    // overload is never taken.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it
   * directly.
   */
  @NonNull
  public static ConversationDetailCellBodyAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here even when the caller asked to attach. With true,
    // LayoutInflater would return the parent instead of the inflated root, and bind would then
    // search the wrong view. Passing parent still lets the inflater build layout params from it.
    View root = inflater.inflate(R.layout.conversation_detail_cell_body_audio, parent, false);
    if (attachToParent) {
      // Attaching by hand after inflation keeps root pointing at the layout's own root view, which
      // is what bind and getRoot need.
      parent.addView(root);
    }
    // The inflated view goes through the same lookup and null checks as a view supplied directly
    // to bind.
    return bind(root);
  }

  /**
   * Accepts any view already inflated from this layout, such as a recycled list cell. The view
   * must be a ConstraintLayout, because the constructor call casts it, and each id must belong to
   * a child of the view, since ViewBindings.findChildViewById searches the root's children rather
   * than the root itself.
   */
  @NonNull
  public static ConversationDetailCellBodyAudioBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so that a missing view can be reported by name.
    int id;
    // Labeled block: every null check breaks out of it to the failure code at its end, and the
    // success path returns from inside it. Code after the block therefore runs only when some
    // lookup failed, and id still holds the id of that lookup.
    missingId: {
      // Lookups run in field order, so when several views are absent only the first one in this
      // sequence is reported; a later missing view shows up only after the earlier one is
      // restored.
      id = R.id.barrier_play_spinner;
      // findChildViewById is generic, so a view of the wrong class under this id is not caught
      // here but fails with ClassCastException at this typed assignment.
      Barrier barrierPlaySpinner = ViewBindings.findChildViewById(rootView, id);
      if (barrierPlaySpinner == null) {
        break missingId;
      }

      id = R.id.barrier_progressbar_end;
      Barrier barrierProgressbarEnd = ViewBindings.findChildViewById(rootView, id);
      if (barrierProgressbarEnd == null) {
        break missingId;
      }

      id = R.id.barrier_reply_view_bottom;
      Barrier barrierReplyViewBottom = ViewBindings.findChildViewById(rootView, id);
      if (barrierReplyViewBottom == null) {
        break missingId;
      }

      id = R.id.barrier_summarize_progress_icon_end;
      Barrier barrierSummarizeProgressIconEnd = ViewBindings.findChildViewById(rootView, id);
      if (barrierSummarizeProgressIconEnd == null) {
        break missingId;
      }

      id = R.id.barrier_summarize_progress_icon_start;
      Barrier barrierSummarizeProgressIconStart = ViewBindings.findChildViewById(rootView, id);
      if (barrierSummarizeProgressIconStart == null) {
        break missingId;
      }

      id = R.id.barrier_summarize_progress_icon_top;
      Barrier barrierSummarizeProgressIconTop = ViewBindings.findChildViewById(rootView, id);
      if (barrierSummarizeProgressIconTop == null) {
        break missingId;
      }

      id = R.id.barrier_summarize_warning_bottom;
      Barrier barrierSummarizeWarningBottom = ViewBindings.findChildViewById(rootView, id);
      if (barrierSummarizeWarningBottom == null) {
        break missingId;
      }

      id = R.id.barrier_summary_transcription;
      Barrier barrierSummaryTranscription = ViewBindings.findChildViewById(rootView, id);
      if (barrierSummaryTranscription == null) {
        break missingId;
      }

      id = R.id.barrier_transcribe_progress_icon_end;
      Barrier barrierTranscribeProgressIconEnd = ViewBindings.findChildViewById(rootView, id);
      if (barrierTranscribeProgressIconEnd == null) {
        break missingId;
      }

      id = R.id.barrier_transcribe_progress_icon_start;
      Barrier barrierTranscribeProgressIconStart = ViewBindings.findChildViewById(rootView, id);
      if (barrierTranscribeProgressIconStart == null) {
        break missingId;
      }

      id = R.id.barrier_transcribe_progress_icon_top;
      Barrier barrierTranscribeProgressIconTop = ViewBindings.findChildViewById(rootView, id);
      if (barrierTranscribeProgressIconTop == null) {
        break missingId;
      }

      id = R.id.barrier_transcription_warning_bottom;
      Barrier barrierTranscriptionWarningBottom = ViewBindings.findChildViewById(rootView, id);
      if (barrierTranscriptionWarningBottom == null) {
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

      // Worked case: if the layout lacked cdl_body, all 16 barrier lookups above would succeed, id
      // would be set to R.id.cdl_body, this lookup would return null, and control would jump to
      // the failure code with id still holding that value.
      id = R.id.cdl_body;
      TextView cdlBody = ViewBindings.findChildViewById(rootView, id);
      if (cdlBody == null) {
        break missingId;
      }

      id = R.id.cdl_loading_spinner;
      ProgressBar cdlLoadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (cdlLoadingSpinner == null) {
        break missingId;
      }

      // The resource id keeps the mixed casing of the layout's android:id, unlike most ids here,
      // so renaming it in the XML means renaming it here too.
      id = R.id.cdl_playButton;
      ImageButton cdlPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (cdlPlayButton == null) {
        break missingId;
      }

      id = R.id.cdl_progressBar;
      SeekBar cdlProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (cdlProgressBar == null) {
        break missingId;
      }

      id = R.id.cdl_summarize_button;
      ImageView cdlSummarizeButton = ViewBindings.findChildViewById(rootView, id);
      if (cdlSummarizeButton == null) {
        break missingId;
      }

      id = R.id.cdl_transcribe_button;
      ImageView cdlTranscribeButton = ViewBindings.findChildViewById(rootView, id);
      if (cdlTranscribeButton == null) {
        break missingId;
      }

      id = R.id.imf_summarize_progress;
      ProgressBar imfSummarizeProgress = ViewBindings.findChildViewById(rootView, id);
      if (imfSummarizeProgress == null) {
        break missingId;
      }

      id = R.id.imf_transcribe_progress;
      ProgressBar imfTranscribeProgress = ViewBindings.findChildViewById(rootView, id);
      if (imfTranscribeProgress == null) {
        break missingId;
      }

      id = R.id.imf_translate_progress;
      ProgressBar imfTranslateProgress = ViewBindings.findChildViewById(rootView, id);
      if (imfTranslateProgress == null) {
        break missingId;
      }

      // The lookup uses the id name as it stands and expects a ConstraintLayout, matching the
      // field type.
      id = R.id.relativeLayout3;
      ConstraintLayout relativeLayout3 = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout3 == null) {
        break missingId;
      }

      // The reply-to views must be present in the layout even when a message has no reply, because
      // a missing one aborts bind just like any other view.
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

      id = R.id.summarization_cl_id;
      ConstraintLayout summarizationClId = ViewBindings.findChildViewById(rootView, id);
      if (summarizationClId == null) {
        break missingId;
      }

      id = R.id.summarize_icon_id;
      ImageView summarizeIconId = ViewBindings.findChildViewById(rootView, id);
      if (summarizeIconId == null) {
        break missingId;
      }

      id = R.id.summarize_show_more_id;
      TextView summarizeShowMoreId = ViewBindings.findChildViewById(rootView, id);
      if (summarizeShowMoreId == null) {
        break missingId;
      }

      id = R.id.summarize_text_id;
      TextView summarizeTextId = ViewBindings.findChildViewById(rootView, id);
      if (summarizeTextId == null) {
        break missingId;
      }

      id = R.id.summarize_thumbs_down_icon;
      ImageView summarizeThumbsDownIcon = ViewBindings.findChildViewById(rootView, id);
      if (summarizeThumbsDownIcon == null) {
        break missingId;
      }

      id = R.id.summarize_thumbs_up_icon;
      ImageView summarizeThumbsUpIcon = ViewBindings.findChildViewById(rootView, id);
      if (summarizeThumbsUpIcon == null) {
        break missingId;
      }

      id = R.id.summarize_warning_text_id;
      TextView summarizeWarningTextId = ViewBindings.findChildViewById(rootView, id);
      if (summarizeWarningTextId == null) {
        break missingId;
      }

      id = R.id.transcribe_icon_id;
      ImageView transcribeIconId = ViewBindings.findChildViewById(rootView, id);
      if (transcribeIconId == null) {
        break missingId;
      }

      id = R.id.transcribe_thumbs_down_icon;
      ImageView transcribeThumbsDownIcon = ViewBindings.findChildViewById(rootView, id);
      if (transcribeThumbsDownIcon == null) {
        break missingId;
      }

      id = R.id.transcribe_thumbs_up_icon;
      ImageView transcribeThumbsUpIcon = ViewBindings.findChildViewById(rootView, id);
      if (transcribeThumbsUpIcon == null) {
        break missingId;
      }

      id = R.id.transcribed_show_more_id;
      TextView transcribedShowMoreId = ViewBindings.findChildViewById(rootView, id);
      if (transcribedShowMoreId == null) {
        break missingId;
      }

      id = R.id.transcribed_text_id;
      TextView transcribedTextId = ViewBindings.findChildViewById(rootView, id);
      if (transcribedTextId == null) {
        break missingId;
      }

      id = R.id.transcription_cl_id;
      ConstraintLayout transcriptionClId = ViewBindings.findChildViewById(rootView, id);
      if (transcriptionClId == null) {
        break missingId;
      }

      id = R.id.transcription_warning_text_id;
      TextView transcriptionWarningTextId = ViewBindings.findChildViewById(rootView, id);
      if (transcriptionWarningTextId == null) {
        break missingId;
      }

      // Start of the translate group; its lookups expect the AppCompat widget types declared on
      // the fields.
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

      // Last lookup; reaching the return below means all 51 children were found and non-null.
      id = R.id.translated_text_id;
      AppCompatTextView translatedTextId = ViewBindings.findChildViewById(rootView, id);
      if (translatedTextId == null) {
        break missingId;
      }

      // The cast to ConstraintLayout happens only after all lookups succeed, so a root of another
      // type that still contains every id fails here with ClassCastException rather than with the
      // missing-view exception.
      return new ConversationDetailCellBodyAudioBinding((ConstraintLayout) rootView,
          barrierPlaySpinner, barrierProgressbarEnd, barrierReplyViewBottom,
          barrierSummarizeProgressIconEnd, barrierSummarizeProgressIconStart,
          barrierSummarizeProgressIconTop, barrierSummarizeWarningBottom,
          barrierSummaryTranscription, barrierTranscribeProgressIconEnd,
          barrierTranscribeProgressIconStart, barrierTranscribeProgressIconTop,
          barrierTranscriptionWarningBottom, barrierTranslateProgressIconEnd,
          barrierTranslateProgressIconStart, barrierTranslateProgressIconTop,
          barrierTranslateWarningBottom, cdlBody, cdlLoadingSpinner, cdlPlayButton, cdlProgressBar,
          cdlSummarizeButton, cdlTranscribeButton, imfSummarizeProgress, imfTranscribeProgress,
          imfTranslateProgress, relativeLayout3, replyToAudioView, replyToImageView, replyToTextView,
          summarizationClId, summarizeIconId, summarizeShowMoreId, summarizeTextId,
          summarizeThumbsDownIcon, summarizeThumbsUpIcon, summarizeWarningTextId, transcribeIconId,
          transcribeThumbsDownIcon, transcribeThumbsUpIcon, transcribedShowMoreId,
          transcribedTextId, transcriptionClId, transcriptionWarningTextId, translateClId,
          translateIconId, translateLanguageTextId, translateThumbsDownIcon,
          translateThumbsUpIcon, translateWarningTextId, translatedShowMoreId, translatedTextId);
    }
    // Converts the failing numeric id into its full resource name, of the form package:id/entry,
    // so the message shows a readable id rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as NullPointerException because a required view reference would otherwise be null;
    // no partial binding is returned, so callers never see a binding with some fields unset.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
