/*
 * Implements the helper's main-view interface by placing the sender's location as a pin on the
 * helper's map. Every other method passes its lifecycle, menu, result or fragment event on to the
 * helper.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.LanvodexActivity;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Shows the details of one message, with a map pin where the message was sent. Lifecycle calls are
 * forwarded to LanvodexDetailViewHelper.
 */
public class VoxDetailActivity extends LanvodexActivity implements LanvodexDetailViewHelper.LanvodexDetailMainViewInterface {
	private LanvodexDetailViewHelper mHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Made before super.onCreate, which re-attaches saved fragments through onAttachFragment.
		mHelper = new LanvodexDetailViewHelper(this, this);
		super.onCreate(savedInstanceState);
		try {
			// If the helper cannot set up the layout, the activity finishes and returns before the
			// action bar is configured.
			mHelper.onCreate(R.layout.vox_detail_view);
		} catch (IOException e) {
			finish();
			return;
		}
		setupActionBar(R.string.message_details);
	}

	@Override
	public void onStart() {
		super.onStart();
		mHelper.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		mHelper.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		mHelper.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The helper writes into outState before the super call saves the framework state.
		mHelper.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mHelper!=null){
			mHelper.onDestroy();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the helper's answer is returned; super.onOptionsItemSelected is never called for
		// any item.
		return mHelper.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated first so the helper can work on its items, and super's result
		// decides whether the menu is shown.
		getMenuInflater().inflate(R.menu.vox_detail_menu, menu);
		mHelper.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The helper hears about Back only after super has handled it, which may already have
		// started finishing the activity.
		mHelper.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		mHelper.onAttachFragment(fragment);
	}

	@Override
	public void initMainView(MessageHeader message) {
		setupMainView(message);
	}

	// Any failure while placing the marker hides the map.
	@Override
	public void setupMainView(MessageHeader msgHeader) {
		// Returns without drawing while finishing, when maps are unavailable, or before the map
		// exists; the map then keeps whatever it showed before.
		if(isFinishing() || !mHelper.isMapsAvailable()){
			return;
		}
		if (mHelper.getMap() == null) {
			return;
		}else{
			GoogleMap mGoogleMap = mHelper.getMap();

			try{
				if (msgHeader != null) {
					String userId = msgHeader.getFrom();

					// Clearing removes earlier markers, so only this message's pin is shown.
					mGoogleMap.clear();

					// The geo string must be JSON with "latitude" and "longitude" as strings
					// parseable as floats. Missing or non-numeric values throw, which hides the
					// map.
					JSONObject location = new JSONObject(msgHeader.getGeoString());
					float lat = Float.valueOf(location.getString("latitude"));
					float lng = Float.valueOf(location.getString("longitude"));

					String userName = ProfilesController.getInstance().getFirstNameForUser(userId);
					// When the sender is the signed-in user, the pin title is the "you" string
					// instead of the sender's first name.
					if(SessionManager.getInstance().getUserId().equals(userId))
						userName=getString(R.string.you);

					LatLng msgLocation = new LatLng(lat, lng);
					mGoogleMap.addMarker(new MarkerOptions().position(msgLocation)
							.title(userName)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)));
					// Centres the camera on the pin at zoom level 15, without animation.
					mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(msgLocation, 15));
				} else {
					mHelper.hideMapFragment();
				}
			}catch(Exception e){
				mHelper.hideMapFragment();
			}
		}
	}
}
