/*
 * Adds the video message view to the shared cell contract.
 */
package com.norvibex.lanvodex.Profile.ViewHolders;

import com.norvibex.lanvodex.ConversationDetailList.VideoMessageView;

public interface VideoViewHolderInterface extends BaseViewHolderInterface {
    VideoMessageView getVideoMessageView();
}
