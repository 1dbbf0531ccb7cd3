/*
 * Map screen base class that hands every lifecycle step, key events, action bar setup and native
 * messages to ActivityUtils, so map screens behave like the app's other screens. Key events go to
 * ActivityUtils first and reach default dispatch only if they are not consumed. Native messages
 * may arrive on any thread and are moved to the UI thread before they are handled.
 */
package com.norvibex.lanvodex;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.Utils.ActivityUtils;

public class LanvodexMapActivity extends SherlockMapActivity implements NativeMessageObserver
{
	/**
	 * Reports that no route is drawn on the map.
	 */
	protected boolean isRouteDisplayed()
	{
		return false;
	}


	@Override
	public void onAttachedToWindow()
	{
	    super.onAttachedToWindow();
	    // Asks for a 32-bit RGBA window surface once the window is attached.
	    this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		ActivityUtils.setActivityTheme(this);
		ActivityUtils.onCreate(this);
    }
    protected void onDestroy() 
    {
    	super.onDestroy();
    	ActivityUtils.onDestroy();
	}

	@Override
    protected void onPause()
    {
		super.onPause();
        ActivityUtils.onPause();

    }

	@Override
    protected void onResume()
    {
		super.onResume();
        ActivityUtils.onResume();
    }

	public void goingToBackground()
    {
    }
    public void comingToForeground()
    {
    }

	
    
	@Override
	protected void onStart() 
	{
		super.onStart();
		ActivityUtils.onStart(this);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		ActivityUtils.onStop(this);
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		// A true result means ActivityUtils consumed the event, so the framework dispatch is
		// skipped.
		boolean ret = ActivityUtils.proxiedDispatchKeyEvent(this,event);
		if ( ret )
		{
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
    public void setupActionBar(String title)
    {
    	
    	ActivityUtils.setupActionBar( this, this.getSupportActionBar(), title );
    	
    }
    public void setupActionBar( int stringResource )
    {
    	
    	// Turns the resource into text and uses the same setup path as a title string.
    	setupActionBar( getString(stringResource ));
    	
    }

	@Override
	public void handleMessage(final String message, final Object data) 
	{
		// Posting to the UI thread lets ActivityUtils touch views whichever thread sent the
		// message.
		this.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				ActivityUtils.handleMessage(LanvodexMapActivity.this,message, data );
			}
			
		});
	}
}
