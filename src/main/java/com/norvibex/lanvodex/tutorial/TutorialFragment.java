/*
 * Base for tutorial pages. It holds the ChangeTutorialState callback that a page uses to report
 * page and section changes to the host, defaulting to a static notifier set by the host.
 * Subclasses declare whether they can restyle in place through doRefreshPage or must be recreated
 * on a page change.
 */
package com.norvibex.lanvodex.tutorial;

import android.os.Bundle;

import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

public abstract class TutorialFragment extends LanvodexFragment {

	protected static ChangeTutorialState mNotifierDefault;
	protected ChangeTutorialState mNotifier;
	
		
	public static void setDefaultChangeNotifier(ChangeTutorialState notifier) {
		mNotifierDefault = notifier;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This overwrites any notifier passed to setStateChangeNotifier before onCreate with the
		// static default.
		mNotifier = mNotifierDefault;
	}

	public TutorialFragment setStateChangeNotifier(ChangeTutorialState notifier) {
		mNotifier = notifier;
		return this;
	}

	public static TutorialFragment createTutorialFragment(String canonicalName) {
		return null;
	}
	
	abstract public void doRefreshPage(int pageNum);
	
	abstract public boolean isRefreshable();

}
