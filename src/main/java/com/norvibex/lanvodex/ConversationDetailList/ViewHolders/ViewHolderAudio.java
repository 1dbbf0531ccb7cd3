/*
 * Holds the views of an audio message cell and the playback state that outside code reads and
 * writes while the clip plays. The constructor lets the base class reveal the audio stub, then
 * looks up the player controls and the transcription, summary and translation panels, each with
 * its text, show more/less label, feedback icons and progress spinner. The seek flags and the six
 * thumb and progress drawables are plain storage: they start false or null and change only through
 * their setters, so callers must set them before reading. The two colour methods restyle a panel
 * for outgoing or incoming bubbles, and act only while that panel is visible.
 */
package com.norvibex.lanvodex.ConversationDetailList.ViewHolders;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.norvibex.lanvodex.Profile.ViewHolders.AudioViewHolderInterface;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.WaveAnimationView;
import com.norvibex.lanvodex.Utils.feedback.FeedbackHelper;

/**
 * This class holds the views for an audio message input in the reyclerview cell
 */

public final class ViewHolderAudio extends ViewHolderBase implements AudioViewHolderInterface {

    /**
     * Both seek flags keep their last value on this holder until a setter changes them; nothing in
     * this class resets them when the cell shows a different message.
     */
    private boolean isSeeking;
    private boolean isSeekBarDragged;
    private TextView duration;
    private SeekBar seekBar;
    private ProgressBar loadingSpinner;
    private ImageButton playButton;
    /**
     * None of the three thumb or three progress drawables is set by the constructor, so each
     * getter returns null until its matching setter has been called.
     */
    private Drawable standardThumb;
    private Drawable unreadThumb;
    private Drawable playingThumb;
    private Drawable standardProgressDrawable;
    private Drawable unreadProgressDrawable;
    private Drawable playingProgressDrawable;

    private final View transcribeButton;
    private final View summarizeButton;
    private final ConstraintLayout transcriptionLayout;
    private final ConstraintLayout summarizationLayout;
    private final ConstraintLayout translateLayout;

    private final TextView transcriptionTextView;
    private final TextView summarizationTextView;
    private final TextView translationTextView;

    private final TextView transcriptionShowMoreLess;
    private final TextView summarizationShowMoreLess;
    private final TextView translationShowMoreLess;

    private ProgressBar imfSummarizeProgressBar;
    private ProgressBar imfTranscribeProgressBar;
    private ProgressBar imfTranslateProgressBar;

    private ImageView summarizeThumbsUpIcon;
    private ImageView summarizeThumbsDownIcon;
    private ImageView summarizeIconId;

    private ImageView transcribeThumbsUpIcon;
    private ImageView transcribeThumbsDownIcon;
    private ImageView transcribeIconId;

    private ImageView translateThumbsUpIcon;
    private ImageView translateThumbsDownIcon;
    private WaveAnimationView waveAnimationView;

    /**
     * super(itemView) runs first, so the base class has already made the audio stub visible
     * through getViewStubId before these lookups run. Any id missing from the layout leaves its
     * field null, and the getters below pass that null on.
     */
    public ViewHolderAudio(View itemView) {
        super(itemView);
        // This id is also used for the body view of other cell types; here the view it finds is
        // stored as the duration.
        duration = itemView.findViewById(R.id.cdl_body);
        loadingSpinner = itemView.findViewById(R.id.cdl_loading_spinner);
        seekBar = itemView.findViewById(R.id.cdl_progressBar);
        playButton = itemView.findViewById(R.id.cdl_playButton);
        waveAnimationView = itemView.findViewById(R.id.waves_view);
        transcribeButton = itemView.findViewById(R.id.cdl_transcribe_button);
        summarizeButton = itemView.findViewById(R.id.cdl_summarize_button);

        transcriptionLayout = itemView.findViewById(R.id.transcription_cl_id);
        summarizationLayout = itemView.findViewById(R.id.summarization_cl_id);
        translateLayout = itemView.findViewById(R.id.translate_cl_id);
        transcriptionTextView = itemView.findViewById(R.id.transcribed_text_id);
        summarizationTextView = itemView.findViewById(R.id.summarize_text_id);
        translationTextView = itemView.findViewById(R.id.translated_text_id);

        transcriptionShowMoreLess = itemView.findViewById(R.id.transcribed_show_more_id);
        summarizationShowMoreLess = itemView.findViewById(R.id.summarize_show_more_id);
        translationShowMoreLess = itemView.findViewById(R.id.translated_show_more_id);

        summarizeThumbsUpIcon = itemView.findViewById(R.id.summarize_thumbs_up_icon);
        summarizeThumbsDownIcon = itemView.findViewById(R.id.summarize_thumbs_down_icon);
        summarizeIconId = itemView.findViewById(R.id.summarize_icon_id);

        transcribeThumbsUpIcon = itemView.findViewById(R.id.transcribe_thumbs_up_icon);
        transcribeThumbsDownIcon = itemView.findViewById(R.id.transcribe_thumbs_down_icon);
        transcribeIconId = itemView.findViewById(R.id.transcribe_icon_id);

        translateThumbsUpIcon = itemView.findViewById(R.id.translate_thumbs_up_icon);
        translateThumbsDownIcon = itemView.findViewById(R.id.translate_thumbs_down_icon);

        // Each panel has its own spinner, but only the summary and transcription ones are tinted
        // by the colour methods below; each is null when the layout lacks it.
        imfSummarizeProgressBar = itemView.findViewById(R.id.imf_summarize_progress);
        imfTranscribeProgressBar = itemView.findViewById(R.id.imf_transcribe_progress);
        imfTranslateProgressBar = itemView.findViewById(R.id.imf_translate_progress);
    }

    @Override
    protected int getViewStubId() {
        // The base constructor calls this before this class's fields are assigned, so it must keep
        // returning a constant rather than reading any field.
        return R.id.cdl_audio_stub;
    }

    /**
     * Does nothing when the summary panel is absent or not VISIBLE, so callers must show the panel
     * before calling this for the colours to apply. For example, an outgoing message gets the
     * outgoing text colour on both the summary text and its show more/less label, plus the black
     * summarize icon; an incoming one gets the default colour and the white icon.
     */
    @Override
    public void setSummarizeUIColor(String messageSid, String threadId, boolean outgoing){
        if (summarizationLayout != null && summarizationLayout.getVisibility() == View.VISIBLE) {
            int color;
            if (outgoing) {
                color  = R.color.outgoing_message_text_color;
                summarizationTextView.setTextColor(ContextCompat.getColor(summarizationTextView.getContext(), color));
                summarizationShowMoreLess.setTextColor(ContextCompat.getColor(summarizationShowMoreLess.getContext(), color));
                summarizeIconId.setImageResource(R.drawable.summarize_active_small_black_icon);
            } else {
                color  = R.color.default_message_text_color;
                summarizationTextView.setTextColor(ContextCompat.getColor(summarizationTextView.getContext(), color));
                summarizationShowMoreLess.setTextColor(ContextCompat.getColor(summarizationShowMoreLess.getContext(), color));
                summarizeIconId.setImageResource(R.drawable.summarize_active_small_white_icon);
            }
            // Hands the summary thumbs icons to FeedbackHelper with the message id, thread id,
            // outgoing flag and the key "summarize"; how the icons are styled is decided there.
            FeedbackHelper.setupFeedbackUI(messageSid, threadId, "summarize", summarizeThumbsUpIcon, summarizeThumbsDownIcon, outgoing);
            // The spinner tint repeats the colour choice made for the text, so the loading
            // indicator matches the panel for both bubble directions.
            ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(imfSummarizeProgressBar.getContext(), outgoing ?
                    R.color.outgoing_message_text_color : R.color.default_message_text_color));
            if (imfSummarizeProgressBar != null) {
                imfSummarizeProgressBar.setIndeterminateTintList(colorStateList);
            }
        }
    }

    /**
     * Mirrors setSummarizeUIColor for the transcription panel: it is skipped unless that panel is
     * VISIBLE, and an outgoing message gets the outgoing colour with the black transcribe icon
     * while an incoming one gets the default colour with the white icon.
     */
    @Override
    public void setTranscribeUIColor(String messageSid, String threadId, boolean outgoing){
        if (transcriptionLayout != null && transcriptionLayout.getVisibility() == View.VISIBLE) {
            int color;
            if (outgoing) {
                color = R.color.outgoing_message_text_color;
                transcriptionTextView.setTextColor(ContextCompat.getColor(transcriptionTextView.getContext(), color));
                transcriptionShowMoreLess.setTextColor(ContextCompat.getColor(transcriptionShowMoreLess.getContext(), color));
                transcribeIconId.setImageResource(R.drawable.transcribe_icon_black);
            } else {
                color  = R.color.default_message_text_color;
                transcriptionTextView.setTextColor(ContextCompat.getColor(transcriptionTextView.getContext(), color));
                transcriptionShowMoreLess.setTextColor(ContextCompat.getColor(transcriptionShowMoreLess.getContext(), color));
                transcribeIconId.setImageResource(R.drawable.transcribe_icon_white);
            }
            // Apart from passing the transcribe icons, the key "transcribe" is the only difference
            // from the summary call.
            FeedbackHelper.setupFeedbackUI(messageSid, threadId, "transcribe", transcribeThumbsUpIcon, transcribeThumbsDownIcon, outgoing);
            ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(imfTranscribeProgressBar.getContext(), outgoing ?
                    R.color.outgoing_message_text_color : R.color.default_message_text_color));
            if (imfTranscribeProgressBar != null) {
                imfTranscribeProgressBar.setIndeterminateTintList(colorStateList);
            }
        }
    }

    @Override
    public boolean isSeekBarDragged() {
        return isSeekBarDragged;
    }

    @Override
    public boolean isSeeking() {
        return isSeeking;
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
    public Drawable getStandardThumb() {
        return standardThumb;
    }

    @Override
    public Drawable getUnreadThumb() {
        return unreadThumb;
    }

    @Override
    public Drawable getPlayingThumb() {
        return playingThumb;
    }

    @Override
    public Drawable getStandardProgressDrawable() {
        return standardProgressDrawable;
    }

    @Override
    public Drawable getUnreadProgressDrawable() {
        return unreadProgressDrawable;
    }

    @Override
    public Drawable getPlayingProgressDrawable() {
        return playingProgressDrawable;
    }

    /**
     * Only stores the flag; clearing it again once a drag ends is left to the caller.
     */
    @Override
    public void setSeekBarDragged(boolean seekBarDragged) {
        isSeekBarDragged = seekBarDragged;
    }

    /**
     * Like setSeekBarDragged, this only records the value for later isSeeking calls and starts no
     * seek itself.
     */
    @Override
    public void setSeeking(boolean seeking) {
        isSeeking = seeking;
    }

    @Override
    public void setStandardThumb(Drawable standardThumb) {
        this.standardThumb = standardThumb;
    }

    @Override
    public void setUnreadThumb(Drawable unreadThumb) {
        this.unreadThumb = unreadThumb;
    }

    @Override
    public void setPlayingThumb(Drawable playingThumb) {
        this.playingThumb = playingThumb;
    }

    @Override
    public void setStandardProgressDrawable(Drawable standardProgressDrawable) {
        this.standardProgressDrawable = standardProgressDrawable;
    }

    @Override
    public void setUnreadProgressDrawable(Drawable unreadProgressDrawable) {
        this.unreadProgressDrawable = unreadProgressDrawable;
    }

    /**
     * Overrides the base version, which returns null, and hands out the wave view found in the
     * constructor; that is itself null if the layout lacks it.
     */
    @Override
    public WaveAnimationView getWaveAnimationView() {
        return waveAnimationView;
    }

    @Override
    public void setPlayingProgressDrawable(Drawable playingProgressDrawable) {
        this.playingProgressDrawable = playingProgressDrawable;
    }

    @Nullable
    @Override
    public View getTranscribeButton() {
        return transcribeButton;
    }

    @Nullable
    @Override
    public View getSummarizeButton() {
        return summarizeButton;
    }

    public ConstraintLayout getTranscriptionLayout() {
        return transcriptionLayout;
    }

    public ConstraintLayout getSummarizationLayout() {
        return summarizationLayout;
    }

    /**
     * The translation panel, text and label are handed out here but get no colour method in this
     * class, so their styling is left to the caller.
     */
    public ConstraintLayout getTranslateLayout() {
        return translateLayout;
    }

    public TextView getTranscriptionTextView() {
        return transcriptionTextView;
    }

    public TextView getSummarizationTextView() {
        return summarizationTextView;
    }

    public TextView getTranslationTextView() {
        return translationTextView;
    }

    public TextView getTranscriptionShowMoreLess() {
        return transcriptionShowMoreLess;
    }

    public TextView getSummarizationShowMoreLess() {
        return summarizationShowMoreLess;
    }

    public TextView getTranslationShowMoreLess() {
        return translationShowMoreLess;
    }
}
