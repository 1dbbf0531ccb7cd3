/*
 * Checks search-box text and routes it. A submitted query with at least two non-blank characters
 * goes straight to performSearch. Typed text restarts a short countdown whose finish calls
 * searchAsYouType with the latest text. Text that is empty or too short goes to invalidQuery
 * instead, and currentQuery keeps the last valid text.
 */
package com.norvibex.lanvodex.Search;

import android.os.CountDownTimer;
import android.text.TextUtils;

import androidx.appcompat.widget.SearchView;

public abstract class SearchQueryListener implements SearchView.OnQueryTextListener {
	
	private static final int MIN_QUERY_LENGTH = 2;
	
	private String currentQuery;

	protected abstract void performSearch(String query);
	
	protected abstract void searchAsYouType(String query);
	
	protected abstract void invalidQuery(String query);
	
	private  class SearchCountdownTimer extends CountDownTimer {
		
		/**
		 * This is both the total length and the tick interval; only onFinish acts.
		 */
		private static final int SEARCH_DELAY_MS = 10; // wait 10 Millis before searching as you type
		
		private String query;
		
		public SearchCountdownTimer() {
			super(SEARCH_DELAY_MS, SEARCH_DELAY_MS);
		}
		@Override
		public void onFinish() {
			searchAsYouType(query);
		}

		public void setQuery(String query) {
			this.query = query;
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}		
	}
	
	private final SearchCountdownTimer searchCountdownTimer = new SearchCountdownTimer();

	@Override
	public boolean onQueryTextSubmit(String query) {
		// we want to make sure the trimmed query has at least MIN_QUERY_LENGTH characters
		if (TextUtils.isEmpty(query) || query.trim().length() < MIN_QUERY_LENGTH) { 
			invalidQuery(query);
			return false;
		}
		currentQuery = query;
		performSearch(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(final String query) {
		// This is the same rule as on submit: "a " trims to length 1 and is rejected, while " ab"
		// passes.
		if (TextUtils.isEmpty(query) || query.trim().length() < MIN_QUERY_LENGTH) {
			invalidQuery(query);
			return false;
		}
		currentQuery = query;
		// Cancelling before restarting means fast typing fires searchAsYouType once, for the last
		// text entered within the delay.
		searchCountdownTimer.cancel();
		searchCountdownTimer.setQuery(query);
		searchCountdownTimer.start();		
		return true;
	}
	
	
}
