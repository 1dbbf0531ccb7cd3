package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.ImageControl.LoadCallback;
import com.norvibex.lanvodex.ImageControl.Size;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.UIHelpers.GifImageVIew;
import com.norvibex.lanvodex.databinding.MessageBodyGifBinding;

/**
 * Body of a GIF message: the animation and a play button. The button shows while the animation
 * is stopped and starts it; it hides while the animation runs.
 */
public class GifMessageView extends RelativeLayout implements GifImageVIew.Listener {

    private MessageBodyGifBinding binding;
    /** Id of the message whose GIF is loaded, so a late load for a recycled view is ignored. */
    private String loadedGifId;

    public GifMessageView(Context context) {
        super(context);
        init(context);
    }

    public GifMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GifMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        binding = MessageBodyGifBinding.inflate(LayoutInflater.from(context), this, true);
        binding.imageGif.setListener(this);
        binding.imageGifPlay.setOnClickListener(v -> binding.imageGif.startPlayback());
    }

    /**
     * Loads the GIF of the message shown at the given size. With autoPlay it starts running once
     * loaded; otherwise it stays still and the play button shows.
     */
    public void load(MessageHeader header, Size size, Drawable placeholder, boolean autoPlay) {
        ViewGroup.LayoutParams layoutParams = binding.imageGif.getLayoutParams();
        layoutParams.width = size.getWidth();
        layoutParams.height = size.getHeight();
        binding.imageGif.setLayoutParams(layoutParams);
        load(header, placeholder, autoPlay);
    }

    public void load(MessageHeader header, Drawable placeholder, boolean autoPlay) {
        final String gifId = header.getOriginalMessageId();
        loadedGifId = gifId;
        binding.imageGifPlay.setVisibility(View.GONE);
        ImageCache.getInstance().fetchAnimatedImage(gifId, binding.imageGif, placeholder, new LoadCallback<Drawable>() {
            @Override
            public void onDataLoaded(Drawable data) {
                if (!gifId.equals(loadedGifId)) {
                    return;
                }
                if (autoPlay) {
                    binding.imageGif.startPlayback();
                } else {
                    binding.imageGif.stopPlayback();
                    binding.imageGifPlay.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadFailed(String message) {
            }
        });
    }

    @Override
    public void onPlaybackChange(boolean isPlaying) {
        binding.imageGifPlay.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
}
