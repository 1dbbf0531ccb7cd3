/*
 * Extends the image cell contract with the view that plays a GIF.
 */
package com.norvibex.lanvodex.Profile.ViewHolders;

import com.norvibex.lanvodex.ConversationDetailList.GifMessageView;

public interface GiphyViewHolderInterface extends ImageViewHolderInterface {
    GifMessageView getGifMessageView();
}
