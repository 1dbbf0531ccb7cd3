/*
 * Debug screen whose four buttons each exercise one piece of client plumbing. The first sends an
 * analytics event and flushes it, then looks up the device model on a background executor, shows
 * it in an in-app notification on the UI thread and requests one public profile. The second logs
 * an event carrying the user, time, thread and message ids. The third puts an ack_updates request
 * into the session manager's negative cache and shifts its inception time. The fourth builds eight
 * requests that alternate between two endpoints and gives every other one a retry-after value.
 * createRequest is shared by the last two buttons.
 */
package com.norvibex.lanvodex.Debug;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jaredrummler.android.device.DeviceName;
import com.norvibex.lanvodex.Analytics.LanvodexMetrics;
import com.norvibex.lanvodex.MessageControl.PostMessageDropbox;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.util.Random;

import org.json.JSONObject;

public class BasicUnitTestClass extends LanvodexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dropbox_message_test);
		setUpUI();
	}

	private void setUpUI() {
		@SuppressWarnings("unused")
		final PostMessageDropbox mDropbox = (PostMessageDropbox) PostMessageDropbox.getInstance();
        @SuppressWarnings("unused")
		final BasicMessagingDefaultImpl mMessagingImpl = BasicMessagingDefaultImpl.getInstance();
        ((TextView)findViewById(R.id.status)).setText(" Clicking on the insert button will generate random data ");
        @SuppressWarnings("unused")
        final String key = SessionManager.getInstance().getSessionKey();
        findViewById(R.id.btn_1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try{
                    JSONObject object = new JSONObject();
                    object.putOpt("log_type", "Unit Test");
                    // The event is queued first and then flushed under the tag "Test"; flushing
                    // before adding would send nothing from this click.
                    LanvodexMetrics.addLogEvents(object);
                    LanvodexMetrics.flushLogEvents("Test");
                    // The device-name lookup runs off the UI thread, and only the notification is
                    // posted back to the UI thread.
                    LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
                        final String deviceName = DeviceName.getDeviceName();
                        LanvodexApplication.getInstance().runOnUiThread(() -> {
                            LocalNotificationManager.getInstance().sendAnInAppNotification(BasicUnitTestClass.this, "Device Model", deviceName, null);
                        });
                        final String[] userIds = new String[]{"sample.test_.user.1000000000000.10000000"};
                        // The profile callback ignores its result, so this only triggers the
                        // fetch.
                        ProfilesController.getInstance().fetchPublicProfile(userIds, profiles -> {});
                    });

                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
        findViewById(R.id.btn_2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                JSONObject object = new JSONObject();
                try {
                    object.putOpt("log_type", "Unit Test");
                    // The event carries the session user, the click time in milliseconds, the
                    // starred chat thread id and a freshly generated message id.
                    object.putOpt("user_id", SessionManager.getInstance().getUserId());
                    object.putOpt("timestamp", System.currentTimeMillis());
                    object.putOpt("thread_id", Utils.getStarredChatThreadId());
                    object.putOpt("message_id", Utils.generateMessagingId());
                    LanvodexMetrics.addLogEvents(object);
                    LanvodexMetrics.flushLogEvents("Unit Test");
                } catch (Exception e) {
                    
                }
            }
        });
        findViewById(R.id.btn_3).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SessionManagerRequest smRequest = createRequest("/2/ack_updates", null);
                // 86400 * 1000 ms gives a one-day duration for the negative cache entry.
                SessionManager.getInstance().updateNegativeCache(
                        smRequest, 86400 * 1000L);
                // This moves the inception time forward by 86,460,000 ms, one day plus one minute,
                // which is past the one-day window above.
                smRequest.setInceptionTime(smRequest.getInceptionTime() + (86400 + 60) * 1000L);
                final SessionManagerRequest smRequest2 = createRequest("/2/ack_updates", null);
            }
        });
        
        findViewById(R.id.btn_4).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String[] urls = new String[] {"update_user_activity", "/2/set_updates_heartbeat"};
                boolean flag = false;
                // i % 2 alternates the endpoints, starting with update_user_activity at i = 0, and
                // flag starts false and flips after each request. As a result, only the heartbeat
                // requests at i = 1, 3, 5 and 7 are passed with retry = true.
                for(int i=0; i < 8; i++){
                    SessionManagerRequest smr = createRequest(urls[i%2], null);
                    smr.setMessageId(Utils.generateMessagingId());
                    testRateLimitLogic(smr, flag);
                    flag = !flag;
                }
            }
        });
	}
    
	private void testRateLimitLogic(SessionManagerRequest smRequest, boolean retry) {
        // A fixed seed of 5 makes the first nextInt the same on every call, so every retried
        // request gets the same retry-after value.
        Random mRandom = new Random(5L);
        if(retry){
            int i = mRandom.nextInt();
            smRequest.setRetryAfter(Math.abs(i));
        }
        
    }

    /**
     * Builds a request with the modified-since epoch, an empty session key argument and scan mode
     * 0, and adds a post body only when one is given. An exception is logged, and the partly built
     * request is still returned.
     */
    private SessionManagerRequest createRequest(String urlPart, String postBody) {
        SessionManagerRequest smRequest = new SessionManagerRequest();
        try {
            smRequest.setEpochAsModifiedSince();
            smRequest.setEndpoint(urlPart);
            smRequest.addQueryArg("Rv_session_key", "");
            if (!TextUtils.isEmpty(postBody)) {
                smRequest.setPostBody(postBody);
            }
            smRequest.setScanMode(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return smRequest;
    }
}
