/*
 * Binds a video message cell. After the base constructor finds the shared views, it reveals the
 * video section of the layout and looks up the VideoMessageView, which it returns through the
 * video interface.
 */
package com.norvibex.lanvodex.Profile.ViewHolders;

import android.view.View;

import com.norvibex.lanvodex.ConversationDetailList.VideoMessageView;
import com.norvibex.lanvodex.R;

public final class TimelineVideoViewHolder extends TimelineBaseViewHolder implements VideoViewHolderInterface {

    private VideoMessageView videoMessageView;

    public TimelineVideoViewHolder(View itemView) {
        super(itemView);
        itemView.findViewById(R.id.cdl_video_stub).setVisibility(View.VISIBLE);
        videoMessageView = itemView.findViewById(R.id.cdl_videoBody);
    }

    @Override
    public VideoMessageView getVideoMessageView() {
        return videoMessageView;
    }

}
