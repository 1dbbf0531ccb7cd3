/*
 * Launches the device camera so the user can take a photo for a conversation thread. When the
 * result comes back, it sends that photo into the thread and records an analytics event. create
 * stores the thread id and a weak activity reference, then openCamera checks storage permissions
 * where needed and calls startCameraIntent. On a background executor, startCameraIntent picks a
 * target file in the camera cache directory, records it in mPhotoCaptured and posts
 * startActivityForResult with request code 10 to the UI thread. The hosting activity must forward
 * its results to onActivityResult, which sends mPhotoCaptured and clears it for every
 * request-code-10 result.
 */
package com.norvibex.lanvodex.ImageControl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.MessagingUtilities.PictureMessageUtilies;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.replyTo.ReplyUiUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraManager {

    /**
     * The hosting activity implements this so onActivityResult can attach reply-to data to the
     * photo and then dismiss the reply-to UI. An activity without it, or one returning a null
     * bundle, gets a plain send.
     */
    public interface CameraManagerReplyToBundleRetrieverInterface{
        Bundle getReplyToBundle();
        void cancelReplyToUI();
    }

    private static final RVLog logger = new RVLog("CameraManger");

    /**
     * The pending capture target, shared between the background launch and the later result.
     * startCameraIntent sets it on a background thread and onActivityResult reads it on another,
     * hence volatile. While it is non-null, openCamera starts no new capture.
     */
    private volatile MediaFile mPhotoCaptured = null ;

    /**
     * Starts as an empty reference, so get() returns null until create runs. A weak reference does
     * not keep a finished activity from being collected.
     */
    private volatile WeakReference<FragmentActivity> activityRef = new WeakReference<>(null) ;

    /**
     * The thread the captured photo is sent to. It is also used to look up the conversation for
     * the analytics participant count; create sets it.
     */
    private String threadId = null ;

    /**
     * Stores the activity and thread id before anything else, because the asynchronous launch and
     * the result handler read them later. Each call replaces both, so a later result is handled
     * against the most recent caller.
     */
    public void create(@NonNull final String from, @NonNull final String threadId, @Nullable final FragmentActivity activity){

        JSONObject additionalProp = new JSONObject() ;
        activityRef = new WeakReference<>(activity);
        this.threadId = threadId ;
        try {
            additionalProp.putOpt("from", from);
        } catch (JSONException ignore) {
        }
        // With a null or finishing activity there is nothing to launch from: the error is reported
        // and a generic toast shown on the application context.
        if (activity== null || activity.isFinishing()){
            ErrorReporter.report(new Exception("ImagePicker: Unable to launch camera."));
            Toast.makeText(LanvodexApplication.getContext(),
                    R.string.unexpected_error_desc, Toast.LENGTH_SHORT).show();
        }else {
            openCamera(activity);
        }
    }

    /**
     * When BuildConfigUtil reports isTiramasuOrGreater, the camera starts without a
     * storage-permission check. Otherwise both read and write external storage must be granted. If
     * either is missing, permissions are requested and this call launches nothing.
     */
    @SuppressLint("NewApi")
    private void openCamera(@NonNull Activity activity) {
        if (BuildConfigUtil.Companion.isTiramasuOrGreater()) {
            if (mPhotoCaptured == null) {
                startCameraIntent();
            }
        } else if (!PermUtils.isWriteExternalStorageAvailable(activity) ||
                !PermUtils.isReadExternalStorageAvailable(activity)) {
            PermUtils.requestForReadNWrite(activity);
        } else {
            if (mPhotoCaptured == null) {
                startCameraIntent();
            }
        }
    }

    @NonNull
    protected String getMixpanelFromProp() {
        return "camera_manager";
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 10 is the request code passed to startActivityForResult below. This early return
        // happens before the try, so the finally does not clear mPhotoCaptured on it.
        if (requestCode != 10) {
            return;
        }
        // A cancelled or failed capture drops the pending file reference, so the next openCamera
        // can launch again.
        if (resultCode != Activity.RESULT_OK) {
            mPhotoCaptured = null;
            return;
        }
        try {
            FragmentActivity fragmentActivity = activityRef.get() ;
            // If the activity has been collected, nothing is sent or shown, but the finally still
            // clears the pending photo.
            if (fragmentActivity != null){
                // A null value means no capture target was recorded or it was already cleared, so
                // the user gets a failure toast instead of a send.
                if (mPhotoCaptured != null) {
                    PictureMessageUtilies pictureMessageUtilies = BasicMessagingDefaultImpl.getInstance();
                    Bundle messageBundle = null ;
                    if (fragmentActivity instanceof CameraManagerReplyToBundleRetrieverInterface){
                        messageBundle = ((CameraManagerReplyToBundleRetrieverInterface) fragmentActivity).getReplyToBundle() ;
                    }
                    // The send methods take a set, so the single photo is wrapped in a one-element
                    // set.
                    Set<MediaFile> photos = new HashSet<MediaFile>() ;
                    photos.add(mPhotoCaptured) ;

                    Boolean isReplyTo=false;
                    if (messageBundle != null){
                        isReplyTo = true;
                        pictureMessageUtilies.sendBulkMediaMessagesWithReplyToBundle(photos,threadId,messageBundle) ;
                    }else {
                        pictureMessageUtilies.sendBulkMediaMessages(photos,threadId) ;
                    }
                    // The reply-to UI is cancelled after any send, plain or reply, whenever the
                    // activity implements the interface.
                    if (fragmentActivity instanceof CameraManagerReplyToBundleRetrieverInterface){
                        ((CameraManagerReplyToBundleRetrieverInterface) fragmentActivity).cancelReplyToUI() ;
                    }
                    trackSentImage(isReplyTo);
                } else {
                    Toast.makeText(LanvodexApplication.getContext(),
                            "Failed to capture/send image. ",
                            Toast.LENGTH_SHORT).show();
                }
            }
        } catch (final Exception e) {
            // Any exception from sending or tracking is toasted with its message and reported. The
            // finally then clears mPhotoCaptured in this case too.
            Toast.makeText(LanvodexApplication.getContext(),
                    "Failed to capture/send image. " + e.getMessage(), Toast.LENGTH_SHORT).show();
            ErrorReporter.report(e);
        } finally {
            mPhotoCaptured = null;
        }
    }

    /**
     * Builds the event properties on the calling thread: source, media type, attach source,
     * private-chat properties, the participant count when a conversation exists, and the reply-to
     * flag. Only the report call runs in the background job. Failures in either stage are reported
     * and never reach onActivityResult.
     */
    private void trackSentImage(boolean isReplyTo) {
        try {
            final Bundle mixPanelProp = new Bundle();
            mixPanelProp.putString("from", "chatScreen");
            mixPanelProp.putString("media_type", "photo");
            mixPanelProp.putString("attach_src", "photo_camera");
            BasicMessagingDefaultImpl.addPrivateChatProp(mixPanelProp,threadId) ;
            Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId) ;

            // The participant count is left out when no conversation matches threadId.
            if(conversation!=null)
                mixPanelProp.putInt("participant_count",conversation.getParticipantsCount());

            ReplyUiUtil.addReplyToPropToFireBaseEvent(isReplyTo,mixPanelProp);

            LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
                @Override
                public void run()
                {
                    try {
                        BasicMessagingDefaultImpl.reportSentMessage("/message_sent", mixPanelProp);
                    }catch(Exception e){
                        ErrorReporter.report(e);
                    }
                }
            });
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Runs on the high-priority background executor because it touches the file system. It builds
     * the capture intent inside the try, then launches it on the UI thread after the try. It
     * launches only when the intent was built and the activity is still alive. Otherwise
     * mPhotoCaptured is reset so a later call can try again.
     */
    private void startCameraIntent() {

        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(()->{
            Intent intent = null ;
            try {
                final ImageCache imageCache = ImageCache.getInstance();
                final File cacheDirForCamera = imageCache
                        .getCacheDirForCamera(LanvodexApplication.getContext());
                // Without a camera cache directory, an error toast is posted to the UI thread. It
                // uses the activity context when the activity is alive, otherwise the application
                // context. The intent stays null, so the tail clears mPhotoCaptured.
                if (cacheDirForCamera == null) {
                    LanvodexApplication.getInstance().runOnUiThread(()-> {
                        FragmentActivity fragmentActivity  = activityRef.get() ;
                        if(fragmentActivity!=null && !fragmentActivity.isFinishing()) {
                            Toast.makeText(fragmentActivity, R.string.gallery_pic_error,
                                    Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(LanvodexApplication.getContext(), R.string.gallery_pic_error, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                } else {
                    // The file name comes from a fresh messaging id passed through
                    // generateImageMessageId, with ".jpg" added by appendIfMissing.
                    String imageId = Utils.generateMessagingId();

                    String filename = Utils.generateImageMessageId(imageId);

                    filename = Utils.appendIfMissing(filename, ".jpg");

                    final File cameraFileCapture = new File(cacheDirForCamera, filename);
                    // This is set before the activity check. If the activity is null, the
                    // exception below leaves the intent null, and the tail clears this value
                    // again.
                    mPhotoCaptured = new MediaFile(cameraFileCapture.getAbsolutePath(), MediaFile.TYPE_IMAGE);

                    FragmentActivity fragmentActivity  = activityRef.get() ;
                    if(fragmentActivity==null)
                        throw new Exception("Activity is null");

                    // The camera app writes the image to this URI via EXTRA_OUTPUT. The result
                    // intent therefore carries no image, and onActivityResult works from the path
                    // recorded above.
                    final Uri outputFileUri = Utils.getUriForFile(fragmentActivity, cameraFileCapture);

                    intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT,
                                    outputFileUri);

                    LanvodexApplication.getInstance().launchingExternalIntent();

                }
            } catch (final Exception e) {
                // Any failure while preparing is reported and its message toasted on the UI
                // thread. The intent remains null.
                ErrorReporter.report(e);
                LanvodexApplication.getInstance().runOnUiThread(()->{
                    Toast.makeText(
                            LanvodexApplication.getContext(),
                            e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
            // This tail runs after both the successful and the failed preparation paths.
            if(activityRef != null )
            {
                FragmentActivity fragmentActivity  = activityRef.get() ;
                Intent finalIntent = intent;
                if(finalIntent !=null && fragmentActivity !=null && !fragmentActivity.isFinishing())
                {
                    LanvodexApplication.getInstance().runOnUiThread(()->{

                        // Request code 10 must match the check at the top of onActivityResult, or
                        // the photo will never be sent.
                        fragmentActivity.startActivityForResult(finalIntent, 10);
                    });
                } else {
                    // Clearing here lets a later openCamera start a fresh capture.
                    mPhotoCaptured = null;
                }
            }else {
                ErrorReporter.report(new Exception("Activity is null"));
                Toast.makeText(LanvodexApplication.getContext(),
                        R.string.unexpected_error_desc, Toast.LENGTH_SHORT).show();

            }
        });

    }

}
