/*
 * Builds outgoing chat messages as JSON and queues them with SessionManager: text, mentions,
 * images, GIFs, videos, file shares, audio, device-consistency and group key messages, plus
 * recall, star, revox, like, share-link and chat-summary requests. Most send paths first store the
 * plain message locally through MessageController.putMessage and then queue a
 * SessionManagerRequest with persistentRequest. For private hotline or private group threads, a
 * cloned copy is stripped of user data and given an encrypted payload under "ratchet" or
 * "group_ratchet" before it is sent. Image and video sends run as Runnable tasks on the
 * high-priority background executor, built as a template chain that loads data, measures it,
 * stores the message and posts it. Video downloads are tracked per message id in a shared map, so
 * one worker per message writes a partial file and renames it into the video cache directory.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.os.EnvironmentCompat;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.dropbox.chooser.android.DbxChooser;
import com.norvibex.lanvodex.Analytics.LanvodexMetrics;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailCursor;
import com.norvibex.lanvodex.ConversationDetailList.EmojiHandlerCustom;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ConversationList.StartThreadManager;
import com.norvibex.lanvodex.DB.Batcher;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.ImageControl.GalleryImageSaver;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.ImageControl.MediaFile;
import com.norvibex.lanvodex.ImageControl.Size;
import com.norvibex.lanvodex.LocationController.LocationController;
import com.norvibex.lanvodex.MessageControl.DropboxInterface;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessageControl.MessageMention;
import com.norvibex.lanvodex.MessageControl.PostMessageDropbox;
import com.norvibex.lanvodex.MessageControl.RecallOperationState;
import com.norvibex.lanvodex.MessageControl.RecallOperationStateManager;
import com.norvibex.lanvodex.Network.ConnectivityListener;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.RequestUtils;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.JSONUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.replyTo.ReplyUiUtil;
import com.norvibex.lanvodex.LanvodexSignal.AudioRecorderEncryptionKeys;
import com.norvibex.lanvodex.LanvodexSignal.MediaEncryptionKeys;
import com.norvibex.lanvodex.LanvodexSignal.PrivateChatDigestCheckingInputStream;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexSignalUtils;
import com.norvibex.lanvodex.billing.Base64;
import com.norvibex.lanvodex.bulksummarize.BulkChatSummaryDelegate;
import com.norvibex.lanvodex.bulksummarize.BulkChatSummaryUtilities;
import com.norvibex.lanvodex.bulksummarize.SummaryOption;
import com.squareup.okhttp.Response;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves all seven messaging interfaces, so text, media, file-share, audio, video and
 * summary callers share the same endIntent, outgoing directory and download map.
 */
public final class BasicMessagingDefaultImpl
        implements DefaultMessageUtilities, TextMessageUtilities, PictureMessageUtilies, FileShareUtilities,
        AudioMessagingUtilities, VideoMessagingUtilities, BulkChatSummaryUtilities{
    private static final RVLog logger = new RVLog("BasicMessagingDefaultImpl");

    /**
     * Of these media type names, MSGTYPE_PIC is the one written as "media_type" by
     * reportSentPictureMessage in this class.
     */
    public static final String MSGTYPE_TEXT = "text";
    public static final String MSGTYPE_PIC = "photo";
    public static final String MSGTYPE_AUDIO = "audio";
    public static final String MSGTYPE_FILE = "file";
    public static final String MSGTYPE_VIDEO = "video";
    public static final String ATTACH_SRC_CAM = "photo_camera";
    public static final String ATTACH_SRC_LIB = "photo_library";
    public static final String ATTACH_SRC_DBX = "file_dbox";
    public static final String ATTACH_SRC_GIPHY = "file_giphy";
    /**
     * FROM_TOUCH and FROM_CHATSCREEN carry the same string, so a "from" property set from either
     * reads the same in analytics.
     */
    public static final String FROM_TOUCH = "chatScreen";
    public static final String FROM_HEADSET = "headset";
    public static final String FROM_PHYSICAL_BUTTON = "physical_button";
    public static final String FROM_NOTIF_DRAWER = "notification drawer";
    public static final String FROM_TAPTALK = "tap_to_talk";
    public static final String FROM_CHATSCREEN = "chatScreen";
    public static final String FROM_NOTIF_REPLY_SCREEN = "notif_reply_screen";
    public static final String FROM_WIDGET = "widget";
    public static final String FROM_TIMELINE = "timeline";
    public static final String FROM_SHARE = "intents";
    public static final String FROM_MSG_DETAILS = "message_details";
    public static final String FROM_ANDROID_WEAR_NOTIF_ACTION = "android_wear_notif_action";
    public static final String FROM_DIRECT_REPLY = "direct_reply";
    public static final String SENT_EVENT_SOURCE_GALLERY_MULTIPLE = "Gallery_Multiple";
    
    /**
     * Used as the retry limit of every recall request built in recallMessage.
     */
    final static int RECALL_MAX_RETRIES = 10;
    // region Singleton
    private static BasicMessagingDefaultImpl singleton = null;

    /**
     * Lazily creates the shared instance under the class lock, so concurrent first calls get one
     * object; after destroy() the next call builds a new one and reruns the constructor.
     */
    public static synchronized BasicMessagingDefaultImpl getInstance() {
        if(null == singleton) {
            singleton = new BasicMessagingDefaultImpl();
        }
        return singleton;
    }

    // endregion Singleton

    // region Private Members
    private final WeakHashMap<String, Pair<Future<?>, VideoDelegate>> videoDownloadMap = new WeakHashMap<>();

    /**
     * Cached at construction, so these fields keep pointing at the controller instances that
     * existed when this object was built.
     */
    private final MessageController mMessageCtrlinstance = MessageController.getInstance();
    private final LocationController mLocationCtrlinstance = LocationController.getInstance();
    private final Context context;
    /**
     * Broadcast by sendEndIntent after a send completes; it stays set until setEndIntent replaces
     * it, so every later send broadcasts it again.
     */
    private Intent endIntent;
    /**
     * Suggested ids for forwarded or starred copies are built as id + this suffix + current
     * millis, e.g. "abc" at 123456 ms gives "abc.rvx.123456".
     */
    public static final String FORWARDED_MESSAGE_SUFFIX = ".rvx.";

    private static final String OUTGOING_MSGS_DIR_NAME = "outgoing_messages";
    private static final String VIDEO_CACHE_DIR_NAME = "video_msgs_cache";

    /**
     * Volatile and resolved lazily by getVideoFileCacheDir, which may swap it from external
     * storage to the internal cache directory.
     */
    private volatile File videoFileCacheDir;
    private volatile File outgoingMessageFilesDir;
    // endregion Private Members

    // region Contructor
    @Inject
    BasicMessagingDefaultImpl() {
        // The outgoing directory lives under internal app files and is created once here; mkdir
        // makes only this last level and its result is not checked.
        context = LanvodexApplication.getContext();
        final File privateFileDir = context.getFilesDir();
        outgoingMessageFilesDir = new File(privateFileDir, OUTGOING_MSGS_DIR_NAME);
        if(!outgoingMessageFilesDir.exists()) {
            outgoingMessageFilesDir.mkdir();
        }
    }
    // endregion Contructor

    @Override
    public File getOutgoingMessageFilesDir() {
        return outgoingMessageFilesDir;
    }

    /**
     * Only clears the static reference; tasks already queued keep their own outer instance, while
     * code that calls getInstance() afterwards gets a fresh object.
     */
    public void destroy() {
    	singleton = null;
    }

    // region send media messages with reply to
    private void sendPicture(MediaFile data, String threadId, Bundle repliedToMessageBundle) {
        try {
            prepareAndSendImageMessage(data, threadId, repliedToMessageBundle);
        } catch (Exception e) {
        }
    }

    /**
     * Same per-item isolation as sendPicture, for video entries of a bulk send.
     */
    private void sendVideo(MediaFile file, String threadId, Bundle repliedToMessageBundle) {
        try {
            prepareAndSendVideoMessage(file, threadId, repliedToMessageBundle);
        } catch (Exception e) {
        }
    }

    @Override
    public void sendBulkMediaMessagesWithReplyToBundle(Set<MediaFile> dataObjs, String threadId, Bundle repliedToMessageBundle){
        // A null set sends nothing; items whose type is neither image nor video fall through the
        // switch and are skipped.
        if(dataObjs!=null) {
            for (MediaFile messageType : dataObjs) {
                switch (messageType.getType()) {
                    case MediaFile.TYPE_IMAGE: // photo
                        sendPicture(messageType, threadId, repliedToMessageBundle);
                        break;
                    case MediaFile.TYPE_VIDEO: // video
                        sendVideo(messageType, threadId, repliedToMessageBundle);
                        break;
                }
            }
        }
    }
    // endregion send media messages with reply to

    // region Picture Messages
    @Override
    public void sendBulkMediaMessages(Set<MediaFile> dataObjs, String threadId) {
        // Same dispatch as the reply-to variant, passing a null reply bundle so no reply data is
        // attached.
        if(dataObjs!=null) {
            for (MediaFile messageType : dataObjs) {
                switch (messageType.getType()) {
                    case MediaFile.TYPE_IMAGE: // photo
                        sendPicture(messageType, threadId, null);
                        break;
                    case MediaFile.TYPE_VIDEO: // video
                        sendVideo(messageType, threadId, null);
                        break;
                }
            }
        }
    }
    /**
     * Each image gets a fresh messaging id and is tagged with the gallery-multiple source for
     * metrics.
     */
    private void prepareAndSendImageMessage(MediaFile file, String threadId, Bundle repliedToMessageBundle) {
        final String SOURCE = SENT_EVENT_SOURCE_GALLERY_MULTIPLE;
        executeMessageSendTask(new BitmapFileSendTask(threadId, Utils.generateMessagingId(), repliedToMessageBundle, file, SOURCE));
    }

    /**
     * Called by the thumbnail tasks after their thumbnail upload is queued; imageString and
     * mediaEncryptionKeys are null on the plain path and carry the encrypted thumbnail bytes and
     * keys on the private path.
     */
    private void sendVideo(String imageString, MediaEncryptionKeys mediaEncryptionKeys, String messageId,
                              String threadId, MediaFile file, Bundle repliedToMessageBundle)  {
        try {
            sendHotlineStartThread(threadId);
            JSONObject msg = createSkeletonMessageJsonObject(threadId);
            msg.put("message_id", messageId);
            msg.put("content_type", MessageHeader.CONTENT_TYPES.VIDEO.toString());

            msg.put("body", LanvodexApplication.getContext().getString(R.string.video_text_body));
            JSONObject content_json = new JSONObject();
            content_json.put("video_duration_ms", file.getDuration());
            content_json.put("video_length_bytes", file.getSize());
            content_json.put("width", file.getWidth());
            content_json.put("height", file.getHeight());

            // The cached copy is named by messageId so later lookups by id find it without a
            // download.
            File videoFileCacheDir = getVideoFileCacheDir();
            // Keep a local copy of the video in the video cache dir so it can be reopened quickly.
            File copiedFile = file.getFile();
            File destinationFile = new File(videoFileCacheDir, messageId);
            FileUtils.copyFile(copiedFile, destinationFile);
            // "location" points at the local cached file so the stored message can play it right
            // away.
            content_json.put("location",Uri.fromFile(destinationFile).toString());

            msg.put("content_json", content_json);
            mLocationCtrlinstance.addLocationToJSON(msg);

            // Add message Reply to
            if(repliedToMessageBundle != null){
                com.norvibex.lanvodex.Utils.replyTo.Utils.INSTANCE.addRepliesToJsonObject(msg, repliedToMessageBundle);
            }
            // The local message keeps the file uri in "location"; only the copy built below has it
            // removed before sending.
            MessageController.getInstance().putMessage(msg, false, SessionManager.SOURCE_FROM_LOCAL, true);



            // Both the message and its nested content_json are cloned before "location" is
            // removed, so the object still held by msg keeps its location.
            JSONObject msgCopy = JSONUtils.cloneJSONObject(msg);
            JSONObject contentJson = JSONUtils.cloneJSONObject(msgCopy.getJSONObject("content_json"));
            contentJson.remove("location");
            msgCopy.put("content_json", contentJson);

            SessionManagerRequest smReq;

            if(Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId)){
                // Geo is read from msg, which has not been stripped, so the location can go into
                // the encrypted payload.
                JSONObject geo = msg.optJSONObject("geo");

                // Captured before removeUserSensitiveDataForVideoMsg runs on msgCopy, so the size
                // and duration fields survive inside the encrypted content.
                JSONObject largeThumbnailJSON = msgCopy.getJSONObject("content_json");

                // Encrypt the video file and move the sensitive content into the encrypted payload
                Pair<File, byte[]> encryptedPair = LanvodexSignalUtils.getEncryptedFile(copiedFile, mediaEncryptionKeys);
                File encryptedFile = encryptedPair.first;
                byte[] bytes = encryptedPair.second;
                String encodedEncryptedbytes = Base64.encode(bytes);

                LanvodexSignalUtils.removeUserSensitiveDataForVideoMsg(msgCopy);
                addEncryptedContentToVideoMsgJSON(msgCopy, threadId, encodedEncryptedbytes, imageString,geo, mediaEncryptionKeys, largeThumbnailJSON);
                smReq = createOutgoingVideoMessageRequest(msgCopy,getFilePathForMediaUpload(encryptedFile));
            }else {
                // Copy the video to the outgoing messages dir
                File outgoingMessageFile = new File(getOutgoingMessageFilesDir(), messageId);
                FileUtils.copyFile(copiedFile, outgoingMessageFile);
                smReq = createOutgoingVideoMessageRequest(msgCopy,getFilePathForMediaUpload(outgoingMessageFile));
            }

            // Post outgoing msg
            SessionManager.getInstance().persistentRequest(smReq);
            LanvodexMetrics.reportMessageSent(MessageHeader.CONTENT_TYPES.VIDEO.toString(), SENT_EVENT_SOURCE_GALLERY_MULTIPLE);

        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    /**
     * Starts from the standard post_message request, then sets the content type to VIDEO and the
     * file the upload streams from.
     */
    @NonNull
    private static SessionManagerRequest createOutgoingVideoMessageRequest(@NonNull JSONObject msgCopy, @NonNull String filePath) {
        SessionManagerRequest smReq = createRequestObjectForOutgoingMessage(msgCopy);
        smReq.setContentType(MessageHeader.CONTENT_TYPES.VIDEO);
        smReq.setStreamingFilePath(filePath);
        return smReq;
    }

    /**
     * The message id gets an ".mp4" suffix, e.g. id "abc" becomes "abc.mp4", which later also
     * names the cached file and the thumbnail id "abc.mp4.thm"; private threads get fresh
     * encryption keys here.
     */
    @Override
    public void prepareAndSendVideoMessage(MediaFile file, String threadId, Bundle repliedToMessageBundle) {
        final String SOURCE = "";
        String messageId = Utils.generateMessagingId() + ".mp4";
        if(file != null) {
            try {
                if(Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId)) {
                    MediaEncryptionKeys keys = LanvodexSignalUtils.generateMediaEncryptionKeys();
                    // The private task constructor takes no reply bundle, so reply data is
                    // attached only on the plain path.
                    executeMessageSendTask(new PrivateChatVideoThumbnailFileSendTask(threadId, messageId, file, SOURCE,keys));
                } else {
                    executeMessageSendTask(new VideoThumbnailFileSendTask(threadId, messageId, file, repliedToMessageBundle,SOURCE));
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        } else{
            ErrorReporter.report(new Exception("Video file is null"));
        }
    }

    /**
     * Template for one image send: run calls getData, then sendImageData calls getSize and
     * sendImage, and sendImage ends in the subclass postMessageToServer; DataSource is the input
     * handed over and Data the loaded form.
     */
    @WorkerThread
    private abstract class ImageDataSendTask<DataSource, Data> implements Runnable {
        protected String threadId;
        protected String messageId;
        protected DataSource dataSource;
        protected String debugEventName;
        protected Bundle repliedToMessageBundle;


        public ImageDataSendTask(String threadId, String messageId, Bundle repliedToMessage, DataSource data, String fromSource) {
            this.threadId = threadId;
            // The id is passed through generateImageMessageId here and again inside sendImage;
            // VideoThumbnailFileSendTask resets this field to the raw id afterwards.
            this.messageId = Utils.generateImageMessageId(messageId);
            this.dataSource = data;
            this.debugEventName = fromSource;
            this.repliedToMessageBundle = repliedToMessage;
        }

        /**
         * A failure while loading the data is reported and the message is never created; the inner
         * catch reports a failure of the reporting itself.
         */
        @Override
        public void run() {
            Data d = null;
            try {
                d = getData();
                sendImageData(d);
            } catch (Exception e) {
                try {
                    ErrorReporter.report(e);
                } catch (Exception ex) {
                    ErrorReporter.report(ex);
                }
            }
        }

        /**
         * If measuring fails, nothing is stored or sent; the exception is reported and swallowed.
         */
        private void sendImageData(Data data) {
            try {
                Size size = getSize(data);
                sendImage(data, size.getWidth(), size.getHeight(), getImageFormat(), threadId,messageId, repliedToMessageBundle, debugEventName);
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }

        @WorkerThread
        protected abstract Data getData() throws IOException, InterruptedException, ExecutionException;

        @WorkerThread
        protected abstract Size getSize(Data data) throws IOException;

        protected abstract String getImageFormat();

        /**
         * Order matters: start thread, build and store the message locally, then post it to the
         * server and only then emit metrics and the end intent; the skeleton's own message_id is
         * overwritten by the derived id.
         */
        protected void sendImage(Data data, int width, int height, String format, String threadId, String messageId, Bundle repliedToMessageBundle, String from) throws FileNotFoundException, JSONException {
            messageId = Utils.generateImageMessageId(messageId);
            sendHotlineStartThread(threadId);
            JSONObject msg = createSkeletonMessageJsonObject(threadId);
            msg.put("message_id", messageId);
            msg.put("content_type", MessageHeader.CONTENT_TYPES.IMAGE.toString());
            msg.put("sub_content_type", MessageHeader.CONTENT_TYPES.IMAGE.toString());
            mLocationCtrlinstance.addLocationToJSON(msg);

            JSONObject phJson = new JSONObject();
            JSONObject dimensions = new JSONObject();
            dimensions.put("w", width);
            dimensions.put("h", height);
            phJson.put("dimensions", dimensions);
            phJson.put("fmt", format);
            msg.put("content_json", phJson);
            // Add message Reply to
            if(repliedToMessageBundle != null){
                com.norvibex.lanvodex.Utils.replyTo.Utils.INSTANCE.addRepliesToJsonObject(msg, repliedToMessageBundle);
            }
            mMessageCtrlinstance.putMessage(msg, false, SessionManager.SOURCE_FROM_LOCAL, true);

            postMessageToServer(data, msg);
            LanvodexMetrics.reportMessageSent(MessageHeader.CONTENT_TYPES.IMAGE.toString(), from);
            sendEndIntent();
        }

        /**
         * Subclasses decide how the loaded data is uploaded and which JSON goes out with it.
         */
        protected abstract void postMessageToServer(Data data, JSONObject json) throws FileNotFoundException;
    }

    /**
     * Image tasks whose loaded data is a file; the upload path differs for plain and private
     * threads.
     */
    @WorkerThread
    private abstract class ImageFileSendTask<DataSource> extends ImageDataSendTask<DataSource, File> {

        public ImageFileSendTask(String threadId, String messageId, Bundle repliedToMessageBundle, DataSource file, String fromSource) {
            super(threadId, messageId, repliedToMessageBundle, file, fromSource);
        }

        @Override
        protected void postMessageToServer(File file, JSONObject json) throws FileNotFoundException {
            // Plain threads upload a copy in the outgoing directory; private threads encrypt the
            // file with freshly generated keys and send a stripped clone carrying the encrypted
            // content.
            File copiedFile = file;
            if(!Utils.isPrivateHotLine(threadId)&&!Utils.isPrivateGroupChat(threadId)) {
                copiedFile = copyToDataDir(file);
            } else{
                JSONObject outgoingRequest = JSONUtils.cloneJSONObject(json);
                MediaEncryptionKeys keys = LanvodexSignalUtils.generateMediaEncryptionKeys();
                Pair<File, byte[]> encryptedPair = LanvodexSignalUtils.getEncryptedFile(file, keys);
                copiedFile = encryptedPair.first;
                byte[] bytes = encryptedPair.second;
                String encodedEncryptedbytes = Base64.encode(bytes);
                // Geo and content_json are read from the clone before removeUserSensitiveData
                // runs, so both can move into the encrypted payload.
                JSONObject geo = outgoingRequest.optJSONObject("geo");
                JSONObject contentJSON = outgoingRequest.optJSONObject("content_json");
                LanvodexSignalUtils.removeUserSensitiveData(outgoingRequest);
                addEncryptedContentToImageMsgJSON(outgoingRequest, threadId, encodedEncryptedbytes, geo, contentJSON, keys);
                // From here the request is built from the encrypted clone, while the local store
                // already holds the plain json.
                json = outgoingRequest;
            }
            // Post outgoing msg
            SessionManagerRequest smReq = createRequestObjectForOutgoingMessage(json);
            smReq.setStreamingFilePath(getFilePathForMediaUpload(copiedFile));
            smReq.setContentType(MessageHeader.CONTENT_TYPES.IMAGE);
            SessionManager.getInstance().persistentRequest(smReq);
        }

        /**
         * SneakyThrows lets the IOException from FileUtils.copyFile escape unchecked; a file of
         * the same name in the outgoing directory is overwritten.
         */
        @SneakyThrows
        @NonNull
        protected File copyToDataDir(@NonNull File file) throws FileNotFoundException {
            File privateFileDir = getOutgoingMessageFilesDir();
            File copiedFile = new File(privateFileDir, getCopyFileName());
            FileUtils.copyFile(file, copiedFile);
            return copiedFile;
        }

        /**
         * Copies are named by the task's message id field; the video thumbnail task returns its
         * thumbnail id instead.
         */
        protected String getCopyFileName() {
            return messageId;
        }
    }

    /**
     * Loads a picture through ImageCache and reports it with bounds read from the decoded file
     * header.
     */
    @WorkerThread
    private class BitmapFileSendTask extends ImageFileSendTask<MediaFile> {

        public BitmapFileSendTask(String threadId, String messageId, Bundle repliedToMessageBundle, MediaFile file, String fromSource) {
            super(threadId, messageId, repliedToMessageBundle, file, fromSource);
        }

        @Override
        protected File getData() throws IOException, InterruptedException, ExecutionException {
            File file;
            String cacheKey;

            // The uri string is preferred as cache key; the file path is used only when the media
            // file has no uri.
            if (dataSource.getUri() != null) {
                cacheKey = dataSource.getUri().toString();
            } else {
                cacheKey = dataSource.getPath();
            }

            // Fall back to the file path if loading by uri fails.
            try {
                file = ImageCache.getInstance().getImageFile(messageId, cacheKey);
            } catch(Exception e) {
                file = ImageCache.getInstance().getImageFile(messageId, dataSource.getPath());
            }

            return file;
        }

        /**
         * inJustDecodeBounds reads only the header, so no bitmap is allocated; if decoding fails
         * BitmapFactory leaves the width and height at -1.
         */
        @Override
        protected Size getSize(File file) {
            String filePath = getFilePathForMediaUpload(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            return new Size(options.outWidth, options.outHeight);
        }

        @Override
        protected String getImageFormat() {
            // Every bitmap task reports "jpg" as the format, whatever the source file is.
            return "jpg";
        }
    }

    /**
     * Shares the file upload path of ImageFileSendTask and only fixes the reported format to
     * "gif".
     */
    @WorkerThread
    private abstract class GifSendTask extends ImageFileSendTask<MediaFile>{

        public GifSendTask(String threadId, String messageId, MediaFile file, Bundle repliedToMessage, String fromSource) {
            super(threadId, messageId, repliedToMessage, file, fromSource);
        }

        @Override
        protected String getImageFormat() {
            return "gif";
        }
    }

    @WorkerThread
    private class GifFileSendTask extends GifSendTask{

        public GifFileSendTask(String threadId, String messageId, MediaFile file, Bundle repliedToMessage, String fromSource) {
            super(threadId, messageId, file, repliedToMessage, fromSource);
        }

        @Override
        protected File getData() throws InterruptedException, ExecutionException {
            // The GIF is fetched by its web address, the key under which the chooser already
            // loaded it.
            return ImageCache.getInstance().getAnimatedImageFile(dataSource.getPath(), dataSource.getPath());
        }

        /**
         * Dimensions come from the caller, as set on the MediaFile by sendGiphyFileShareMessage,
         * not from the file.
         */
        @Override
        protected Size getSize(File file) {
            return new Size(dataSource.getWidth(), dataSource.getHeight());
        }
    }

    @WorkerThread
    private class GifUriSendTask extends GifSendTask{

        /**
         * Carries no reply bundle; the GIF is cached under the task's message id with the uri
         * string as source.
         */
        public GifUriSendTask(String threadId, String messageId, MediaFile file, String fromSource) {
            super(threadId, messageId, file, null, fromSource);
        }

        @Override
        protected File getData() throws InterruptedException, ExecutionException {
            return ImageCache.getInstance().getAnimatedImageFile(messageId, dataSource.getUri().toString());
        }

        /**
         * The whole file is read into memory and only the GIF header is parsed to get width and
         * height.
         */
        @Override
        protected Size getSize(File file) throws IOException {
            byte[] data = FileUtils.readFileToByteArray(file);
            GifHeaderParser parser = new GifHeaderParser();
            parser.setData(data);
            GifHeader header = parser.parseHeader();
            return new Size(header.getWidth(), header.getHeight());
        }
    }
    /**
     * Uploads the thumbnail image of a video and then triggers the video message itself; it reuses
     * the bitmap size and format but replaces message storage and upload.
     */
    @WorkerThread
    private class VideoThumbnailFileSendTask extends BitmapFileSendTask{
        protected final String thumbnailMessageId;

        public VideoThumbnailFileSendTask(String threadId, String messageId, MediaFile file, Bundle repliedToMessageBundle, String fromSource) {
            super(threadId, messageId, repliedToMessageBundle, file, fromSource);
            // Undoes the id transformation done by the super constructor, so messageId stays the
            // raw ".mp4" id used for the video message.
            this.messageId = messageId;

            // The thumbnail id is the video id with ".thm" added unless already present, e.g.
            // "abc.mp4" gives "abc.mp4.thm".
            thumbnailMessageId = Utils.appendIfMissing(messageId, ".thm");
        }

        @Override
        protected File getData() throws IOException, InterruptedException, ExecutionException {

            String cacheKey;

            if (dataSource.getUri() != null) {
                cacheKey = dataSource.getUri().toString();
            } else {
                cacheKey = dataSource.getPath();
            }

            // The thumbnail is cached under the thumbnail id, using the same uri-or-path key
            // choice as the bitmap task.
            return ImageCache.getInstance().fetchVideoThumbnail(thumbnailMessageId, cacheKey);

        }

        /**
         * Skips the local message, metrics and end intent of the base sendImage; the width, height
         * and format passed in are not used and only a minimal header goes out.
         */
        @Override
        protected void sendImage(File file, int width, int height, String format, String threadId, String messageId, Bundle repliedToMessageBundle, String debugEventName) throws FileNotFoundException {
            JSONObject msg = createMsgHeader(thumbnailMessageId,threadId);
            postMessageToServer(file, msg);
        }

        @SneakyThrows
        protected JSONObject createMsgHeader(String messageId, String threadId){
            JSONObject msg = new JSONObject();
            msg.put("message_id", messageId);
            msg.put("thread_id",threadId);
            msg.put("content_type", MessageHeader.CONTENT_TYPES.IMAGE.toString());
            return msg;
        }

        /**
         * The thumbnail request to "2/cs/upload_body" is queued before sendVideo queues the video
         * message, so the thumbnail upload precedes the video post in the persistent queue.
         */
        @Override
        protected void postMessageToServer(File file, JSONObject json) throws FileNotFoundException {
            File privateFileDir = copyToDataDir(file);
            // Post the image Thumbnail
            SessionManagerRequest smReqThumbNail = createRequestObject(json, "2/cs/upload_body", 5);
            smReqThumbNail.setThreadId(threadId);
            smReqThumbNail.setMessageId(thumbnailMessageId);
            smReqThumbNail.setStreamingFilePath(getFilePathForMediaUpload(privateFileDir));
            smReqThumbNail.setContentType(MessageHeader.CONTENT_TYPES.IMAGE);
            SessionManager.getInstance().persistentRequest(smReqThumbNail);

            // Runs on the current singleton with null keys, which selects the plain branch inside
            // sendVideo's upload step.
            getInstance().sendVideo(null,null, messageId, threadId,dataSource, repliedToMessageBundle);

        }

        @Override
        protected String getCopyFileName() {
            return thumbnailMessageId;
        }
    }

    /**
     * Private-thread variant: the thumbnail is encrypted with the keys chosen in
     * prepareAndSendVideoMessage and the same keys are passed on for the video.
     */
    @WorkerThread
    private class PrivateChatVideoThumbnailFileSendTask extends VideoThumbnailFileSendTask{
        private final MediaEncryptionKeys encryptionKeys;

        public PrivateChatVideoThumbnailFileSendTask(String threadId, String messageId, MediaFile file, String fromSource, MediaEncryptionKeys encryptionKeys) {
            super(threadId, messageId, file, null, fromSource);
            this.encryptionKeys = encryptionKeys;
        }

        @Override
        protected void postMessageToServer(File file, JSONObject json) throws FileNotFoundException {
            // The encrypted thumbnail is streamed directly from the encrypted file, without a copy
            // into the outgoing directory.
            Pair<File, byte[]> encryptedPair = LanvodexSignalUtils.getEncryptedFile(file, encryptionKeys);
            File encryptedFile = encryptedPair.first;
            byte[] bytes = encryptedPair.second;
            String encodedEncryptedbytes = Base64.encode(bytes);

            // Post the image Thumbnail
            SessionManagerRequest smReqThumbNail = createRequestObject(json, "2/cs/upload_body", 5);
            smReqThumbNail.setThreadId(threadId);
            smReqThumbNail.setMessageId(thumbnailMessageId);
            smReqThumbNail.setStreamingFilePath(encryptedFile.getAbsolutePath());
            smReqThumbNail.setContentType(MessageHeader.CONTENT_TYPES.IMAGE);
            SessionManager.getInstance().persistentRequest(smReqThumbNail);

            // The Base64 of the encrypted thumbnail bytes becomes sendVideo's imageString, and no
            // reply bundle is passed.
            getInstance().sendVideo(encodedEncryptedbytes,encryptionKeys, messageId, threadId,dataSource, null);
        }
    }


    // endregion Picture Messages

    // region General Methods
    @Override
    @WorkerThread
    public boolean addFileToGallery(final String fileAbsolutePath, String imageFileName) {
        File f = new File(fileAbsolutePath);
        return GalleryImageSaver.saveImageToGallery(context, f, imageFileName);
    }

    /**
     * All image and video send tasks go through this high-priority background executor.
     */
    private void executeMessageSendTask(Runnable sender) {
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(sender);
    }

    /**
     * Nothing is broadcast while no end intent has been set.
     */
    public void sendEndIntent() {
        if(null != endIntent) {
            context.sendBroadcast(endIntent);
        }
    }

    public void setEndIntent(Intent intent) {
        endIntent = intent;
    }

    /**
     * Copies only the listed keys, each read with a fixed type; nothing is tracked when the bundle
     * is null, and every exception is dropped so analytics never breaks a send.
     */
    public static void reportSentMessage(String source, Bundle bundle) {
        try {
            JSONObject properties = new JSONObject();
            if(null != bundle) {
                if(bundle.containsKey("from"))
                    properties.putOpt("from", bundle.getString("from"));

                if(bundle.containsKey("media_type"))
                    properties.putOpt("media_type", bundle.getString("media_type"));

                if(bundle.containsKey("attach_src"))
                    properties.putOpt("attach_src", bundle.getString("attach_src"));

                if(bundle.containsKey("file_type"))
                    properties.putOpt("file_type", bundle.getString("file_type"));

                if(bundle.containsKey("attach_count"))
                    properties.putOpt("attach_count", bundle.getString("attach_count"));

                if(bundle.containsKey("participant_count"))
                    properties.putOpt("participant_count", bundle.getInt("participant_count"));

                if(bundle.containsKey("audio_duration"))
                    properties.putOpt("audio_duration", bundle.getInt("audio_duration"));

                if(bundle.containsKey("private"))
                    properties.putOpt("private", bundle.getBoolean("private"));

                if(bundle.containsKey("private_group_chat"))
                    properties.putOpt("private_group_chat", bundle.getBoolean("private_group_chat"));

                if(bundle.containsKey("reply"))
                    properties.putOpt("reply", bundle.getBoolean("reply"));

                LanvodexApplication.getInstance().trackMixPanelEvent(source, Utils.addUserTypeToFirebaseEvents(properties));
            }
        } catch(Exception ex) {
        }
    }

    /**
     * participant_count is added only when the conversation is known locally, and the event is
     * tracked as "/message_sent".
     */
    public static void reportSentPictureMessage(String from, String attachSrc, String threadId, boolean hasRepliesTo) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        bundle.putString("attach_src", attachSrc);
        bundle.putString("media_type", MSGTYPE_PIC);
        addPrivateChatProp(bundle, threadId);

        Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
        if(conv != null) {
            bundle.putInt("participant_count", conv.getParticipantsCount());
        }
        ReplyUiUtil.INSTANCE.addReplyToPropToFireBaseEvent(hasRepliesTo, bundle);
        reportSentMessage("/message_sent", bundle);
    }

    /**
     * Hotline is checked first, so a thread matching both tests gets only "private".
     */
    public static void addPrivateChatProp(@NonNull Bundle properties, @NonNull String threadId){
        if(Utils.isPrivateHotLine(threadId)) {
            properties.putBoolean("private", true);
        } else if( Utils.isPrivateGroupChat(threadId)){
            properties.putBoolean("private_group_chat", true);
        }
    }

    @SneakyThrows
    public static void addPrivateChatProp(@NonNull JSONObject properties, @NonNull String threadId){
        if(Utils.isPrivateHotLine(threadId)) {
            properties.put("private", true);
        } else if( Utils.isPrivateGroupChat(threadId)){
            properties.put("private_group_chat", true);
        }
    }
    // endregion General Methods

    // region File Share Utilities
    /**
     *
     * @param fileData
     * @return result JSON to be passed to sendFileShareMessage()
     */
    public JSONObject createFileShareContent(DbxChooser.Result fileData) {
        JSONObject result = new JSONObject();

        try {
            JSONObject file = new JSONObject();

            if(fileData.getThumbnails() != null) {
                Map<String, Uri> thumbnailList = fileData.getThumbnails();
                Set<String> thumbnailImageSizes = thumbnailList.keySet();

                JSONObject ResizedUrls = new JSONObject();
                for (String key : thumbnailImageSizes) {
                    ResizedUrls.put(key, thumbnailList.get(key));
                }
                file.putOpt("file_thumbnail_uri_list", ResizedUrls);
            }

            String fileName = fileData.getName();
            int extensionIndex = fileName.lastIndexOf(".");
            String fileExtension = extensionIndex >= 0 ? fileName.substring(extensionIndex, fileName.length()) : "";

            file.putOpt("file_link_uri", fileData.getLink() + "");
            file.putOpt("file_name", fileName + "");
            file.putOpt("file_size", fileData.getSize() + "");
            file.putOpt("file_icon_uri", fileData.getIcon() + "");
            file.putOpt("file_extension", fileExtension);
            file.putOpt("provider", "dropbox");

            result.putOpt("text", fileData.getLink() + "");
            result.put("file", file);

        } catch(JSONException ex) {
        }

        return result;
    }

    /**
     * Location is read once and used for both the stored header and the payload that may be
     * encrypted; the reply is attached before storing, so local and sent copies both carry it.
     */
    @SneakyThrows
    @Override
    public void sendFileShareMessageWithReplyToBundle(JSONObject fileMetaData, String threadId, Bundle replyToBundle) {
        JSONObject geoObject = mLocationCtrlinstance.getLocationJSON();
        String textBody = fileMetaData.getString("text");
        JSONObject messageHeaderJsonForFileShare =
                createSkeletonMessageJsonObjectForFileShare(fileMetaData, threadId, geoObject, textBody);
        if(replyToBundle != null){
            com.norvibex.lanvodex.Utils.replyTo.Utils.INSTANCE.addRepliesToJsonObject(messageHeaderJsonForFileShare, replyToBundle);
        }
        mMessageCtrlinstance.putMessage(messageHeaderJsonForFileShare, false, SessionManager.SOURCE_FROM_LOCAL, true);
        sendFileShareMessage(fileMetaData, threadId, messageHeaderJsonForFileShare, geoObject, textBody);
        sendEndIntent();
    }

    /**
     *
     * @param fileMetaData fileMetaData is the result of createFileShareContent. It's already has
     *                     "file" key-value pair.
     * @param threadId
     */
    @SneakyThrows
    @Override
    public void sendFileShareMessage(JSONObject fileMetaData, String threadId) {
        JSONObject geoObject = mLocationCtrlinstance.getLocationJSON();
        String textBody = fileMetaData.getString("text");
        JSONObject messageHeaderJsonForFileShare =
                createSkeletonMessageJsonObjectForFileShare(fileMetaData, threadId, geoObject, textBody);
        mMessageCtrlinstance.putMessage(messageHeaderJsonForFileShare, false, SessionManager.SOURCE_FROM_LOCAL, true);
        sendFileShareMessage(fileMetaData, threadId, messageHeaderJsonForFileShare, geoObject, textBody);
        sendEndIntent();
    }

    /**
     * creates messageHeaderJson for File Share message
     * @param fileMetaData
     * @param threadId
     * @param geoObject
     * @param textBody
     * @return
     */
    @SneakyThrows
    private JSONObject createSkeletonMessageJsonObjectForFileShare(JSONObject fileMetaData, String threadId, JSONObject geoObject, String textBody) {
        JSONObject msg = createSkeletonMessageJsonObject(threadId);
        msg.put("content_type", MessageHeader.CONTENT_TYPES.TEXT.toString());
        msg.put("sub_content_type", MessageHeader.CONTENT_TYPES.FILE_SHARE.toString());
        msg.put("body", textBody);
        msg.put("content_json", fileMetaData.getJSONObject("file"));
        addLocationJSONToMessage(msg,geoObject);
        return msg;
    }

    /**
     * Sends the file share request as a text message type, encrypted for private chats.
     * @param fileMetaData
     * @param threadId
     * @param messageHeaderJsonForFileShare
     * @param geoObject
     * @param textBody
     */
    private void sendFileShareMessage(JSONObject fileMetaData, String threadId, JSONObject messageHeaderJsonForFileShare, JSONObject geoObject, String textBody) {
        SessionManagerRequest smReq;
        sendHotlineStartThread(threadId);
        if(Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId)) {
            JSONObject mCopy = JSONUtils.cloneJSONObject(messageHeaderJsonForFileShare);
            JSONObject sensitiveInformation = LanvodexSignalUtils.createFileShareSkeletonEncryptedJSON(textBody, mCopy.optJSONObject("content_json"),geoObject);
            encryptSensitiveDataAndAddToJSON(mCopy, threadId, sensitiveInformation);

            LanvodexSignalUtils.removeUserSensitiveData(mCopy);
            smReq = createRequestObjectForOutgoingMessage(mCopy);
        } else{
            smReq = createRequestObjectForOutgoingMessage(messageHeaderJsonForFileShare);
        }
        smReq.setContentType(MessageHeader.CONTENT_TYPES.TEXT);
        SessionManager.getInstance().persistentRequest(smReq);
    }
    // endregion File Share Utilities

    // region Audio Message
    @Override
    public SessionManagerRequest sendAudioMessage(JSONObject msg, String endPoint, String reportString) throws Exception {
        SessionManagerRequest smReq;
        String threadId = msg.optString("thread_id");
        sendHotlineStartThread(threadId);
        boolean isPrivateHotline = Utils.isPrivateHotLine(threadId);
        boolean isGroupChat = Utils.isPrivateGroupChat(threadId);
        if(isPrivateHotline || isGroupChat) {
            JSONObject messageHeaderJsonForATEmpty = JSONUtils.cloneJSONObject(msg);
            LanvodexEncryptionCode encryptionCode = LanvodexEncryptionCode.getInstance();
            Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);
            conversation.getReceivingParticipantList();
            // Encryption keys are read from the message JSON itself and wrapped into the body that
            // the ratchet encrypts.
            AudioRecorderEncryptionKeys keysJSON = LanvodexSignalUtils.retrieveKeysFromJSON(messageHeaderJsonForATEmpty);
            JSONObject encryptedInformation = LanvodexSignalUtils.createBodyForAudioMessage(keysJSON);

            // Without an encrypted body the user sees a failure toast and the exception stops the
            // send before anything is queued.
            if(null == encryptedInformation) {
                Toast.makeText(LanvodexApplication.getContext(), R.string.encryption_text_send_failure, Toast.LENGTH_SHORT).show();
                throw new Exception("Unable to create ratchet json body");
            }
            String signalDeviceId = encryptionCode.getLanvodexSignalProtocolStore().getSignalDeviceId();
            if(isPrivateHotline) {
                JSONObject ratchetJSON = encryptionCode.getRatchetJSON(threadId, encryptedInformation);
                messageHeaderJsonForATEmpty.putOpt("ratchet", ratchetJSON);
            } else {
                JSONObject ratchetJSON = encryptionCode.getGroupRatchetJSON(threadId, encryptedInformation);
                messageHeaderJsonForATEmpty.putOpt("group_ratchet", ratchetJSON);
            }

            messageHeaderJsonForATEmpty.putOpt("signal_device_id", signalDeviceId);
            // Sensitive data and headers are removed only after the ratchet is built, since the
            // body above was made from the full clone.
            LanvodexSignalUtils.removeUserSensitiveData(messageHeaderJsonForATEmpty);
            LanvodexSignalUtils.removeHeaders(messageHeaderJsonForATEmpty);
            smReq = createRequestObject(messageHeaderJsonForATEmpty, endPoint, 10);
        }else {
            smReq = createRequestObject(msg, endPoint, 10);
        }
        smReq.setContentType(MessageHeader.CONTENT_TYPES.AUDIO);
        SessionManager.getInstance().persistentRequest(smReq);
        LanvodexMetrics.reportMessageSent(MessageHeader.CONTENT_TYPES.AUDIO.toString(), reportString);
        return smReq;
    }
    // endregion Audio Message

    // region Giphy Message
    @Override
    public void sendGiphyFileShareMessageWithReplyToBundle(String filePath, int width, int height, String threadId, Bundle repliedToMessageBundle, String fromSource) {
        MediaFile file = new MediaFile(filePath, MediaFile.TYPE_IMAGE);
        file.setWidth(width);
        file.setHeight(height);
        executeMessageSendTask(new GifFileSendTask(threadId, Utils.generateMessagingId(), file, repliedToMessageBundle, fromSource));
    }

    @Override
    public void sendGiphyFileShareMessage(String filePath, int width, int height, String threadId, String fromSource) {
        MediaFile file = new MediaFile(filePath, MediaFile.TYPE_IMAGE);
        file.setWidth(width);
        file.setHeight(height);
        executeMessageSendTask(new GifFileSendTask(threadId, Utils.generateMessagingId(), file, null, fromSource));
    }

    /**
     * Uri GIFs carry no size, so GifUriSendTask parses it from the GIF header.
     */
    public void sendGiphyFileShareMessage(Uri uri, String threadId, String fromSource) {
        MediaFile file = new MediaFile(uri, MediaFile.TYPE_IMAGE);
        executeMessageSendTask(new GifUriSendTask(threadId, Utils.generateMessagingId(), file, fromSource));
    }

    // endregion Giphy Message

    // region Picture Message With Reply to Message Bundle
    @Override
    public void sendPictureMessageWithReplyToBundle(Uri uri, String threadId, String msgId, Bundle repliedToMessageBundle, String source) {
        MediaFile file = new MediaFile(uri, MediaFile.TYPE_IMAGE);
        executeMessageSendTask(new BitmapFileSendTask(threadId, msgId, repliedToMessageBundle, file, source));
    }
    // endregion Picture Message With Reply to Message Bundle

    // region Picture Message Without reply to Message Bundle
    @Override
    public void sendPictureMessage(Uri uri, String threadId, String msgId, String source) {
        MediaFile file = new MediaFile(uri, MediaFile.TYPE_IMAGE);
        executeMessageSendTask(new BitmapFileSendTask(threadId, msgId, null, file, source));
    }
    // endregion Picture Message without reply to Message Bundle

    // region DefaultMessage Interface Method

    public void sendDCMMessage(String message, String threadId, String signalDeviceId, String from, String reportString) {
        JSONObject msg = createSkeletonDCMMsgJsonObject(message, signalDeviceId, threadId);
        sendTextMessage(msg, "", threadId, from, 0, reportString);
    }

    public void sendGroupSenderKeyMessage(JSONObject encryptedKeyJSON, String threadId, String signalDeviceId, String from, String reportString, RVNetClientDelegate delegate) {
        // This message is neither stored locally nor passed through the private-thread encryption
        // path; its "ratchet" is supplied by the caller.
        JSONObject msg = createSkeletonGroupSenderKeyMsgJsonObject(encryptedKeyJSON, signalDeviceId, threadId);
        // Not stored locally and sent with sessionRequest() rather than persistentRequest, with up
        // to 10 retries and a retry-after of 2000.
        SessionManagerRequest request = createRequestObjectForOutgoingMessage(msg);
        request.setContentType(MessageHeader.CONTENT_TYPES.TEXT);
        request.setDelegate(delegate);
        request.setRetryLimit(10);
        request.setRetryAfter(2000);
        SessionManager.getInstance().sessionRequest(request);
        // Analytics record it as a text send with zero mentions, no emoji and no reply.
        JSONObject mp = createTextMsgMPPropsJSON(from, threadId, 0, false, false);

        LanvodexApplication.getInstance().trackMixPanelEvent("/message_sent", Utils.addUserTypeToFirebaseEvents(mp));
        LanvodexMetrics.reportMessageSent(MessageHeader.CONTENT_TYPES.GSK.toString(), reportString);
    }

    /**
     * Public entry for a plain text message with no mentions and no reply.
     */
    @Override
    public void sendTextMessage(String message, String threadId, String from, String reportString) {
        JSONObject msg = createSkeletonTextMsgJsonObject(threadId);
        sendTextMessage(msg, message, threadId, from, 0, reportString);
    }

    /**
     * The caller's per-device key map is placed under "ratchet" unchanged and the message is
     * flagged encrypted.
     */
    @SneakyThrows
    private static JSONObject createSkeletonGroupSenderKeyMsgJsonObject(JSONObject mappedDevicesJSON, String signalDeviceId, String threadId) {
        JSONObject msg = createSkeletonMessageJsonObject(threadId);

        msg.put("ratchet", mappedDevicesJSON);
        msg.put("content_type", MessageHeader.CONTENT_TYPES.GSK.toString());
        // Add information about the sender's signal device
        msg.putOpt("signal_device_id",signalDeviceId);
        msg.putOpt("encrypted", true);
        return msg;
    }
    /**
     * If reading the generation number throws, the default generation number is sent instead.
     */
    @SneakyThrows
    private static JSONObject createSkeletonDCMMsgJsonObject(String message, String signalDeviceId, String threadId) {
        JSONObject msg = createSkeletonMessageJsonObject(threadId);
        msg.put("content_type", MessageHeader.CONTENT_TYPES.DCM.toString());
        msg.put("device_consistency_message",message);
        msg.put("content_type", MessageHeader.CONTENT_TYPES.DCM.toString());
        // Add information about the sender's signal device
        msg.putOpt("signal_device_id", signalDeviceId);
        try {
            int generationNumber = LanvodexSignalUtils.getGenerationNumber();
            msg.putOpt("lanvodex_signal_generation_number", generationNumber);
        } catch (Exception e) {
            msg.putOpt("lanvodex_signal_generation_number", LanvodexSignalUtils.defaultLanvodexSignalGenerationNumber);
        }
        return msg;
    }

    @SneakyThrows
    private static JSONObject createSkeletonTextMsgJsonObject(String threadId) {
        JSONObject msg = createSkeletonMessageJsonObject(threadId);
        msg.put("content_type", MessageHeader.CONTENT_TYPES.TEXT.toString());
        return msg;
    }

    /**
     * Emoji detection runs on a span wrapper without span checking; the result only feeds the
     * "is_emoji_present" analytics property.
     */
    private static boolean isEmojiPresent(String text) {
        SpannableStringBuilder span = new SpannableStringBuilder(text);
        return EmojiHandlerCustom.isEmojiPresent(span, false/* Not Checking for Span Check*/);
    }

    /**
     * The actual method that constructs the SessionManager request object and initiates it.
     * @param msg JSONObject containing all the predefined elements that the msg needs.
     * @param message
     * @param threadId
     * @param from
     * @param mentionCount
     */
    @SneakyThrows
    private void sendTextMessage(JSONObject msg, String message, String threadId, String from, int mentionCount, String reportString) {
        SessionManagerRequest smReq;
        sendHotlineStartThread(threadId);
        JSONObject geo = null;
        try {
            geo = LocationController.getInstance().getLocationJSON();
        } catch (Exception ignored) {
            // the location is optional
        }

    /* Add json fields that are common to all message types: */
        msg.put("body", message);
        addLocationJSONToMessage(msg, geo);

    /* Add a content_stub in the json that gets persisted to local DB */
        mMessageCtrlinstance.putMessage(msg, false,
                SessionManager.SOURCE_FROM_LOCAL,
                true);
        // Private threads send a stripped clone with an encrypted body, and msg is reassigned so
        // the reply check below reads the copy that was sent.
        if(Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId)){
            //check for session before encrypting the request
            if(LanvodexEncryptionCode.getInstance().isThreadIdKeyRequestPending(threadId)) {
                throw new Exception("Session setup pending. Please try again!");
            }
            JSONObject mCopy = JSONUtils.cloneJSONObject(msg);
            LanvodexSignalUtils.removeUserSensitiveData(mCopy);
            addEncryptedContentToTextMsgJSON(mCopy, threadId, message);
            smReq = createRequestObjectForOutgoingMessage(mCopy);
            msg = mCopy;
        }else{
            smReq = createRequestObjectForOutgoingMessage(msg);
        }

        smReq.setContentType(MessageHeader.CONTENT_TYPES.TEXT);
        SessionManager.getInstance().persistentRequest(smReq);
        boolean hasRepliesTo = com.norvibex.lanvodex.Utils.replyTo.Utils.INSTANCE.hasRepliesTo(msg);
        JSONObject mp = createTextMsgMPPropsJSON(from, threadId, mentionCount, isEmojiPresent(message), hasRepliesTo);
        LanvodexApplication.getInstance().trackMixPanelEvent("/message_sent", Utils.addUserTypeToFirebaseEvents(mp));
        LanvodexMetrics.reportMessageSent(MessageHeader.CONTENT_TYPES.TEXT.toString(), reportString);
        sendEndIntent();
    }

    /**
     * Location is fetched again here rather than reused from the geo read earlier in
     * sendTextMessage.
     */
    @SneakyThrows
    private void addEncryptedContentToTextMsgJSON(JSONObject mCopy, String threadId, String message) {
        JSONObject content = new JSONObject().put("body", message);
        LocationController.getInstance().addLocationToJSON(content);

        encryptSensitiveDataAndAddToJSON(mCopy, threadId, content);

    }

    /**
     * imageString is the Base64 of the encrypted file bytes; content_json rides inside the
     * encrypted content.
     */
    @SneakyThrows
    private void addEncryptedContentToImageMsgJSON(JSONObject mCopy, String threadId, String imageString, JSONObject geo, JSONObject contentJSON,MediaEncryptionKeys keys) {
        JSONObject content = LanvodexSignalUtils.createImageEncryptedJSON(imageString, geo, keys);
        content.putOpt("content_json",contentJSON);
        encryptSensitiveDataAndAddToJSON(mCopy, threadId, content);
    }



    /**
     * Builds the encrypted video payload from the encrypted video bytes, the thumbnail string, geo
     * and keys, then adds content_json.
     */
    private void addEncryptedContentToVideoMsgJSON(JSONObject mCopy, String threadId, String encryptedByte, String imageString, JSONObject geo, MediaEncryptionKeys keys, JSONObject contentJSON) throws JSONException {
        JSONObject content = LanvodexSignalUtils.createVideoThumbnailSkeletonEncryptedJSON(encryptedByte, imageString,geo, keys);
        content.putOpt("content_json",contentJSON);
        encryptSensitiveDataAndAddToJSON(mCopy, threadId, content);
    }

    /**
     * Hotline threads get "ratchet", private groups get "group_ratchet"; any other thread gets
     * neither, yet "signal_device_id" and "encrypted" are still set.
     */
    @SneakyThrows
    private void encryptSensitiveDataAndAddToJSON(JSONObject mCopy, String threadId, JSONObject content) {
        JSONObject ratchetJSON = new JSONObject();
        if(Utils.isPrivateHotLine(threadId)) {
            ratchetJSON = LanvodexEncryptionCode.getInstance().getRatchetJSON(threadId,content);
            mCopy.putOpt("ratchet",ratchetJSON);
        } else if(Utils.isPrivateGroupChat(threadId)) {
            ratchetJSON = LanvodexEncryptionCode.getInstance().getGroupRatchetJSON(threadId,content);
            mCopy.putOpt("group_ratchet",ratchetJSON);
        }
        String signalDeviceId = LanvodexEncryptionCode.getInstance().getLanvodexSignalProtocolStore().getSignalDeviceId();
        mCopy.putOpt("signal_device_id",signalDeviceId);
        mCopy.putOpt("encrypted",true);
    }

    /**
     * putOpt ignores a null value, so a missing location leaves no "geo" key at all.
     */
    public static void addLocationJSONToMessage(@NonNull JSONObject msg, @Nullable JSONObject geoJSONObject) throws JSONException {
        msg.putOpt("geo", geoJSONObject);
    }

    /**
     * JSON errors are dropped and whatever was filled is returned; participant_count appears only
     * for known conversations.
     */
    private static JSONObject createTextMsgMPPropsJSON(String from, String threadId, int mentionCount, boolean isEmoji, boolean hasRepliesTo) {
        JSONObject mp = new JSONObject();
        try {
            mp.put("from", from);
            mp.put("media_type", "text");
            mp.put("is_emoji_present", isEmoji);
            addPrivateChatProp(mp, threadId);
            Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
            if(conv != null) {
                mp.put("participant_count", conv.getParticipantsCount());
            }
            mp.put("mentions", mentionCount);
            ReplyUiUtil.INSTANCE.addReplyToPropToFireBaseEvent(hasRepliesTo, mp);
        } catch (JSONException e) {
        }
        return mp;
    }

    /**
     * Sends a text message with mentions, replying to the message in the given bundle.
     */
    @Override
    public void sendMentionsTextMessageWithReplyToMessage(Bundle replyToMessage,
                                      String message, String threadId, List<MessageMention> messageMentions, String from, String reportString) {
        JSONObject msg = createSkeletonTextMsgJsonObject(threadId);

        if(null != replyToMessage) {
            com.norvibex.lanvodex.Utils.replyTo.Utils.INSTANCE.addRepliesToJsonObject(msg, replyToMessage);
        }
        sendMentionsTextMessageBase(msg, message, threadId, messageMentions, from, reportString);
    }

    @Override
    public void sendMentionsTextMessage(String message, String threadId, List<MessageMention> messageMentions, String from, String reportString) {
        JSONObject msg = createSkeletonTextMsgJsonObject(threadId);
        sendMentionsTextMessageBase(msg, message, threadId, messageMentions, from, reportString);
    }

    /**
     * A null or empty list gives a count of 0 and no "mentions" key; otherwise the key holds the
     * serialized list and the count goes to analytics.
     */
    private void sendMentionsTextMessageBase(JSONObject msg, String body, String threadId, List<MessageMention> messageMentions, String from, String reportString) {
        int mentionCount = 0;
        if(!CollectionUtils.isEmpty(messageMentions)) {
            mentionCount = messageMentions.size();
        }
        if(mentionCount > 0) {
            /* the mentionedUsers JSON for a user will be in the form of:
                mentionedUsers: [{id:blah, offset:1, length:2},...
             */
            addMentionsToMessageJson(messageMentions, msg);
        }
        sendTextMessage(msg, body, threadId, from, mentionCount, reportString);
    }

    /**
     * Only non-private hotline threads need a start-thread call before their first message.
     */
    private void sendHotlineStartThread(String threadId) {
        if(Utils.isHotline(threadId) && !Utils.isPrivateHotLine(threadId)) {
            sendStartThread(threadId);
        }
    }

    /**
     * A missing status counts as not started, so a thread unknown to StartThreadManager gets a
     * start-thread call.
     */
    private boolean isThreadNotStarted(String threadId) {
        StartThreadManager startThreadManager = StartThreadManager.getInstance(context);
        Boolean status = startThreadManager.getStatus(threadId);
        return (null == status || !status);
    }


    /**
     * Sends subject, id and participants of the local conversation, and only while the thread is
     * not yet marked started.
     */
    private void sendStartThread(String threadId) {
        ConversationController conversationController = ConversationController.getInstance();
        Conversation conversation = conversationController.getConversationWithThreadId(threadId);
        /*
        Send Start Thread only if the thread Id is not started.
         */
        if(isThreadNotStarted(threadId)) {
            conversationController.sendHotlineStartThread(conversation.getSubject(), conversation.getThreadId(), conversation.getParticipants());
        }

    }

    /**
     * Every ordinary outgoing message posts to "2/cs/post_message" with priority 5.
     */
    private static SessionManagerRequest createRequestObjectForOutgoingMessage(JSONObject jsonMessage) {
        return createRequestObject(jsonMessage, "2/cs/post_message", 5);
    }

    /**
     * Message and thread ids default to "" when absent; the content type is parsed from
     * "content_type", and many callers override it afterwards with setContentType.
     */
    public static SessionManagerRequest createRequestObject(@NonNull JSONObject jsonMessage, @NonNull String endPoint, int priority) {
        SessionManagerRequest request = new SessionManagerRequest();
        request.setEndpoint(endPoint);
        request.setPriority(priority);
        request.setPostBody(jsonMessage.toString());
        String msgId = jsonMessage.optString("message_id","");
        String threadId = jsonMessage.optString("thread_id","");
        request.setMessageId(msgId);
        request.setThreadId(threadId);
        String contentType = jsonMessage.optString("content_type");
        request.setContentType(MessageHeader.getContentTypeFromString(contentType));
        return request;
    }

    /**
     * To recall a message
     * @param threadId The threadId of the messages to be recalled
     * @param recallMessageIds List of message Ids to be recalled
     */
    @SneakyThrows
    @Override
    public void recallMessage(String threadId, String[] recallMessageIds) {
        JSONObject recallMessageJsonBody = createSkeletonMessageJsonObject(threadId);
        recallMessageJsonBody.put("content_type", MessageHeader.CONTENT_TYPES.RECALL_MESSAGES);
        JSONArray messageToBeRecalledJson = new JSONArray();
        if(recallMessageIds != null) {
            for(String id : recallMessageIds)
                messageToBeRecalledJson.put(id);
        }
        recallMessageJsonBody.put("message_ids", messageToBeRecalledJson);
        // Set the recall state to be in progress
        RecallOperationStateManager recallOpStateMgr = RecallOperationStateManager.getInstance();
        if(recallMessageIds != null) {
            for(String id : recallMessageIds)
                recallOpStateMgr.setRecallOperationState(id, RecallOperationState.IN_PROGRESS);
        }
        SessionManagerRequest request = createRequestObject(recallMessageJsonBody, "3/cs/recall_messages", 5);
        request.setRetryLimit(RECALL_MAX_RETRIES);
        // RecallRequestDelegate gets the body, ids, state manager and controller so it can act on
        // the server reply.
        request.setDelegate(new RecallRequestDelegate(recallMessageJsonBody, recallMessageIds, threadId, recallOpStateMgr, mMessageCtrlinstance));
        SessionManager.getInstance().persistentRequest(request);
    }

    /**
     * Each skeleton gets a fresh messaging id, which many callers overwrite, plus sender id and a
     * client create_time in seconds as a string.
     */
    @SneakyThrows
    private static JSONObject createSkeletonMessageJsonObject(String threadId) {
        JSONObject msg = new JSONObject();
        String userId = SessionManager.getInstance().getUserId();
        String clientTimestamp =  Utils.getNowSecsAsString();
        msg.putOpt("message_id", Utils.generateMessagingId());
        msg.putOpt("thread_id", threadId);
        msg.putOpt("from", userId);
        msg.putOpt("create_time", clientTimestamp);
        return msg;
    }

    /**
     * The list is serialized to a JSON string and parsed back into a JSONArray.
     */
    @SneakyThrows
    private static JSONObject addMentionsToMessageJson(List<MessageMention> mentions, JSONObject msg) {
        msg.putOpt("mentions", new JSONArray(Utils.getJSONStringFromObject(mentions)));
        return msg;
    }
    // endregion DefaultMessage Interface Method

    // region Revox Msgs
    /**
     * Stars a message by revoxing it to the starred chat, creating that chat if needed.
     * @param messageHeader
     * @param delegate
     */
    @Override
    public void starMessage(MessageHeader messageHeader, RVNetClientDelegate delegate) throws Exception {
        String threadId = Utils.getStarredChatThreadId();
        String revoxMessageID = messageHeader.getMessageId();
        String suggestedMessageID = revoxMessageID + FORWARDED_MESSAGE_SUFFIX + System.currentTimeMillis();
        messageHeader.setSuggestedMessageId(suggestedMessageID);
        ConversationController conversationController = ConversationController.getInstance();
        Conversation favoriteChat = conversationController.getConversationWithThreadId(threadId);
        if(favoriteChat == null) {
            String favChatName = Utils.FAVORITES_CHAT_NAME; // hard coded value
            String starredMessageProfileId = SessionManager.getInstance().getUserId();
            //The starred chat will have only the current user.
            conversationController.createConversation(favChatName, starredMessageProfileId,
                    4);

        }
        sendRevoxMessage(messageHeader, threadId, delegate);
    }

    @Override
    public void unStarMessage(String suggestedMessageId, Batcher.DBCompletion completion) {
        removeStarredMessageFromLocalDB(suggestedMessageId, completion);
        String threadId = Utils.getStarredChatThreadId();
        recallMessage(threadId, new String[]{suggestedMessageId});
    }

    /**
     * Deletes only the row matching both ids; with quotes doubled, id "a'b" becomes 'a''b' in the
     * where clause.
     */
    private void removeStarredMessageFromLocalDB(String suggestedMessageId, Batcher.DBCompletion completion) {
        String starredChatThreadId = Utils.getStarredChatThreadId();
        // Escape quotes so the ids cannot break out of the SQL string literals
        String where = String.format(Locale.US, "%s = '%s' AND %s = '%s'",
                "message_id", StringUtils.replace(suggestedMessageId, "'", "''"),
                "thread_id", StringUtils.replace(starredChatThreadId, "'", "''"));
        RVDB.getInstance().deleteFromTable("messages", where, completion);
    }

    /**
     * Forward a message for revox. The forwarded message goes to the specified threadId.
     * @param messageHeader
     * @param threadId
     * @param delegate
     */
	@SneakyThrows
	@Override
    public void sendRevoxMessage(MessageHeader messageHeader, String threadId, RVNetClientDelegate delegate) {
        String revoxMessageID = MessageOperationsUIHelper.getRevoxMessageIDFromMessageHeader(messageHeader);
        String suggestedMessageID = revoxMessageID + FORWARDED_MESSAGE_SUFFIX + System.currentTimeMillis();
        messageHeader.setSuggestedMessageId(suggestedMessageID);
        //Add the recepients for the clipped message
        ConversationDetailCursor detailCursor = MessageController.getInstance().getConversationDetailCursor();
        if(detailCursor != null) {
            detailCursor.addRevoxRecipients(revoxMessageID, threadId, suggestedMessageID);
        }
        //Report the message received to update any UI.
        MessageBroker.postMessage("revox", messageHeader, revoxMessageID, true);
        String contentType = messageHeader.getType().toString();
        //Create the REVOX request by using the suggestedMessageID
        JSONObject revoxRequest = createSkeletonMessageJsonObject(threadId);
        revoxRequest.put("suggested_message_id", suggestedMessageID);
        revoxRequest.put("content_type", contentType);
        // message_id carries the source message's id, replacing the skeleton's fresh id, while the
        // new copy's id travels as suggested_message_id.
        revoxRequest.put("message_id", revoxMessageID);
        String geoString = messageHeader.getGeoString();
        if(!StringUtils.isEmpty(geoString)) {
            JSONObject geoJson = new JSONObject(geoString);
            revoxRequest.put("geo", geoJson);
        }
        SessionManagerRequest request = createRequestObject(revoxRequest, "message/revox/1",
                5);
        request.setDelegate(delegate);
        request.setRetryLimit(5);
        request.setEphemeral(true);
        // The delegate is told of success with code 0 and empty content before the request is
        // queued.
        if(delegate != null) {
            String content = "";
            int responseCode = 0;
            delegate.didSucceedWithStatusCode(request, responseCode, content);
        }
        SessionManager.getInstance().persistentRequest(request);
    }
	
	// Add Like or Dislike 
    @SneakyThrows
    @Override
    public void likeMessage(MessageHeader messageHeader, String[] messageIds){
    	
    	JSONObject msg = new JSONObject();
    	
    	msg.put("message_id", messageHeader.getMessageId());
    	
    	String clientTimestamp = Utils.getNowSecsAsString();
    	msg.put("create_time", clientTimestamp);
    	
    	msg.put("content_type", MessageHeader.CONTENT_TYPES.LIKE_RECEIPT);
    	
    	msg.put("from", SessionManager.getInstance().getUserId());

    	msg.put("like", !messageHeader.isLikedByMe());
    	
    	msg.put("message_ids", new JSONArray(Arrays.asList(messageIds)));
    	
    	msg.put("thread_id", messageHeader.getThreadId());
    	
    	/*  "[timestamp]" value of "likeTimes" json object when that like action originated. So the
        "likeTimes" JSON object looks like:
        "likeTimes" : {
            "[messageID1]" : [timestamp],
            "[messageID2]" : [timestamp],
            "[messageID3]" : [timestamp],
            ...
            "[messageIDN]" : [timestamp]
        }  */
        
        JSONObject likeTimes = new JSONObject();
    	for(String id : messageIds) {
            likeTimes.put(id , Utils.getNowSecsAsString());
            msg.put("like_times", likeTimes);
    	}
        
    	LanvodexApplication.getInstance().trackMixPanelEvent("liked", msg);
    	
    	MessageController.getInstance().putMessage(msg, false, SessionManager.SOURCE_FROM_LOCAL, true);
    	
    	// The request carries a freshly generated message_id in place of the header's id used just
    	// before for the local store.
    	String messageID = Utils.generateMessagingId();
    	msg.put("message_id", messageID);
    	
    	
    	SessionManagerRequest smReq = createRequestObject(msg,  "3/cs/like_messages", 5);
    	smReq.setEphemeral(false); 
    	SessionManager.getInstance().persistentRequest(smReq);
    }
    // endregion Revox Msgs

    @SneakyThrows
    public void fetchShareVoxUrl(String messageId, String caption, RVNetClientDelegate delegate){
        JSONObject params = new JSONObject();
        params.put("message_id", messageId);
        params.put("caption", caption);
        SessionManagerRequest request = new SessionManagerRequest();
        request.setEndpoint("1/cs/share_message");
        request.setPostBody(params.toString());
        request.setDelegate(delegate);
        request.setEphemeral(true);
        request.setRetryLimit(1);
        SessionManager.getInstance().sessionRequest(request);
    }


    /**
     * Stored in the "lanvodex_prefs" file; apply writes asynchronously.
     */
    public void saveLastUnSentRowIdNotified(int id)  {
        SharedPreferences settings = context.getSharedPreferences("lanvodex_prefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("last_notified_message_id", id);
        editor.apply();
    }

    /**
     * Reads the unsent user-message count from the post-message dropbox.
     */
    public int getTotalUnSentMessages() {
        DropboxInterface dropbox = PostMessageDropbox.getInstance();
        return dropbox.getUnsentCountForUserMessages();
    }



    /**
     * Gets the uri of the local video file, from the video cache dir or from the location in content_json.
     * @return
     */
    @Override
    public Uri getLocalVideoFilePath(MessageHeader messageHeader) {
        String originalMessageId = messageHeader.getOriginalMessageId();

        Uri videoUri = null;
        File videoFileDownloaded = null;

        // Check if the video is already in the cache dir
        File cacheDir = getVideoFileCacheDir();
        if(null != cacheDir){
            File videoFile = new File(cacheDir, originalMessageId);
            if(videoFile != null && videoFile.exists()){
                videoUri = Uri.fromFile(videoFile);
            }
        }

        if(videoUri == null && messageHeader.getContentJson()!=null){
            Uri imagePath = Uri.parse(messageHeader.getContentJson().optString("location"));
            if(new File(imagePath.getPath()).exists()){
                videoUri = imagePath;
            }
        }
        return videoUri;
    }

    @Override
    public boolean doesVideoFileExist(MessageHeader messageHeader) {
        // Checks the cache by original message id, then the same "location" fallback.
        String messageId = messageHeader.getOriginalMessageId();
        File cacheDir = getVideoFileCacheDir();
        // Cache hit by original message id; only a miss checks the stored location.
        boolean exists = cacheDir != null && new File(cacheDir, messageId).exists();
        if(!exists && messageHeader.getContentJson() !=null) {
            Uri imagePath = Uri.parse(messageHeader.getContentJson().optString("location",""));
            if(imagePath != null){
                exists = new File(imagePath.getPath()).exists();
            }
        }
        return exists;
    }

    /**
     * Gets the most likely cache dir and ensures it exists.
     * Cache dir could be External Files Dir. If not available Internal Cache Dir.
     *
     * @return
     */
    private synchronized File getVideoFileCacheDir() {
        if (videoFileCacheDir == null) {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                this.videoFileCacheDir = getVideoCacheSubDir(externalFilesDir);
            }
        }

        if (videoFileCacheDir == null || !isFileAccessible(videoFileCacheDir)) {
            videoFileCacheDir = getVideoCacheSubDir(context.getCacheDir());
        }

        // mkdir creates only the last level; the parent returned by the context already exists.
        if (!videoFileCacheDir.exists()) videoFileCacheDir.mkdir();
        return videoFileCacheDir;
    }

    /**
     * Returns the video cache dir inside the provided file dir
     * @param fileDir
     * @return
     */
    @NonNull
    private static File getVideoCacheSubDir(@NonNull File fileDir) {
        return new File(fileDir, VIDEO_CACHE_DIR_NAME);
    }

    /**
     * Gets if the file is accessible or not. File is accessible if the media is mounted.
     *
     * @param videoFileDir
     * @return
     */
    private boolean isFileAccessible(@NonNull File videoFileDir) {
        String externalStorageState = EnvironmentCompat.getStorageState(videoFileDir);
        return StringUtils.equals(externalStorageState, "mounted");
    }

    /**
     * Nothing is registered without a delegate; an existing entry for the id is replaced.
     */
    private void addVideoDownloadDelegate(String messageId, VideoDelegate delegate, Future<?> worker) {
        if (delegate != null) {
            synchronized (videoDownloadMap) {
                videoDownloadMap.put(messageId, new Pair<Future<?>, VideoDelegate>(worker, delegate));
            }
        }
    }

    @Override
    public void deleteVideoMessage(String messageId) {
        if (!TextUtils.isEmpty(messageId)) {
            File cacheDir = getVideoFileCacheDir();
            if (cacheDir != null) {
                File videoFile = new File(cacheDir, messageId);
                if (videoFile.exists()) {
                    videoFile.delete();
                }
            }
        }
    }

    /**
     * Also called while cancelDownload holds the same lock, which Java monitors allow because they
     * are reentrant.
     */
    private void removeDownloaderFromVideoMap(String messageId) {
        synchronized (videoDownloadMap) {
            videoDownloadMap.remove(messageId);
        }
    }

    /**
     * Returns null when no download is registered for the id.
     */
    private VideoDelegate getVideoDownloadDelegate(String messageId) {
        Pair<Future<?>, VideoDelegate> pair;
        synchronized (videoDownloadMap) {
            pair = videoDownloadMap.get(messageId);
        }
        if (pair == null) {
            return null;
        }
        return pair.second;
    }

    @Override
    public boolean isVideoFileDownloading(String messageId) {
        synchronized (videoDownloadMap) {
            return videoDownloadMap.containsKey(messageId);
        }
    }

    /**
     * Lets a recreated view receive progress of a running download; ignored when none is running.
     */
    public void attachVideoUIListener(String messageId, GenericDownloadListener downloadListener) {
        VideoDelegate delegate = getVideoDownloadDelegate(messageId);
        if (delegate != null) {
            delegate.setUIListener(downloadListener);
        }
    }

    @Override
    public void downloadVideoMessage(MessageHeader messageHeader, GenericDownloadListener downloadListener) {
        VideoDelegate existingDelegate = getVideoDownloadDelegate(messageHeader.getMessageId());
        if (existingDelegate == null) {
            VideoDelegate delegate = new VideoDelegate(messageHeader, downloadListener);
            ScheduledFuture<?> worker = LanvodexApplication.getInstance()
                    .scheduleOnGeneralBackgroundExecutorHighPriority(delegate, 0L, TimeUnit.MILLISECONDS);
            addVideoDownloadDelegate(messageHeader.getMessageId(), delegate, worker);
            return;
        }
        existingDelegate.setUIListener(downloadListener);
    }

    @Override
    public void cancelDownload(String messageId) {
        synchronized (videoDownloadMap) {
            Pair<Future<?>, VideoDelegate> pair = videoDownloadMap.get(messageId);
            if (pair != null) {
                pair.first.cancel(true);
                removeDownloaderFromVideoMap(messageId);
            }
        }
    }


    /**
     * Downloads one video into a temporary file, decrypting private-thread content on the fly,
     * then renames it to the final cache file; listeners are held weakly so a closed screen is not
     * kept alive.
     */
    private static class VideoDelegate implements Runnable {
        private static final String TEMP_FILE_NAME = "_partial";
        private final MessageHeader messageHeader;

        private boolean cancelledByUser;

        private WeakReference<GenericDownloadListener> downloadListenerRef;
        private String tempVideoFilePath;


        VideoDelegate(MessageHeader messageHeader, GenericDownloadListener downloadListener) {
            this.messageHeader = messageHeader;
            this.downloadListenerRef = new WeakReference<>(downloadListener);
        }

        public void setUIListener(GenericDownloadListener downloadListener) {
            downloadListenerRef = new WeakReference<>(downloadListener);
        }

        public void cancelDownload() {
            cancelledByUser = true;
        }

        /**
         * Example: original id "abc.mp4" gives the temp file "abc.mp4_partial" in the cache
         * directory.
         */
        private File getTempVideoFile() {
            // The temp file gets a suffix so it never collides with a completed download.
            File cacheDir =  BasicMessagingDefaultImpl.getInstance().getVideoFileCacheDir();
            String fileName = messageHeader.getOriginalMessageId();
            return new File(cacheDir, fileName + TEMP_FILE_NAME);
        }

        /**
         * Only a path recorded in run is deleted, so nothing is removed if the download failed
         * before the temp file was chosen.
         */
        private void deletePartialFile() {
            if (!StringUtils.isEmpty(tempVideoFilePath)) {
                File partialFile = new File(tempVideoFilePath);
                boolean success = partialFile.delete();
            }
        }

        /**
         * Without network the entry is removed and the listener gets NO_CONNECTIVITY, with no
         * request made.
         */
        @Override
        public void run() {
            InputStream is = null;
            File tempVideoFile = null;
            File videoFile = null;


            boolean hasInternet = ConnectivityListener.getInstance().hasNetwork();
            if(hasInternet) {
                try {
                    Response response = getResponse();

                    is = response.body().byteStream();
                    tempVideoFile = getTempVideoFile();
                    tempVideoFilePath = tempVideoFile.toString();
                    if(Utils.isPrivateHotLine(messageHeader.getThreadId()) ||
                            Utils.isPrivateGroupChat(messageHeader.getThreadId())) {
                        Cipher inCipher = LanvodexSignalUtils.getDecryptionCipher(messageHeader);
                        if (inCipher != null) {
                            // The digest stream wraps the raw response, so the SHA-256 check
                            // covers the ciphertext, and the cipher stream outside it yields the
                            // plain video.
                            InputStream ds = new PrivateChatDigestCheckingInputStream(is, LanvodexSignalUtils.getSha256MessageDigest(), messageHeader.getSha256Key());
                            is = new CipherInputStream(ds, inCipher);
                        } else throw new Exception("Could not create Cipher object for video message with ID = " + messageHeader.getMessageId());
                    }
                    Utils.copyInputStreamToFile(is, tempVideoFile);

                    videoFile = getDestinationFile(messageHeader);
                    // The final name is the original message id, the name getLocalVideoFilePath
                    // and doesVideoFileExist look for.
                    tempVideoFile.renameTo(videoFile);

                    GenericDownloadListener downloadListener = downloadListenerRef.get();
                    if (downloadListener != null) {
                        downloadListener.onDownloaded(Uri.fromFile(videoFile));
                    }

                } catch (InterruptedIOException e) {
                    // Download was interrupted
                    cleanUp(videoFile);
                } catch (Exception e) {
                    // cleanUp itself calls onFailed with CANCELLED_BY_USER, so here the listener
                    // gets that callback first and then GENERIC_ERROR with the exception message.
                    cleanUp(videoFile);
                    GenericDownloadListener downloadListener = downloadListenerRef.get();
                    if (downloadListener != null) {
                        downloadListener.onFailed(e.getMessage(), GENERIC_ERROR);
                    }
                } finally {
                    // Runs on every outcome, so the map entry is cleared and the stream closed
                    // even after a failure.
                    BasicMessagingDefaultImpl.getInstance().removeDownloaderFromVideoMap(messageHeader.getMessageId());
                    IOUtils.closeQuietly(is);
                }
            }
            else{
                BasicMessagingDefaultImpl.getInstance().removeDownloaderFromVideoMap(messageHeader.getMessageId());
                GenericDownloadListener downloadListener = downloadListenerRef.get();
                if(downloadListener != null) downloadListener.onFailed(" No connectivity ", NO_CONNECTIVITY);
            }
        }

        @WorkerThread
        @SuppressWarnings("TryFinallyCanBeTryWithResources")
        private Response getResponse() throws Exception {
            Response response = null;
            String downloadUrl = resolveVideoDownloadUrl(messageHeader.getContentJson());
            if (!TextUtils.isEmpty(downloadUrl)) {
                try {
                    response = SessionManager.getInstance().getHttpResponse(downloadUrl, messageHeader);
                } catch (IOException e) {
                }

                if (response == null || response.code() != HttpsURLConnection.HTTP_OK) {
                    if (response != null && response.body() != null) {
                        response.body().close();
                    }
                } else {
                    return response;
                }
            }

            SessionManagerRequest req = RequestUtils.createSyncMessageBodyFetchRequest(messageHeader.getMessageId(),
                    MessageHeader.CONTENT_TYPES.VIDEO);
            response = SessionManager.getInstance().getResponse(req);

            if (response != null && response.code() == HttpsURLConnection.HTTP_OK) {
                return response;
            }

            throw new Exception("Video download failed with response code: " + (response != null ? response.code() : -1) +
                            ", message: " + (response != null ? response.message() : "null response"));
        }

        /**
         * The final file name matches the id used by cache lookups and deleteVideoMessage.
         */
        private File getDestinationFile(@NonNull MessageHeader messageHeader) {
            File cacheDir =  BasicMessagingDefaultImpl.getInstance().getVideoFileCacheDir();
            String fileName = messageHeader.getOriginalMessageId();

            return new File(cacheDir, fileName);
        }

        /**
         * Deletion errors are ignored; the finally block always reports CANCELLED_BY_USER to a
         * live listener.
         */
        private void cleanUp(File videoFile) {
            try{
                deletePartialFile();
                if(videoFile != null && videoFile.exists()){
                    boolean success = videoFile.delete();
                }

            }catch (Exception e){
            }
            finally{
                GenericDownloadListener downloadListener = downloadListenerRef.get();
                if(downloadListener != null){
                    downloadListener.onFailed("Cancelled by user", CANCELLED_BY_USER);
                }
            }
        }

        /**
         * Uses a 60 * 1000 ms, i.e. 60 second, handshake timeout and an SSL session cache tied to
         * the app context.
         */
        private HttpsURLConnection configureConnection(String videoDownloadUrl) throws IOException {
            URL url = new URL(videoDownloadUrl);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            SSLSocketFactory factory = SSLCertificateSocketFactory.getDefault(60 * 1000, new SSLSessionCache(LanvodexApplication.getContext()));
            connection.setSSLSocketFactory(factory);

            return connection;
        }
    }

    // region BulkChatSummaryUtilities
    @Override
    @SneakyThrows
    public void getBulkChatSummary(@NonNull String threadId, @NonNull SummaryOption option, @NonNull String summaryStyle, @NonNull WeakReference<BulkChatSummaryDelegate> delegate) {
        if(Utils.isPrivateChat(threadId)){
            throw new Exception("Summarize not supported in private chats, developer error!");
        }
        String userId = SessionManager.getInstance().getUserId();
        Instant endDate = Instant.now(Clock.systemUTC());
        Instant startDate = Instant.now(Clock.systemUTC());

        // An option other than the three cases leaves startDate as a second clock reading, taken
        // just after endDate.
        switch (option) {
            case HOUR:
                startDate = endDate.minus(Duration.ofHours(1));
                break;
            case DAY:
                startDate = endDate.minus(Duration.ofDays(1));
                break;
            case WEEK:
                startDate = endDate.minus(Duration.ofDays(7));
                break;
        }

        String messageId = Utils.generateMessagingId();
        SessionManagerRequest request = new SessionManagerRequest();
        request.setContentType(MessageHeader.CONTENT_TYPES.CHAT_SUMMARY_INIT);
        request.setEndpoint("chat/summarize/1");
        request.addQueryArg("user_id", userId);
        request.addQueryArg("message_id", messageId);
        request.addQueryArg("thread_id", threadId);
        request.addQueryArg("start_date", startDate.toString());
        request.addQueryArg("end_date", endDate.toString());
        request.addQueryArg("summary_style", summaryStyle);

        // The delegate is attached only if its referent is still alive when the request is built.
        if(null != delegate.get()){
            request.setDelegate(delegate.get());
        }
        SessionManager.getInstance().sessionRequest(request);
    }
// endregion BulkChatSummaryUtilities

// region Background Chat Service
    @SneakyThrows
    private static JSONObject createSkeletonChatSummaryJsonObject(String threadId) {
        JSONObject msg = new JSONObject();
        String userId = SessionManager.getInstance().getUserId();
        String clientTimestamp =  Utils.getNowSecsAsString();
        msg.putOpt("message_id", Utils.generateMessagingId());
        msg.putOpt("thread_id", threadId);
        msg.putOpt("from", userId);
        msg.putOpt("create_time", clientTimestamp);
        msg.putOpt("content_type", MessageHeader.CONTENT_TYPES.CHAT_SUMMARY_INIT);
        msg.putOpt("sub_content_type", MessageHeader.CONTENT_TYPES.CHAT_SUMMARY_INIT);
        return msg;
    }
// endregion Background Chat Service

    @Nullable
    static String resolveVideoDownloadUrl(@Nullable JSONObject contentJson) {
        if (contentJson == null) return null;

        String downloadUrl = contentJson.optString("location", null);
        if (!TextUtils.isEmpty(downloadUrl)) {
            if (downloadUrl.startsWith("https://") || downloadUrl.startsWith("http://")) {
                return downloadUrl;
            }
        }
        return null;
    }


    /**
     * Broadcasts "message_send_fail" with thread and message ids so listeners can mark the message
     * as failed.
     */
    public static void reportToSystem(String threadId, String messageId){
        Bundle ret = new Bundle();
        ret.putString("thread_id", threadId);
        ret.putString("message_id", messageId);
        MessageBroker.postMessage("message_send_fail", ret, true);
    }

    /**
     * Gets the file path used for uploading a media file.
     *
     * @param reportedFile
     * @return
     */
    @NonNull
    public static String getFilePathForMediaUpload(@NonNull File reportedFile) {
        return reportedFile.getAbsolutePath();
    }
}
