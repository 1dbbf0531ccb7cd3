/*
 * Runs one contact sync as a chain of server requests whose callbacks set three readiness flags:
 * contacts, match list and public profiles. The completion paths call requestLocalContactSync,
 * which acts only once all three are true: it registers the account and schedules a system
 * contacts sync. doneSyncing notifies SessionManager and posts SYNC_FINISHED at most once, because
 * it clears shouldNotifySessionManager. The no-argument constructor fetches contacts and the match
 * list from the server. The other constructor takes the contacts as given, marks contacts and
 * match list ready, and fetches only missing profiles.
 */
package com.norvibex.lanvodex.SyncAdapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncRequest
{

	public static final int SYNC_FINISHED = 0;
    public static final int SYNC_STARTED = 1;
	public static final String SYNC_CONTACTS_OP = "sync contacts";
	public static RVLog logger = new RVLog("SyncRequest");
	/**
	 * Readiness gates checked together in requestLocalContactSync. Each is set by a different
	 * path, and none is ever reset.
	 */
	private boolean contactsReadyFlag = false;
	private boolean matchListReadyFlag = false;
	private boolean profilesReadyFlag = false;
    /**
     * Guards doneSyncing so that notification happens once. The second constructor can set it
     * false to suppress notification entirely.
     */
    private boolean shouldNotifySessionManager = true;
	/**
	 * Sent to the system sync as the user_ids extra. Only the second constructor sets it, so the
	 * default path sends no such extra.
	 */
	private JSONArray contactIds = null;
	HashSet<String> mContactList = new HashSet<String>();

	/**
	 * Holds last_successful_contacts_sync, which becomes last_modified on the next contacts
	 * request.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LanvodexApplication.getContext());
	private final SharedPreferences.Editor editor = prefs.edit();

	/**
	 * SYNC_STARTED is posted before any request, so listeners see a start even when
	 * requestContacts ends at once for lack of a session key. The profiles request follows later,
	 * from the contacts response.
	 */
	public SyncRequest()
	{
        logger.info("RS SYNC >> initialized the right way " + shouldNotifySessionManager);
        shouldNotifySessionManager = true;
		contactIds = null;
        MessageBroker.postMessage(SYNC_CONTACTS_OP, SYNC_STARTED);
		requestContacts();
        requestMatchList();
	}

	/**
	 * contacts is a JSON object keyed by user id. With contacts and match list marked ready up
	 * front, only the profiles step remains before the local sync.
	 */
	public SyncRequest(JSONObject contacts, boolean notifySessionManager)
	{
		logger.info("RS SYNC >> initialized the jordan way " + contacts.toString());
        shouldNotifySessionManager = notifySessionManager;
		contactsReadyFlag = true;
		matchListReadyFlag = true;
        ContactsController.getInstance().putContactsList(contacts, false);
		// names() returns null for an object with no keys, which is why the bundle code later
		// checks contactIds for null.
		contactIds = contacts.names();

		//request public profiles of the contacts passed in
		this.requestPublicProfiles(contacts);
     }

    private void doneSyncing()
    {
        if(shouldNotifySessionManager)
        {
            shouldNotifySessionManager = false;
            logger.info("RS SYNC >> doneSyncing, notifying session manager");
            SessionManager.getInstance().doneSyncingContacts();
            MessageBroker.postMessage(SYNC_CONTACTS_OP, SYNC_FINISHED);
        }
        else
        {
            logger.info("RS SYNC >> doneSyncing, not notifying session manager");
        }
    }


	/**
	 * Fetches contacts changed since the stored sync time, or since "0" on a first run. A missing
	 * session key, a server error or a 304 ends the sync through doneSyncing. A 200 marks contacts
	 * ready, and a body with args stores the contacts and starts the profiles request.
	 */
	private void requestContacts()
	{
		String sessionKey = SessionManager.getInstance().getSessionKey();

		HashMap<String, String> queryArgs = new HashMap<String, String>();
		String lastContactSync = prefs.getString("last_successful_contacts_sync", "0");

		if (sessionKey == null || sessionKey.length() == 0)
		{
			logger.warn("SA SYNC> requestContacts() Doesn't have a Session Key yet, return early.");
			doneSyncing();
			return;
		}

		try
		{
			queryArgs.put("Rv_session_key", sessionKey);
			queryArgs.put("message_id", "contacts");
			queryArgs.put("last_modified", String.valueOf(lastContactSync));

			SessionManager.getInstance().request("header_object", queryArgs, null, new RVNetClientDelegate()
			{
				public boolean respondsToDidReceiveJSONObject()
				{
					return true;
				}

				public void failedWithError(SessionManagerRequest req, String error, int status) throws Exception
				{
					logger.error("SA SYNC> got ERROR code " + status + " for contacts: " + error);
					doneSyncing();
				}

				public void didSucceedWithStatusCode(SessionManagerRequest req, int status, String response) throws Exception
				{
					logger.info("SA SYNC> got SUCCESS code " + status + " for contacts: " + response);
					// The server's Date header, converted from milliseconds to seconds, is
					// preferred over local time. For example, a getTime() of 1500 becomes 1.5
					// before formatting.
					String lastContactSync = Utils.getNowSecsAsString();
					HashMap<String, String> headers = Utils.parseHttpResponseHeaders(response);
					if (headers.get("Date") != null)
						lastContactSync = Utils.doubleToString(new Date(headers.get("Date")).getTime() / 1000.0);

					// Saved on any success status before branching, so even a 304 advances the
					// stored sync time.
					editor.putString("last_successful_contacts_sync", lastContactSync);
					editor.commit();

					// 304 means nothing changed, so the sync ends without a local sync. Statuses
					// other than 304 and 200 take neither branch.
					if (status == HttpURLConnection.HTTP_NOT_MODIFIED)
					{
						doneSyncing();
					}
					else if (status == HttpURLConnection.HTTP_OK)
					{
						contactsReadyFlag = true;
						requestLocalContactSync();
					}
				}

				public void didReceiveJSONObject(SessionManagerRequest req, JSONObject JsonObject) throws Exception
				{
					if (JsonObject.has("args"))
					{
						JSONObject contacts = JsonObject.getJSONObject("args").getJSONObject("contacts");
                        ContactsController.getInstance().putContactsList(contacts, false);
						requestPublicProfiles(contacts);
					}	
					else
					{
						logger.warn("SA SYNC> got EMPTY contacts " + JsonObject);
						doneSyncing();
					}
				}
			});
		}
		catch (Exception e)
		{
			logger.error("Exception in fetchPublicProfile: " + Utils.toStackTrace(e));
		}

	}

	/**
	 * Requests public profiles only for contact ids with no cached profile. For example, keys a, b
	 * and c with only b cached post {"uids":["a","c"]}. When every profile is cached, profiles are
	 * marked ready without any request.
	 */
	private void requestPublicProfiles(JSONObject list)
	{
		final Iterator it = list.keys();
		final JSONArray postBodyJSONArray = new JSONArray();
		HashMap<String, String> queryArgs = new HashMap<String, String>();
		String sessionKey = SessionManager.getInstance().getSessionKey();
		ProfilesController controller = ProfilesController.getInstance();

		if (sessionKey == null || sessionKey.length() == 0)
		{
			doneSyncing();
			return;
		}

		while (it.hasNext())
		{
			String userId = (String) it.next();
			if (controller.getProfileForUserId(userId, false) == null)
				postBodyJSONArray.put(userId);
		}

		//we already have everyone's public profiles. move on
		if (postBodyJSONArray.length() == 0)
		{
			profilesReadyFlag = true;
			requestLocalContactSync();
			return;
		}

		try
		{
			queryArgs.put("Rv_session_key", sessionKey);
			JSONObject uids = new JSONObject().put("uids", postBodyJSONArray);
			String postBody = uids.toString();

			// Profiles in the response body go to ProfilesController. The success status then
			// marks profiles ready, and an error ends the sync through doneSyncing.
			SessionManager.getInstance().request("public_profiles", queryArgs, postBody, new RVNetClientDelegate()
			{
				public boolean respondsToDidReceiveJSONObject()
				{
					return true;
				}

				public void failedWithError(SessionManagerRequest req, String error, int status) throws Exception
				{
					doneSyncing();
				}

				public void didSucceedWithStatusCode(SessionManagerRequest req, int status, String response) throws Exception
				{

					logger.info("SA SYNC> got all public profiles: " + response);
					profilesReadyFlag = true;
					requestLocalContactSync();
				}

				public void didReceiveJSONObject(SessionManagerRequest req, JSONObject JsonObject) throws Exception
				{
					ProfilesController.getInstance().processPublicProfiles(JsonObject);
				}
			});
		}
		catch (Exception e)
		{
			logger.error("Exception in fetchPublicProfile: " + Utils.toStackTrace(e));
		}
	}

	/**
	 * Fetches the match list and stores its JSON in the misc table as the single row named
	 * match_list, inserting or updating it. Success and failure both mark the match list ready, so
	 * a failed fetch does not block the local sync.
	 */
	private void requestMatchList()
	{
		HashMap<String, String> queryArgs = new HashMap<String, String>();
		queryArgs.put("Rv_session_key", "");
		queryArgs.put("message_id", "match_list");

		SessionManager.getInstance().request("header_object", queryArgs, null, new RVNetClientDelegate()
		{
			public boolean respondsToDidReceiveJSONObject()
			{
				return true;
			}

			public void failedWithError(SessionManagerRequest req, String error, int status) throws Exception
			{
				logger.error("SA SYNC> Server got an error retrieving match list error: " + error + " code: " + status);
				matchListReadyFlag = true;
				requestLocalContactSync();

			}

			public void didSucceedWithStatusCode(SessionManagerRequest req, int status, String reponse) throws Exception
			{
				matchListReadyFlag = true;
				requestLocalContactSync();
			}

			public void didReceiveJSONObject(SessionManagerRequest req, JSONObject JsonObject) throws Exception
			{
				if (JsonObject.has("args"))
				{
					JSONObject matchList = JsonObject.getJSONObject("args").getJSONObject("match_list");
					ContentValues values = new ContentValues(2);
					values.put("name", "match_list");
					values.put("json", matchList.toString());

					String whereClause = "name = ?";
					String[] whereArgs = { "match_list" };

					LanvodexApplication.getInstance().getDb().insertOrUpdateTable("misc", values, whereClause, whereArgs);
				}
				else
				{
					logger.error("SA SYNC> Server sent an empty match list" + JsonObject);
				}
			}
		});

	}

	/**
	 * Acts only when all three flags are true, so callers may arrive in any order and the last one
	 * triggers the sync.
	 */
	private void requestLocalContactSync()
	{
		if (contactsReadyFlag && matchListReadyFlag && profilesReadyFlag)
		{
			logger.info("SARS SYNC> ready to sync contactList=" + contactsReadyFlag + " matchList=" + matchListReadyFlag + " profiles=" + profilesReadyFlag);
			LanvodexApplication.getInstance().getDb().flushBatcher();

			//Kick off the syncing
			final Account account = new Account(SessionManager.getInstance().getUserId(), "com.lanvodex.account");

			AccountManager am = AccountManager.get(LanvodexApplication.getContext());
			am.addAccountExplicitly(account, null, null);

			// A fresh scheduler is created for each sync. Calling shutdown() right after schedule
			// still lets the delayed task run, because pending delayed tasks execute after
			// shutdown by default, and then the thread ends.
			ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

			// This task will be scheduled to run 2000 milliseconds from now
			Runnable task = new Runnable()
			{
				public void run()
				{
					logger.info("RS SYNC >> doing local sync from timer");
					Bundle bundle = new Bundle();
					// The expedited, manual and force extras ask the system to run the contacts
					// sync now rather than at a later scheduled time.
					bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
					bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true); //sync now
					bundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true); //sync now
					if(contactIds != null)
						bundle.putString("user_ids", contactIds.toString());
					ContentResolver.requestSync(account, ContactsContract.AUTHORITY, bundle);
                    // The sync is only requested, not awaited, so completion is reported about two
                    // seconds after all flags were set.
                    doneSyncing();
				}
			};
			scheduler.schedule(task, 2000, TimeUnit.MILLISECONDS);
			scheduler.shutdown();
		}
		else
		{
			logger.info("SARS SYNC> Not ready to sync yet contactList=" + contactsReadyFlag + " matchList=" + matchListReadyFlag + " profiles=" + profilesReadyFlag);
		}
	}
}
