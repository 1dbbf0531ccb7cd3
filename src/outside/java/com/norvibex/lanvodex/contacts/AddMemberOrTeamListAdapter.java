/*
 * Lists friend and team rows, held as maps by LanvodexSimpleAdapter, with an alphabetical index on
 * display_name. New rows are merged through addNewData using FriendsListComparator, the
 * search_result exception group and the user_id duplicate key, and removeUserFromCursor drops rows
 * by user_id. getView reuses a recycled view or builds one with newView, then bindView copies the
 * row into a FriendsListViewHolder and sets the team icon, profile image and pro icon. The row
 * checkbox is always hidden.
 */
package com.norvibex.lanvodex.Contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.ArrayList;
import java.util.HashMap;

public class AddMemberOrTeamListAdapter extends LanvodexSimpleAdapter
{

	/**
	 * Static, so each new adapter replaces the inflater that every instance uses.
	 */
	private static LayoutInflater inflater;
	static RVLog logger = new RVLog("AddMemberOrTeamListAdapter" );
	private boolean multiSelect = true;
	/**
	 * Holds search_result = true. It is passed with the comparator and the user_id dupe key to
	 * LanvodexSimpleAdapter.addNewData.
	 */
	final private HashMap<String, Object> LANVODEX_SEARCH_EXCEPTION_GROUP 
		= new HashMap<String, Object>();
	/**
	 * One key used both to drop duplicates when merging and to find rows to remove.
	 */
	public final String LANVODEX_SEARCH_DUPE_FILTER = "user_id";
	private int layout_contact_cell;
	
	String buttonLabelAddFriend;
	String buttonLabelInvite;
	
	public static class FriendsListViewHolder
	{
		ImageView	profilePicture;
		TextView 	name;
		ImageView	lanvodexContactIcon;
		String contactId;
		String userId;
		String photoId;
		String imageUrl;
		String firstName;
		String lastName;
		int contactType;
		int accountLevel;
		int hasPhone;
		boolean isSearchResult;
		boolean isTeam;
		ImageView 	lanvodexProIcon; 
	}


	public AddMemberOrTeamListAdapter(Context context, ArrayList<HashMap<String, Object>> data,
			int dataType, int resource, String[] from,
			int[] to)
	{
		super(context, data, dataType, resource, from, to);
		inflater = LayoutInflater.from(context);
		layout_contact_cell = R.layout.friend_cell;
		
		// Marks the group that addNewData treats as the search-result exception.
		this.LANVODEX_SEARCH_EXCEPTION_GROUP.put("search_result", true);

		// Rows must carry display_name, because the alphabetical index is built on it.
		enableAlphaIndexingOn("display_name");
		
		buttonLabelAddFriend = context.getResources().getString(R.string.add_contact);
		buttonLabelInvite = context.getResources().getString(R.string.invite);
		
	}


	public void addNewData(ArrayList<HashMap<String, Object>> newData, int dataType)
	{
		super.addNewData( newData, dataType,
						  new ContactsController.FriendsListComparator(),
						  this.LANVODEX_SEARCH_EXCEPTION_GROUP,
						  this.LANVODEX_SEARCH_DUPE_FILTER);
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 1;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		return 1;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled view skips newView, so bindView must reset every field and visibility it
		// uses.
		if(convertView == null)
		{
			convertView = newView(parent);
		}
		bindView(convertView, position);
		
		return convertView;
	}

	
	
	public View newView(ViewGroup parent)
	{
		View v;
		FriendsListViewHolder vh = new FriendsListViewHolder();
		
		v = inflater.inflate(layout_contact_cell, parent, false);
		v.setTag(vh);
		
		vh.name = (TextView)v.findViewById(R.id.fc_name);
		vh.profilePicture = (ImageView)v.findViewById(R.id.fc_profilePicture);
		vh.lanvodexContactIcon = (ImageView)v.findViewById(R.id.fc_lanvodexContactIcon);
		vh.lanvodexProIcon = (ImageView)v.findViewById(R.id.fc_lanvodexProIcon);
		View checkbox = v.findViewById(R.id.fc_chkBox);
		
		// INVISIBLE keeps the checkbox's space in the layout, unlike GONE, so the cell layout does
		// not shift.
		checkbox.setVisibility(View.INVISIBLE);
		
		return v;
				
	}
	
	public void bindView(View v, int position) 
	{
		HashMap<String, Object> row = (HashMap<String, Object>) getItem(position);
		FriendsListViewHolder vh = (FriendsListViewHolder) v.getTag();
		
		vh.name.setText((String) row.get("display_name"));
		
		vh.contactId  = (String) row.get("contact_id");
		vh.userId     = (String) row.get("user_id");
		vh.photoId    = (String) row.get("photo_id");
		vh.imageUrl   = (String) row.get("image_url");
		// Missing values default to -1 for contact_type and 0 for account_level. Present values
		// must be Integer for the casts to work. Example: account_level 1 shows the pro icon, and
		// a missing one hides it.
		vh.contactType = row.get("contact_type") != null ?
				         (Integer) row.get("contact_type") : -1;
        vh.accountLevel = row.get("account_level") != null ?
        		          (Integer) row.get("account_level") : 0;
        // These two are reset to fixed values on every bind rather than read from the row.
        vh.hasPhone = 0;
        vh.isSearchResult = false;
        // Any non-null team value marks the row as a team, whatever that value is.
        vh.isTeam     = row.get("team") != null ;
        vh.firstName = (String) row.get("first_name");
		vh.lastName = (String) row.get("last");
		
                
        if ( vh.isTeam )
        {
        	vh.lanvodexContactIcon.setImageResource(R.drawable.fl_group_icon);
        	vh.lanvodexContactIcon.setVisibility(View.VISIBLE);
        }
        else
        {
        	vh.lanvodexContactIcon.setVisibility(View.GONE);
        }
        
        // Passes ImageCache.stubProfileBitmap along with the URL and the target view.
        ImageCache.getInstance().getImage(vh.imageUrl, vh.profilePicture, ImageCache.stubProfileBitmap );
        
        if (vh.accountLevel == 1 ){
        	vh.lanvodexProIcon.setVisibility(View.VISIBLE) ;
         }else{
        	vh.lanvodexProIcon.setVisibility(View.GONE) ;
         }
		
	}
	
	
	public void removeData(int dataType)
	{
		super.removeData(dataType);
	}

	

	public void removeUserFromCursor(String userId)
	{
		HashMap<String,Object> keyPair = new HashMap<String,Object>();
		keyPair.put(LANVODEX_SEARCH_DUPE_FILTER, userId);
		// Removes rows whose user_id equals the given id.
		super.removeRow(LANVODEX_SEARCH_DUPE_FILTER, userId);
	}




	public boolean isMultiSelect() {
		return multiSelect;
	}


	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	} 
	
}
