/*
 * Supplies Glide with an InputStream for one LanvodexImage. loadData tries a local source first
 * (an absolute path, or a file or content URI in filePath) and falls back to the network only when
 * that yields null. The remote path first tries a profile picture path, then fetches by imageId,
 * either as a plain URL or as a session-manager message-body request. If the matching message
 * header belongs to a private hotline or private group chat, the stream is digest-checked and
 * decrypted. The stream and response fields are shared by loadData, cleanup and cancel, so cleanup
 * can release whatever the last load opened.
 */
package com.norvibex.lanvodex.ImageControl;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.MessageUtils;
import com.norvibex.lanvodex.Network.ConnectivityListener;
import com.norvibex.lanvodex.Network.RequestUtils;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexSignal.PrivateChatDigestCheckingInputStream;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexSignalUtils;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Fetcher class for LanvodexImage objects. Used to get data
 * from local files, content URIs or the network.
 */
public class LanvodexImageStreamFetcher implements DataFetcher<InputStream> {

    private static RVLog logger = new RVLog("LanvodexImageStreamFetcher");

    private static final ConnectivityListener connectivityListener = ConnectivityListener.getInstance();
    private LanvodexImage lanvodexImage;
    private InputStream stream;
    /**
     * Holds the most recent remote response; a profile fetch is overwritten by the id-based fetch
     * that follows it, and cancel reads this field from a background thread.
     */
    private Response response;

    /**
     * When true, loadData fails at once without touching disk or network; it is initialised false
     * and not assigned anywhere else in this class.
     */
    private boolean testTimeout = false;

    LanvodexImageStreamFetcher(LanvodexImage lanvodexImage) {
        this.lanvodexImage = lanvodexImage;
    }

    /**
     * Returns null for a missing file, an unrecognised path, a null path or any exception, which
     * makes loadData fall through to loadRemoteStream.
     */
    private InputStream loadLocalStream(){
        try {
            if (isFile(lanvodexImage.getFilePath())) {
                File file = new File(lanvodexImage.getFilePath());
                if (file.exists()) {
                    return new FileInputStream(file);
                }
            } else if (isFileUri(lanvodexImage.getFilePath()) || isContentUri(lanvodexImage.getFilePath())){
                Uri uri = Uri.parse(lanvodexImage.getFilePath());
                return LanvodexApplication.getContext().getContentResolver().openInputStream(uri);
            }
        } catch (Exception e){

        }
        return null;
    }

    private InputStream loadRemoteStream(){
        // Without a network the remote load is skipped, and the resulting null makes loadData
        // report "empty stream".
        if (!connectivityListener.hasNetwork()) {
            return null;
        }

        try {
            //Handle a profile image file path that differs from the image id
            if (!StringUtils.equals(lanvodexImage.getImageId(), lanvodexImage.getFilePath()) && isProfileImageUri(lanvodexImage.getFilePath())) {
                //this is a profile image
                response = getLanvodexImage(lanvodexImage.getFilePath());
                // A null here means the profile fetch gave no successful body, so control falls
                // through to the id-based fetch below.
                InputStream responseStream = getResponseStream(response);
                if (responseStream != null) {
                    return responseStream;
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }

        try {
            //Handle url or guid image ids.
            if (isUrl(lanvodexImage.getImageId())) {
                response = getWebImage(lanvodexImage.getImageId());
            } else {
                response = getLanvodexImage(lanvodexImage.getImageId());
            }

            MessageHeader currentHeader;
            // A video thumbnail id is mapped to its original video message id, because the header
            // is looked up under that id.
            if (MessageUtils.isVideoThumbnailId(lanvodexImage.imageId)) {
                String originalVideoMessageId = MessageUtils.getOriginalVideoMessageId(lanvodexImage.imageId);
                currentHeader = MessageController.getInstance().messageHeaderForMessageId(originalVideoMessageId);
            } else {
                currentHeader = MessageController.getInstance().messageHeaderForMessageId(lanvodexImage.imageId);
            }

            // Only messages whose thread is a private hotline or private group chat are decrypted;
            // any other header, or no header at all, returns the response stream unchanged.
            if (currentHeader != null && (Utils.isPrivateHotLine(currentHeader.getThreadId()) || Utils.isPrivateGroupChat(currentHeader.getThreadId()))) {
                InputStream responseStream = getResponseStream(response);
                return getDecryptedResponseStream(responseStream, currentHeader);
            }

            return getResponseStream(response);

        } catch (Exception e) {
            ErrorReporter.report(e);
        }

        return null;
    }

    private InputStream getDecryptedResponseStream(InputStream responseStream, @NonNull MessageHeader header) throws NoSuchAlgorithmException {
        if (responseStream == null) {
            return null;
        }

        // A null cipher yields a null stream, which loadData reports as "empty stream".
        Cipher cipher = LanvodexSignalUtils.getDecryptionCipher(header);
        if (cipher == null)
            return null;

        // The digest check wraps the raw response and the cipher wraps the digest check, so the
        // digest is computed over the bytes as received, before decryption.
        if (header.getType().equals(MessageHeader.CONTENT_TYPES.VIDEO)) {
            // Video thumbnails are checked against the thumbnail digest
            return new CipherInputStream(new PrivateChatDigestCheckingInputStream(responseStream, LanvodexSignalUtils.getSha256MessageDigest(), header.getThumbnailSha256Key()), cipher);
        } else {
            return new CipherInputStream(new PrivateChatDigestCheckingInputStream(responseStream, LanvodexSignalUtils.getSha256MessageDigest(), header.getSha256Key()), cipher);
        }
    }

    /**
     * Only a successful response yields a stream. An unsuccessful one has its body closed here,
     * and a null response or body gives null.
     */
    private static InputStream getResponseStream(Response response) throws IOException {
        if (response != null && response.body() != null) {
            if (response.isSuccessful()) {
                return response.body().byteStream();
            } else {
                response.body().close();
            }
        }
        return null;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {

        if (testTimeout) {
            stream = null;
            callback.onLoadFailed(new Exception("Testing timeout..."));
            return;
        }

        // Local sources take priority, so an existing file is used even when a remote copy is
        // available.
        stream = loadLocalStream();

        if (stream == null) {
            try {
                stream = loadRemoteStream();

                if (stream == null){
                    callback.onLoadFailed(new Exception("empty stream"));
                } else {
                    callback.onDataReady(stream);
                }

            } catch (Exception e){
                ErrorReporter.report(e);
                callback.onLoadFailed(e);
            }
        } else {
            callback.onDataReady(stream);
        }
    }

    @Override
    public void cleanup() {
        // Closes both the stream and the response body; the stream may be that same body's byte
        // stream, and closeQuietly tolerates nulls and a second close.
        IOUtils.closeQuietly(stream);
        if (response != null) {
            IOUtils.closeQuietly(response.body());
        }
    }

    @Override
    public void cancel() {
        // The cancel calls run on a low-priority background executor, not on the caller's thread.
        // They cancel requests keyed by this image and, once a response exists, by its request
        // tag.
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(new Runnable() {
            @Override
            public void run() {
                SessionManager.getInstance().cancelRequest(lanvodexImage);
                if (response != null && response.request() != null && response.request().tag() != null) {
                    SessionManager.getInstance().cancelRequest(response.request().tag());
                }
            }
        });
    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        // REMOTE is reported whichever branch supplied the stream, local or network.
        return DataSource.REMOTE;
    }

    private boolean isUrl(String imageId){
        return Utils.isUrl(imageId);
    }

    /**
     * Each of these prefix checks returns false for a null path.
     */
    private boolean isFile(String imagePath){
        return imagePath != null && imagePath.startsWith("/");
    }

    private boolean isFileUri(String imagePath){
        return imagePath != null && imagePath.startsWith("file");
    }

    private boolean isContentUri(String imagePath){
        return imagePath != null && imagePath.startsWith("content");
    }

    private boolean isProfileImageUri(String imagePath){
        return imagePath !=null && imagePath.startsWith("profile_picture_");
    }

    private Response getWebImage(String url) throws IOException{
        return SessionManager.getInstance().getHttpResponse(url, lanvodexImage);
    }

    public static Response getLanvodexImage(String imageId) {
        @NonNull SessionManagerRequest sessionManagerRequest = createImageFetchRequest(imageId);
        // When the session manager would enqueue the request, nothing is sent and null is
        // returned; getResponseStream then turns that null into a null stream.
        if (SessionManager.getInstance().shouldEnqueueRequest(sessionManagerRequest)) {
            return null;
        }

        if (!SessionManager.getInstance().canRequestPassThroughNegativeCache(sessionManagerRequest)) {
            return null;
        }
        Response response = SessionManager.getInstance().getResponse(sessionManagerRequest);
        if (response.code() == 404) {
            // A 404 records the request in the negative cache with an expiry 1000*60*60*24 =
            // 86,400,000 ms (one day) from now. This is the same cache the pass-through check
            // above consults.
            SessionManager.getInstance().updateNegativeCache(sessionManagerRequest, System.currentTimeMillis() + (1000*60*60*24));
        }
        return response;
    }

    @NonNull
    private static SessionManagerRequest createImageFetchRequest(@NonNull String imageId) {
        // Image fetches are built as message-body fetch requests tagged with the IMAGE content
        // type.
        return RequestUtils.createSyncMessageBodyFetchRequest(imageId, MessageHeader.CONTENT_TYPES.IMAGE);
    }
}
