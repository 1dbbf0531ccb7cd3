/*
 * Downloads one audio message into the local audio cache and exports it as a named file, driven by
 * a single button. A click stores the typed name in msgName and passes the typed id to
 * retrieveAudMessage, which shows the loading overlay. If the cache already holds the whole
 * message, export starts at once on a new thread. Otherwise a "get_body" request streams the
 * response chunks into the cache, and its success callback flushes the cache, marks it complete
 * and calls saveMessage. saveMessage hides the overlay when it is done, and a failed request hides
 * it without exporting anything.
 */
package com.norvibex.lanvodex.Debug;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvibex.lanvodex.AudioControl.AudioMessageCache;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.VoxExportRunnable;
import com.norvibex.lanvodex.LanvodexActivity;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Debug screen that loads one audio message by id and exports it as a file under "Lanvodex
 * Downloads/Test" on external storage.
 */
public class AudioMessageRetriever extends LanvodexActivity {
    /**
     * Stays visible from the start of a retrieval until the export finishes or the request fails,
     * and is hidden only through runOnUiThread because those paths can end off the UI thread.
     */
    private View loadingView;
    /**
     * Set on every click and read later by saveMessage, which may run on another thread; an empty
     * value is replaced with "testFile" at export time.
     */
    private String msgName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_message_ret);
        final View view = findViewById(R.id.btn_retrieve_save);
        loadingView = findViewById(R.id.loading_message_overlay);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String msgId = ((EditText)findViewById(R.id.edt_retrieve_msgId)).getText()
                            .toString();
                msgName = ((EditText)findViewById(R.id.edt_msgName)).getText().toString();
                // Falls back to a sample message id when none is entered
                if(TextUtils.isEmpty(msgId))
                    msgId = "1414786162241_0834641614_7df91261";
                retrieveAudMessage(msgId);
            }
        });
    }

    private void retrieveAudMessage(final String msgId) {
        try {
            loadingView.setVisibility(View.VISIBLE);
            final AudioMessageCache audioCache = new AudioMessageCache(msgId);
            // A cache already written to the end needs no network work, so export runs on its own
            // thread because saveMessage does file I/O and posts its UI changes itself.
            if(audioCache.isWrittenToEnd()){
                final Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        saveMessage(msgId);
                    }
                });
                t.start();
            } else {
                // The stream is fetched once here and then shared by every didReceiveChunk call
                // for this request.
                final AudioMessageCache.CachedOutputStream cacheStream = (AudioMessageCache.CachedOutputStream) audioCache
                        .getOutputStream();
                // The writer is attached before the request and detached in the success callback
                // after flushing, so the two calls bracket the download.
                audioCache.attachDetachWriter(true);
                audioCache.resetReaderWriter(false);
                SessionManagerRequest request = new SessionManagerRequest();
                request.setEndpoint("get_body");
                // 27000 ms gives a 27-second socket timeout.
                request.setSocketTimeout(27000);
                request.setDelegate(new RVNetClientDelegate() {

                    @Override
                    public void didSuccessfullyConnect(SessionManagerRequest request) {
                    }

                    @Override
                    public void didReceiveChunk(SessionManagerRequest request, int length,
                            byte[] buffer) {
                        try {
                            // Chunks are appended in the order they arrive; a failed write is only
                            // logged, and the download keeps going.
                            cacheStream.write(buffer, 0, length);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request,
                            int statusCode, String contentType) {
                        try {
                            audioCache.flush();
                            AudioMessageCache.CachedOutputStream outputStream = (AudioMessageCache.CachedOutputStream) audioCache
                                    .getOutputStream();
                            // The cache is marked complete only if at least one byte was written,
                            // so after an empty body isWrittenToEnd stays false and the next
                            // retrieval downloads again.
                            if (outputStream != null && outputStream.getWritePos() > 0)
                                audioCache.markWrittenToEnd();
                            audioCache.attachDetachWriter(false);
                            // Runs on whichever thread delivers this callback; saveMessage posts
                            // its own UI updates.
                            saveMessage(msgId);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public void didReceiveJSONObject(SessionManagerRequest request, JSONObject json) {
                    }

                    @Override
                    public void didFailWithError(SessionManagerRequest request, String error,
                            int statusCode) {
                        // A failure only hides the overlay; nothing is exported.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                loadingView.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                });
                request.addQueryArg("message_id", msgId);
                request.setMessageId(msgId);
                request.addQueryArg(
                        "Rv_session_key",
                        SessionManager.getInstance().getSessionKey());
                request.setScanMode(1);
                SessionManager.getInstance().request(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from a worker thread or a network callback, never directly from the click, so UI
     * changes go through runOnUiThread.
     */
    private void saveMessage(final String msgId) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ((TextView)findViewById(R.id.dialog_message))
                        .setText("Converting and Saving Audio File");
            }
        });
        // File.mkdir creates a single level, which is why the parent folder is made before "Test".
        File downloadDir = new File(Environment.getExternalStorageDirectory(), "Lanvodex Downloads");
        if (!downloadDir.exists()) {
            downloadDir.mkdir();
        }
        File testDir = new File(downloadDir, "Test");
        if(!testDir.exists())
            testDir.mkdir();
        if(TextUtils.isEmpty(msgName))
            msgName = "testFile";
        VoxExportRunnable runnable = new VoxExportRunnable("test_thread_id");
        // The suffix is the current time in milliseconds in hex, padded to at least four digits;
        // for example a name of "clip" at 1000 ms would give "clip_03e8".
        runnable.saveAudioMessage(testDir, msgId, msgName + "_"
                + String.format("%04x", System.currentTimeMillis()), true);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The overlay is hidden only after saveAudioMessage has returned.
                loadingView.setVisibility(View.INVISIBLE);
            }
        });

    }
}
