/*
 * Gives list screens getListView and setListAdapter helpers on top of LanvodexActivity, both
 * finding the view with id android.R.id.list in the layout.
 */
package com.norvibex.lanvodex;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.norvibex.lanvodex.System.NativeMessageObserver;

public class LanvodexListActivity extends LanvodexActivity implements NativeMessageObserver {

	protected ListView getListView() {
		return findViewById(android.R.id.list); 
	}
	
	/**
	 * The layout must already contain the android.R.id.list view.
	 */
	protected void setListAdapter(ListAdapter adapter) {
		ListView list = findViewById(android.R.id.list); 
		list.setAdapter(adapter); 
	}
}
