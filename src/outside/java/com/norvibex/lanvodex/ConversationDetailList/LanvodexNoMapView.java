/*
 * Shows the message detail screen with a page counter as its only main content;
 * LanvodexDetailViewHelper drives it through the two interface callbacks. The helper gets the
 * map-free layout for both of its layout arguments, so whichever argument it picks, the screen
 * uses that layout.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.LanvodexActivity;

import java.io.IOException;

/**
 * Same detail screen as LanvodexMapView but without a map. All lifecycle handling goes through the
 * shared helper.
 */
public class LanvodexNoMapView extends LanvodexActivity implements LanvodexDetailViewHelper.LanvodexDetailMainViewInterface {
	
    private LanvodexDetailViewHelper mHelper;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try
        {
        	super.onCreate(savedInstanceState);
        }
        catch(Throwable t)
        {
        	finish();
        }

        mHelper = new LanvodexDetailViewHelper(this, this);

        String title = null;
        try
        {
        	title = mHelper.onCreate(R.layout.vox_detail_view_nomap, R.layout.vox_detail_view_nomap);
        }
        catch(IOException ex)
        {
        	finish();
        	return;
        }
        // The action bar title is whatever the helper returned; this line is reached only when the
        // helper's setup did not throw.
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
        // The helper writes its state into the bundle before the framework saves the rest.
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
	public void initMainView(int index) {
		// There is no map to prepare, so initialization is just the first counter update.
		setupMainView(index);
	}
	
	
	@Override
	public void setupMainView(int index) {
		TextView countView = (TextView) findViewById(R.id.vdm_page_count);
		// Uses the same 1-based counter as the map screen: index 2 of 7 passes 3 and 7 to
		// counter_of.
		countView.setText(getString(R.string.counter_of, index + 1, mHelper.getTotalMessages()));

	}
    
}
