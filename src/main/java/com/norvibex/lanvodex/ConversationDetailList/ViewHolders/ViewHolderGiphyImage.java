/*
 * Extends the image holder for GIF messages: it supplies the GIF stub id, then looks up both the
 * plain image view and a GifMessageView, which it hands out through getGifMessageView.
 */
package com.norvibex.lanvodex.ConversationDetailList.ViewHolders;

import android.view.View;
import android.widget.ImageView;

import com.norvibex.lanvodex.ConversationDetailList.GifMessageView;
import com.norvibex.lanvodex.Profile.ViewHolders.GiphyViewHolderInterface;
import com.norvibex.lanvodex.R;

/**
 * This class holds the views for a gif message in the reyclerview cell
 */

public final class ViewHolderGiphyImage extends ViewHolderImage implements GiphyViewHolderInterface {

    private GifMessageView gifMessageView;


    public ViewHolderGiphyImage(View itemView) {
        super(itemView);

        // Assigns the imageView field inherited from the image holder, replacing any earlier value
        // with the view found in this layout.
        imageView = itemView.findViewById(R.id.image);
        gifMessageView = itemView.findViewById(R.id.cdl_image_gif);
    }

    @Override
    protected int getViewStubId() {
        return R.id.cdl_image_gif_stub;
    }

    @Override
    public GifMessageView getGifMessageView() {
        return gifMessageView;
    }

}
