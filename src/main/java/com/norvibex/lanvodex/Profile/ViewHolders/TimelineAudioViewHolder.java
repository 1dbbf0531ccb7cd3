/*
 * Holds the views of one audio message cell on a timeline. The constructor runs the base lookups
 * and reveals the audio section of the shared item layout. It then finds the playback controls and
 * the transcription, summarization and translation panels once, so a recycled holder keeps its
 * views and only stored values change. The six thumb and progress drawables are only stored and
 * returned, which leaves the choice of which to show to the caller. The two UI-color methods
 * restyle a panel for outgoing or incoming messages and pass the message and thread ids, with that
 * panel's thumbs icons, to FeedbackHelper.
 */
package com.norvibex.lanvodex.Profile.ViewHolders;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.feedback.FeedbackHelper;

public final class TimelineAudioViewHolder extends TimelineBaseViewHolder implements AudioViewHolderInterface {

    /**
     * Container of the audio controls; reachable only through getAudioBody, which the audio
     * interface does not declare.
     */
    private ViewGroup audioBody;
    /**
     * Looked up by the cdl_body id, which the text holder also uses for its body and the file
     * holder for the file name.
     */
    private TextView duration;
    private ProgressBar loadingSpinner;
    private SeekBar seekBar;
    private ImageButton playButton;
    private boolean isSeeking;
    private boolean isSeekBarDragged;
    /**
     * One thumb and one progress drawable for each of the standard, unread and playing states; all
     * six start null and change only through their setters.
     */
    private Drawable standardThumb;
    private Drawable unreadThumb;
    private Drawable playingThumb;
    private Drawable standardProgressDrawable;
    private Drawable unreadProgressDrawable;
    private Drawable playingProgressDrawable;
    /**
     * Final: looked up once in the constructor and handed out unchanged by getTranscribeButton and
     * getSummarizeButton.
     */
    private final View transcribeButton;
    private final View summarizeButton;
    /**
     * Panels whose text and show-more labels the UI-color methods recolor by message direction.
     */
    private final ConstraintLayout transcriptionLayout;
    private final ConstraintLayout summarizationLayout;
    private final TextView transcriptionTextView;
    private final TextView summarizationTextView;
    private final TextView transcriptionShowMoreLess;
    private final TextView summarizationShowMoreLess;
    /**
     * Summarize feedback icons, passed to FeedbackHelper with the "summarize" key; summarizeIconId
     * gets a black or white summarize icon.
     */
    private ImageView summarizeThumbsUpIcon;
    private ImageView summarizeThumbsDownIcon;
    private ImageView summarizeIconId;
    /**
     * Transcribe counterparts of the three fields above, used by setTranscribeUIColor.
     */
    private ImageView transcribeThumbsUpIcon;
    private ImageView transcribeThumbsDownIcon;
    private ImageView transcribeIconId;
    /**
     * Indeterminate spinners whose tint the UI-color methods set to the same color as the panel
     * text.
     */
    private ProgressBar imfSummarizeProgressBar;
    private ProgressBar imfTranscribeProgressBar;
    private final ConstraintLayout translationLayout;
    private AppCompatTextView translationWarningTextView;
    private AppCompatImageView translateIconId;
    private ProgressBar imfTranslateProgressBar;
    private final AppCompatTextView translationTextView;
    private AppCompatImageView translateThumbsUpIcon;
    private AppCompatImageView translateThumbsDownIcon;
    private final AppCompatTextView translationShowMoreLess;


    public TimelineAudioViewHolder(View itemView) {
        super(itemView);
        // Runs after super, so the shared views are already bound. Each timeline subclass reveals
        // only its own stub of the common layout before looking up that section's views.
        itemView.findViewById(R.id.cdl_audio_stub).setVisibility(View.VISIBLE);
        audioBody = itemView.findViewById(R.id.cdl_audio_body);
        duration = itemView.findViewById(R.id.cdl_body);
        loadingSpinner = itemView.findViewById(R.id.cdl_loading_spinner);
        seekBar = itemView.findViewById(R.id.cdl_progressBar);
        playButton = itemView.findViewById(R.id.cdl_playButton) ;
        // These are assigned here and nowhere else, as their fields are final.
        transcribeButton = itemView.findViewById(R.id.cdl_transcribe_button);
        summarizeButton = itemView.findViewById(R.id.cdl_summarize_button);
        transcriptionLayout = itemView.findViewById(R.id.transcription_cl_id);
        summarizationLayout = itemView.findViewById(R.id.summarization_cl_id);
        transcriptionTextView = itemView.findViewById(R.id.transcribed_text_id);
        summarizationTextView = itemView.findViewById(R.id.summarize_text_id);
        transcriptionShowMoreLess = itemView.findViewById(R.id.transcribed_show_more_id);
        summarizationShowMoreLess = itemView.findViewById(R.id.summarize_show_more_id);
        summarizeThumbsUpIcon = itemView.findViewById(R.id.summarize_thumbs_up_icon);
        summarizeThumbsDownIcon = itemView.findViewById(R.id.summarize_thumbs_down_icon);
        summarizeIconId = itemView.findViewById(R.id.summarize_icon_id);

        transcribeThumbsUpIcon = itemView.findViewById(R.id.transcribe_thumbs_up_icon);
        transcribeThumbsDownIcon = itemView.findViewById(R.id.transcribe_thumbs_down_icon);
        transcribeIconId = itemView.findViewById(R.id.transcribe_icon_id);

        imfSummarizeProgressBar = itemView.findViewById(R.id.imf_summarize_progress);
        imfTranscribeProgressBar = itemView.findViewById(R.id.imf_transcribe_progress);


        translationLayout = itemView.findViewById(R.id.translate_cl_id);
        translationWarningTextView = itemView.findViewById(R.id.translate_warning_text_id);
        translateIconId = itemView.findViewById(R.id.translate_icon_id);
        imfTranslateProgressBar = itemView.findViewById(R.id.imf_translate_progress);
        translationTextView = itemView.findViewById(R.id.translated_text_id);
        translateThumbsUpIcon = itemView.findViewById(R.id.translate_thumbs_up_icon);
        translateThumbsDownIcon = itemView.findViewById(R.id.translate_thumbs_down_icon);
        translationShowMoreLess = itemView.findViewById(R.id.translated_show_more_id);



    }

    /**
     * Restyles the summarization panel for one message. Outgoing messages get
     * outgoing_message_text_color on the text and show-more label, plus the black summarize icon;
     * incoming ones get default_message_text_color and the white icon. For example, isOutgoing
     * false gives the text, the label and the spinner tint default_message_text_color. The tint is
     * a ColorStateList built with valueOf, so one color applies in every state. id and threadId
     * are used only for the FeedbackHelper call.
     */
    @Override
    public void setSummarizeUIColor(String id, String threadId, boolean isOutgoing) {
        if (isOutgoing) {
            summarizationTextView.setTextColor(ContextCompat.getColor(summarizationTextView.getContext(), R.color.outgoing_message_text_color));
            summarizationShowMoreLess.setTextColor(ContextCompat.getColor(summarizationShowMoreLess.getContext(), R.color.outgoing_message_text_color));
            summarizeIconId.setImageResource(R.drawable.summarize_active_small_black_icon);
        } else {
            summarizationTextView.setTextColor(ContextCompat.getColor(summarizationTextView.getContext(), R.color.default_message_text_color));
            summarizationShowMoreLess.setTextColor(ContextCompat.getColor(summarizationShowMoreLess.getContext(), R.color.default_message_text_color));
            summarizeIconId.setImageResource(R.drawable.summarize_active_small_white_icon);
        }
        // FeedbackHelper receives the message and thread ids, the "summarize" key, both summarize
        // thumbs icons and the same direction flag used for the colors above.
        FeedbackHelper.setupFeedbackUI(id, threadId, "summarize", summarizeThumbsUpIcon, summarizeThumbsDownIcon, isOutgoing);
        // Change color on simple progress bar
        ColorStateList summarizeProgressTint = ColorStateList.valueOf(
                ContextCompat.getColor(imfSummarizeProgressBar.getContext(), (isOutgoing ? R.color.outgoing_message_text_color : R.color.default_message_text_color)));
        if (imfSummarizeProgressBar != null) {
            imfSummarizeProgressBar.setIndeterminateTintList(summarizeProgressTint);
        }
    }

    /**
     * Mirrors setSummarizeUIColor for the transcription panel. The direction picks the text color
     * and the black or white transcribe icon. FeedbackHelper gets the "transcribe" key with the
     * transcribe thumbs icons, and the spinner gets a single-color tint in the same color. With
     * isOutgoing true, every colored part uses outgoing_message_text_color.
     */
    @Override
    public void setTranscribeUIColor(String id, String threadId, boolean isOutgoing) {
        if (isOutgoing) {
            transcriptionTextView.setTextColor(ContextCompat.getColor(transcriptionTextView.getContext(), R.color.outgoing_message_text_color));
            transcriptionShowMoreLess.setTextColor(ContextCompat.getColor(transcriptionShowMoreLess.getContext(), R.color.outgoing_message_text_color));
            transcribeIconId.setImageResource(R.drawable.transcribe_icon_black);
        } else {
            transcriptionTextView.setTextColor(ContextCompat.getColor(transcriptionTextView.getContext(), R.color.default_message_text_color));
            transcriptionShowMoreLess.setTextColor(ContextCompat.getColor(transcriptionShowMoreLess.getContext(), R.color.default_message_text_color));
            transcribeIconId.setImageResource(R.drawable.transcribe_icon_white);
        }
        FeedbackHelper.setupFeedbackUI(id, threadId, "transcribe", transcribeThumbsUpIcon, transcribeThumbsDownIcon, isOutgoing);
        // Change color on simple progress bar
        ColorStateList transcribeProgressTint = ColorStateList.valueOf(
                ContextCompat.getColor(imfTranscribeProgressBar.getContext(), (isOutgoing ? R.color.outgoing_message_text_color : R.color.default_message_text_color)));
        if (imfTranscribeProgressBar != null) {
            imfTranscribeProgressBar.setIndeterminateTintList(transcribeProgressTint);
        }
    }

    @Override
    public boolean isSeekBarDragged() {
        return false;
    }

    @Override
    public boolean isSeeking() {
        return false;
    }

    /**
     * Not part of AudioViewHolderInterface, so code typed against the interface cannot reach the
     * audio container.
     */
    public ViewGroup getAudioBody() {
        return audioBody;
    }

    @Override
    public TextView getDuration() {
        return duration;
    }

    @Override
    public SeekBar getSeekBar() {
        return seekBar;
    }

    @Override
    public ProgressBar getLoadingSpinner() {
        return loadingSpinner;
    }

    @Override
    public ImageButton getPlayButton() {
        return playButton;
    }

    @Override
    public void setSeekBarDragged(boolean seekBarDragged) {
        isSeekBarDragged = seekBarDragged;
    }

    @Override
    public void setSeeking(boolean seeking) {
        isSeeking = seeking;
    }

    /**
     * Returns null until setStandardThumb has stored a drawable on this holder.
     */
    @Override
    public Drawable getStandardThumb() {
        return standardThumb;
    }

    /**
     * Stores the reference as given; nothing here copies or mutates the drawable.
     */
    @Override
    public void setStandardThumb(Drawable standardThumb) {
        this.standardThumb = standardThumb;
    }

    @Override
    public Drawable getUnreadThumb() {
        return unreadThumb;
    }

    @Override
    public void setUnreadThumb(Drawable unreadThumb) {
        this.unreadThumb = unreadThumb;
    }

    @Override
    public Drawable getPlayingThumb() {
        return playingThumb;
    }

    @Override
    public void setPlayingThumb(Drawable playingThumb) {
        this.playingThumb = playingThumb;
    }

    @Override
    public Drawable getStandardProgressDrawable() {
        return standardProgressDrawable;
    }

    @Override
    public void setStandardProgressDrawable(Drawable standardProgressDrawable) {
        this.standardProgressDrawable = standardProgressDrawable;
    }

    @Override
    public Drawable getUnreadProgressDrawable() {
        return unreadProgressDrawable;
    }

    @Override
    public void setUnreadProgressDrawable(Drawable unreadProgressDrawable) {
        this.unreadProgressDrawable = unreadProgressDrawable;
    }

    @Override
    public Drawable getPlayingProgressDrawable() {
        return playingProgressDrawable;
    }

    @Override
    public void setPlayingProgressDrawable(Drawable playingProgressDrawable) {
        this.playingProgressDrawable = playingProgressDrawable;

    }

    /**
     * Same view on every call; found in the constructor and never replaced.
     */
    @Override
    public View getTranscribeButton() {
        return transcribeButton;
    }

    @Override
    public View getSummarizeButton() {
        return summarizeButton;
    }
}
