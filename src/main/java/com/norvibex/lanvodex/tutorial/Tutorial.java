/*
 * Hosts the tutorial as an activity. Each SECTIONS entry lists fragment classes, and every
 * fragment of the current section is stacked into tutorial_layout under the tag "fragment_" plus
 * its index. Fragments call back through ChangeTutorialState. onPageChanged restyles refreshable
 * fragments and recreates the others, onPageRefresh only restyles, and onSectionEnd swaps in the
 * next section or finishes the activity. The section and page indexes survive recreation through
 * the saved bundle. Walkthrough analytics events are sent on start, on each page or section
 * change, and once on exit from onPause.
 */
package com.norvibex.lanvodex.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.PredictiveBackController;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.login.WhatsNew;

import org.json.JSONException;
import org.json.JSONObject;

public class Tutorial extends LanvodexActivity implements ChangeTutorialState 
{
	/**
	 * The ordinal of each entry is the value held in mCurrSection. Only WELCOME exists, with one
	 * fragment, so ending that section finishes the activity.
	 */
	private enum SECTIONS {

		WELCOME( 
			new Class[] {
				WelcomeFragment.class
			},  
				"Welcome_page"
		);

		public Class<?>[] fragArray;
		public int numFrags;
		public String trackerSectionName;

		SECTIONS(Class<?>[] fragArray, String trackerSectionName) {
			this.fragArray = fragArray;
			this.numFrags = fragArray.length;
			this.trackerSectionName =  trackerSectionName;
		}
		
	}

	/**
	 * Tags are "fragment_0", "fragment_1" and so on, matching positions in fragArray. Every later
	 * lookup rebuilds the tag from the same index.
	 */
	private static final String TAG_FRAGMENT_PREFIX = "fragment_";
	private static final String KEY_CURRENT_SECTION = "current_section";
	private static final String KEY_CURRENT_PAGE    = "current_page";
	
	private int mCurrSection = 0;
	private int mCurrPage = 0;
	/**
	 * exitEventFired and tutorialCompleted are inputs to the exit-event decision in onPause.
	 * tutorialCompleted is set just before finish() so a finished tutorial can be told apart from
	 * one the user left.
	 */
	private boolean exitEventFired;
	private boolean tutorialCompleted;
	private PredictiveBackController predictiveBack;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_mainview);
        getSupportActionBar().hide();
        ImageView v = (ImageView)findViewById(R.id.tutorial_close_button);
        v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The close button goes through the back dispatcher, so it takes the same path as
				// a system back press.
				getOnBackPressedDispatcher().onBackPressed();
			}
		});
        setupPredictiveBackHandling();
        
        if (savedInstanceState != null) {
        	mCurrSection = savedInstanceState.getInt(KEY_CURRENT_SECTION, 0);
        	mCurrPage = savedInstanceState.getInt(KEY_CURRENT_PAGE, 0);
        }
        
        // A static default is set before any fragment is created, so a fragment's onCreate picks
        // up this activity even if setStateChangeNotifier was never called on it.
        TutorialFragment.setDefaultChangeNotifier(this);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        int idx = 0;
        for (Class<?> clazz : SECTIONS.values()[mCurrSection].fragArray) {
        	// After recreation the framework has already restored the fragments under their tags.
        	TutorialFragment restored = savedInstanceState != null
        			? (TutorialFragment)fm.findFragmentByTag(TAG_FRAGMENT_PREFIX+String.valueOf(idx))
        			: null;
        	// A fragment restored by the framework is kept rather than added again, and is rebound
        	// so its notifier points at this activity instance.
        	if (restored != null) {
        		restored.setStateChangeNotifier(this);
        		idx++;
        		continue;
        	}
        	// newInstance needs a public no-argument constructor. If it fails, the fragment is
        	// skipped, but idx still advances so tags stay aligned with fragArray positions.
        	try {
        		TutorialFragment vf = (TutorialFragment)clazz.newInstance();
        		vf.setStateChangeNotifier(this);
				ft.add(R.id.tutorial_layout, vf, TAG_FRAGMENT_PREFIX+String.valueOf(idx));
        	} 
        	catch (InstantiationException e) {
			} 
        	catch (IllegalAccessException e) {
			}
        	idx++;
        }
        ft.commit();   
        // Start tutorial tracking
        LanvodexApplication.getInstance().trackMixPanelEvent("/walkthrough", null);
        setTrackPanel();
    }
	
    @Override
    public void onSaveInstanceState(Bundle bundle) {
    	super.onSaveInstanceState(bundle);
    	// These are the keys read back in onCreate when the activity is recreated.
    	bundle.putInt(KEY_CURRENT_SECTION, mCurrSection);
    	bundle.putInt(KEY_CURRENT_PAGE, mCurrPage);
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
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPageChanged(final int pageNum) {
		// The page is stored first, so a fragment created below reads the new value through
		// getCurrentPage.
		mCurrPage = pageNum;
		FragmentManager fm = getSupportFragmentManager();
		SECTIONS[] sec = SECTIONS.values();
        for (int idx=0; idx<sec[mCurrSection].numFrags; idx++) {
        	final TutorialFragment vf = (TutorialFragment)fm.findFragmentByTag(TAG_FRAGMENT_PREFIX+String.valueOf(idx));
        	if (vf.isRefreshable())  {
        		// runOnUiThread runs the task at once when called on the UI thread, and otherwise
        		// posts it there.
        		runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						vf.doRefreshPage(pageNum);
					}
				});        		
        	}
        	else {
		        try {
		        	FragmentTransaction ft = fm.beginTransaction();
		        	// A fragment that cannot restyle itself is rebuilt from its class and added
		        	// under the same tag, so later lookups find the fresh instance, whose view is
		        	// built for the new page.
		        	TutorialFragment freshFragment = (TutorialFragment)sec[mCurrSection].fragArray[idx].newInstance();
		        	freshFragment.setStateChangeNotifier(this);	        	
		        	ft.remove(vf);
		        	ft.add(R.id.tutorial_layout, freshFragment, TAG_FRAGMENT_PREFIX+String.valueOf(idx));
		        	ft.commit();		            
		        } 
		        catch (InstantiationException e) {
				} 
		        catch (IllegalAccessException e) {
				}
        	}
        }
		setTrackPanel();
    }

	@Override
	public void onPageRefresh(final int pageNum) {
		// Unlike onPageChanged, this leaves non-refreshable fragments untouched and sends no
		// tracking event.
		mCurrPage = pageNum;
		FragmentManager fm = getSupportFragmentManager();
		SECTIONS[] sec = SECTIONS.values();
        for (int idx=0; idx<sec[mCurrSection].numFrags; idx++) {
        	final TutorialFragment vf = (TutorialFragment)fm.findFragmentByTag(TAG_FRAGMENT_PREFIX+String.valueOf(idx));
        	if (vf.isRefreshable())  {
        		runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						vf.doRefreshPage(pageNum);
					}
				});        		
        	}
        }		
	}
	
	@Override
	public void onSectionEnd() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// This guards an index that is already past the last section before anything is indexed
		// with it.
		if (mCurrSection >= SECTIONS.values().length) {
			// we are done
			tutorialCompleted = true;
			finish();
			return;
		}
		
		
		 // All fragments of the finished section are removed in the same transaction that adds the
		 // next section's fragments.
		 for (int idx=0; idx<SECTIONS.values()[mCurrSection].numFrags; idx++) {
			 ft.remove((TutorialFragment)fm.findFragmentByTag(TAG_FRAGMENT_PREFIX+String.valueOf(idx)));
		 }
		 
		 // With the single WELCOME section, the index goes from 0 to 1, which equals the length,
		 // so the activity finishes here.
		 mCurrSection++;
		 if (mCurrSection >= SECTIONS.values().length) {
			// we are done
			tutorialCompleted = true;
	         finish();
			return;
		}
		// Each new section starts at page 0.
		mCurrPage = 0;
		int idx = 0;

		for (Class<?> clazz : SECTIONS.values()[mCurrSection].fragArray) {
			TutorialFragment vf = null;
        	try {
        		vf = (TutorialFragment)clazz.newInstance();
        		vf.setStateChangeNotifier(this);
				ft.add(R.id.tutorial_layout, vf, TAG_FRAGMENT_PREFIX+String.valueOf(idx));
				
        	} 
        	catch (InstantiationException e) {
			} 
        	catch (IllegalAccessException e) {
			}
        	idx++;
        }
		 
		ft.commit();	
        setTrackPanel();
        
	}
	
	@Override
	public int getCurrentPage() {
		return mCurrPage;
	}
	
	@Override
	public int getCurrentSection() {
		return mCurrSection;
	}

	private void setupPredictiveBackHandling() {
		// Whether predictive back is enabled comes from the remote config key for simple screens.
		boolean enabled = FirebaseRemoteConfigManager.isPredictiveBackEnabled(
				"predictive_back_simple_screens");
		predictiveBack = PredictiveBackController.attach(
				this,
				getOnBackPressedDispatcher(),
				enabled,
				() -> {
				});
		predictiveBack.setIntercepting(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The decision uses whether the activity is finishing, whether it is changing
		// configuration, the completion flag and the fired flag. The fired flag is set before
		// tracking, so any later pause passes true.
		if (PredictiveBackController.shouldRunExitSideEffect(
				isFinishing(),
				isChangingConfigurations(),
				tutorialCompleted,
				exitEventFired)) {
			exitEventFired = true;
			JSONObject props = new JSONObject();
			try {
				SECTIONS[] sections = SECTIONS.values();
				// The index is bounds-checked here, and "unknown" is reported if it falls outside
				// the section list.
				String sectionName = mCurrSection >= 0 && mCurrSection < sections.length
						? sections[mCurrSection].trackerSectionName
						: "unknown";
				props.put("walkthrough_exit_section", sectionName);
				props.put("walkthrough_exit_page", mCurrPage);
			} catch (JSONException ignored) {
			}
			LanvodexApplication.getInstance().trackMixPanelEvent("/walkthrough", props);
		}
	}

	private void startWhatsNew() {
		Intent wn = new Intent(this, WhatsNew.class);
		startActivity(wn);
	}
	
	private void setTrackPanel() {
		JSONObject props = new JSONObject();
		try {
			// This is reached only while mCurrSection is a valid index, because onSectionEnd
			// returns before calling it once the index passes the end.
			props.put("walkthrough_section", SECTIONS.values()[mCurrSection].trackerSectionName);
			props.put("walkthrough_page", mCurrPage);
		} catch (JSONException e) {
		}
		LanvodexApplication.getInstance().trackMixPanelEvent("/walkthrough", props);		
	}
	
}
