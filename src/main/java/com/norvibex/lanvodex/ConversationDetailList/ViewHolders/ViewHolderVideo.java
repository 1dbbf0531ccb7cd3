/*
 * Holds the VideoMessageView of a video cell; the base constructor reveals the video stub, and
 * this class then finds and hands out that single view.
 */
package com.norvibex.lanvodex.ConversationDetailList.ViewHolders;

import android.view.View;

import com.norvibex.lanvodex.ConversationDetailList.VideoMessageView;
import com.norvibex.lanvodex.Profile.ViewHolders.VideoViewHolderInterface;
import com.norvibex.lanvodex.R;

/**
 * This class holds the views for a video message input in the reyclerview cell
 */

public final class ViewHolderVideo extends ViewHolderBase implements VideoViewHolderInterface {

    private VideoMessageView videoMessageView;


    public ViewHolderVideo(View itemView) {
        super(itemView);

        videoMessageView = itemView.findViewById(R.id.cdl_videoBody);
    }

    @Override
    protected int getViewStubId() {
        // Like the other overrides, it returns a constant because the base constructor calls it
        // before this class's field is set.
        return R.id.cdl_video_stub;
    }

    @Override
    public VideoMessageView getVideoMessageView() {
        return videoMessageView;
    }

}
