/*
 * Sends each shared image as a picture message with a freshly generated messaging id, so every
 * image in a multiple share gets its own id.
 */
package com.norvibex.lanvodex.Share;

import android.net.Uri;

import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Utils.Utils;

public final class PictureShareActivity extends ImageShareActivity {

    @Override
    protected void sendPictureMessage(String threadId, Uri imageUri) {
        BasicMessagingDefaultImpl.getInstance().sendPictureMessage(imageUri, threadId, Utils.generateMessagingId(), "Image_Share");
    }
}
