/*
 * Lists phone contacts to invite, built on LanvodexSimpleAdapter with data type 2 and an
 * alphabetical index on display_name. The selection lives in selectedSet, keyed by contact_id, and
 * each key maps to a pair of phone number and email. bindView ticks each checkbox from that map.
 * selectAllItems fills the map from mData and deselectAllItems empties it and redraws. The single
 * add and remove helpers do not redraw.
 */
package com.norvibex.lanvodex.Contacts;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class InviteListSimpleAdapter extends LanvodexSimpleAdapter
{

	private static LayoutInflater inflater;
	static RVLog logger = new RVLog("InviteListSimpleAdapter" );
	private int layout_contact_cell;
	/**
	 * Key is contact_id and the value is the pair (phone_number, email). Putting the same key
	 * again replaces its pair.
	 */
	public HashMap<String, Pair<String,String>> selectedSet = new HashMap<String, Pair<String,String>>();
	
	
	public static class InviteListViewHolder
	{
		TextView 	name;
		TextView phoneField;
		String phoneNumber;
		String contactId;
		String email;
		String photoId;
		ImageView	profilePicture;
		int hasPhone;
		CheckBox		chkBox;
		 
		TextView label;
	}

	public InviteListSimpleAdapter(Context context, ArrayList<HashMap<String, Object>> data,
			int resource, String[] from, int[] to)
	{
		// Passes the fixed data type 2 to the base class for this list's rows.
		super(context, data, 2, resource, from, to);
		
		inflater = LayoutInflater.from(context);
		layout_contact_cell = R.layout.invite_cell;
		
		enableAlphaIndexingOn( "display_name" );
		
	}

	
	@Override
	public int getViewTypeCount()
	{
		return 1;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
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
		InviteListViewHolder vh = new InviteListViewHolder();
		
		v = inflater.inflate(layout_contact_cell, parent, false);
		v.setTag(vh);
		
		vh.name = (TextView)v.findViewById(R.id.ic_name);
        vh.profilePicture = (ImageView)v.findViewById(R.id.ic_profilePicture);
        vh.chkBox = (CheckBox)v.findViewById(R.id.ic_chkBox);
        vh.phoneField = (TextView)v.findViewById(R.id.ic_phoneNumber);
        vh.label = (TextView)v.findViewById(R.id.ic_label);
		
		return v;
				
	} 
	
	public void bindView(View v, int position) 
	{
		HashMap<String, Object> row = (HashMap<String, Object>) getItem(position);
		InviteListViewHolder vh = (InviteListViewHolder) v.getTag();
		
		vh.name.setText((String) row.get("display_name"));
		
		vh.phoneNumber             = (String) row.get("phone_number");
		vh.phoneField.setText(vh.phoneNumber);//Set the phone field
		String label               = (String) row.get("phone_label");
		vh.label.setText(label);
		vh.contactId               = (String) row.get("contact_id");
		
        vh.photoId = (String) row.get("photo_id");
        vh.email = (String) row.get("email");
        // A missing has_phone defaults to 0; a present value must be an Integer.
        vh.hasPhone = row.get("has_phone") != null ?
		              (Integer) row.get("has_phone") : 0;
		
        // Set imageview to photoId or stub
        if ( vh.photoId != null )
        {
        	vh.profilePicture.setImageBitmap(ContactsController.getInstance().getContactPicture(vh.photoId));
        }
        else
        {
        	vh.profilePicture.setImageBitmap(ImageCache.stubProfileBitmap);
        }
		// Set on every bind because a reused checkbox keeps its old state.
		vh.chkBox.setChecked(selectedSet.containsKey(vh.contactId));
	}



	public void addToSelectedSet(String key, Pair<String,String> containerObj)
	{
		 selectedSet.put(key, containerObj);
	}
	
	public void removeFromSelectedSet(String key)
	{
		selectedSet.remove(key);
	}
	
	public boolean selectedSetContains(String key)
	{
		return selectedSet.containsKey(key);
	}

	
	/**
	 * Rows with the same contact_id collapse into one entry, and the last row in mData wins.
	 * Example: two rows with contact_id 7 and numbers A then B leave 7 mapped to B. With saveSet
	 * false the list is not notified, so visible checkboxes stay unchanged until the next redraw.
	 */
	public void selectAllItems(boolean saveSet)
	{
		Iterator<HashMap<String, Object>> data = mData.iterator();
		HashMap<String, Object> row;
		while ( data.hasNext() )
		{
			row = data.next();
			selectedSet.put( (String) row.get("contact_id"),
					         new Pair<String,String>
							 ( (String) row.get("phone_number"),
							   (String) row.get("email")));
		}
		
		if ( saveSet )
		{
			notifyDataSetChanged();
		}
	}
	

	public boolean hasSelectedSet()
	{
		// True once any contact_id is selected.
		return !selectedSet.isEmpty();
	}

	
	public void deselectAllItems()
	{
		// Clears the selection and redraws so every checkbox unticks.
		selectedSet.clear();
		notifyDataSetChanged();
	}
}
