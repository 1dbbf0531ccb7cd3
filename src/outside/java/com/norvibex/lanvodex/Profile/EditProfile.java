/*
 * Hosts EditProfileFragment in a single container and serves as its HotLineStarter. The
 * "edit_type" extra picks picture-only or edit-all mode. isVariant reports that mode to the
 * fragment, and enterHotline either opens the fragment's profile-info editor or the conversation
 * detail for the given thread.
 */
package com.norvibex.lanvodex.Profile;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationDetailList.HotLineStarter;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.LanvodexActivity;

public class EditProfile extends LanvodexActivity implements HotLineStarter {
	
	static RVLog logger = new RVLog("EditProfile");
	
	/**
	 * Intent extra whose value is INTENT_DATA_PIC_ONLY or INTENT_DATA_EDIT_ALL.
	 */
	public final static String INTENT_KEY_EDIT_TYPE = "edit_type";
	public final static int INTENT_DATA_PIC_ONLY = 1;
	public final static int INTENT_DATA_EDIT_ALL = 2;
	
	private EditProfileFragment editFragment;
	private boolean editAll = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.setContentView( R.layout.profile_edit_container);
        this.setTitle(getString(R.string.me));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        

		// A missing extra defaults to picture-only, so only the value 2 turns on edit-all mode.
		editAll = (this.getIntent().getIntExtra(INTENT_KEY_EDIT_TYPE, INTENT_DATA_PIC_ONLY) == INTENT_DATA_EDIT_ALL);
        
        // Place initial fragment
		FragmentManager fragmentMgr = this.getSupportFragmentManager();
        // After a configuration change the fragment manager has already restored the fragment, so
        // it is found here and not added a second time.
        editFragment = (EditProfileFragment) fragmentMgr.findFragmentById(R.id.profile_edit_container);
        if (editFragment == null) {
        FragmentTransaction fragTrans = fragmentMgr.beginTransaction();
        editFragment = new EditProfileFragment();
        fragTrans.add(R.id.profile_edit_container, editFragment);
        fragTrans.commit();
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
        // Up acts like back; every other item returns false and is not handled here.
        if ( item.getItemId() == android.R.id.home)
        {
        	onBackPressed();
            ret = true;
        }
        else
        {
        	ret = false;
        }
        return ret;
	}

	@Override
	public boolean isVariant() {
		return editAll;
	}

	@Override
	public void enterHotline(String threadId) {
		
		// In edit-all mode the thread id is ignored, and the call opens the profile editor
		// instead.
		if (editAll){
			editFragment.startEditProfileInfo();
		}else{
			// A null or empty thread id does nothing.
			if (!TextUtils.isEmpty(threadId)){		
				
				Intent newChatDetail = new Intent(this, ConversationDetail.class);
				// if an instance is already in the back stack, return to it
				newChatDetail.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				newChatDetail.putExtra("thread_id", threadId);
				
				// if HotLine is being started from this, we add some more stuff
				newChatDetail.putExtra("conv_invoked_by", "EditProfile_enterHotline");
				// Records when the conversation screen was launched from here.
				newChatDetail.putExtra("time_when_invoked", System.currentTimeMillis());
				startActivity(newChatDetail);
			}
		}
	}

}
