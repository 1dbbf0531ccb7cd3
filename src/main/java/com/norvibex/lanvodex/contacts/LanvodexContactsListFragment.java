/*
 * Contacts list screen built on FriendsListFragment that adds a search bar, profile navigation, a
 * per-row options dialog, an invite banner and handling of results from profile screens. Typing
 * filters the adapter locally. On the non-ViewModel path, a debounced remote profile search also
 * goes through SessionManager, and its rows are merged into the adapter. On the ViewModel path,
 * queries and results go to friendsViewModel instead. searchBarQuery, searchFuture, remoteSearch,
 * lastSearchTime and currentSearchRequest are shared by the text listener, the scheduled runnable
 * and the network callbacks, and they decide whether a new request is sent and which responses are
 * kept.
 */
package com.norvibex.lanvodex.contacts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.norvibex.lanvodex.Banner.BannerController;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Profile.PublicProfileActivity;
import com.norvibex.lanvodex.Profile.TeamProfile;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.DismissKeyboardScrollListener;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanvodexContactsListFragment extends FriendsListFragment implements
		OptionsDialogFragment.MenuOptionsDelegate,
		BannerController.updateBannerListener,
		RVNetClientDelegate{

	 /**
	  * Key that onSaveInstanceState writes searchBarQuery under and onCreateView reads it back
	  * from.
	  */
	 private static final String BUNDLEKEY_SEARCH_STRING = "search_string";

	 private static final RVLog logger = new RVLog(LanvodexContactsListFragment.class.getSimpleName());

	/**
	 * Positions of the entries in the arrays built by getOptionItems, compared against the
	 * dialog's which index. Position 1 means delete, unblock or block depending on the cached
	 * record.
	 */
	private static final int SEND_MESSAGE = 0;
	private static final int DELETE_CONTACT = 1;
	private static final int BLOCK_UNBLOCK = 2;

	/**
	 * One static single-thread scheduler shared by every instance. It only delays
	 * remoteSearchRunnable, and the real work is posted back to mHandler.
	 */
	private static ScheduledExecutorService scheduler =
			Executors.newSingleThreadScheduledExecutor();

	private SearchView searchView = null;

	private InputMethodManager imm;

	private OptionsClickListener optionsClickListener;

	private String searchBarQuery = "";


	/**
	 * Set when a remote request is sent. onQueryTextChange re-arms remoteSearch once more than 500
	 * ms have passed since then.
	 */
	private long lastSearchTime;

	/**
	 * Whether the next keystroke may schedule a remote search. It turns false when the new text
	 * merely extends searchBarQuery, and true again after the query is cleared or 500 ms pass.
	 */
	private boolean remoteSearch = true;

	/**
	 * Pending delayed search. Each new schedule cancels the previous one, so only the last
	 * keystroke within 510 ms reaches the server.
	 */
	private ScheduledFuture<?> searchFuture;

	/**
	 * Request in flight. Its filename holds the raw query, which is used both to skip duplicate
	 * sends and to match responses.
	 */
	private SessionManagerRequest currentSearchRequest;

	/**
	 * Source of increasing request IDs, so responses to older requests can be recognised and
	 * dropped.
	 */
	private final AtomicInteger searchRequestID = new AtomicInteger();


	private final SearchView.OnQueryTextListener
			queryTextListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextChange(String query) {
				if (vmPathEnabled) {
					// VM path: hand the query to the ViewModel and toggle the filter header.
					searchBarQuery = query;
					if (friendsViewModel != null) {
						friendsViewModel.setQuery(query);
					}
					if (filterHeaderLayout != null) {
						// An empty query shows the filter header again, but only when teams are
						// available. Any text hides it.
						if (query.length() == 0) {
							if (LanvodexApplication.getInstance().getFeatureManager().isTeamsAvailable()) {
								filterHeaderLayout.setVisibility(View.VISIBLE);
							}
						} else {
							filterHeaderLayout.setVisibility(View.GONE);
						}
					}
					return true;
				}

				// Without an adapter the legacy path has nothing to filter, so the change is
				// consumed.
				if (adapter == null) {
					return true;
				}
				if (query.length() == 0) {
					/* Restore originally loaded all contacts list */
					// Ensure case where previous search yielded no results and
					// data is left in pending search results state
					searchBarQuery = query;
					remoteSearch = true;
					// Cancels the pending search and the in-flight request, and detaches its
					// delegate so a late response cannot add result rows back. Then it drops the
					// search rows and reapplies the selected tab's filter.
					if ((searchFuture != null) && !searchFuture.isDone()) {
						searchFuture.cancel(true);
					}
					if (currentSearchRequest != null) {
						currentSearchRequest.setCancelled(true);
						currentSearchRequest.setDelegate(null);
						SessionManager.getInstance().removeFromActiveQueue(currentSearchRequest, true);
						currentSearchRequest = null;
					}
					adapter.removeData(FriendsListSimpleAdapter.DATA_TYPE_SEARCH_RESULT);
					if (LanvodexApplication.getInstance().getFeatureManager().isTeamsAvailable()) {
						filterHeaderLayout.setVisibility(View.VISIBLE);
					}
					adapter.getFilter().filter(query);
					if (isTeamTabSelected) {
						applyTeamFilter();
					} else {
						applyLanvodexFilter();
					}
				} else {

					// Example: if the last request went out 600 ms ago and the text is "ab"
					// (length 2), remoteSearch becomes true and a search for "ab" is scheduled 510
					// ms later. Text of one character never goes remote.
					long millisSinceLastSearch = Utils.getNowMillis() - lastSearchTime;
					if (millisSinceLastSearch > 500) {
							remoteSearch = true;
					}

					if (remoteSearch && query.length() >= 2) {
						// put the runnable on scheduler after a 510ms delay
						searchBarQuery = query;
						if ((searchFuture != null) && !searchFuture.isDone()) {
							searchFuture.cancel(true);
						}
						searchFuture = scheduler.schedule(remoteSearchRunnable,
								510, TimeUnit.MILLISECONDS);
					}

					// When the block above has just scheduled, searchBarQuery equals query, so
					// remoteSearch turns false here. Otherwise, for example a previous term "jon"
					// with new text "jo", the text is not an extension, so remoteSearch turns true
					// and a new 510 ms search is scheduled.
					if (searchBarQuery.length() > 0) {
						// user is editing previous search term
						remoteSearch = !query.startsWith(searchBarQuery);
						if (remoteSearch && query.length() >= 2) {
							searchBarQuery = query;
							if ((searchFuture != null) && !searchFuture.isDone()) {
								searchFuture.cancel(true);
							}
							searchFuture = scheduler.schedule(remoteSearchRunnable,
									510, TimeUnit.MILLISECONDS);
						} else if (!adapter.hasSearchResultsData()) {
							searchBarQuery = query;
						}
					}

					// Any non-empty text switches to the all filter before the local filter runs,
					// so matches from every tab appear.
					filterHeaderLayout.setVisibility(View.GONE);
					applyAllFilter();
					adapter.getFilter().filter(query);
				}
			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			if (vmPathEnabled) {
				// The cleaned term must have at least 2 characters. Shorter terms show a toast
				// instead of being submitted, while the raw query is what gets submitted.
				if (!TextUtils.isEmpty(query)) {
					String cleanupText = Utils.cleanSearchTerm(query);
					if (cleanupText.length() < 2) {
						Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.search_minimum_length), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 10);
						toast.show();
					} else {
						if (friendsViewModel != null) {
							friendsViewModel.submitQuery(query);
						}
					}
				}
				clearSearchFocus();
			} else {
				// Submit skips the 510 ms delay and searches at once.
				performRemoteSearch(query);
				clearSearchFocus();
			}
			return true;
		}
	};

	/*
	* Runs the delayed remote search for the current query
	* */
	private final Runnable remoteSearchRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the scheduler thread and posts to mHandler, so adapter changes and the
			// request start there. It reads searchBarQuery when it runs, so it always searches the
			// latest tracked term and replaces earlier result rows.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!TextUtils.isEmpty(searchBarQuery)) {
						adapter.setHasSearchResultsData(true);
						adapter.removeData(FriendsListSimpleAdapter.DATA_TYPE_SEARCH_RESULT);
						performRemoteSearch(searchBarQuery);
					}
				}
			});
		}
	};

	/*
		opens the profile of the tapped contact or team
	 */
	protected View.OnClickListener profilePicClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked view's tag must be a FriendsListViewHolder. isTeam opens a team profile
			// only when teams are available, and otherwise a user profile opens. Request code 0
			// routes the result to onActivityResult.
			FriendsListSimpleAdapter.FriendsListViewHolder tag = (FriendsListSimpleAdapter.FriendsListViewHolder) v.getTag();
			if (LanvodexApplication.getInstance().getFeatureManager().isTeamsAvailable() && tag.isTeam) {
				Intent intent = new Intent(getActivity(), TeamProfile.class);
				intent.putExtra("team_id", tag.userId);
				startActivityForResult(intent, 0);
			} else {
				Intent intent = new Intent(getActivity(), PublicProfileActivity.class);
				intent.putExtra("user_id", tag.userId);
				startActivityForResult(intent, 0);
			}
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	};

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Runs before the query is stored. It resets the adapter and drops the pending search, but
		// searchBarQuery itself is kept.
		saveSearchViewState();
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(BUNDLEKEY_SEARCH_STRING, searchBarQuery);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the query after the base view exists, so restoreSearchViewState can replay
			// it later.
			searchBarQuery = savedInstanceState.getString(BUNDLEKEY_SEARCH_STRING);
		}
		return result;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The ViewModel path looks the row up by position and ignores rows without a user id. The
		// legacy path reuses the profile listener, which relies on the clicked view's tag.
		if (vmPathEnabled) {
			FriendsListRow vmRow = null;
			if (friendsRowAdapter != null) {
				vmRow = friendsRowAdapter.getItem(position);
			}
			if (vmRow != null && vmRow.getUserId() != null) {
				openContactProfileFromRow(vmRow);
			}
		} else {
			profilePicClickListener.onClick(v);
		}
	}

	@Override
	protected void configureRowAdapter(FriendsListRowAdapter rowAdapter) {
		rowAdapter.setOnProfilePicClick(row -> openContactProfileFromRow(row));
		rowAdapter.setOnOptionsClick(row -> showOptionsDialogForRow(row));
	}

	@Override
	protected void onVmPathReady() {
		// Observe ViewModel events — only subclass-relevant events
		VmStateBinder.bind(this, friendsViewModel.getEvents(), event -> {
			if (event instanceof FriendsListViewModel.FriendsListEvent.SearchFailed) {
				String msg = ((FriendsListViewModel.FriendsListEvent.SearchFailed) event).getMessage();
				FragmentActivity activity = getActivity();
				if (activity != null && getUserVisibleHint()) {
					Toast t = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
					t.setGravity(Gravity.TOP, 0, 10);
					t.show();
				}
			}
		});
	}

	private void openContactProfileFromRow(FriendsListRow row) {
		// Same routing as profilePicClickListener, but it reads the row model instead of a view
		// tag.
		if (LanvodexApplication.getInstance().getFeatureManager().isTeamsAvailable() && row.isTeam()) {
			Intent intent = new Intent(getActivity(), TeamProfile.class);
			intent.putExtra("team_id", row.getUserId());
			startActivityForResult(intent, 0);
		} else {
			Intent intent = new Intent(getActivity(), PublicProfileActivity.class);
			intent.putExtra("user_id", row.getUserId());
			startActivityForResult(intent, 0);
		}
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void showOptionsDialogForRow(FriendsListRow row) {
		Bundle bundle = new Bundle();
		// getOptionItems and OptionsClickListener read these keys back through the
		// MenuOptionsDelegate callbacks.
		bundle.putString("lanvodex_id", row.getUserId());
		bundle.putBoolean("is_team", row.isTeam());
		OptionsDialogFragment dialog = new OptionsDialogFragment();
		dialog.setArguments(bundle);
		dialog.setOptionsDelegate(this);
		dialog.show(getActivity().getFragmentManager(), "options_dialog");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop, so banner updates arrive only while the
		// fragment is started.
		BannerController.getInstance().registerBannerListener(this);
		setupBanner();

		Bundle args = getArguments();
		// A search_query argument starts a delayed search. searchIfNeeded removes the key, so it
		// runs once.
		if ((args != null) && args.containsKey("search_query")) {
			new ContactsSearchTask().execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPause, which saves state, so the query is replayed each time the screen
		// returns.
		restoreSearchViewState();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveSearchViewState();
	}

	@Override
	public void onStop() {
		super.onStop();
		BannerController.getInstance().unregisterBannerListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the delayed search and detaches the delegate so network callbacks no longer
		// reach this fragment.
		if ((searchFuture != null) && !searchFuture.isCancelled()) {
			searchFuture.cancel(true);
		}
		if (currentSearchRequest != null) {
			currentSearchRequest.setDelegate(null);
		}
	}

	public void saveSearchViewState() {
		// Only the legacy path is reset: initial data, no pending search, all filter.
		if (vmPathEnabled) {
			return; // VM handles its own state
		}
		if (adapter != null) {
			adapter.resetToInitalData();
		}
		if (searchFuture != null) {
			searchFuture.cancel(true);
			searchFuture = null;
		}
		applyAllFilter();
	}

	@NonNull
	@Override
	protected FriendsListSimpleAdapter createAdapter(List<Map<String, Object>> contacts, boolean isAllTabSelected) {
		// The all tab shows phone contacts and the other tab shows app contacts. Keys bind to view
		// ids by position, so account_type feeds both icon views.
		return new LanvodexContactsViewAdapter(LanvodexContactsListFragment.this, contacts, isAllTabSelected ? FriendsListSimpleAdapter.DATA_TYPE_PHONE_CONTACT : FriendsListSimpleAdapter.DATA_TYPE_LANVODEX_CONTACT,
				R.layout.friend_cell, new String[] {
				"display_name", "account_type",
				"account_type", "profile_username"},
				new int[] { R.id.fc_name, R.id.fc_lanvodexContactIcon,
				R.id.fc_lanvodexProIcon, R.id.fc_username });
	}

	@Override
	protected void loadCursor(boolean showToast, boolean latestMsgs) {
		// The toast flag is always forced to false, whatever the caller passes.
		super.loadCursor(false, latestMsgs);
	}

	@Override
	protected void onContactsLoadFinished() {
		// Replays any saved query once the contacts are loaded, so the list reappears filtered.
		restoreSearchViewState();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final ListView lv = getListView();
		// Scrolling the list dismisses the soft keyboard.
		lv.setOnScrollListener(new DismissKeyboardScrollListener());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.searchview, menu);

		final MenuItem okItem = menu.findItem(R.id.menu_ok);
		// The OK item is hidden, the search view gets the shared listener and white text, and the
		// query is restored because the menu can be rebuilt after the contacts have loaded.
		okItem.setVisible(false).setEnabled(false);
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		searchView = (SearchView)searchItem.getActionView();

		if (searchView != null) {
			searchView.setOnQueryTextListener(queryTextListener);
			int white = LanvodexApplication.getContext().getResources().getColor(android.R.color.white);
			View searchEditText = searchView.findViewById(R.id.search_src_text);
			if (searchEditText != null) {
				((TextView) searchEditText).setTextColor(white);
			}
		}
		restoreSearchViewState();
	}

	protected void searchIfNeeded() {
		Bundle args = getArguments();

		// Consumes the argument so the search runs once. setQuery with submit true goes through
		// onQueryTextSubmit. It reads the arguments without a null check, and its only caller
		// starts only when the key exists.
		String searchString = args.getString("search_query");
		args.remove("search_query");

		if (!TextUtils.isEmpty(searchString) && searchView != null) {
			searchView.setIconified(false);
			searchView.setQuery(searchString, true);
		}
	}

	private void clearSearchFocus() {
		// Needs searchView from the menu and imm from setupUI, so it must not run before both are
		// set.
		searchView.clearFocus();
		imm.hideSoftInputFromWindow(lv.getWindowToken(), 0);
	}

	private void restoreSearchViewState() {
		// The legacy path resets the adapter first. Then any saved query is re-expanded into the
		// search view without submitting and replayed through the listener, and focus is dropped
		// again if the view did not have it before.
		if (!vmPathEnabled) {
			if (adapter != null) {
				adapter.resetToInitalData();
			}
			applyAllFilter();
		}
		if ((searchView != null) && !TextUtils.isEmpty(searchBarQuery)) {
			boolean hasFocus = searchView.hasFocus();
			searchView.setIconified(false);
			searchView.setQuery(searchBarQuery, false);
			queryTextListener.onQueryTextChange(searchBarQuery);
			if (!hasFocus) {
				searchView.clearFocus();
			}
		}
	}

	private void performRemoteSearch(String query) {
		// An empty or null query does nothing, and a cleaned term under 2 characters shows a
		// toast. The same raw query as the in-flight request is not resent. A different one
		// cancels and dequeues the old request before the new one, holding the cleaned term, is
		// sent.
		if ((query != null) && (query.length() > 0)) {
			final String cleanupText = Utils.cleanSearchTerm(query);
			if (cleanupText.length() < 2) {
				Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.search_minimum_length), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, 10);
				toast.show();
			} else {
				lastSearchTime = Utils.getNowMillis();

				if (currentSearchRequest != null) {
					// request is already made
					if (currentSearchRequest.getFilename().equals(query)) {
						return;
					}
					currentSearchRequest.setCancelled(true);
					SessionManager.getInstance().removeFromActiveQueue(currentSearchRequest, true);
				}
				JSONObject requestObj = new JSONObject();
				try {
					requestObj.put("index", "profiles");
					requestObj.put("q", cleanupText);

					SessionManagerRequest request = new SessionManagerRequest();
					// Each request takes the next ID, for example 4 and then 5, which the
					// callbacks use to tell stale responses apart.
					request.setRequestId(searchRequestID.getAndIncrement());
					currentSearchRequest = request;
					request.setFilename(query);
					request.setEndpoint("4/cs/progressive_search");
					request.setEphemeral(true);
					request.setRetryLimit(1);
					request.addQueryArg("Rv_session_key", "");
					request.setPostBody(requestObj.toString());

					request.setDelegate(this);
					SessionManager.getInstance().request(request);
				} catch (JSONException e) {
				}
			}
		}
	}

	@Override
	public void didSuccessfullyConnect(SessionManagerRequest client) {
	}

	@Override
	public void didReceiveChunk(SessionManagerRequest client,
								int totalSize, byte[] chunk) {
	}

	@Override
	public void didReceiveJSONObject(SessionManagerRequest client, final JSONObject json) {
		// Example: with requests 4 and then 5 in flight, a response for 4 arrives while request 5
		// is current. Its filename differs and 4 < 5, so it is dropped. A response for the current
		// query clears currentSearchRequest so the same text can be searched again.
		if ((currentSearchRequest != null) && (currentSearchRequest.getFilename().equals(client.getFilename()))) {
			currentSearchRequest = null;   // response matches the current request, clear it
		} else if ((currentSearchRequest != null) && (client.getRequestId() < currentSearchRequest.getRequestId())) {
			// got one back thats out of order, dont do anything
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// A response without rows adds nothing. A missing rows key only prints the
					// stack trace.
					final JSONArray postedData= json.getJSONArray("rows");
					if (postedData.length() > 0) {
						if (adapter != null) {
							adapter.addRemoteSearchResults(postedData);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest client, int statusCode, String responseBody) {
		// Returns null, so nothing is decided here for the status code.
		return null;
	}

	@Override
	public void didFailWithError(SessionManagerRequest client, String data, int statusCode) {
		// Uses the same matching as didReceiveJSONObject, so failures of stale requests are
		// ignored.
		if ((currentSearchRequest != null) && (currentSearchRequest.getFilename().equals(client.getFilename()))) {
			currentSearchRequest = null;   // response matches the current request, clear it
		} else if ((currentSearchRequest != null) && (client.getRequestId() < currentSearchRequest.getRequestId())) {
			// got one back thats out of order, dont do anything
			return;
		}
		String errMessage = null;
		try {
			// The message comes from data's object.error. Any parse failure or missing field falls
			// back to the generic text below.
			JSONObject j = new JSONObject(data).getJSONObject("object");
			if (j.has("error")) {
				errMessage = j.getString("error");
			}
		} catch (Exception e) {
		}
		if (errMessage == null) {
			errMessage = "Error searching lanvodex directory, please try again later.";
		}

		// Clears the search-results flag directly in the callback, before the toast is posted.
		adapter.setHasSearchResultsData(false);
		final String err = errMessage;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				FragmentActivity activity = getActivity();
				if ((activity != null) && getUserVisibleHint()) {
					Toast t = Toast.makeText(activity, err, Toast.LENGTH_SHORT);
					t.setGravity(Gravity.TOP, 0, 10);
					t.show();
				}
			}
		});
	}


	/*
	Implement options dialog fragment
	 */
	public DialogInterface.OnClickListener getOptionButtonOnClickListener(Bundle bundle) {
		// A single listener is reused, and its bundle is replaced on each call, so a click acts on
		// the contact of the dialog that asked last.
		if (optionsClickListener == null) {
			optionsClickListener = new OptionsClickListener(bundle);
		} else {
			optionsClickListener.setBundle(bundle);
		}
		return optionsClickListener;
	}

	public CharSequence[] getOptionItems(Bundle bundle) {
		String contactId = bundle.getString("lanvodex_id");
		ContactsController.ContactRecord contactRecord = ContactsController.getInstance().getContactRecordFromCache(contactId);

		// No cached record or a deleted one offers send and block, a blocked one offers send and
		// unblock, and a normal one offers send, delete and block-and-delete.
		if (contactRecord == null) {
			return new CharSequence[] {getActivity().getString(R.string.send_message), getActivity().getString(R.string.block)};
		}
		if (contactRecord.blocked) {
			//blocked
			return new CharSequence[] {getActivity().getString(R.string.send_message), getActivity().getString(R.string.unblock_contact)};
		} else if (contactRecord.deleted){
			//On server but not in local DB (i.e., deleted=true)
			return new CharSequence[] {getActivity().getString(R.string.send_message), getActivity().getString(R.string.block)};
		} else {
			//Normal contact locally and on server
			return new CharSequence[] {getActivity().getString(R.string.send_message), getActivity().getString(R.string.delete_cont), getActivity().getString(R.string.block_and_delete)};
		}
	}

	private class OptionsClickListener implements DialogInterface.OnClickListener {

		private Bundle bundle;

		public OptionsClickListener(Bundle bundle) {
			this.bundle = bundle;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The record is looked up again at click time, so the action follows the current cache
			// rather than the one used when the options were built.
			dialog.dismiss();
			String contactId = bundle.getString("lanvodex_id");
			ContactsController.ContactRecord contactRecord = ContactsController.getInstance().getContactRecordFromCache(contactId);
			switch (which) {
				case SEND_MESSAGE:
					sendMessage(contactId);
					break;
				case DELETE_CONTACT:
					// Index 1 acts according to the record: none blocks with false, blocked passes
					// true, deleted passes its blocked flag, and a normal contact is deleted.
					if (contactRecord == null) {
						blockUnblockContact(contactId, false);// Contact doesn't exist anymore, no point trying to delete.
						break;
					}
					if (contactRecord.blocked) {
						blockUnblockContact(contactId, true);
					} else if(contactRecord.deleted) {
						blockUnblockContact(contactId, contactRecord.blocked);
					} else {
						deleteContact(contactId);
					}
					break;
				case BLOCK_UNBLOCK:
					// Dereferences contactRecord. getOptionItems offers a third item only when the
					// record exists and is neither blocked nor deleted.
					blockUnblockContact(contactId, contactRecord.blocked);
					break;
			}
		}
		public void setBundle(Bundle bundle){
			this.bundle = bundle;
		}
	}


	final private class ContactsSearchTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(500);  // let UI load
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		// can use UI thread here
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isAdded()) {  // avoid "Fragment not attached to activity"
				searchIfNeeded();
			}
		}
	}

	public View.OnClickListener getProfilePicOnClickListener() {
		// Gives other code the same listener that handles row clicks on the legacy path.
		return  profilePicClickListener;
	}



	protected void setupUI(View view, Bundle savedInstanceState) {
		super.setupUI(view, savedInstanceState);
		// clearSearchFocus needs this to hide the keyboard.
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void setupBanner() {
		// Creates the invite banner, then builds its view.
		BannerController.createFacebookInviteBanner(getActivity(), true);
		updateBanner();
	}

	public void updateBanner() {
		BannerController.getInstance().generateBannerView(getActivity());
	}

	public void handleIntent(Intent intent) {
		final String theAction = intent.getAction();
		final String bannerId = intent.getStringExtra("banner_id");
		// Acts only on the click_through action for fb_invite_banner, and both the action and the
		// extra must be non-null. It builds a link carrying the user's username, logs the event
		// with its source, and shows the share dialog only if one can be shown.
		if (theAction.equals("click_through") && bannerId.equals("fb_invite_banner")) {

			String username = ProfilesController.getInstance().getMyProfile().getProfileUsername();
			String fbInviteURL = "https://web.applinks.example/applinks.html" + "?username=" + username;

			if (ShareDialog.canShow(ShareLinkContent.class)) {

				JSONObject eventProperties = new JSONObject();
				try
				{
					eventProperties.putOpt("source", "banner_friends_list");
				} catch (Exception jsonException)
				{
					// Nothing
				}
				LanvodexApplication.getInstance().trackMixPanelEvent("/facebook_invite", eventProperties);

				ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
						.setContentUrl(Uri.parse(fbInviteURL))
						.build();

				ShareDialog shareDialog = new ShareDialog(this);
				shareDialog.show(shareLinkContent);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 comes from the profile launches. Result 1 opens the conversation named by
		// thread_id, 2 and 3 remove the user, and 5 and 6 reload that user. Each case reads extras
		// from data, so data must carry them, and other codes are ignored.
		switch (requestCode) {

			case 0: {
				switch(resultCode) {

					// new conversation
					case 1: {
						Intent intent = new Intent(getActivity(), ConversationDetail.class);
						intent.putExtra("thread_id", data.getExtras().getString("thread_id"));
						startActivity(intent);
						break;
					}

					// user id removed
					case 2:
					case 3: {
						String userId = data.getExtras().getString("user_id");
						if (vmPathEnabled && friendsViewModel != null && !TextUtils.isEmpty(userId)) {
							friendsViewModel.removeUser(userId);
						} else if (!vmPathEnabled && adapter != null && !TextUtils.isEmpty(userId)) {
							adapter.removeUserFromCursor(userId);
						}
						break;
					}

					// profile changed
					case 5:
					case 6: {
						String userId = data.getExtras().getString("user_id");
						if (vmPathEnabled && friendsViewModel != null && userId != null) {
							friendsViewModel.refreshSingle(userId);
						} else if (!vmPathEnabled && adapter != null && userId != null) {
							List<Map<String, Object>> mapList = ContactsController.getInstance().getFriendsListCursor(false, userId);
							adapter.addNewData(mapList, FriendsListSimpleAdapter.DATA_TYPE_LANVODEX_CONTACT);
						}
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Adds no items, so long-pressing a row shows no context menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	}

}
