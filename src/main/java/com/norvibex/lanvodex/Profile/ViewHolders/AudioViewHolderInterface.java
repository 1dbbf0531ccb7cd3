/*
 * Defines what an audio message cell must expose on top of the shared cell contract. It covers the
 * playback widgets (seek bar, duration label, loading spinner, play button) and two flags for seek
 * state. It adds three pairs of thumb and progress drawables that a caller stores and reads back.
 * It also exposes the transcribe and summarize buttons and two hooks that restyle those sections
 * for a given message, thread and direction.
 */
package com.norvibex.lanvodex.Profile.ViewHolders;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

public interface AudioViewHolderInterface extends BaseViewHolderInterface {
    SeekBar getSeekBar();

    TextView getDuration();

    ProgressBar getLoadingSpinner();

    ImageButton getPlayButton();

    boolean isSeekBarDragged();

    void setSeekBarDragged(boolean isSeekBarDragged);

    boolean isSeeking();

    void setSeeking(boolean isSeeking);

    Drawable getStandardThumb();

    void setStandardThumb(Drawable standardThumb);

    Drawable getUnreadThumb();

    void setUnreadThumb(Drawable unreadThumb);

    Drawable getPlayingThumb();

    void setPlayingThumb(Drawable playingThumb);

    Drawable getStandardProgressDrawable();

    void setStandardProgressDrawable(Drawable standardProgressDrawable);

    Drawable getUnreadProgressDrawable();

    void setUnreadProgressDrawable(Drawable unreadProgressDrawable);

    Drawable getPlayingProgressDrawable();

    void setPlayingProgressDrawable(Drawable playingProgressDrawable);

    View getTranscribeButton();

    View getSummarizeButton();

    void setTranscribeUIColor(String id, String threadId, boolean isOutgoing);

    void setSummarizeUIColor(String id, String threadId, boolean isOutgoing);

}
