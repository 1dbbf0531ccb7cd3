/*
 * Sends each shared image to the chosen thread as a Giphy file share message, tagged with the
 * Image_Share source.
 */
package com.norvibex.lanvodex.Share;

import android.net.Uri;

import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;

public class GifShareActivity extends ImageShareActivity {

    @Override
    protected void sendPictureMessage(String threadId, Uri imageUri) {
        BasicMessagingDefaultImpl.getInstance().sendGiphyFileShareMessage(imageUri, threadId, "Image_Share");
    }
}
