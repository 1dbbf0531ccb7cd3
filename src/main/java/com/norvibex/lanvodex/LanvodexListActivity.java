package com.norvibex.lanvodex;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norvibex.lanvodex.System.NativeMessageObserver;

/**
 * Both helpers expect a ListView with id android.R.id.list in the layout.
 */
public class LanvodexListActivity extends LanvodexActivity implements NativeMessageObserver {

	protected ListView getListView() {
		View view = findViewById(android.R.id.list); 
		return (ListView)view; 
	}
	
	protected void setListAdapter(ListAdapter adapter) {
		View view = findViewById(android.R.id.list); 
		ListView list = (ListView)view; 
		list.setAdapter(adapter); 
	}
}
