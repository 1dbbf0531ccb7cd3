/*
 * Test screen for video messages, with two buttons and a download listener. The test button
 * creates a new MessageHeader with a generated id and content JSON whose "location" points to a
 * remote video. The clear button streams a video from a URL straight into the VideoView.
 * SampleListener writes download progress and errors to the status text and, once a file arrives,
 * plays it if the header's video file exists. The header is shared state, so onDownloaded relies
 * on the test button having set it first.
 */
package com.norvibex.lanvodex.Debug;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.MessagingUtilities.GenericDownloadListener;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericTesterActivity extends LanvodexActivity {
    /**
     * Assigned in setUpUI and then updated by SampleListener, so the listener's callbacks need
     * setUpUI to have run.
     */
    TextView statusTextView;
    private MessageHeader messageHeader;
    private String       messageId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_tester_layout);
        setUpUI();
    }

    private void setUpUI() {
        statusTextView = (TextView)findViewById(R.id.txt_status);
        findViewById(R.id.btn_test).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    JSONObject object = new JSONObject();
                    // Every click replaces the previous header and message id with new ones.
                    messageHeader =  new MessageHeader();
                    object.putOpt("location", "https://storage.example/v1/b/sample_video/o/sample_video.mp4");
                    messageId = Utils.generateMessagingId();
                    messageHeader.setMessageId(messageId);
                    messageHeader.setContentJson(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final VideoView vdView = (VideoView)findViewById(R.id.test_vid);
                vdView.setVideoPath("https://storage.example/v1/b/sample_video/o/sample_video.mp4?alt=media");
                // Playback is started again from onPrepared once the stream is ready.
                vdView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        vdView.start();
                    }
                });
                vdView.start();
            }
        });
    }
    private class SampleListener implements GenericDownloadListener{

        @Override
        public void onProgress(final int progress) {
            // Each listener callback posts its work with runOnUiThread so that views are touched
            // only on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusTextView.setText("Loading " + progress);
                }
            });
        }

        @Override
        public void onFailed(final String errorMsg, final int code) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failure turns the status text red, and it stays red for later progress
                    // updates.
                    statusTextView.setTextColor(getResources().getColor(R.color.red));
                    statusTextView.setText(errorMsg + " " + code);
                }
            });
            
        }

        @Override
        public void onDownloaded(final Uri file) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final VideoView vdView = (VideoView)findViewById(R.id.test_vid);
                    // The URI is used only if the header built by the test button has a video
                    // file; otherwise nothing is played.
                    if(BasicMessagingDefaultImpl.getInstance().doesVideoFileExist(messageHeader)){
                        vdView.setVideoURI(file);
                        // Playback starts in onPrepared, after the VideoView has loaded the file.
                        vdView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                vdView.start();
                            }
                        });
                    }
                }
            });
        }
    }
}
