package com.norvibex.lanvodex.ConversationDetailList;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.MessagingUtilities.VideoMessagingUtilities;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.databinding.VideoMessageBodyBinding;

import java.io.File;
import java.util.Locale;

/**
 * Body of a video message: its thumbnail and duration, and one button that asks to play the
 * video (downloading it first if needed) or, while it downloads, to cancel. The download's
 * progress and failure are shown on the view.
 */
public class VideoMessageView extends RelativeLayout {

    public interface EventListener {
        void onCancelButtonClicked();

        void onPlayButtonClicked();
    }

    private static final RVLog logger = new RVLog("VideoMessageView");

    private VideoMessageBodyBinding binding;
    private EventListener eventListener;
    private boolean downloading;
    private Uri videoUri;
    private String messageId;

    public VideoMessageView(Context context) {
        super(context);
        init(context);
    }

    public VideoMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        binding = VideoMessageBodyBinding.inflate(LayoutInflater.from(context), this, true);
        binding.videoMessageButton.setOnClickListener(v -> {
            if (eventListener == null) {
                return;
            }
            if (downloading) {
                eventListener.onCancelButtonClicked();
                resetInteractiveState();
            } else {
                eventListener.onPlayButtonClicked();
            }
        });
    }

    /**
     * Plays the message's downloaded video in a video player app.
     */
    public static void playVideoFullscreen(String messageId, Activity activity) {
        MessageHeader header = MessageController.getInstance().messageHeaderForMessageId(messageId);
        if (header == null) {
            logger.warn("no message header for video " + messageId);
            return;
        }
        Uri localUri = BasicMessagingDefaultImpl.getInstance().getLocalVideoFilePath(header);
        if (localUri == null || localUri.getPath() == null) {
            logger.warn("video file missing for " + messageId);
            return;
        }
        startPlayer(activity, localUri);
    }

    private static void startPlayer(Activity activity, Uri localUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Utils.getUriForFile(activity, new File(localUri.getPath())), "video/mp4");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logger.warn("no video player for " + localUri);
        }
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Back to the look of a video that is neither downloading nor failed, forgetting any earlier
     * message (views are recycled).
     */
    public void resetState() {
        videoUri = null;
        messageId = null;
        binding.videoMessageThumbnail.setImageDrawable(null);
        binding.videoMessageDuration.setText("");
        resetInteractiveState();
    }

    public void setMessageInfo(MessageHeader header, boolean fromLongPressMenu) {
        messageId = header.getMessageId();
        long durationMs = header.getContentJson() != null
                ? header.getContentJson().optLong("video_duration_ms", 0) : 0;
        long seconds = durationMs / 1000;
        binding.videoMessageDuration.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        ImageCache.getInstance().getImage(
                Utils.appendIfMissing(header.getOriginalMessageId(), VideoMessagingUtilities.VIDEO_THUMBNAIL_EXTENSION),
                binding.videoMessageThumbnail, ImageCache.stubMsgInBitmap);
        // The copy shown in the long-press menu does not play.
        binding.videoMessageButton.setEnabled(!fromLongPressMenu);
    }

    public void setupDownloadingState() {
        downloading = true;
        binding.videoMessageErrorIcon.setVisibility(View.GONE);
        binding.videoMessageDownloadProgressbar.setVisibility(View.VISIBLE);
        binding.videoMessageDownloadProgressbar.setProgress(0);
        binding.videoMessageDownloadProgressText.setVisibility(View.VISIBLE);
        binding.videoMessageDownloadProgressText.setText("0%");
        binding.videoMessageButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
    }

    public void setProgress(int progress) {
        if (!downloading) {
            setupDownloadingState();
        }
        binding.videoMessageDownloadProgressbar.setProgress(progress);
        binding.videoMessageDownloadProgressText.setText(progress + "%");
    }

    public void setDownloadErrorState() {
        resetInteractiveState();
        binding.videoMessageErrorIcon.setVisibility(View.VISIBLE);
    }

    public void setVideoUri(Uri videoUri) {
        this.videoUri = videoUri;
    }

    /**
     * Plays the downloaded video of this view's message.
     */
    public void playVideo() {
        resetInteractiveState();
        if (!(getContext() instanceof Activity)) {
            logger.warn("cannot play video of " + messageId + ": no activity");
        } else if (videoUri != null && videoUri.getPath() != null) {
            startPlayer((Activity) getContext(), videoUri);
        } else if (messageId != null) {
            playVideoFullscreen(messageId, (Activity) getContext());
        }
    }

    /**
     * Ends the downloading look: the progress hides and the button offers to play again.
     */
    public void resetInteractiveState() {
        downloading = false;
        binding.videoMessageErrorIcon.setVisibility(View.GONE);
        binding.videoMessageDownloadProgressbar.setVisibility(View.GONE);
        binding.videoMessageDownloadProgressText.setVisibility(View.GONE);
        binding.videoMessageButton.setImageResource(android.R.drawable.ic_media_play);
    }
}
