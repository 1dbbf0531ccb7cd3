/*
 * Keeps a single in-memory cache of teams keyed by team id and mirrors it into the local "teams"
 * table. The first getInstance call loads the table into the cache and records the oldest stored
 * update time. requestTeams asks the server for teams modified since that time, or since the epoch
 * when the cache was empty or a "deleted" notification forces a full reload. processTeams then
 * writes each returned team to the table and the cache, and creates a conversation thread for it
 * if none exists. getTeamsListCursorData turns table rows into the map shape the friends-list
 * adapter expects. The maps are static and outlive an instance until destroy clears them.
 */
package com.norvibex.lanvodex.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.DB.Batcher;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *
 * Description:  The TeamsController class.
 *
 */
public class TeamsController
{
    // ===========================================================
	// Constants
	// ===========================================================

    public static RVLog logger = new RVLog("TeamsController");

    // ===========================================================
    // Types
    // ===========================================================

     public static final int CONTACT_TYPE_TEAM = 0;
     /**
      * Values stored under "contact_type" in the rows built by getTeamsListCursorData.
      */
     public static final int CONTACT_TYPE_USER = 1;


    // ===========================================================
	// Fields
	// ===========================================================

	private volatile static TeamsController INSTANCE;

    /**
     * Static, so both maps are shared by every instance and are emptied only by destroy or a full
     * reload.
     */
    private static Map<String, Double> teamsPendingFetch = new HashMap<String, Double>();
    private static Map<String, Team> teamsList = new HashMap<String, Team>();
    /**
     * Oldest update time in seconds among rows loaded at construction; 0 means no rows, which
     * makes requestTeams fetch from the epoch. Only the constructor and destroy change it.
     */
    private double minLatestModifiedDate = 0;


	// ===========================================================
	// Constructors / Destructor
	// ===========================================================

    private TeamsController()
    {
        // Column 1 is the team id and column 6 the update time, matching the positions read by the
        // Team cursor constructor.
        Cursor c = RVDB.getInstance().query("SELECT * FROM teams");
        if(c.moveToFirst())
        {
            // Starting from the current time lets the minimum settle on the oldest row; rows
            // stamped 100 and 50 leave it at 50.
            minLatestModifiedDate = Utils.getNowSecs();
            while(!c.isAfterLast())
            {
                minLatestModifiedDate = Math.min(c.getDouble(6), minLatestModifiedDate);
                teamsList.put(c.getString(1), new Team(c));
                c.moveToNext();
            }
        }
        // The cursor is closed whether or not the table had rows.
        c.close();
    }


	// ===========================================================
	// Getter & Setter
	// ===========================================================

    public static final String TEAM_JSONKEY_TEAMS = "teams";
    public static final String TEAM_JSONKEY_ID = "id";
    public static final String TEAM_JSONKEY_NAME = "name";
    public static final String TEAM_JSONKEY_DESCRIPTION = "description";
    public static final String TEAM_JSONKEY_BUSINESS = "business";
    public static final String TEAM_JSONKEY_IMAGEURL = "image_url";
    public static final String TEAM_JSONKEY_LATEST_UPDATE = "latest_update_ts";
    public static final String TEAM_JSONKEY_MEMBERS = "members";

	/**
	 * Synchronized so concurrent first calls cannot each run the table load.
	 */
	public static synchronized TeamsController getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new TeamsController();
		}
		return(INSTANCE);
	}

    public double getMinLatestModifiedDate()
    {
        return minLatestModifiedDate;
    }


	// ===========================================================
	// Public
	// ===========================================================

	public void requestTeams()
	{
		requestTeams(null, null);
	}
	
	public void requestTeams(JSONObject notification)
	{
		requestTeams(notification, null);
	}

	public void requestTeams(RVNetClientDelegate delegate)
	{
		requestTeams(null, delegate);
	}

	void requestTeams(JSONObject notification, final RVNetClientDelegate delegate)
	{
		// A notification whose action is "deleted" forces a full reload, because incremental
		// fetches only return changed teams and would leave removed ones cached.
		final boolean finalFetchTeamsFromEpoch = notification != null && "deleted".equals(notification.optString("action"));
		SessionManagerRequest request = new SessionManagerRequest();
		request.addQueryArg("Rv_session_key", "");
		request.setEndpoint("2/cs/teams");
		double lastModified = getInstance().getMinLatestModifiedDate();
		if(finalFetchTeamsFromEpoch || lastModified == 0)
			request.setEpochAsModifiedSince();
		else
			request.setModifiedSince(new Date((long)(lastModified * 1000)));
		request.setDelegate(new RVNetClientDelegate()
		{
			@Override
			public void didSuccessfullyConnect(SessionManagerRequest request)
			{
			}

			@Override
			public void didReceiveChunk(SessionManagerRequest request, int length, byte[] chunk)
			{
			}

			@Override
			public void didFailWithError(SessionManagerRequest request, String error, int statusCode)
			{
				// Failures are only passed through; the cache and table are left as they were.
				if(delegate != null)
				{
					delegate.didFailWithError(request, error, statusCode);
				}
			}

			@Override
			public void didReceiveJSONObject(final SessionManagerRequest request, final JSONObject json)
			{
				if(finalFetchTeamsFromEpoch)
				{
					// On a full reload the table is emptied first and the response is processed
					// only in the delete's completion, so new rows are written after the delete;
					// if the delete reports an exception, nothing is processed and the caller's
					// delegate is not called.
					RVDB.getInstance().execSQL("DELETE FROM teams", new Batcher.DBCompletion()
					{
						@Override
						public void run(long id, int result)
						{
							// The in-memory cache is cleared to match the emptied table before the
							// fresh teams are added.
							teamsList.clear();
							processTeams(json, false);
							if(delegate != null)
							{
								delegate.didReceiveJSONObject(request, json);
							}
						}

						@Override
						public void exception(long id, String error)
						{
						}
					});
				}
				else
				{
					// The caller's delegate is told only after processTeams, so it sees the
					// updated cache.
					processTeams(json, false);
					if(delegate != null)
					{
						delegate.didReceiveJSONObject(request, json);
					}
				}
			}

			@Override
			public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int statusCode, String headers)
			{
				if(delegate != null)
				{
					delegate.didSucceedWithStatusCode(request, statusCode, headers);
				}
				// Returns null regardless of what the caller's delegate returns.
				return null;
			}
		});
		SessionManager.getInstance().request(request);
	}

	/**
	 * A non-empty ids array selects every team except those ids and takes precedence over teamId;
	 * otherwise a non-empty teamId selects just that team, and with neither all teams are
	 * returned. Rows are sorted by the friends-list comparator.
	 */
	public ArrayList<HashMap<String, Object>> getTeamsListCursorData(String teamId, String[] ids)
	{
    	ArrayList<HashMap<String, Object>> teamArr = new ArrayList<HashMap<String, Object>>();
    	String sql = "";
        if(ids != null && ids.length > 0)
    	{
    		// Each id is escaped and quoted so it cannot alter the query
    		StringBuilder idList = new StringBuilder();
    		for(String id : ids)
    		{
    			if(idList.length() > 0)
    				idList.append(',');
    			idList.append(DatabaseUtils.sqlEscapeString(String.valueOf(id)));
    		}
    		// With ids "a" and "b" the clause becomes team_id not in ('a','b').
    		sql = "team_id not in (" + idList + ") ";
    	}
    	else if(teamId != null && teamId.length() > 0)
    		sql = "team_id=" + DatabaseUtils.sqlEscapeString(teamId);


        String displayName, firstName, profileImage;
        List<String> searchKeys;
        Integer contactType, accountLevel = 0;
		Cursor cursor = sql.length() > 0 ? getTeamsCursor(sql) : getTeamsCursor();
	    if(cursor != null)
	    {
	    	boolean cont = cursor.moveToFirst();
	    	while(cont)
	        {
	    		profileImage = null;
	    		// teamId is reused here as the per-row id, so the parameter value is no longer
	    		// needed after the cursor opens.
	    		teamId = cursor.getString(1);
	    		firstName = teamId;
	    		searchKeys = Collections.emptyList();
	    		displayName = teamId;
	    		contactType = null;
	    		// Rows with no cached Team fall back to the id for both names, an empty search-key
	    		// list and a null contact type.
	    		Team team = getInstance().getTeamForTeamId(teamId);
	            if (team != null)
	            {
	            	displayName = team.getName();
	            	firstName = team.getName();
	            	profileImage = team.getImageUrl();
	            	searchKeys = team.getSearchKeys();
	            	contactType = CONTACT_TYPE_TEAM;
	            }
	            HashMap<String, Object> map = new HashMap<String, Object>();
	            // These listed below are the required fields that FriendsListSimpleAdapter expects in the friends list.
	            // We don't have an entry for teams in it, put fields we can to keep the code in the adapter sane.
	            map.put("contact_id", team != null ? team.getUserId() : teamId);
	            map.put("account_type", "com.lanvodex.team");
	            map.put("display_name", displayName);
	            map.put("first_name", firstName);
	            map.put("last_name", "");
	            map.put("user_id", teamId);
	            map.put("image_url", profileImage);
	            map.put("contact_type", contactType);
	            map.put("account_level", accountLevel);
	            map.put("profile_username", "");
	            map.put("location", "");
	            map.put("geo", "");
	            map.put("label", "");
	            map.put("team", true); // Add that it's a team
	            map.put("search_keys", searchKeys); // just stuff them in here for now
	            teamArr.add(map);
	            cont = cursor.moveToNext();
	        }
	        // Closed after the loop so every row is read before sorting.
	        cursor.close();
	    }
	    Collections.sort(teamArr, new ContactsController.FriendsListComparator());
        return teamArr;
	}

    public Team getTeamForTeamId(String id)
    {
        // Returns null for a null or empty id and for ids not in the cache.
        if(!TextUtils.isEmpty(id) && teamsList.containsKey(id))
            return teamsList.get(id);
        else
        {
            return null;
        }
    }

    public Cursor getTeamsCursor()
    {
        return RVDB.getInstance().query("SELECT * FROM teams ORDER BY name ASC");
    }

    /**
     * The clause is placed into the SQL unchanged, so callers must pass a clause whose values are
     * already escaped.
     */
    public Cursor getTeamsCursor(String whereClause)
    {
        return RVDB.getInstance().query("SELECT * FROM teams WHERE " + whereClause + " ORDER BY name ASC");
    }

	// ===========================================================
	// Private
	// ===========================================================

    public void processTeams(JSONObject teamsResponse, boolean addOwners)
    {
        try
        {
            // A null or empty response returns without touching the table or cache.
            if (teamsResponse == null || teamsResponse.length() == 0)
            {
                return;
            }
            // A missing "teams" object, or a team without a name, throws and stops the loop; teams
            // already written before that point stay in the table and cache.
            JSONObject teams = teamsResponse.getJSONObject(TEAM_JSONKEY_TEAMS);
            for (Iterator<String> iterator = teams.keys(); iterator.hasNext();)
            {
                final String teamId = iterator.next();
                JSONObject team = teams.getJSONObject(teamId);
                final String name = team.getString(TEAM_JSONKEY_NAME);
                String description = team.optString(TEAM_JSONKEY_DESCRIPTION);
                String business = team.optString(TEAM_JSONKEY_BUSINESS);
                String imageUrl = team.optString(TEAM_JSONKEY_IMAGEURL);
                // optString gives the members array as JSON text, which the Team constructor and
                // the conversation builder parse back into a list.
                String members = team.optString(TEAM_JSONKEY_MEMBERS);

                ContentValues map = new ContentValues();
                map.put("team_id", teamId);
                map.put("name", name);
                map.put("description", description);
                map.put("image_url", imageUrl);
                map.put("business", business);
                // The stored update time is the local time of this write, not a time sent by the
                // server.
                map.put("latest_update_ts", Utils.getNowSecs());
                map.put("members", members);

                // Only the last team written notifies observers of the change
                Batcher.DBCompletion completion = iterator.hasNext() ? null : new Batcher.DBCompletion()
                {
                    @Override
                    public void run(long id, int statusCode)
                    {
                        LanvodexApplication.getInstance().getContentResolver().notifyChange(MessageContentProvider.CONTENT_TEAMS_URI, null);
                    }

                    @Override
                    public void exception(long id, String error)
                    {
                    }
                };
                if(completion != null)
                    RVDB.getInstance().insertOrUpdateTable("teams", map, "team_id = ?", new String[]{teamId}, completion);
                else
                    RVDB.getInstance().insertOrUpdateTable("teams", map, "team_id = ?", new String[]{teamId});
                // The cache entry is rebuilt from the same values written to the table, keeping
                // the two in step.
                teamsList.put(teamId, new Team(map));
                try
                {
                    // A failure while creating the conversation is swallowed so the remaining
                    // teams are still processed.
                    createConversationForTeamIfNeeded(teamId, name, members);
                }
                catch(Exception e)
                {
                }
            }
        }
        catch(JSONException e)
        {
        }
    }

    private void createConversationForTeamIfNeeded(String teamId, String name, String members)
    {
        try
        {
            // The thread id is derived from the team id, so each team maps to one conversation and
            // an existing one is never recreated.
            String threadId = Utils.generateThreadId(teamId, true);
            if(ConversationController.getInstance().getConversationWithThreadId(threadId) == null)
            {
                JSONObject threadJson = new JSONObject();
                threadJson.put("thread_id", threadId);
                threadJson.put("title", name);
                threadJson.put("subject", name);

                JSONArray groups = new JSONArray();
                groups.put(teamId);
                threadJson.put("groups", groups);

                // Member text that is empty or not a JSON array yields an empty recipients array
                // instead of failing the whole thread.
                if(members != null && members.length() > 0)
                {
                    try
                    {
                        threadJson.put("recipients", new JSONArray(members));
                    }
                    catch(Exception e)
                    {
                        threadJson.put("recipients", new JSONArray());
                    }
                }
                else
                {
                    threadJson.put("recipients", new JSONArray());
                }
                threadJson.put("create_time", 1.0);
                threadJson.put("normalized_create_time", 1d);
                ConversationController.getInstance().addThreadMetaData(threadJson, false, false);
            }
        }
        catch(Exception e)
        {
        }
    }

	// ===========================================================
	// Static
	// ===========================================================

    public static synchronized void destroy()
    {
        if(INSTANCE != null)
        {
            // Resetting the date and both maps before dropping the instance means the next
            // getInstance reloads everything from the table.
            INSTANCE.minLatestModifiedDate = 0;
            teamsList.clear();
            teamsPendingFetch.clear();
            INSTANCE = null;
        }
    }
}
