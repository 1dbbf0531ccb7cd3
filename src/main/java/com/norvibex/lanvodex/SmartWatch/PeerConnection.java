/*
 * One watch connection answers JSON requests sent from the watch. Incoming bytes are parsed as
 * JSON, and only messages of type "request" are handled, and only while the session has login
 * credentials. A "contact_info" request is answered with the contact list. A "login_info" request
 * is answered with profile details, session key, login method, stored password hash, Facebook
 * token, home router address and the same contact list. Both replies go out with secureSend on
 * COMMS_CHANNEL_ID. Malformed or unknown messages are dropped without a reply, and the gearComms
 * back-reference is used only to clear the agent's handler when the connection is lost.
 */
package com.norvibex.lanvodex.SmartWatch;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerInterface;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeerConnection extends SASocket {

	private static final String HOTLINE_THREAD_ID_JSON_KEY = "hotline_thread_id";
	private static final String PROFPIC_ID_JSON_KEY = "profile_picture_id";
	private static final String NAME_JSON_KEY = "name";
	private static final String USERID_JSON_KEY = "user_id";
	private static final String CONTACTS_JSON_KEY = "contacts";
	private static final String SERVADDR_JSON_KEY = "server_address";
	private static final String PASSWORDHASH_JSON_KEY = "password_hash";
	private static final String FBTOKEN_JSON_KEY = "facebook_token";
	private static final String SESSIONKEY_JSON_KEY = "session_key";
	private static final String LOGINTYPE_JSON_KEY = "login_type";
	private static final String EMAIL_JSON_KEY = "email";
	private static final String MESSAGE_TYPE_CONTACT_INFO = "contact_info";
	private static final String REQUEST_CONTACT_INFO = "contact_info";
	private static final String REQUEST_LOGIN_INFO = "login_info";
	private static final String REQUEST_JSON_KEY = "request";
    private static final String MESSAGE_TYPE_REQUEST = "request";
    public static final String MESSAGE_TYPE = "message_type";
	public static final String CONTENT_JSON_KEY = "content";
    private static final RVLog logger = new RVLog("PeerConnection");

	/**
	 * These singletons are captured once, when the framework constructs the socket.
	 */
	private final SessionManagerInterface sessionManager = SessionManager.getInstance();
	private final ContactsController contactsController = ContactsController.getInstance();
	private final PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
	/**
	 * Set by setSAAgentCallback; it stays null until then and becomes null again after the
	 * connection is lost.
	 */
	private GearComms gearComms;

	public PeerConnection() {
		super(PeerConnection.class.getName());
    }

	@Override
	public void onError(int channelId, String errorMessage, int errorCode) {
	}

	@Override
	public void onReceive(int commsChannelId, byte[] data) {
		// The channel id is not checked, so data on any channel is handled the same way.
		handleReceivedData(data);
	}

	@Override
	protected void onServiceConnectionLost(int reason) {
        // The null check makes a loss before registration, or a repeated loss notification, a
        // no-op.
        if(gearComms != null) {
            gearComms.clearActiveConnection();
            gearComms = null;
        }
	}

	private void handleReceivedData(byte[] data) {
		try {
			// Decodes with the platform default charset, which matches the getBytes() call used
			// when sending.
			final JSONObject json = new JSONObject(new String(data));
			// getString throws if message_type is missing, and the exception lands in the empty
			// catch, so such messages are dropped.
			final String messageType =  json.getString(MESSAGE_TYPE);
			switch (messageType) {
			case MESSAGE_TYPE_REQUEST:
				// While logged out, requests get no reply at all rather than an error message.
				if(sessionManager.hasLoginCredentials())
					handleRequestMessage(json);
				break;
			default:
				/**
				 * Currently other type of messages are not be processed
				 */
				break;
			}

		} catch (JSONException ex) {
		}

	}

	private void handleRequestMessage(JSONObject json) {
		try {
			// Expects {"message_type":"request","content":{"request":"contact_info"}} or
			// "login_info". A missing content object, a missing request key or any other value
			// produces no reply.
			final String request = json.getJSONObject(CONTENT_JSON_KEY).getString(REQUEST_JSON_KEY);
			switch (request) {
			case REQUEST_CONTACT_INFO:
				sendContactList();
				break;
			case REQUEST_LOGIN_INFO:
				sendLoginInfo();
				break;
			default:
				break;
			}

		} catch (JSONException e) {
		}

	}

    private void sendContactList() {
        try {
			final JSONObject contactInfo = constructContactInfoJSON();
            sendJSONData(SAPChannelInfo.COMMS_CHANNEL_ID, contactInfo);
        } catch (JSONException | IOException e) {
            logger.error("Failed to send contact list: " + e);
        }
    }

    /**
     * The reply has the form {"message_type":"contact_info","content":{"contacts":[...]}}.
     */
    private JSONObject constructContactInfoJSON() throws JSONException {
        final JSONObject contactInfoJSON = new JSONObject();
        contactInfoJSON.put(MESSAGE_TYPE, MESSAGE_TYPE_CONTACT_INFO);

        final JSONArray contactList = createContactsJSON();
        final JSONObject contentJSON = new JSONObject();
        contentJSON.put(CONTACTS_JSON_KEY, contactList);
        contactInfoJSON.put(CONTENT_JSON_KEY, contentJSON);
        return contactInfoJSON;
    }

    private void sendLoginInfo() {
        try {
			final JSONObject loginInfo = constructLoginInfoJSON();
            sendJSONData(SAPChannelInfo.COMMS_CHANNEL_ID, loginInfo);
        } catch (JSONException | IOException e) {
            logger.error("Failed to send login info: " + e);
        }
    }

    /**
     * Serialises with the platform default charset; an IOException from secureSend is logged by
     * the calling send method.
     */
    private void sendJSONData(int commsChannelId, JSONObject json) throws IOException {
        byte[] dataToSend = json.toString().getBytes();
        secureSend(commsChannelId, dataToSend);
    }

    private JSONObject constructLoginInfoJSON() throws JSONException {
        final JSONObject loginInfoJSON = new JSONObject();
        // The reply's message type reuses the request name "login_info".
        loginInfoJSON.put(MESSAGE_TYPE, REQUEST_LOGIN_INFO);

        final JSONObject contentJSON = new JSONObject();

        // Requires a current profile, because sendLoginInfo catches only JSONException and
        // IOException.
        final Profile myProfile = ProfilesController.getInstance().getMyProfile();

        contentJSON.put(USERID_JSON_KEY, myProfile.getUserId());
        contentJSON.put(EMAIL_JSON_KEY, myProfile.getEmail());
        contentJSON.put(SESSIONKEY_JSON_KEY, sessionManager.getSessionKey());
        // When a preference is unset, its default is sent: "email" for the login method, and an
        // empty string for the password hash and the Facebook token.
        contentJSON.put(LOGINTYPE_JSON_KEY, getLastLoginMethod());
        contentJSON.put(PASSWORDHASH_JSON_KEY, getUserPasswordHash());
        contentJSON.put(FBTOKEN_JSON_KEY, getFacebookToken());
        contentJSON.put(SERVADDR_JSON_KEY, Utils.getHomeRouter());

        // This is the same array as in the contact_info reply, so one login_info reply carries
        // both the credentials and the contacts.
        final JSONArray contactList = createContactsJSON();
        contentJSON.put(CONTACTS_JSON_KEY, contactList);

        loginInfoJSON.put(CONTENT_JSON_KEY, contentJSON);
        return loginInfoJSON;
    }

	private String getLastLoginMethod() {
		return prefs.read("login_method", "email");
	}

    private String getFacebookToken() {
        return prefs.read("facebook_token", "");
    }

    private String getUserPasswordHash() {
        return prefs.read("user_password", "");
    }

    private JSONArray createContactsJSON() throws JSONException {
        Collection<Profile> contactsList = contactsController.getLanvodexContactsList();
        return constructContactsJSONArray(contactsList);
    }

    @NonNull
    private static JSONArray constructContactsJSONArray(Collection<Profile> contactsList) throws JSONException{
        final JSONArray contactList = new JSONArray();
        int contactIndex = 0;
        for (Profile contact : contactsList) {
            JSONObject contactJSON = new JSONObject();

            final String lanvodexId = contact.getUserId();
            contactJSON.put(USERID_JSON_KEY, lanvodexId);
            contactJSON.put(NAME_JSON_KEY, contact.getFirstLast());
            contactJSON.put(PROFPIC_ID_JSON_KEY,  Utils.getProfilePicImageId(contact));
            contactJSON.put(HOTLINE_THREAD_ID_JSON_KEY, Utils.generateThreadId(lanvodexId, false));
            contactList.put(contactIndex++, contactJSON);
        }
        return contactList;
    }

    /**
     * Called by GearComms right after a successful connection; it enables clearing on connection
     * loss.
     */
    void setSAAgentCallback(GearComms gearComms) {
        this.gearComms = gearComms;
    }
}
