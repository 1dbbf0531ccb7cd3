/*
 * Lets the user pick up to six images and videos with the AndroidX photo picker and sends them as
 * media messages to one thread. registerObserver has to run first, because it stores the launcher
 * that create later opens. create records the thread and a "from" label, checks storage permission
 * when needed and opens the picker. The result arrives in handleMediaSelectionResult, which takes
 * persistent read access to each URI and reads its name, size and video metadata. It stops adding
 * files once a video is over 30 MB, sends the rest in one bulk call and reports analytics on a
 * background job. The activity is held only through a weak reference, and the thread id and prop
 * set by create are read later by the result handler and the reporting.
 */
package com.norvibex.lanvodex.ImageControl;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.norvibex.lanvodex.ConversationDetailList.PicturePreview;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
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
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePicker {
    private static final RVLog logger = new RVLog("ImagePicker");

    /**
     * Written by both registerObserver and create; volatile makes each write visible to other
     * threads, and the weak reference keeps a held ImagePicker from pinning a finished activity.
     */
    private volatile WeakReference<FragmentActivity> activityRef = null;
    /**
     * Null until registerObserver runs with a live activity; launchPhotoPicker calls launch on it,
     * so registration has to happen before create.
     */
    private volatile ActivityResultLauncher<PickVisualMediaRequest> pickMultipleMedia = null;
    /**
     * Set by create and read when sending and reporting, so a selection result goes to whichever
     * thread was set last.
     */
    private String threadId;
    /**
     * Built on the first oversized video and then reused, so later warnings show the same dialog
     * instance.
     */
    private AlertDialog sizeDialog;
    /**
     * Holds only the "from" value given to create; reportSentMessage reads it back with optString.
     */
    private JSONObject prop;
    /**
     * Passed to the picker contract as its selection cap.
     */
    private static final int MAX_MEDIA_LIMIT = 6;

    /**
     * Implemented by an activity that can attach a reply to outgoing media; the result handler
     * detects it with instanceof on the current activity.
     */
    public static interface ImagePickerReplyToBundleRetrieverInterface {
        Bundle getReplyToBundle();
        void cancelReplyToUI();
    }

    public static int getMaxMediaLimit() {
        return MAX_MEDIA_LIMIT;
    }

    /**
     * Reduces a display name to its last path segment, e.g. "a/b/clip.mp4" gives "clip.mp4", so
     * the copy lands directly in the cache directory; an empty name, ".", or ".." is replaced by a
     * random UUID.
     */
    private static String cacheFileName(String displayName) {
        String name = new File(displayName).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            return UUID.randomUUID().toString();
        }
        return name;
    }

    /**
     * Runs as the picker callback with the chosen URIs in selection order; an empty list, such as
     * after a cancelled pick, or a collected activity makes it do nothing.
     */
    private void handleMediaSelectionResult(List<Uri> uriList, int takeFlags) {
        FragmentActivity activity = activityRef.get();
        if (activity != null && !uriList.isEmpty()) {
            boolean hasOversizedAttachments = false;
            int imageCount = 0;
            int videoCount = 0;
            // Selection position, used as the MediaFile id; MediaFile equality is by id, so each
            // added file keeps its own slot in the set.
            int fileIndex = 0;
            Boolean usedReplyTo = Boolean.FALSE;
            // A HashSet doesn't keep insertion order; the id carries the position instead.
            Set<MediaFile> mediaFiles = new HashSet<>();

            for (Uri selectedFileUri : uriList) {
                try {
                    // Requests read access that outlives this callback. A URI without persistable
                    // grants throws here, and the file is skipped through the catch below without
                    // advancing fileIndex.
                    LanvodexApplication.getContext().getContentResolver()
                            .takePersistableUriPermission(selectedFileUri, takeFlags);
                    String mimeType = activity.getContentResolver().getType(selectedFileUri);
                    // Random fallback name, kept only when the provider query returns no cursor.
                    String displayName = UUID.randomUUID().toString();
                    long size = 0;
                    int width = 0;
                    int height = 0;
                    int duration = 0;
                    String path = null;
                    // Queries the provider row with all columns; duration, width and height stay 0
                    // when the provider doesn't expose them.
                    Cursor returnCursor = activity.getContentResolver().query(selectedFileUri, null, null, null, null);
                    if (returnCursor != null) {
                        try {
                        returnCursor.moveToFirst();
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                        int durationIndex = returnCursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
                        int widthIndex = returnCursor.getColumnIndex(MediaStore.Video.Media.WIDTH);
                        int heightIndex = returnCursor.getColumnIndex(MediaStore.Video.Media.HEIGHT);

                        if (durationIndex != -1) {
                            duration = returnCursor.getInt(durationIndex);
                        }

                        if (heightIndex != -1) {
                            height = returnCursor.getInt(heightIndex);
                        }

                        if (widthIndex != -1) {
                            width = returnCursor.getInt(widthIndex);
                        }

                        // Only videos take a filesystem path from the DATA column; a null path
                        // later triggers a copy into the cache.
                        if (mimeType != null && mimeType.startsWith("video/")) {
                            int dataIndex = returnCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
                            if (dataIndex != -1) {
                                path = returnCursor.getString(dataIndex);
                            }
                        }
                        displayName = returnCursor.getString(nameIndex);
                        size = returnCursor.getLong(sizeIndex);
                        } finally {
                            // Closed in finally so a read failure above still releases the cursor.
                            returnCursor.close();
                        }
                        if (mimeType != null) {
                            if (mimeType.startsWith("video/")) {
                                // 30 * 1024 * 1024 = 31,457,280 bytes, so a 40 MB video trips
                                // this. The check runs for every video, so each later oversized
                                // one shows the warning again.
                                if (size > 30 * 1024 * 1024) {
                                    showSizeDialog();
                                    hasOversizedAttachments = true;
                                }
                            }
                        }
                    }

                    /*
                     * Once an oversized file was found, no further files are added
                     */
                    if (!hasOversizedAttachments) {
                        // The oversized video itself is left out too, since the flag is set before
                        // this point. Files earlier in the selection stay in the set and are still
                        // sent. Types other than image/ and video/ are dropped but still advance
                        // fileIndex.
                        if (mimeType != null) {
                            if (mimeType.startsWith("image/")) {
                                mediaFiles.add(new MediaFile(fileIndex, selectedFileUri, MediaFile.TYPE_IMAGE, size));
                                imageCount++;
                            } else if (mimeType.startsWith("video/")) {
                                // If the video is a contentUri copy it to private cache storage for Lanvodex.
                                if (path == null) {
                                    // Copies the content into the app cache under the reduced
                                    // display name so the video message gets a real file path.
                                    File destinationFile =
                                            new File(LanvodexApplication.getContext().getCacheDir(), cacheFileName(displayName));
                                    Utils.copyFileFromUri(LanvodexApplication.getContext(), selectedFileUri, destinationFile);
                                    path = destinationFile.getAbsolutePath();
                                }
                                // The trailing 0 is dateAdded; this constructor derives the parent
                                // folder name from path.
                                MediaFile videoFile = new MediaFile(fileIndex, path, selectedFileUri,
                                        MediaFile.TYPE_VIDEO, size, 0);
                                videoFile.setDuration(duration);
                                videoFile.setWidth(width);
                                videoFile.setHeight(height);
                                mediaFiles.add(videoFile);
                                videoCount++;
                            }
                        }
                    }
                    // Reached for oversized and dropped files as well, so ids match selection
                    // position.
                    fileIndex++;

                } catch (Exception e) {
                    // A failure on one URI is reported, and the loop goes on with the next.
                    ErrorReporter.report(e);
                }
            }

            // When nothing was added, both counts are also 0, so no analytics fire either.
            if (!mediaFiles.isEmpty()) {
                // The reply bundle is read once and applies to the whole batch; cancelReplyToUI
                // runs whether or not a bundle was present.
                if (activity instanceof ImagePickerReplyToBundleRetrieverInterface) {
                    ImagePickerReplyToBundleRetrieverInterface imagePickerReplyToBundleRetrieverInterface =
                            ((ImagePickerReplyToBundleRetrieverInterface)activity);

                    Bundle replyToBundle = imagePickerReplyToBundleRetrieverInterface.getReplyToBundle();
                    if (replyToBundle != null) {
                        usedReplyTo = Boolean.TRUE;
                        BasicMessagingDefaultImpl.getInstance()
                                .sendBulkMediaMessagesWithReplyToBundle(mediaFiles, threadId, replyToBundle);
                    } else {
                        BasicMessagingDefaultImpl.getInstance()
                                .sendBulkMediaMessages(mediaFiles, threadId);
                    }
                    imagePickerReplyToBundleRetrieverInterface.cancelReplyToUI();
                } else {
                    BasicMessagingDefaultImpl.getInstance()
                            .sendBulkMediaMessages(mediaFiles, threadId);
                }
            }

            // Counts and the flag are copied into effectively final locals for the lambda;
            // analytics run as a background job, and their failures are only reported.
            if (imageCount > 0) {
                int finalImageCount = imageCount;
                Boolean finalUsedReplyTo = usedReplyTo;
                LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
                    try {
                        reportSentMessage("photo", finalImageCount, finalUsedReplyTo);
                    } catch (Exception e) {
                        ErrorReporter.report(e);
                    }
                });
            }

            // Videos are reported as a separate event from photos, so a mixed selection fires two
            // events.
            if (videoCount > 0) {
                int finalVideoCount = videoCount;
                Boolean finalUsedReplyTo = usedReplyTo;
                LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
                    try {
                        reportSentMessage("video", finalVideoCount, finalUsedReplyTo);
                    } catch (Exception e) {
                        ErrorReporter.report(e);
                    }
                });
            }
        }
    }

    /**
     * Must run before create. AndroidX only accepts registerForActivityResult before the activity
     * is started, and a null or finishing activity leaves the launcher unset.
     */
    public void registerObserver(@Nullable FragmentActivity activity) {
        activityRef = new WeakReference<FragmentActivity>(activity);
        if (activity != null && !activity.isFinishing()) {
            pickMultipleMedia =
                    activity.registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(getMaxMediaLimit()),
                            uris -> handleMediaSelectionResult(uris, Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
    }

    /**
     * Replaces the weak activity reference and the thread, so the next picker result goes to this
     * thread. When isTiramasuOrGreater is false, the picker opens only if both read and write
     * storage are granted; otherwise permissions are requested and this call ends without opening
     * it.
     */
    public void create(@NonNull final String from, @NonNull final String threadId, @Nullable FragmentActivity activity) {
        activityRef = new WeakReference<FragmentActivity>(activity);
        this.threadId = threadId;
        prop = new JSONObject();
        try {
            prop.putOpt("from", from);
        } catch (JSONException ignored) {
        }

        if (BuildConfigUtil.Companion.isTiramasuOrGreater()) {
            launchPhotoPicker(activity);
        } else if (PermUtils.isWriteExternalStorageAvailable(activity) && PermUtils.isReadExternalStorageAvailable(activity)) {
            launchPhotoPicker(activity);
        } else {
            PermUtils.requestForReadNWrite(activity);
        }
    }

    /**
     * Asks for images and videos together, with the count capped by the contract from
     * registerObserver. Without a live activity, it reports an error and shows a generic toast
     * instead.
     */
    private void launchPhotoPicker(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            pickMultipleMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType((ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE))
                    .build());
        } else {
            ErrorReporter.report(new Exception("ImagePicker: Unable to launch photo picker."));
            Toast.makeText(LanvodexApplication.getContext(), R.string.unexpected_error_desc, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The dialog is built only while a live activity exists; with none, a toast is posted on the
     * UI thread instead.
     */
    private void showSizeDialog() {
        if (sizeDialog == null && activityRef != null) {
            FragmentActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                this.sizeDialog = new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.video_size_warning_title).toUpperCase())
                        .setMessage(activity.getString(R.string.video_size_warning_desc))
                        .setPositiveButton(activity.getString(R.string.ok), (dialog, which) -> dialog.dismiss())
                        .create();
            }
        }
        if (this.sizeDialog != null) {
            this.sizeDialog.show();
        } else {
            /*
             * No usable Activity for a dialog, fall back to a toast
             */
            LanvodexApplication.getInstance().runOnUiThread(() -> {
                Toast.makeText(LanvodexApplication.getContext(), R.string.video_size_warning_desc, Toast.LENGTH_SHORT)
                        .show();
            });
        }
    }

    /**
     * Builds the analytics bundle for one media type. attach_count is sent as a string, e.g. 3
     * becomes "3", and participant_count is added only when the thread's conversation is found.
     * Any exception is swallowed, so reporting never fails the caller.
     */
    private void reportSentMessage(String mediaType, int numOfAttachments, boolean usedReplyTo) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("from", prop.optString("from"));
            bundle.putString("media_type", mediaType);
            bundle.putString("attach_src", "photo_library");
            bundle.putString("attach_count", numOfAttachments+"");
            BasicMessagingDefaultImpl.addPrivateChatProp(bundle, threadId);
            Conversation conversation =
                    ConversationController.getInstance().getConversationWithThreadId(threadId);
            if (conversation != null) {
                bundle.putInt("participant_count", conversation.getParticipantsCount());
            }
            ReplyUiUtil.addReplyToPropToFireBaseEvent(usedReplyTo, bundle);
            BasicMessagingDefaultImpl.reportSentMessage("/message_sent", bundle);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Fixed source label; protected so a subclass can return its own.
     */
    @NonNull
    protected String getMixpanelFromProp() {
        return "image_picker";
    }

    /**
     * Handles only request code 11 with RESULT_OK. It copies the returned intent, keeping its data
     * and extras, and redirects it to PicturePreview with a fresh message id, the current thread
     * and a "chatScreen" origin. Any failure shows a toast with the exception message and is
     * reported.
     */
    public void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            try {
                FragmentActivity activity = activityRef.get();
                Intent i = new Intent(data);
                i.setClass(activity, PicturePreview.class);
                i.putExtra("message_id", Utils.generateMessagingId());
                i.putExtra("thread_id", threadId);
                i.putExtra("fired_from", "chatScreen");
                if (activity != null && !activity.isFinishing()) {
                    activity.startActivity(i);
                } else {
                    ErrorReporter.report(new Exception("Activity is null"));
                    Toast.makeText(LanvodexApplication.getContext(), R.string.unexpected_error_desc, Toast.LENGTH_SHORT)
                            .show();
                }
            } catch (Exception e) {
                Toast.makeText(LanvodexApplication.getContext(), "Failed to load/send image. " + e.getMessage(), Toast.LENGTH_SHORT).show();
                ErrorReporter.report(e);
            }
        }
    }
}
