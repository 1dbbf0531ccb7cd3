/*
 * Binds a GIF message cell on top of the image cell. The image constructor runs first and reveals
 * the image section, then this one reveals the GIF section and finds its GifMessageView.
 */
package com.norvibex.lanvodex.Profile.ViewHolders;

import android.view.View;

import com.norvibex.lanvodex.ConversationDetailList.GifMessageView;
import com.norvibex.lanvodex.R;

public final class TimelineGiphyViewHolder extends TimelineImageViewHolder implements GiphyViewHolderInterface {

    private GifMessageView gifMessageView;

    public TimelineGiphyViewHolder(View itemView) {
        super(itemView);
        itemView.findViewById(R.id.cdl_image_gif_stub).setVisibility(View.VISIBLE);
        gifMessageView = itemView.findViewById(R.id.cdl_image_gif);
    }

    @Override
    public GifMessageView getGifMessageView() {
        return gifMessageView;
    }
}
