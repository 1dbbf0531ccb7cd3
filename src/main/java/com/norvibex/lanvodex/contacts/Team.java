/*
 * Holds one team's profile (name, description, business, image, update time and member id list) on
 * top of BasicProfile. A Team is built from a ContentValues row, from a database cursor whose
 * columns are read by position, or from a server JSON object. The JSON update path keeps old
 * values when the server sends empty strings. Freshness is judged by whether the last update
 * timestamp, held in seconds, falls within the past day. Member lists arrive as JSON array text or
 * as a JSONArray and are stored as a list of id strings.
 */
package com.norvibex.lanvodex.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.norvibex.lanvodex.Utils.RVLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *
 * Description:  The Team class.
 *
 */
public class Team extends BasicProfile
{
    // ===========================================================
	// Constants
	// ===========================================================

	public static RVLog logger = new RVLog("Team");


	// ===========================================================
	// Fields
	// ===========================================================

	private String description;
 	private String business;
	private ArrayList<String> members = new ArrayList<String>();


	// ===========================================================
	// Constructors / Destructor
	// ===========================================================

	public Team(ContentValues map)
	{
		// The id comes from "team_id", and every other field is filled by updateProfile from the
		// same map.
		userId = map.getAsString("team_id");
		updateProfile(map);
	}

	public Team(Cursor mCursor)
	{
		// Cursor columns are read by position: 1 id, 2 name, 3 description, 4 business, 5 image
		// URL, 6 update time in seconds, 7 members as JSON array text.
		userId = mCursor.getString(1);
		firstName = mCursor.getString(2);
		description = mCursor.getString(3);
		business = mCursor.getString(4);
		imageUrl = mCursor.getString(5);
		latestTimeStamp = mCursor.getDouble(6);
		setMembers(mCursor.getString(7));
	}

	public Team(JSONObject json)
	{
		try
		{
			// If the id key is missing, the exception skips updateprofile, so the team keeps no id
			// and no other fields.
			userId = json.getString(TeamsController.TEAM_JSONKEY_ID);
			updateprofile(json);
		}
		catch(JSONException e)
		{
		}
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public void updateProfile(ContentValues map)
	{
		firstName = map.getAsString("name");
		description = map.getAsString("description");
		business = map.getAsString("business");
		imageUrl = map.getAsString("image_url");
		latestTimeStamp = map.getAsDouble("latest_update_ts");
		setMembers(map.getAsString("members"));
	}

	public void updateprofile(JSONObject json)
	{
		try
		{
			// Name and description use getString, so a missing key throws and aborts the rest of
			// this method, leaving business, image, timestamp and members unchanged; empty strings
			// keep the current values.
			firstName = json.getString(TeamsController.TEAM_JSONKEY_NAME).length() > 0 ? json.getString(TeamsController.TEAM_JSONKEY_NAME) : firstName;
			description = json.getString(TeamsController.TEAM_JSONKEY_DESCRIPTION).length() > 0 ? json.getString(TeamsController.TEAM_JSONKEY_DESCRIPTION) : description;
			business = json.optString(TeamsController.TEAM_JSONKEY_BUSINESS).length() > 0 ? json.optString(TeamsController.TEAM_JSONKEY_BUSINESS) : business;
			imageUrl = json.optString(TeamsController.TEAM_JSONKEY_IMAGEURL).length() > 0 ? json.optString(TeamsController.TEAM_JSONKEY_IMAGEURL) : imageUrl;
			// Keeps the current timestamp when the JSON has no numeric update time.
			latestTimeStamp = getLastModifiedTimestamp(json, latestTimeStamp);
			setMembers(json.optJSONArray(TeamsController.TEAM_JSONKEY_MEMBERS));
		}
		catch(JSONException e)
		{
		}
	}

	@Override
	public synchronized void copyProfile(BasicProfile profile)
	{
		super.copyProfile(profile);
		if(profile instanceof Team)
		{
			// Empty or null values in the source keep this team's own description and business; a
			// non-null member list is taken by reference, so both teams then share one list
			// object.
			this.description = TextUtils.isEmpty(((Team)profile).description) ? this.description : ((Team)profile).description;
			this.business = TextUtils.isEmpty(((Team)profile).business) ? this.business : ((Team)profile).business;
			this.members = ((Team)profile).members == null ? this.members : ((Team)profile).members;
		}
	}

	@Override
	public boolean isFresh()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.DATE, -1);
		Date oneDayAgo = cal.getTime();
		// latestTimeStamp is in seconds and Date.getTime is in milliseconds, hence the multiply by
		// 1000; a stamp 23 hours old counts as fresh and one 25 hours old does not.
		if (latestTimeStamp * 1000 > oneDayAgo.getTime())
			return true;

		// Invalidate the profile
		return false;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBusiness()
	{
		return business;
	}

	public void setBusiness(String business)
	{
		this.business = business;
	}

	public ArrayList<String> getMembers()
	{
		return members;
	}

	public void setMembers(ArrayList<String> members)
	{
		this.members = members;
	}

	public void setMembers(String strArray)
	{
		// Null or empty text, or text that is not a JSON array, leaves the current member list
		// untouched; for example "[\"u1\",\"u2\"]" gives a list of two ids.
		if(strArray != null && strArray.length() > 0)
		{
			try
			{
				JSONArray array = new JSONArray(strArray);
				members = new ArrayList<String>(array.length());
				for(int i = 0; i < array.length(); i++)
				{
					members.add(array.optString(i));
				}
			}
			catch(Exception e)
			{
			}
		}
	}

	public void setMembers(JSONArray array)
	{
		if(array != null)
		{
			try
			{
				// A fresh list replaces the old one, so members absent from the array are dropped.
				members = new ArrayList<String>(array.length());
				for(int i = 0; i < array.length(); i++)
				{
					members.add(array.optString(i));
				}
			}
			catch(Exception e)
			{
			}
		}
	}


	// ===========================================================
	// Public
	// ===========================================================

	public boolean hasMember(String userId)
	{
		return members.contains(userId);
	}

	@Override
    public List<String> getSearchKeys()
    {
		List<String> searchKeys = new ArrayList<>(3);
		// defaultString turns null into an empty string, so the list always holds exactly three
		// entries: display name, description and business.
		searchKeys.add(StringUtils.defaultString(getDisplayName()));
		searchKeys.add(StringUtils.defaultString(description));
		searchKeys.add(StringUtils.defaultString(business));
		return searchKeys;
    }


	// ===========================================================
	// Static
	// ===========================================================


	public static double getLastModifiedTimestamp(JSONObject json, double defaultTimestamp)
	{
		// optDouble returns NaN when the key is missing or not numeric, which is the case that
		// falls back to the default.
		if(!Double.isNaN(json.optDouble(TeamsController.TEAM_JSONKEY_LATEST_UPDATE)))
		{
			return json.optDouble(TeamsController.TEAM_JSONKEY_LATEST_UPDATE);
		}
		return defaultTimestamp;
	}
}
