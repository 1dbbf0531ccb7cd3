/*
 * Final tutorial page, whose button ends the section through the notifier. If the user's own
 * profile has a username, it is shown as text on a badge background. Otherwise the badge text and
 * description are hidden, and margins and container height are adjusted to give a compact layout.
 * The page is not refreshable, so the host replaces it with a new instance on page changes, and
 * doRefreshPage does nothing.
 */
package com.norvibex.lanvodex.tutorial;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

public class UserNameFragment extends TutorialFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tutorial_buttonview, container, false);
        
        TextView title = (TextView)v.findViewById(R.id.tutorial_title_text);
        title.setText(R.string.tutorial_done_title);

        TextView desc = (TextView)v.findViewById(R.id.tutorial_desc_text);
        desc.setText(R.string.tutorial_username_desc);
        
        // The image-text area is made visible in every case; the branch below decides whether its
        // text stays.
        v.findViewById(R.id.tutorial_image_text_layout).setVisibility(View.VISIBLE);
        TextView imgText = (TextView)v.findViewById(R.id.tutorial_image_text);
        
        Button b = (Button) v.findViewById(R.id.tutorial_btn);
        b.setText(R.string.tutorial_go_to_lanvodex);
        b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In Tutorial this removes the current fragments and then loads the next section
				// or finishes the activity.
				mNotifier.onSectionEnd();
				
			}
		});
        
        // A missing profile and an empty username both take the compact branch.
        Profile prof = ProfilesController.getInstance().getMyProfile();
        if (prof == null || TextUtils.isEmpty(prof.getProfileUsername())){
        	imgText.setVisibility(View.GONE);
        	desc.setVisibility(View.GONE);
        	
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)b.getLayoutParams();
        	// Margins in LayoutParams are raw pixels, so these values of 100 and 50 do not scale
        	// with screen density.
        	lp.bottomMargin = 100;
        	b.setLayoutParams(lp);
        	
        	lp = (ViewGroup.MarginLayoutParams)title.getLayoutParams();
        	lp.topMargin = 100;
        	lp.bottomMargin = 50;
        	title.setLayoutParams(lp);
        	
        	ViewGroup g = (ViewGroup)v.findViewById(R.id.tutorial_btnview_layout);
        	lp = (ViewGroup.MarginLayoutParams)g.getLayoutParams();
        	// The container switches to wrap_content so it shrinks around the views that remain
        	// after hiding.
        	lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        	g.setLayoutParams(lp);
        }
        else {
        	imgText.setText(prof.getProfileUsername());
        	imgText.setBackgroundResource(R.drawable.whatsnew_custom_usernames_pro);
        }
            
        return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void doRefreshPage(int pageNum) {
		
	}

	@Override
	public boolean isRefreshable() {
		// Returning false makes Tutorial.onPageChanged replace this fragment with a new instance,
		// while onPageRefresh skips it.
		return false;
	}	
}
