/*
 * Image view that tracks whether its current drawable is a running Glide GIF and reports changes
 * to a weakly held listener. Setting a drawable, invalidating a drawable and invalidating the view
 * all recompute the playing state through setPlaying. setPlaying notifies the listener on a change
 * and, while the GIF keeps running, schedules a 300 ms re-check on the main-thread handler. The
 * re-check runnable holds the view weakly, and detaching from the window cancels any pending
 * check. startPlayback and stopPlayback drive the GIF directly, and the invalidations they cause
 * feed back into the same tracking.
 */
package com.norvibex.lanvodex.UIHelpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.lang.ref.WeakReference;

public class GifImageVIew extends AppCompatImageView {


    public interface Listener {
        void onPlaybackChange(boolean isPlaying);
    }

    /**
     * Bound to the main looper, so re-checks run on the UI thread whichever thread calls
     * setPlaying.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last observed playing state; each new reading is compared with it to decide whether the
     * listener is told.
     */
    boolean isPlaying;
    Runnable playbackCheckRunnable;

    /**
     * Held weakly so the view does not keep its listener alive; callbacks stop once the listener
     * is collected.
     */
    private WeakReference<Listener> listener;

    public GifImageVIew(Context context) {
        super(context);
    }

    public GifImageVIew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageVIew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        setPlaying(isPlaying(drawable));
    }

    @Override
    public void invalidateDrawable(@NonNull Drawable drawable) {
        super.invalidateDrawable(drawable);
        setPlaying(isPlaying(drawable));
    }

    @Override
    public void invalidate() {
        super.invalidate();
        setPlaying(isPlaying(getDrawable()));
    }

    /**
     * A null or non-GIF drawable counts as not playing, because asGif returns null for it.
     */
    private boolean isPlaying(Drawable drawable) {
        GifDrawable gif = asGif(drawable);
        return gif != null && gif.isRunning();
    }

    private GifDrawable asGif(Drawable drawable) {
        if (drawable instanceof GifDrawable) {
            return (GifDrawable) drawable;
        } else {
            return null;
        }
    }


    public void startPlayback() {
        GifDrawable gif = asGif(getDrawable());
        if (gif != null) {
            gif.start();
        }
    }

    public void stopPlayback() {
        GifDrawable gif = asGif(getDrawable());
        if (gif != null) {
            gif.stop();
        }
    }

    void setPlaying(boolean isPlaying) {
        boolean isChanged = this.isPlaying != isPlaying;
        this.isPlaying = isPlaying;

        // The listener hears only transitions, and only while its weak reference still resolves.
        if (isChanged && listener != null && listener.get() != null) {
            listener.get().onPlaybackChange(isPlaying);
        }

        // Any earlier pending check is cancelled before a new one may be posted, so at most one
        // check is queued per view.
        if (playbackCheckRunnable != null) {
            handler.removeCallbacks(playbackCheckRunnable);
            playbackCheckRunnable = null;
        }
        // Poll for playback changes while the GIF keeps running
        if (isPlaying && !isChanged && handler != null) {
            // A check is posted only when this call saw no change, for example a running GIF
            // re-checked while still running.
            playbackCheckRunnable = new PlaybackCheckRunnable(this);
            handler.postDelayed(playbackCheckRunnable, 300);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Called on detach so no queued check fires against a view that has left the window.
     */
    private void removePlaybackCheck() {
        if (playbackCheckRunnable != null && handler != null) {
            handler.removeCallbacks(playbackCheckRunnable);
            playbackCheckRunnable = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removePlaybackCheck();
    }

    public void setListener(Listener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Static class with a weak reference, so a queued check does not keep a detached view alive.
     */
    private static class PlaybackCheckRunnable implements Runnable {

        private WeakReference<GifImageVIew> gifView;

        PlaybackCheckRunnable(GifImageVIew gifImageVIew) {
            this.gifView = new WeakReference<>(gifImageVIew);
        }

        @Override
        public void run() {
            GifImageVIew gifImageVIew = gifView.get();
            if (gifImageVIew != null) {
                // Cleared first so the setPlaying call below does not try to remove this callback,
                // which is already running.
                gifImageVIew.playbackCheckRunnable = null;
                gifImageVIew.setPlaying(gifImageVIew.isPlaying(gifImageVIew.getDrawable()));
            }
        }
    }
}
