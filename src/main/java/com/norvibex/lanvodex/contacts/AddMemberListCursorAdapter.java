/*
 * Shows contacts from a database cursor as rows with checkboxes, and turns typed filter text into
 * a name-prefix SQL condition. newView inflates a row and stores its child views in a
 * ContactViewHolder tag. bindView reads fixed column positions from the cursor into those views.
 * Check marks come from selectedSet, keyed by the column-1 string that convertToString also
 * returns, so changes to the set show only when rows are bound again. runQueryOnBackgroundThread
 * uses a FilterQueryProvider when one is set, and otherwise asks ContactsController for a cursor.
 */
package com.norvibex.lanvodex.contacts;

import android.content.Context;
import android.database.Cursor;
import androidx.cursoradapter.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.Arrays;
import java.util.HashSet;

public class AddMemberListCursorAdapter extends CursorAdapter implements Filterable
{
	
	/**
	 * Set by the constructor from the context this adapter was built with.
	 */
	private LayoutInflater inflater;
	/**
	 * Layout resource inflated for every row; set once in the constructor.
	 */
	private int layout_contact_cell;
	/**
	 * When true, bindView shows each row's checkbox and ticks it from selectedSet; when false, the
	 * checkbox is hidden. Starts as true.
	 */
	private boolean multiSelect = true;

	static RVLog logger = new RVLog("AddMemberListCursorAdapter" );
	
	/**
	 * Kept as the row view's tag so bindView reaches the children without looking them up again.
	 * index is set only in newView, so a reused view keeps the cursor position of the row it was
	 * first built for.
	 */
	public static class ContactViewHolder
	{
		TextView 	name; 
		TextView 	location;
		public TextView 	username;
		ImageView	profilePicture;
		ImageView	lanvodexProIcon;
		
		public CheckBox		chkBox;
		 
		public int 			index;
	}
	
	public AddMemberListCursorAdapter(Context context, Cursor c) 
	{
		// The false flag turns off automatic requery, so new data reaches the list only when the
		// caller supplies another cursor.
		super(context, c, false );
		
		inflater = LayoutInflater.from(context);
		layout_contact_cell = R.layout.contact_cell;
		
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
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		ContactViewHolder vh = new ContactViewHolder();
	 	
		View v = inflater.inflate(layout_contact_cell, parent, false);
		vh.name = (TextView)v.findViewById(R.id.cntlc_name);
		vh.location = (TextView)v.findViewById(R.id.cntlc_location);
		vh.profilePicture = (ImageView)v.findViewById(R.id.cntlc_profilePicture);
		vh.lanvodexProIcon = (ImageView)v.findViewById(R.id.cntlc_lanvodexProIcon);
		vh.chkBox = (CheckBox) v.findViewById(R.id.cntlc_chkBox);
		vh.index = cursor.getPosition();
		vh.username = (TextView) v.findViewById(R.id.cntlc_username);
		
		v.setTag(vh);
		
		return v;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor)
	{

		ContactViewHolder vh = (ContactViewHolder) v.getTag();
		 
		// Column positions are fixed: 12 username, 2 and 3 first and last name, 6 location, 4
		// image URL, 1 the selection key, 13 the pro flag. The cursor must return its columns in
		// this order.
		String username = cursor.getString(12);
		vh.username.setText(username);
		if(!TextUtils.isEmpty(username)){
		  vh.username.setVisibility(View.VISIBLE);
		}else
		  vh.username.setVisibility(View.GONE);
		
		String firstLast = cursor.getString(2) + " " + cursor.getString(3);
		vh.name.setText(firstLast);
		// Calls length() on column 6, so that column must not be null; an empty string hides the
		// location.
		if(cursor.getString(6).length() > 0)
		{
			vh.location.setText(cursor.getString(6) );
			vh.location.setVisibility(TextView.VISIBLE);
		}
		else
		{
			// The text is cleared as well so a reused row does not keep the previous contact's
			// location.
			vh.location.setText("");
			vh.location.setVisibility(TextView.GONE);
		}
		
		String url = cursor.getString(4);
		ImageCache.getInstance().getImage(url, vh.profilePicture);
		
        if(multiSelect)
        {
        	vh.chkBox.setVisibility(View.VISIBLE);
        	// Set on every bind because a reused checkbox keeps its last state; ticked when the
        	// column-1 string is in selectedSet.
        	vh.chkBox.setChecked( selectedSet.contains( cursor.getString(1)));
        }
        else
        {
        	vh.chkBox.setVisibility(View.GONE);
        }
        
        // Only the exact value 1 shows the icon; 0 or any other value hides it.
        if(1 == cursor.getInt(13)){
 
	        vh.lanvodexProIcon.setVisibility(View.VISIBLE) ;
        }else{
 
	        vh.lanvodexProIcon.setVisibility(View.GONE) ;
        }
       
	}

	@Override
	public String convertToString(Cursor cursor)
	{
		
		// Gives the same column-1 key that selectedSet is checked against.
		return cursor.getString(1);
		
	}
	
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint)
	{
		Cursor cursor;
		
		// A provider set by the caller takes precedence over the built-in name search.
		if (getFilterQueryProvider() != null)
		{
			cursor = getFilterQueryProvider().runQuery(constraint);
		}
		else
		{
			if(constraint != null)
			{
				// Build a name filter from the typed words; single quotes are doubled so they stay inside the SQL literals
            	String searchString;
            	// Example: "Ann Marie Lee" splits into three tokens and gives first LIKE 'Ann
            	// Marie%' AND last LIKE'Lee%'. "O'Neil" becomes O''Neil. An empty constraint gives
            	// one empty token, so every first or last name matches. Leading spaces give an
            	// empty first token: " bob" gives first LIKE '%' AND last LIKE'bob%'.
            	String[] sTokens = constraint.toString().replace("'", "''").split("\\s+");
            	if(sTokens.length == 1 )
            	{
            		// One word matches a prefix of either the first name or the last name.
            		searchString = "first LIKE '"+ sTokens[0] + "%'" + " OR last LIKE'" + sTokens[0] + "%'";
            	}
            	else if(sTokens.length == 2)
            	{
            		// Two words must match the first-name prefix and the last-name prefix
            		// together.
            		searchString = "first LIKE '"+ sTokens[0] + "%'" + " AND last LIKE'" + sTokens[1] + "%'";
            	}
            	else 
            	{
					// With three or more words, everything before the last word becomes the
					// first-name prefix. Joined from the tokens, whose quotes are already doubled.
					String firstSpaceRemoved = TextUtils.join(" ", Arrays.copyOf(sTokens, sTokens.length - 1)).trim();
            		searchString = "first LIKE '"+ firstSpaceRemoved + "%" +"'" + " AND last LIKE'" + sTokens[sTokens.length-1] + "%'";

            	}
            	
				cursor =  ContactsController.getInstance().getContactsCursor(searchString);
			}
			else
			{
				// A null constraint returns the unfiltered contacts cursor.
				cursor =  ContactsController.getInstance().getContactsCursor();
			}
		}
		
		return cursor;
	}


	public boolean isMultiSelect() {
		return multiSelect;
	}


	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	} 
	
	
	
	/**
	 * Public and also changed directly; adding an existing key has no effect. None of these
	 * helpers notify the list, so the caller must trigger a redraw.
	 */
	public HashSet<String> selectedSet = new HashSet<String>();
	public void addToSelectedSet(String obj)
	{
		selectedSet.add(obj);
	}
	
	public void removeFromSelectedSet(String obj)
	{
		selectedSet.remove(obj);
	}
	
	public boolean selectedSetContains(String obj)
	{
		return selectedSet.contains(obj);
	}
	
}
