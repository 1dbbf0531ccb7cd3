/*
 * Collects the image URIs from a single or multiple share intent and grants the app permission on
 * each. After a thread is chosen, it sends them one by one through the subclass's
 * sendPictureMessage. A failure to read URIs or grant permission finishes the activity, which
 * ShareActivity notices and stops before sending.
 */
package com.norvibex.lanvodex.Share;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.app.ShareCompat;

import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public abstract class ImageShareActivity extends ShareActivity {
    private static final RVLog logger = new RVLog(ImageShareActivity.class.getSimpleName());
    /**
     * Replaced by readIntentData; it stays empty when the intent is neither a single nor a
     * multiple share.
     */
    private Collection<Uri> imageUriSet = new ArrayList<>(1);

    @Override
    protected void initialActivitySetup() {
    }

    @Override
    protected void retrieveContentData(Intent intent) {
        if (!readIntentData()) {
            finish();
            return;
        }
        try {
            for (Uri uri : imageUriSet) {
                Utils.grantUriPermissionToApp(uri);
            }
        } catch (Exception exception) {
            Toast.makeText(this, R.string.image_sharing_error_message, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private boolean readIntentData() {
        ShareCompat.IntentReader intentReader = ShareCompat.IntentReader.from(this);
        if (intentReader.isSingleShare()) {
            imageUriSet = Collections.singletonList(intentReader.getStream());
        } else if (intentReader.isMultipleShare()) {
            int intentUriCount = intentReader.getStreamCount();
            imageUriSet = new ArrayList<>(intentUriCount);
            for (int i = 0; i < intentUriCount; i++) {
                Uri imageUri = intentReader.getStream(i);
                // Null entries in a multiple share are skipped, so a share of three streams with
                // one null yields two images.
                if (imageUri != null) {
                    imageUriSet.add(imageUri);
                }
            }
        }
        return !imageUriSet.isEmpty();
    }

    @Override
    protected void sendMessage(String threadId) {
        // Each image is sent separately. An exception drops only that image, and the sent report
        // runs only for images whose send returned.
        for (Uri imageUri : imageUriSet) {
            try {
                sendPictureMessage(threadId, imageUri);
                BasicMessagingDefaultImpl.reportSentPictureMessage("intents", null, threadId, false);
            } catch (Exception exception) {
            }
        }
    }

    protected abstract void sendPictureMessage(String threadId, Uri imageUri);
}
