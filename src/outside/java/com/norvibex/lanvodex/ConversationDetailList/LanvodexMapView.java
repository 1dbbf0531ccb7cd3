/*
 * Shows one message of a conversation at a time, with a map pin at the message's stored location
 * labeled with the sender and time. LanvodexDetailViewHelper holds the screen's data, and the
 * lifecycle, menu, back and activity-result calls are forwarded to it. It is given this activity
 * as its LanvodexDetailMainViewInterface, whose initMainView and setupMainView take a cursor
 * index. Every map call is skipped when the helper reports that maps are not available.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexMapActivity;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class LanvodexMapView extends LanvodexMapActivity implements LanvodexDetailViewHelper.LanvodexDetailMainViewInterface {
	
    private LanvodexDetailViewHelper mHelper;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the map activity cannot be created, the screen is closed and onCreate returns before
        // mHelper is built; the null check in onDestroy covers that case.
        try
        {
        	super.onCreate(savedInstanceState);
        }
        catch(Throwable t)
        {
        	finish();
        	return;
        }

        mHelper = new LanvodexDetailViewHelper(this, this);

        // Debug builds get their own detail layout. The map-free layout is passed as the second
        // layout argument, and the helper returns the action bar title.
        int idContentView = LanvodexApplication.getInstance().isDebugBuild() ? R.layout.vox_detail_view_debug : R.layout.vox_detail_view_release;
        String title = null;
        try
        {
        	title = mHelper.onCreate(idContentView, R.layout.vox_detail_view_nomap);
        }
        catch(IOException ex)
        {
        	finish();
        	return;
        }
        setupActionBar(title);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        mHelper.onStart();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        mHelper.onStop();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        mHelper.onResume();
    }
    
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        mHelper.onSaveInstanceState(state);
        super.onSaveInstanceState(state);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(mHelper != null)
            mHelper.onDestroy();

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return mHelper.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.vox_detail_menu, menu);
        mHelper.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        mHelper.onBackPressed();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        mHelper.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

	@Override
	public void initMainView(int index) {
		// Zoom controls are enabled once here; setupMainView then fills in the map for the given
		// index.
		if(mHelper.isMapsAvailable())
			((MapView)findViewById(R.id.map_view)).setBuiltInZoomControls(true);
		setupMainView(index);
	}

	
	@Override
	public void setupMainView(int index) {
		if(mHelper.isMapsAvailable())
		{
			MapView mapView = (MapView) findViewById(R.id.map_view); 
			MessageHeader msgHeader = mHelper.getMessageHeaderForCursorIndex(index);
			if(msgHeader != null)
			{
				String userId = msgHeader.getFrom();
				double timestamp = msgHeader.getTimestamp();
				long longTs = (long) (1000 * timestamp);
				String longModtime = Utils.timeFormatter.format(new Date(longTs));
				// Old child views and overlays are removed, so only the pin for the current
				// message remains after paging.
				mapView.removeAllViews();
				List<Overlay> mapOverlays = mapView.getOverlays();
				mapOverlays.clear();
				mapView.setVisibility(View.VISIBLE);
				JSONObject pos;
				try {
					// The geo string must be JSON with latitude and longitude stored as strings
					// that parse as numbers. A null string, bad JSON, a missing key or a bad
					// number lands in the catch, which hides the map.
					pos = new JSONObject(msgHeader.getGeoString());
					float latitude = Float.valueOf(pos.getString("latitude"));
					float longitude = Float.valueOf(pos.getString("longitude"));


					Drawable drawable = this.getResources().getDrawable(R.drawable.map_pin);
					
					LanvodexItemizedOverlay itemizedoverlay = new LanvodexItemizedOverlay(drawable, this);
					// GeoPoint takes microdegrees, so a latitude of 37.5 becomes 37500000.
					GeoPoint point = new GeoPoint((int)(latitude*1E6),
							 (int)(longitude*1E6));
					String userName = ProfilesController.getInstance().getFirstNameForUser(userId);
					// The signed-in user's own messages are labeled with the you string instead of
					// a first name.
					if(SessionManager.getInstance().getUserId().equals(userId))
						userName = getString(R.string.you);
					OverlayItem overlayitem = new OverlayItem(point, userName, longModtime);

					itemizedoverlay.addOverlay(overlayitem);
					mapOverlays.add(itemizedoverlay);
					mapView.getController().setCenter(point);
					mapView.getController().setZoom(15);
				} 
				catch (Exception e) {
					mapView.setVisibility(View.INVISIBLE);
				}

			}
			else
			{
				mapView.setVisibility(View.INVISIBLE);
			}
			
			

		}
		
		TextView countView = (TextView) findViewById(R.id.vdm_page_count);
		// The counter shows a 1-based position, so index 0 of 5 messages passes 1 and 5 to
		// counter_of. It is updated whether or not maps are available.
		countView.setText(getString(R.string.counter_of, index + 1, mHelper.getTotalMessages()));

	}
}
