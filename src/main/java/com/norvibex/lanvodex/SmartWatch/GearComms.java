/*
 * A Samsung Accessory agent service accepts connection requests from a watch and keeps the
 * resulting PeerConnection socket in mConnectionHandler. It also registers itself with
 * LanvodexWatchAPI while it is alive. After each successful connection it sends a status message
 * telling the watch whether login credentials are stored. sendLogoutEvent pushes a logout event
 * over the same socket. The handler is cleared either by onError here or by the socket itself
 * through clearActiveConnection when its connection is lost, and both send methods do nothing
 * while it is null.
 */
package com.norvibex.lanvodex.SmartWatch;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import androidx.annotation.Nullable;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Utils.RVLog;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GearComms extends SAAgent {
	private static final RVLog logger = new RVLog("GearComms");
    private static final String TAG = "LanvodexGearAPI";

    private static final String MESSAGE_TYPE_STATUS = "status";
    private static final String STATUS_LOGOUT = "logout";
    private static final String STATUS_LOGIN = "login";
    private static final String STATUS_JSON_KEY = "status";
    private static final String MESSAGE_TYPE_EVENT = "event";
    private static final String EVENT_JSON_KEY = "event";

    private final LocalBinder mBinder = new LocalBinder();
    /**
     * Set only after a successful connection response; null means no watch is connected.
     */
    private PeerConnection mConnectionHandler = null;

    public GearComms() {
        // The socket class given here is what the cast in onServiceConnectionResponse relies on.
        super(TAG, PeerConnection.class);
    }

    @Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        LanvodexWatchAPI.getInstance().setActiveSAAgent(this);
    }

    @Override
	protected void onServiceConnectionRequested(SAPeerAgent saPeerAgent) {
		// A request with a null peer is neither accepted nor rejected; it is simply ignored.
		if(saPeerAgent != null)
			acceptServiceConnectionRequest(saPeerAgent);
	}

	@Override
	protected void onFindPeerAgentResponse(SAPeerAgent saPeerAgent, int result) {
	}

	@Override
	protected void onServiceConnectionResponse(SAPeerAgent saPeerAgent, SASocket saSocket, int result) {

		// Only a successful result with both peer and socket present replaces the handler; a
		// failed response leaves any earlier handler in place.
		if(saPeerAgent != null && result == CONNECTION_SUCCESS && saSocket != null){
			mConnectionHandler = (PeerConnection) saSocket;
			// The back-reference lets the socket clear mConnectionHandler when its connection is
			// lost.
			mConnectionHandler.setSAAgentCallback(this);
			// For example it sends {"message_type":"status","content":{"status":"login"}}, or
			// "logout" when SessionManager has no login credentials.
			sendStatusMessage();
		}
	}

    private void sendStatusMessage() {
        try {
            final JSONObject json = new JSONObject();
            json.put(PeerConnection.MESSAGE_TYPE, MESSAGE_TYPE_STATUS);

            final JSONObject contentJSON = new JSONObject();
            contentJSON.put(STATUS_JSON_KEY, SessionManager.getInstance().hasLoginCredentials() ? STATUS_LOGIN : STATUS_LOGOUT);
            json.put(PeerConnection.CONTENT_JSON_KEY, contentJSON);

            if(mConnectionHandler != null)
                mConnectionHandler.secureSend(SAPChannelInfo.COMMS_CHANNEL_ID, json.toString().getBytes());

        } catch (JSONException | IOException ex) {
            // A failure is only logged; the status is not resent until the next successful
            // connection.
            logger.error("Failed to send status message: " + ex);
        }
    }

    /**
     * Sends {"message_type":"event","content":{"event":"logout"}} when a watch is connected and
     * otherwise does nothing.
     */
    void sendLogoutEvent() {
        if(mConnectionHandler != null) {
            try {
                final JSONObject json = new JSONObject();
                json.put(PeerConnection.MESSAGE_TYPE, MESSAGE_TYPE_EVENT);

                final JSONObject contentJSON = new JSONObject();
                contentJSON.put(EVENT_JSON_KEY, STATUS_LOGOUT);
                json.put(PeerConnection.CONTENT_JSON_KEY, contentJSON);

                if(mConnectionHandler != null)
                    mConnectionHandler.secureSend(SAPChannelInfo.COMMS_CHANNEL_ID, json.toString().getBytes());

            } catch (JSONException | IOException ex) {
                logger.error("Failed to send logout event: " + ex);
            }
        }
    }

    @Override
	protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
		super.onError(peerAgent, errorMessage, errorCode);
        // After any framework error the handler is dropped, so later sends are skipped until a new
        // connection succeeds.
        mConnectionHandler = null;
	}

    /**
     * Returned from onBind; getService hands back the enclosing agent instance.
     */
    private class LocalBinder extends Binder {
		public GearComms getService() {
			return GearComms.this;
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        LanvodexWatchAPI.getInstance().setActiveSAAgent(null);
    }

    /**
     * Called from PeerConnection.onServiceConnectionLost.
     */
    void clearActiveConnection() {
        mConnectionHandler = null;
    }
}
