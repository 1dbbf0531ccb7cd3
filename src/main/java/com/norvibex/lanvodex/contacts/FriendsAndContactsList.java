package com.norvibex.lanvodex.contacts;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.norvibex.lanvodex.Adapters.PhoneContactsListAdapter;
import com.norvibex.lanvodex.Adapters.LanvodexSimpleAdapter;
import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Network.ConnectivityInfo;
import com.norvibex.lanvodex.Network.ConnectivityListener;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.ConfigsFromServerUtil;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexListActivity;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsAndContactsList extends LanvodexListActivity implements RVNetClientDelegate,
													 ContactsController.ContactsRetrievalCallback, 
													 NativeMessageObserver {    
    /**
     * Contact id that listItemClickListener and toggleSelect check for. Tapping such a row adds to
     * voxernet_count, and toggleSelect keeps it out of lanvodex_count even when it has a user id.
     */
    public static final String REMOTE_CONTACT_ID = "remote_contact";
    /**
     * Contact id of the placeholder row that adapterObserver.onInvalidated builds from the typed
     * filter when nothing matches. On tap its display name must parse as an email or SMS address.
     * createStartChatsRequest rewrites the id into a per-address key before sending.
     */
    public static final String TEMP_CONTACT_ID = "temp_contact";
	
    /**
     * Bundle key that onCreate checks to restore the input text.
     */
    private static final String KEY_EDITTEXT = "edittext";
    private static final String KEY_SELECTSET = "selectset";
	private static RVLog logger = new RVLog("FriendsAndContactsList");
	
	/**
	 * Debounce window in milliseconds. A new remote search is armed only when this much time has
	 * passed since lastSearchTime. startRemoteSearch waits this plus 210 ms, that is 510 ms,
	 * before running.
	 */
	private static final int REMOTE_SEARCH_DELAY = 300;//0.3seconds 
	/**
	 * One background thread shared by every instance of the screen, because the field is static.
	 * It runs the delayed remoteSearchRunnable, so anything that touches views from there must hop
	 * back to the UI thread.
	 */
	private static ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
	/**
	 * Every server config lookup on this screen reads its options from this one config group.
	 */
	private static final String DEFAULT_SERVER_CONFIG_KEY = ConfigsFromServerUtil.NUX_CONFIG;

	/**
	 * When a test sets this before the activity is created, createFriendsViewModel builds the view
	 * model around this repository instead of using the default factory.
	 */
	@VisibleForTesting
	static FriendsAndContactsRepository friendsAndContactsRepositoryForTest = null;

	/**
	 * Selected contacts, each mapped to the ForegroundColorSpan covering its chip in the input.
	 * removeContactSelected finds the chip's text range through this span, and the map's size is
	 * the count shown on the vox button. Lookups rely on PhoneContact's equals and hashCode, and
	 * iteration order is unspecified.
	 */
	private Map<PhoneContact,CharacterStyle> selectedSet = new HashMap<PhoneContact, CharacterStyle>();
	private EditText edit;
	private View actionDone;
	
	/**
	 * Offset in the input where the chip area ends and free typing begins. Text before it belongs
	 * to chips, and text from it on is the filter query. addContactSelected moves it to the new
	 * end of the text, and removals subtract the length they delete.
	 */
	private int spanStart = 0;
	/**
	 * Chip colours, resolved from theme attributes in onCreate and applied by addContactSelected.
	 */
	private int backgroundSpanColour = 0;
	private int foregroundSpanColour = 0;
	
	private Button voxButton;
	/**
	 * Legacy path: the filter currently applied to the adapter. Empty means the next edit starts a
	 * fresh filter from the full list; adapterObserver.onChanged clears it.
	 */
	private String filterStr = "";
	/**
	 * Query that remoteSearchRunnable sends. It is copied from filterStr whenever a fresh filter
	 * starts.
	 */
	private String remoteStr = "";
	/**
	 * Source reported with analytics events. It is set to "nux" when intent extras exist but lack
	 * "from", and stays empty when there are no extras at all.
	 */
	private String invokedFrom = "";
	private Button selectAllButtonTop;
	private Button selectAllButtonBottom;
	private BasicMessagingDefaultImpl messageHelper;
	private ConfigsFromServerUtil.NuxComparator nuxComparator;
	
	/**
	 * Tracks which label the select-all buttons show: true after selectAll and false after
	 * deselectAll.
	 */
	private boolean selectAll = false;
	/**
	 * Running tallies reported in the invite_sent analytics event. sms_count, email_count and
	 * lanvodex_count rise in toggleSelect; the d_ counts and ab_count rise in
	 * createStartChatsRequest; voxernet_count rises on remote-row taps. Nothing on this screen
	 * resets them.
	 */
	int sms_count = 0;
	int email_count = 0;
	int d_sms_count = 0;
	int d_email_count = 0;
	int lanvodex_count = 0;
	int ab_count = 0;
	int voxernet_count = 0;
	/**
	 * Format string from server config, with a string resource as default. setVoxLayout fills it
	 * with the selection count and upper-cases the result.
	 */
	private static String voxButtonText;
	private View emptyView;
	/**
	 * Set when the debounce window has passed or the query is cleared. The next qualifying edit
	 * consumes it and schedules a remote search.
	 */
	private boolean remoteSearch = false;
	/**
	 * Runs on the scheduler thread after the delay. It reads remoteStr when it runs, not when it
	 * is scheduled, so it searches the latest stored query. An empty query does nothing.
	 */
	private Runnable remoteSearchRunnable = new Runnable() {

		@Override
		public void run() {
			if(!TextUtils.isEmpty(remoteStr)) {
				//reset the prevResult adapter
				runOnUiThread(() -> contactsAdapter.resetToInitalData());
				//perform a remote search
				performRemoteSearch(remoteStr);
			}
			
		}
	};
	
	/**
	 * Time in milliseconds, from Utils.getNowMillis, of the last remote search or throttled search
	 * event. It is compared against REMOTE_SEARCH_DELAY.
	 */
	private long lastSearchTime;
	/**
	 * Pending delayed search. startRemoteSearch cancels it if it has not finished yet, so only the
	 * newest one runs.
	 */
	ScheduledFuture<?> searchFuture;
	/**
	 * True from createStartChatsRequest until a failure is reported. While it is set, connectivity
	 * changes from the view model leave the send button alone.
	 */
	private boolean creatingChats = false;
	private ProgressDialog sendingInviteDialog;
	/**
	 * Read once in onCreate. Every path check in this class uses it, so the choice holds for the
	 * activity's whole life.
	 */
	private boolean vmPathEnabled;
	private FriendsAndContactsViewModel friendsViewModel;
	private FriendsAndContactsRowAdapter rowAdapter;
	/**
	 * Latest connectivity seen by the view model path; setVoxLayout reads it instead of
	 * ConnectivityListener.
	 */
	private boolean lastConnectivityUp = true;
	/**
	 * Connectivity value last applied to the buttons. It stays null until the first view-model
	 * state arrives, so that first state only records and does not toggle anything.
	 */
	private Boolean appliedConnectivityUp = null;
	/**
	 * Registered only on the legacy path; onDestroy unregisters it when it is non-null.
	 */
	private ProfileContentObserver profileContentObserver;

    @Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		lanvodexTheme = getTheme();
		messageHelper = BasicMessagingDefaultImpl.getInstance();
		vmPathEnabled = FirebaseRemoteConfigManager.isScreenViewModelMigration2Enabled();
		setContentView(R.layout.friends_contacts_list);

		// On older releases the layout keeps the theme's action bar, which matches
		// shouldIncludeActionBarInTheme. On newer ones the activity draws scrims behind the
		// status, gesture and side bars and installs its own toolbar as the support action bar.
		if(BuildConfigUtil.Companion.isLesserThanVanillaIceCream()){
			findViewById(R.id.ttf_layout);
		}
		else{
			//apply insets hack
			applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
		    applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim) , R.attr.appBackgroundColor);
		    applySideScrimsWithCustomBackground(findViewById(R.id.ma_left_scrim), findViewById(R.id.ma_right_scrim) , R.attr.appBackgroundColor);

			Toolbar toolBar = findViewById(R.id.toolbar);
			setSupportActionBar(toolBar);
        	ActionBar actionBar = getSupportActionBar();
		    if (actionBar != null) {
		        actionBar.setDisplayHomeAsUpEnabled(true);
		        actionBar.setDisplayShowTitleEnabled(true);
		        actionBar.setTitle("");
		    } 
		}

		//set listener on root view to detect keyboard presence
		View rootView = findViewById(R.id.ttf_layout);
        // The root's layout pass decides whether the soft keyboard is open. A height gap above a
        // quarter of the window counts as open; for example, a window of 2000 px with content of
        // 1400 px gives 600 > 500, so the vox button hides. voxButton is assigned further down;
        // layout passes come after onCreate returns.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
				if (heightDiff > rootView.getRootView().getHeight() * 0.25) { // 0.25 ratio is perhaps enough to determine keypad height.
					// keyboard is opened
					voxButton.setVisibility(View.GONE);
				}
				else {
					// keyboard is closed
					voxButton.setVisibility(View.VISIBLE);
				}
			}
		});

	    ActivityUtils.setActivityTheme(this, R.style.Theme_Lanvodex_NUX_FriendsAndContactList);
	    LayoutInflater inf = LayoutInflater.from(this);
	    // Custom action bar view holding a server-configured title, the done button and an
	    // optional top select-all button.
	    View actionbarView = inf.inflate(R.layout.ttf_actionbar, null);
       	TextView ttfTitle = (TextView)actionbarView.findViewById(R.id.ttf_title);
       	ttfTitle.setText(ConfigsFromServerUtil.getConfigOptionFromServerString(DEFAULT_SERVER_CONFIG_KEY, 
       			"friends_and_contact_header", 
       			getString(R.string.talk_to_friends_title)));
       	actionDone = actionbarView.findViewById(R.id.ttf_done);
       	selectAllButtonTop = (Button)actionbarView.findViewById(R.id.ttf_select_all);
       	boolean showAllInTitle = ConfigsFromServerUtil.getConfigOptionFromServerBoolean(DEFAULT_SERVER_CONFIG_KEY, 
       															"select_all_top",
       															false);
       	// When the server puts select-all in the title bar, done is hidden. setVoxLayout,
       	// toggleSendButton and onFailure all check selectAllButtonTop's visibility, so done stays
       	// hidden in that mode.
       	if(showAllInTitle) {
       		selectAllButtonTop.setVisibility(View.VISIBLE);
       		actionDone.setVisibility(View.GONE);
       	}
	    ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 
	                        ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
	    getSupportActionBar().setCustomView(actionbarView, lp);
	    getSupportActionBar().setDisplayShowHomeEnabled(false);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	    getSupportActionBar().setDisplayShowCustomEnabled(true);
	    
	    
	    // Chip background comes from the theme's bannerBackground attribute. Chip text comes from
	    // popupText, falling back to textColor and then to white.
	    lanvodexTheme.resolveAttribute(R.attr.bannerBackground, lanvodexAttrValue, true);
		backgroundSpanColour = getResources().getColor(lanvodexAttrValue.resourceId);
		foregroundSpanColour = getResources().getColor(ActivityUtils.resolveStyleAttribute(FriendsAndContactsList.this, R.attr.popupText, android.R.attr.textColor, R.color.white));
		
		//set the to label
		TextView toLabel = (TextView)findViewById(R.id.fcl_to_label);
		toLabel.setText(toLabel.getText() + ":");
		
		edit = (EditText)findViewById(R.id.fcl_contacts_input);
		// The watcher is attached before any text is restored, so a restored value flows through
		// the same filter logic as typing.
		edit.addTextChangedListener(editTextWatcher);
		edit.setOnClickListener(editClickListener);
		voxButton = (Button)findViewById(R.id.fcl_talk_button);
		voxButtonText = ConfigsFromServerUtil.getConfigOptionFromServerString(DEFAULT_SERVER_CONFIG_KEY, 
				"friends_and_contact_vox_button", 
				getString(R.string.open_d_chats));
		// Initial label with a count of 0, matching the empty selection.
		voxButton.setText(String.format(voxButtonText,0).toUpperCase());
		voxButton.setOnClickListener(voxClickListener);

		selectAllButtonBottom = (Button)findViewById(R.id.fcl_select_all);
		selectAllButtonBottom.setOnClickListener(selectAllClickListner);
		selectAllButtonTop.setOnClickListener(selectAllClickListner);
		boolean showSelectAllButton = ConfigsFromServerUtil.getConfigOptionFromServerBoolean(DEFAULT_SERVER_CONFIG_KEY, 
				"select_all_bottom",
				false);
		if(showSelectAllButton) {
			selectAllButtonBottom.setVisibility(View.VISIBLE);
		}
		// Done shares the vox listener, so both start the same chat creation flow.
		actionDone.setOnClickListener(voxClickListener);
		
		// The selection is empty here, so this disables the vox button and hides done until
		// something is picked.
		setVoxLayout();
		
		ListView lv = getListView();
		lv.setOnItemClickListener(listItemClickListener);
		lv.setOnScrollListener(listScrollListener);
		// The empty view is inflated once; the list shows it whenever its adapter has no items,
		// and setEmptyView fills in its text.
		ViewStub emptyStub = (ViewStub) findViewById(R.id.emptyStub);
		emptyView = emptyStub.inflate();
		lv.setEmptyView(emptyView);
		
		// Connectivity is captured before binding so setVoxLayout has a value from the start.
		// Clearing the selection and query resets a view model kept from an earlier instance,
		// since selectedSet and the input start empty here.
		if (vmPathEnabled) {
			lastConnectivityUp = ConnectivityListener.getInstance().hasNetwork();
			friendsViewModel = createFriendsViewModel();
			friendsViewModel.clearSelection();
			friendsViewModel.setQuery("");
			rowAdapter = new FriendsAndContactsRowAdapter();
			getListView().setAdapter(rowAdapter);
			bindFriendsViewModel();
		}

		//attempt to restore fields from the inbound bundle
		if(savedInstanceState != null && savedInstanceState.containsKey(KEY_EDITTEXT)) {
			// setText runs editTextWatcher, so a restored query is either filtered at once or,
			// before the legacy adapter exists, stored in filterStr for later.
			edit.setText(savedInstanceState.getCharSequence(KEY_EDITTEXT, ""));
		}

		if (!vmPathEnabled) {
			profileContentObserver = new ProfileContentObserver(new Handler());
			getContentResolver().registerContentObserver(MessageContentProvider.CONTENT_PROFILE_URI, false, profileContentObserver);
		}

		// Records the screen-open analytics event with its source and config variation. Any
		// failure while building or sending it is ignored.
		try {
			Bundle b = getIntent().getExtras();
			if(b != null) {
				invokedFrom = b.getString("from");
				if(TextUtils.isEmpty(invokedFrom)) {
                    invokedFrom = "nux";
                }
			}
			JSONObject t2fParams = new JSONObject();
        	t2fParams.putOpt("from", invokedFrom);
        	
        	String serverConfigVariation = ConfigsFromServerUtil.getConfigOptionFromServerString(DEFAULT_SERVER_CONFIG_KEY, 
					   																			  "variation_key", 
					   																			  "none");
        	t2fParams.putOpt("server_config", serverConfigVariation);
        	LanvodexApplication.getInstance().trackMixPanelEvent("/t2f", t2fParams);
		}
		catch(Exception e) {/*do nothing*/}
	}

	/**
	 * Without a test repository the default provider creates the view model. With one, a one-off
	 * factory injects it. Both use a ViewModelProvider scoped to this activity, so an existing
	 * instance in its store is returned instead of a new one.
	 */
	private FriendsAndContactsViewModel createFriendsViewModel() {
		if (friendsAndContactsRepositoryForTest == null) {
			return new ViewModelProvider(this).get(FriendsAndContactsViewModel.class);
		}
		return new ViewModelProvider(this, new ViewModelProvider.Factory() {
			@NonNull
			@Override
			@SuppressWarnings("unchecked")
			public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
				return (T) new FriendsAndContactsViewModel(friendsAndContactsRepositoryForTest);
			}
		}).get(FriendsAndContactsViewModel.class);
	}

	/**
	 * Each state pushes its sections to rowAdapter and shows the no-contacts message when there
	 * are none and loading is done. Each state also updates lastConnectivityUp, but only a change
	 * from the last applied value toggles the send button. For example, states true, false, true
	 * call toggleSendButton(false) and then toggleSendButton(true), unless chats are being
	 * created. Events are one-shot; a SearchFailed event shows its message as a toast near the
	 * top.
	 */
	private void bindFriendsViewModel() {
		VmStateBinder.bind(this, friendsViewModel.getState(), state -> {
			rowAdapter.submit(state.getSections());
			if (state.getSections().isEmpty() && !state.isLoading()) {
				setEmptyView(getString(R.string.no_ab_contacts), false);
			}
			boolean nextConnectivityUp = state.getConnectivityUp();
			lastConnectivityUp = nextConnectivityUp;
			if (appliedConnectivityUp == null) {
				appliedConnectivityUp = nextConnectivityUp;
			} else if (appliedConnectivityUp != nextConnectivityUp) {
				appliedConnectivityUp = nextConnectivityUp;
				if (!creatingChats) {
					toggleSendButton(nextConnectivityUp);
				}
			}
		});
		VmStateBinder.bind(this, friendsViewModel.getEvents(), event -> {
			if (event instanceof FriendsAndContactsViewModel.FriendsAndContactsEvent.SearchFailed) {
				Toast toast = Toast.makeText(FriendsAndContactsList.this,
						((FriendsAndContactsViewModel.FriendsAndContactsEvent.SearchFailed) event).getMessage(),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, 10);
				toast.show();
			}
		});
	}

	/**
	 * Writes start_in_walkie_chat as true only when the server flag start_walkie_chat is on and
	 * the selection size is at least the threshold. With the default threshold of -1, any size,
	 * even 0, passes. It runs from onStart, so it reflects selectedSet at that moment.
	 */
	private void setupWalkieChat() {
		PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
		boolean startWalkie = ConfigsFromServerUtil.getConfigOptionFromServerBoolean(DEFAULT_SERVER_CONFIG_KEY, 
																					 "start_walkie_chat", 
																					 false);
		int startWalkieSelectedThreshold = 
				ConfigsFromServerUtil.getConfigOptionFromServerInt(DEFAULT_SERVER_CONFIG_KEY, 
						"dont_start_walkie_chat_selected_theshold", 
						-1);
		if(startWalkie && startWalkieSelectedThreshold <= this.selectedSet.size()) {
			prefs.writeBoolean("start_in_walkie_chat", true);
		}
		else {
			prefs.writeBoolean("start_in_walkie_chat", false);
		}
	}
	
	/**
	 * Unregisters the profile observer when the legacy path made one. It also resets isSelected on
	 * each contact still in selectedSet; the map itself is left as it is.
	 */
	@Override
	public void onDestroy() { 
		super.onDestroy();
		if (profileContentObserver != null) {
			getContentResolver().unregisterContentObserver(profileContentObserver);
		}
		for(PhoneContact selected : selectedSet.keySet()) {
			selected.isSelected = false;
		}
	}
	/**
	 * Legacy path: redraws the list whenever the profile content URI reports a change. It does
	 * nothing before the adapter exists.
	 */
	class ProfileContentObserver extends ContentObserver {
        public ProfileContentObserver(Handler handler) { super(handler); }
        @Override
		public void onChange(boolean selfChange) {
        	if(contactsAdapter != null ) {
        		contactsAdapter.notifyDataSetChanged();
        	}
        }
	}
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	
	/**
	 * View-model path: selects each current row whose contact the view model does not list as
	 * selected yet. Legacy path: selects each adapter item not flagged isSelected. Both go through
	 * addContactSelected, so each adds a chip. Unlike toggleSelect, they set no phone or email
	 * choice and touch no counters.
	 */
	public void selectAll() {
		if (vmPathEnabled) {
			for (PhoneContactRow row : rowAdapter.currentRows()) {
				PhoneContact selected = row.getLegacy();
				if (selected != null && selectedRowFor(selected) == null) {
					addContactSelected(selected);
				}
			}
			selectAll = true;
			return;
		}
		PhoneContact pc;
		for(int i = 0; i < contactsAdapter.getNumItems(); i++)
		{
			pc = (PhoneContact)contactsAdapter.getItem(i);
			if (pc != null && !pc.isSelected) {
				addContactSelected(pc);
			}
		}
		selectAll = true;
	}
	
	/**
	 * Removes every chip shown in the current rows. On the view-model path it removes through the
	 * selected row's own contact object when there is one, falling back to the listed one.
	 */
	public void deselectAll() {
		if (vmPathEnabled) {
			for (PhoneContactRow row : rowAdapter.currentRows()) {
				PhoneContact selected = row.getLegacy();
				if (selected == null) continue;
				PhoneContactRow selectedRow = selectedRowFor(selected);
				if (selectedRow != null) {
					removeContactSelected(selectedRow.getLegacy() != null ? selectedRow.getLegacy() : selected);
				}
			}
			selectAll = false;
			return;
		}
		PhoneContact pc;
		for(int i = 0; i < contactsAdapter.getNumItems(); i++)
		{
			pc = (PhoneContact)contactsAdapter.getItem(i);
			if (pc != null && pc.isSelected) {
				removeContactSelected(pc);
			}
		}
		selectAll = false;
	}
	
	private void initateConversation(String message) {
		
		Intent openIntent = new Intent(LanvodexApplication.getContext(), LanvodexApplication.MAIN_ACTIVITY_CLASS);

		//add thread ID as extra
		if(!TextUtils.isEmpty(message)) {
			openIntent.putExtra("thread_id", message);
		}

		openIntent.setAction("Splash.HOTLINE");
		openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(openIntent);
	}

	
	/**
	 * Creates the non-cancelable, indeterminate dialog once and reuses it. onStop drops it, so the
	 * next call after a stop builds a new one.
	 */
	@UiThread
	void configureProgressDialog(String message) {
		if( sendingInviteDialog == null ) {
			sendingInviteDialog = new ProgressDialog(this, 
					R.style.Widget_Lanvodex_Dialog);
			sendingInviteDialog.setCancelable(false);
			sendingInviteDialog.setIndeterminate(true);
		}
		sendingInviteDialog.setMessage(message);
		sendingInviteDialog.show();
	}
	
	@UiThread
	void dismissProgressDialog() {
		if( sendingInviteDialog != null ) {
			sendingInviteDialog.dismiss();
		}
	}
	
	/**
	 * Legacy path only. createStartChatsRequest stops connectivity messages while chats are being
	 * created, and onFailure turns them back on.
	 */
	private void monitorNetworkChanges(boolean startMonitoring)
	{
		if (vmPathEnabled) return;
		MessageBroker.registerObserverForNativeMessage(this, "network connectivity", startMonitoring);
	}
	
	/**
	 * The view-model path asks the view model to load or refresh. The legacy path starts the
	 * contact fetch, whose results arrive through initData or onEmptyResults, and subscribes to
	 * connectivity messages until onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (vmPathEnabled) {
			friendsViewModel.loadOrRefresh();
		} else {
			ContactsController.getInstance().fetchPhoneContactList(this);
			MessageBroker.registerObserverForNativeMessage(this, "network connectivity", true);

			// -1 turns the overlap check off, and any other negative threshold acts as 0. Example:
			// threshold 5 with an overlap count of 6 removes non-Lanvodex contacts. With
			// show_ab_contacts false they are always removed.
			int threshold = ConfigsFromServerUtil.getConfigOptionFromServerInt(DEFAULT_SERVER_CONFIG_KEY,
					"show_ab_match_threshold",
					-1);
			boolean showABContacts = ConfigsFromServerUtil.getConfigOptionFromServerBoolean(DEFAULT_SERVER_CONFIG_KEY,
					"show_ab_contacts",
					true);
			if (showABContacts && threshold != -1 && contactsAdapter.getNumLanvodexContactOverlap() > Math.max(0, threshold)) {
				contactsAdapter.removeNonLanvodexContacts();
				contactsAdapter.notifyDataSetChanged();
			} else if (!showABContacts) {
				contactsAdapter.removeNonLanvodexContacts();
				contactsAdapter.notifyDataSetChanged();
			}
		}
		// Runs on both paths, after loading has been started.
		setupWalkieChat();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// In-app notifications are off while this screen is in front and come back on in onPause.
		ActivityUtils.toggleInAppNotifications(false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ActivityUtils.toggleInAppNotifications(true);
	}

	/**
	 * A dialog still showing is dismissed and dropped, so configureProgressDialog builds a fresh
	 * one next time.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (!vmPathEnabled) {
			MessageBroker.registerObserverForNativeMessage(this, "network connectivity", false);
		}
		if (sendingInviteDialog != null && sendingInviteDialog.isShowing()) {
			sendingInviteDialog.dismiss();
			sendingInviteDialog = null;
		}
	}

	/**
	 * Records a cancel analytics event, ignoring any error, and then hands the back press to the
	 * dispatcher, so navigation happens either way.
	 */
	public void onBackPressed(View view) {
		try {
			JSONObject t2fCancelParams = new JSONObject();
			t2fCancelParams.putOpt("from", invokedFrom);

			String serverConfigVariation = ConfigsFromServerUtil.getConfigOptionFromServerString(DEFAULT_SERVER_CONFIG_KEY,
																								  "variation_key",
																								  "none");
			t2fCancelParams.putOpt("server_config", serverConfigVariation);
			LanvodexApplication.getInstance().trackMixPanelEvent("/t2f/cancel", t2fCancelParams);
		}
		catch(Exception e) {/*do nothing*/}
		getOnBackPressedDispatcher().onBackPressed();
	}

    /**
     * Contacts callback. The adapter and list are built inside the posted task; runOnUiThread runs
     * it at once when already on the UI thread.
     */
    @Override public void initData(Collection<?> results, Map<String, Integer> alphaIndexerMap) {
        FriendsAndContactsList.this.runOnUiThread(new InitContactsAdapterTask(results,alphaIndexerMap));
    }

    /**
     * Builds the legacy list from a fetch result, wires filtering, the section index, the view
     * binder and adapterObserver, and then applies any query typed before the data arrived.
     */
    private class InitContactsAdapterTask implements Runnable {
        private final Collection<?> data;
        private final Map<String,Integer> alphaIndexerMap;

        public InitContactsAdapterTask(Collection<?> results, Map<String,Integer> aMap) {
            data = results;
            alphaIndexerMap = aMap;
        }
    @Override
    public void run()
    {
            // A null result shows a toast and leaves any existing adapter in place.
            if (data == null)
            {
                Toast.makeText(FriendsAndContactsList.this,"Erroneous data",Toast.LENGTH_SHORT).show();
                return;
            }
            // Rows bind eight keys. search_result, contact_type, label and user_id all target
            // fc_label, so PhoneContactsViewBinder decides what that label shows. Header rows bind
            // section to fc_header.
            FriendsAndContactsList.this.contactsAdapter = new PhoneContactsListAdapter(FriendsAndContactsList.this,
											new ArrayList<Object>(data),
											R.layout.friend_and_contact_cell,
											new String[]{"display_name", "image_url", "select",
    																	"search_result", 
    																	"contact_type", "label", "user_id",
    																	"section_last"},
                                            new int[]{R.id.fc_name, R.id.fc_profilePicture, R.id.fc_chkBox,
                                                      R.id.fc_label, R.id.fc_label, R.id.fc_label,R.id.fc_label,
                                                      R.id.fc_divider},
    																R.layout.friend_and_contact_cell_header,
    																new String[]{"section"},
    																new int[]{R.id.fc_header});
            contactsAdapter.getFilter();

            // Local filtering matches on the display name only.
            contactsAdapter.setFilterKeys(new String[]{"display_name"});
            contactsAdapter.setViewBinder(new PhoneContactsViewBinder());
            contactsAdapter.toggleSections(true);

            // enable alphaindexing

            Set<String> keys = alphaIndexerMap.keySet();

            // The index sections are the keys of the given map; the empty map from onEmptyResults
            // gives no sections.
            contactsAdapter.enableAlphaIndexing(alphaIndexerMap,
                    keys.toArray(new String[0]),
                    "display_name");
            // Replaces any previous adapter on the list, including on a second callback.
            FriendsAndContactsList.this.getListView().setAdapter(contactsAdapter);

            FriendsAndContactsList.this.toggleAlphaIndexing(true);
            // Each new adapter gets adapterObserver, so clearing filterStr and creating the
            // placeholder work on whichever adapter is current.
            contactsAdapter.registerDataSetObserver(adapterObserver);
            // sort based on nux setting
            sortDataToNuxSetting();
            // threshold checks
            int threshold = ConfigsFromServerUtil.getConfigOptionFromServerInt(DEFAULT_SERVER_CONFIG_KEY,
                                                                                "show_ab_match_threshold",
                                                                                -1);
            boolean showABContacts = ConfigsFromServerUtil.getConfigOptionFromServerBoolean(DEFAULT_SERVER_CONFIG_KEY,
                                                                                            "show_ab_contacts",
                                                                                            true);
            // Same overlap rule as in onStart, applied to the freshly built adapter.
            if (showABContacts && threshold != -1 && contactsAdapter.getNumLanvodexContactOverlap() > Math.max(0, threshold))
                contactsAdapter.removeNonLanvodexContacts();
            else if (!showABContacts)
                contactsAdapter.removeNonLanvodexContacts();
            // If the user typed before the data arrived, the stored filterStr is applied now and a
            // remote search is scheduled. Otherwise the list is simply redrawn.
            if (!TextUtils.isEmpty(filterStr)) {
                contactsAdapter.getFilter().filter(filterStr);
                startRemoteSearch();
            } else {
                contactsAdapter.notifyDataSetChanged();
            }
        }
            // Binds the list item values and styles the labels
            private class PhoneContactsViewBinder implements LanvodexSimpleAdapter.ViewBinder {
                /**
                 * The label's colours as first inflated, restored before each label is styled.
                 */
                private ColorStateList labelColors;

                /**
                 * Compares textRepresentation against the column keys. Returning true means this
                 * binder handled the view; false lets the adapter's default binding run. "select"
                 * is left to the default, and "search_result" is consumed without changing
                 * anything.
                 */
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    if (textRepresentation.equals("select"))
                    {
                        return false;
                    }

                    if(textRepresentation.equals("search_result")) {
                        return true;
                    }
         
                    if(textRepresentation.equals("section"))
                    {
                        // Section value: a negative value hides the header, a positive one shows
                        // "others on lanvodex", and zero shows "contacts". The zero case is hidden
                        // when the first item is the typed-in placeholder.
                        if(view instanceof TextView && data instanceof Integer)
                        {
                            Integer i = (Integer)data;
                            if(i < 0)
                            {
                                view.setVisibility(View.GONE);
                            }
                            else if(i > 0)
                            {
                                ((TextView)view).setText(getString(R.string.others_on_lanvodex));
                                view.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                ((TextView)view).setText(getString(R.string.contacts));
                                // Reads item 0 from the unsectioned data, which is where the
                                // placeholder row sits when there is one.
                                PhoneContact pc = (PhoneContact)contactsAdapter.getNonSectionedItem(0);
                                if(pc != null && !pc.getContactId().equals(TEMP_CONTACT_ID))
                                    view.setVisibility(View.VISIBLE);
                                else
                                    view.setVisibility(View.GONE);
                            }
                        }
         
                        return true;
                    }
         
                    // A non-empty user id shows the server-configured action label in orange on
                    // fc_label. An empty one leaves the view as it was, but the key is still
                    // reported as handled.
                    if(textRepresentation.equals("user_id"))
                    {
                        if(view instanceof TextView
                        && data instanceof String)
                        {
                            String uId = (String)data;
                            TextView tv = (TextView)view;
         
                            if(!TextUtils.isEmpty(uId))
                            {
                                tv.setVisibility(View.VISIBLE);
                                tv.setTextColor(getResources().getColor(R.color.lanvodex_orange));
                                tv.setText(ConfigsFromServerUtil.getConfigOptionFromServerString(DEFAULT_SERVER_CONFIG_KEY, 
         										  												 "action_label_on_lanvodex",
         										  												 getString(R.string.active)));
                            }
                        }
                        return true;
                    }
         
                    if(textRepresentation.equals("contact_type"))
                    {
                        if(view instanceof TextView
                        && data instanceof Integer)
                        {
                            final int typeValue = ((Integer)data).intValue();
         
                            // if its a friend of friend, make it invisible
                            if(typeValue == 2)
                                view.setVisibility(View.INVISIBLE);
                        }
         
                        return true;
                    }
         
                    // Restores the label's first-seen colours before styling, because the list
                    // recycles views and an earlier row may have tinted this one.
                    if(textRepresentation.equals("label"))
                    {
                        if(view instanceof TextView
                        && data instanceof String)
                        {
                            String text = (String)data;
                            TextView tv = (TextView)view;
                            if (labelColors == null) {
                                labelColors = tv.getTextColors();
                            }
                            tv.setTextColor(labelColors);
         
                            // Known label values are swapped for localized or server-configured
                            // text. "Clear", which removeContactSelected sets, becomes empty, so
                            // the label turns invisible but keeps its space.
                            if("Friend of Friend".equalsIgnoreCase(text))
                            {
                                tv.setTextColor(getResources().getColor(R.color.lanvodex_orange));
                                text = getString(R.string.friend_of_friend);
                            }
                            else if("Invite by SMS".equalsIgnoreCase(text))
                            {
                                tv.setTextColor(getResources().getColor(R.color.grayBlueishText));
                                text = ConfigsFromServerUtil.getConfigOptionFromServerString(DEFAULT_SERVER_CONFIG_KEY, 
                                                                                             "action_label_invite_sms",
                                                                                             getString(R.string.invite_by_sms));
                            }
                            else if("Invite by Email".equalsIgnoreCase(text))
                            {
                                tv.setTextColor(getResources().getColor(R.color.grayBlueishText));
                                text = ConfigsFromServerUtil.getConfigOptionFromServerString(DEFAULT_SERVER_CONFIG_KEY, 
                                                                                             "action_label_invite_email",
                                                                                             getString(R.string.invite_by_email));
                            }
                            else if("Clear".equalsIgnoreCase(text))
                            {
                                text="";
                            }
         
                            if(!TextUtils.isEmpty(text))
                            {
                                tv.setText(text);
                                view.setVisibility(View.VISIBLE);
                            }
                            else
                                view.setVisibility(View.INVISIBLE);

                            return true;
                        }
         
                        // A label value that is not a String falls through to the adapter's
                        // default binding.
                        return false;
                    }
         
                    // Hides the divider on the last row of a section and shows it otherwise.
                    if(textRepresentation.equals("section_last"))
                    {
                        if(data instanceof Boolean)
                            view.setVisibility((Boolean)data ? View.INVISIBLE : View.VISIBLE);
         
                        return true;
                    }
         
                    // Any other String column hides its view when empty. Returning false still
                    // lets the adapter set the value.
                    if(data instanceof String)
                    {
                        String str = (String)data;
                        view.setVisibility(TextUtils.isEmpty(str) ? View.GONE : View.VISIBLE);
                    }
                    
         
                    return false;
                }
            }
            
        }

	/**
	 * Legacy path only. It sorts with the server-driven comparator, created once and reused, but
	 * only while address-book contacts are shown.
	 */
	private void sortDataToNuxSetting() {
		if (vmPathEnabled) {
			return;
		}
		if (nuxComparator == null)
		{
			nuxComparator = new ConfigsFromServerUtil.NuxComparator();
		}
		boolean showABContacts = ConfigsFromServerUtil.getConfigOptionFromServerBoolean(DEFAULT_SERVER_CONFIG_KEY, 
															"show_ab_contacts",
															true);
		if(showABContacts)
		{
			contactsAdapter.sortData(nuxComparator, false);
		}
	}

	/**
	 * Builds an empty adapter through the normal path and then shows the no-contacts message. Both
	 * steps are posted to the UI thread, so the message comes after the adapter is installed.
	 */
	@Override
	public void onEmptyResults() {
		initData(new ArrayList<Object>(), new HashMap<String, Integer>());
		setEmptyView(getString(R.string.no_ab_contacts), false);
	}
	
	/**
	 * Null until InitContactsAdapterTask runs; legacy code that can run earlier checks it first.
	 */
	private PhoneContactsListAdapter contactsAdapter;
	
	
	/**
	 * Only positions inside the chip area can match. Both span ends are inclusive, so a cursor
	 * right after a chip's last character still finds that chip, in preference to a chip starting
	 * there.
	 */
	private PhoneContact findContactAtPosition(Spanned spanned , int position)
	{
		PhoneContact found = null;
		if(position < spanStart) {
			// Example: chips at [0,6) and [6,11) with spanStart 11. Position 6 touches both, and
			// the chip ending at 6 is returned whichever entry is visited first. Position 8
			// matches only the second chip.
			for(Map.Entry<PhoneContact, CharacterStyle> entry : selectedSet.entrySet()) {
				if((spanned.getSpanStart(entry.getValue()) <= position)
				&& spanned.getSpanEnd(entry.getValue()) >= position) {
					if(spanned.getSpanEnd(entry.getValue()) == position) {
						return entry.getKey();
					}
					found = entry.getKey();
				}
			}
		}
		
		return found;
	}
	
	/**
	 * spanStart first shrinks by beforeCount, the characters the edit removed;
	 * removeContactSelected then subtracts what remains of the chip. A tap passes 0, so only the
	 * chip under the cursor is removed.
	 */
	private void removeContactAtPosition(Spanned spanned, int position, int beforeCount) {
		PhoneContact dObject = findContactAtPosition(spanned, position);
		spanStart -= beforeCount;
		if(dObject != null) {
			removeContactSelected(dObject);
			if(contactsAdapter != null) {
				contactsAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * View-model path: looks the contact up by its mapped row's stable id. It always returns null
	 * on the legacy path, where selectedSet answers the same question.
	 */
	private PhoneContactRow selectedRowFor(PhoneContact contact) {
		if (vmPathEnabled && friendsViewModel != null) {
			return friendsViewModel.selectedRowFor(PhoneContactRowMapper.map(contact).getStableId());
		}
		return null;
	}
	
	private TextWatcher editTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			CharSequence filterText;
			// An edit ending before spanStart landed inside the chips and removes the chip there.
			// Example: chip " Ann " plus a space fills [0,6) with spanStart 6; a backspace gives
			// start 5, before 1 and count 0. Since 5 < 6, the chip ending at 5 is found, spanStart
			// drops to 5 and then to 0 as the remaining five characters are deleted.
			if(start + count < spanStart) {
				filterText = "";
				Spanned spanned = (Spanned)s;
				removeContactAtPosition(spanned, start + count, before - count);
			}
			else {
				// Otherwise the query is everything typed after the chips.
				filterText = s.subSequence(spanStart, s.length());
			}
			// The view model does the filtering and searching and gets every query. The search
			// analytics event is sent only for two or more characters, at most once per debounce
			// window.
			if (vmPathEnabled) {
				if (friendsViewModel == null) return;
				String query = filterText.toString();
				if (!TextUtils.isEmpty(query) && query.length() >= 2) {
					long now = Utils.getNowMillis();
					if (now - lastSearchTime > REMOTE_SEARCH_DELAY) {
						lastSearchTime = now;
						trackRemoteSearchEvent();
					}
				}
				friendsViewModel.setQuery(query);
				return;
			}
			// Before the legacy adapter exists, the text is only stored; InitContactsAdapterTask
			// applies it once the data arrives.
			if(contactsAdapter == null) {
				//store the filterstr
				filterStr = filterText.toString();
				remoteStr = filterStr;
				return;
			}
			// filterStr stays set only until adapterObserver.onChanged clears it. While it is set,
			// an edit that extends it, such as "jo" to "joh", only renames the placeholder row.
			// Any other edit, such as "jo" to "j", clears it so the block below filters again from
			// the full list.
			if(!TextUtils.isEmpty(filterStr)) {
				String newFilterStr = filterText.toString();
				if(newFilterStr.length() >= filterStr.length() && newFilterStr.startsWith(filterStr)) {
					//check the adapter for the typed-in contact and update it if found
					PhoneContact fakeContact = (PhoneContact)contactsAdapter.getNonSectionedItem(0);
					if(fakeContact != null && fakeContact.getContactId().equals(TEMP_CONTACT_ID)) {
						fakeContact.setDisplayName(newFilterStr);
						contactsAdapter.notifyDataSetInvalidated();
					}
				}
				else {
					filterStr = "";
				}
			}
			// Fresh filter: the query is stored for the remote search and the adapter goes back to
			// its initial data before filtering. An empty query re-arms the remote search for the
			// next edit.
			if(TextUtils.isEmpty(filterStr)) {
				
				//store the filterstr
				filterStr = filterText.toString();
				remoteStr = filterStr;
				//reset the prevResult adapter
				contactsAdapter.resetToInitalData();
				
				if(TextUtils.isEmpty(filterText)) {
					remoteSearch = true;
					toggleAlphaIndexing(true);
				}
				else {
					long now = Utils.getNowMillis();
					if(now - lastSearchTime > REMOTE_SEARCH_DELAY) {
						remoteSearch = true;
					}
					// The length check uses the whole field text, chips included. Passing it
					// consumes the flag, so another search waits for the next window.
					if(remoteSearch && s.length() >= 2) {
						remoteSearch = false;
						//perform a remote search
						startRemoteSearch();
					}
					toggleAlphaIndexing(false);
				}
				
				contactsAdapter.getFilter().filter(filterText);
			}
		}
		
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
		
	};
	
	/**
	 * A tap inside the chip area removes the chip under the cursor; a tap after spanStart finds no
	 * chip and changes nothing.
	 */
	private View.OnClickListener editClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			Editable e = edit.getText();
			int pos = edit.getSelectionStart();
			
			removeContactAtPosition(e,pos,0);
			
		}
	};
	/**
	 * Flips between selecting and deselecting everything. Both buttons change their label, but
	 * only the bottom one swaps its background, grey while it offers deselect. The list is then
	 * re-sorted.
	 */
	private View.OnClickListener selectAllClickListner = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(!selectAll) {
				selectAllButtonBottom.setText(R.string.deselect_all);
				selectAllButtonTop.setText(R.string.deselect_all);
				selectAllButtonBottom.setBackgroundResource(R.drawable.lanvodex_grey_button_selector);
				selectAll();
			}
			else {
				selectAllButtonBottom.setText(R.string.select_all);
				selectAllButtonTop.setText(R.string.select_all);
				selectAllButtonBottom.setBackgroundResource(R.drawable.lanvodex_orange_button_selector);
				deselectAll();
			}
			
			//sort to nux setting
			sortDataToNuxSetting();
			
		}
	};
	/**
	 * Without SMS permission it requests it and stops; on a grant, onRequestPermissionsResult
	 * clicks done, which runs this listener again. Otherwise it disables the vox button and hides
	 * done before creating chats. They stay that way until onFailure or setVoxLayout changes them.
	 */
	private View.OnClickListener voxClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!PermUtils.isSmsPermAvailable(FriendsAndContactsList.this)) {
				// sms permission needed for invite flows
				PermUtils.requestForSMS(FriendsAndContactsList.this);
				return;
			}
			
			voxButton.setEnabled(false);
			actionDone.setVisibility(View.GONE);
			
			createStartChatsRequest();
		}
	};
	
	/**
	 * Returns true when the contact was added or removed at once, and false when a chooser dialog
	 * was shown (its pick adds the contact later) or there was nothing to select. A contact
	 * without a user id is tried in order: single phone, phone list, single email, email list. A
	 * contact with a user id is added directly.
	 */
	private boolean toggleSelect(PhoneContact dObject) {
		boolean toggled = false;
		if (vmPathEnabled) {
			PhoneContactRow selectedRow = selectedRowFor(dObject);
			if(selectedRow != null) {
				PhoneContact selected = selectedRow.getLegacy() != null ? selectedRow.getLegacy() : dObject;
				removeContactSelected(selected);
				toggled = true;
			}
			else {
				if(TextUtils.isEmpty(dObject.getUserId())) {
					//if its a standard select one
					if(!TextUtils.isEmpty(dObject.getPhone())) {
						
						dObject.setPhoneSelected(true);
						sms_count++;
						addContactSelected(dObject);
						toggled = true;
					}
					else if(dObject.phoneNumbers != null && dObject.phoneNumbers.size() >= 1) {
						showChooser(dObject, true);
					}
					else if(!TextUtils.isEmpty(dObject.getEmail())) {
						dObject.setEmailSelected(true);
						email_count++;
						addContactSelected(dObject);
						toggled = true;
					}
					else if(dObject.emails != null && dObject.emails.size() >=1){
						showChooser(dObject, false);
					}
				}
				else
				{
					// selecting a valid contact
					if(!TextUtils.isEmpty(dObject.getUserId())
						&& !REMOTE_CONTACT_ID.equals(dObject.getContactId())) {
						lanvodex_count++;
					}
					addContactSelected(dObject);
					toggled = true;
				}
			}
			return toggled;
		}
		// Legacy path: membership in selectedSet decides whether this tap deselects.
		if(selectedSet.containsKey(dObject)) {
			removeContactSelected(dObject);
			toggled = true;
		}
		else {
			if(TextUtils.isEmpty(dObject.getUserId())) {
				//if its a standard select one
				if(!TextUtils.isEmpty(dObject.getPhone())) {
					
					dObject.setPhoneSelected(true);
					sms_count++;
					addContactSelected(dObject);
					toggled = true;
				}
				else if(dObject.phoneNumbers != null && dObject.phoneNumbers.size() >= 1) {
					showChooser(dObject, true);
				}
				else if(!TextUtils.isEmpty(dObject.getEmail())) {
					dObject.setEmailSelected(true);
					email_count++;
					addContactSelected(dObject);
					toggled = true;
				}
				else if(dObject.emails != null && dObject.emails.size() >=1){
					showChooser(dObject, false);
				}
			}
			else
			{
			    // selecting a valid contact
				if(!TextUtils.isEmpty(dObject.getUserId())
					&& !REMOTE_CONTACT_ID.equals(dObject.getContactId())) {
					lanvodex_count++;
				}
				addContactSelected(dObject);
				toggled = true;
			}
		}
		return toggled;
	}
	
    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
        	
        	PhoneContact dObject;
        	if (vmPathEnabled) {
        		// Rows are looked up by adapter position on either path; a null result, with
        		// nothing to select, is ignored.
        		dObject = rowAdapter.contactAt(position);
        	} else {
        		dObject = (PhoneContact) contactsAdapter.getItem(position);
        	}
        	
        	
        	if(dObject == null) {
        	    return;
        	}
        	
        	// The placeholder's typed text must be an email or a well-formed SMS address. Email is
        	// tested first, so text that passes both checks becomes an email. Invalid text shows a
        	// toast and selects nothing.
        	if(TEMP_CONTACT_ID.equals(dObject.getContactId())) {
        		if(Utils.isValidEmail(dObject.displayname)) {
        			dObject.setEmail(dObject.displayname);
        			dObject.addEmailListEmail(dObject.displayname);
        		}
        		else if(PhoneNumberUtils.isWellFormedSmsAddress(dObject.displayname)) {
        			dObject.setPhone(dObject.displayname);
        			dObject.addPhoneListNumber(dObject.displayname);
        		}
        		else {
        			Toast.makeText(FriendsAndContactsList.this, 
        						   getString(R.string.invalid_phone_email), 
        						   Toast.LENGTH_LONG).show();
        			return;//we're done as this isn't a valid item
        		}
        		
        		dObject.setName(dObject.displayname);
        	}
        	else if(REMOTE_CONTACT_ID.equals(dObject.getContactId())) {
        		// Counted on every tap, including one that deselects. toggleSelect leaves these
        		// rows out of lanvodex_count, so they are not counted twice.
        		voxernet_count++;
        	}
			toggleSelect(dObject);
			// Re-sorts after every tap, which does nothing on the view-model path.
			sortDataToNuxSetting();
            
        }
    };
    
    private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {


		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any scroll state change, including returning to idle, hides the keyboard.
			hideKeyboard(edit);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			
		}
    	
    };
    
	private void toggleAlphaIndexing(boolean enable) {
	}

	private void addContactSelected(PhoneContact dObject) {
		// Contact types 0 and 1 show their first and last name on the chip, and other types show
		// the display name. Either way the name is padded with one space on each side.
		String dName = dObject.displayname;
		if(dObject.getContactType() == 0 || dObject.getContactType() == 1)
			dName = " " + dObject.getFirstLast() + " ";
		else
			dName = " " + dName + " ";
		
		SpannableStringBuilder builder = new SpannableStringBuilder(edit.getText());
		ForegroundColorSpan fs = new ForegroundColorSpan(foregroundSpanColour);
		// The character just before spanStart is forced to a space so chips stay separated. If the
		// text is shorter than spanStart, a space is appended instead.
		if(spanStart > 0) {
			if(builder.length() < spanStart) {
				builder.append(" ");
			}
			else if(builder.charAt(spanStart -1) != ' ') {
				builder.replace(spanStart-1, spanStart, " ");
			}
		}
		// Everything after spanStart, the typed query, is replaced by the chip, so the query
		// disappears once a contact is chosen.
		builder.replace(spanStart,builder.length() , dName);
		CharacterStyle cs = new BackgroundColorSpan(backgroundSpanColour);
		// The background span covers the padded name only, while the foreground span also covers
		// the trailing space. The foreground span is the one stored in selectedSet, so removal
		// deletes that space too.
		builder.setSpan(cs, spanStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		//add the white spacing
		builder.append(" ");
		
		builder.setSpan(fs, spanStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Example: empty field and "Ann" give " Ann " plus " ", a length of 6, so spanStart
		// becomes 6. It is set before setText because setText re-enters editTextWatcher, which
		// then sees an empty query after the chips.
		spanStart = builder.length();
		
		edit.setText(builder);
		edit.setSelection(builder.length());
		
		edit.clearFocus();
		
		// The phone and email labels are picked up by PhoneContactsViewBinder. If both choices are
		// set, the email label wins.
		dObject.isSelected = true;
		
		if(dObject.hasPhoneSelected())
			dObject.setLabel("Invite by SMS");
		if(dObject.hasEmailSelected())
			dObject.setLabel("Invite by Email");
		
		// Stored before the view-model update and setVoxLayout, so the button count includes this
		// contact.
		selectedSet.put(dObject, fs);

        if (vmPathEnabled) {
            if (friendsViewModel != null) {
                friendsViewModel.setSelected(PhoneContactRowMapper.map(dObject), true);
            }
		}
		setVoxLayout();

	}
	
	private void removeContactSelected(PhoneContact dObject) {
		// Finds the chip's range through its stored span and clamps the end to the text length.
		// spanStart drops by the deleted length before setText, for the same re-entry reason as in
		// addContactSelected.
		CharacterStyle cs = selectedSet.get(dObject);
		SpannableStringBuilder builder = new SpannableStringBuilder(edit.getText());
		int spanEnd = builder.getSpanEnd(cs);
		if(spanEnd > builder.length()) {
			spanEnd = builder.length();
		}
		int spanStartForCurrDObject = builder.getSpanStart(cs);
		builder.delete(builder.getSpanStart(cs),spanEnd);

		spanStart -= (spanEnd - spanStartForCurrDObject);
		
		edit.setText(builder);
		edit.setSelection(builder.length());
		
		edit.clearFocus();
		dObject.isSelected = false;
		
		// Contacts without a user id lose their phone or email choice and get the "Clear" label,
		// which the binder shows as blank.
		if(TextUtils.isEmpty(dObject.getUserId()))
		{
			dObject.clearSelection();
			dObject.setLabel("Clear");
		}
		
		selectedSet.remove(dObject);
        if (vmPathEnabled) {
            if (friendsViewModel != null) {
                friendsViewModel.setSelected(PhoneContactRowMapper.map(dObject), false);
            }
		}
		setVoxLayout();

	}
	
	/**
	 * The label always shows the current count. The vox button is enabled only with at least one
	 * selection and a network. Done is shown in that case unless select-all sits in the title bar.
	 * Connectivity comes from the view model's last state on that path and from
	 * ConnectivityListener otherwise.
	 */
	private void setVoxLayout() {
		
		voxButton.setText(String.format(voxButtonText,selectedSet.size()).toUpperCase());
		boolean networkConnected = vmPathEnabled
				? lastConnectivityUp
				: ConnectivityListener.getInstance().hasNetwork();
		if(!selectedSet.isEmpty())
		{
			if(networkConnected)
			{
				if(selectAllButtonTop.getVisibility() != View.VISIBLE)
					actionDone.setVisibility(View.VISIBLE);
				voxButton.setEnabled(true);
				return;
			}
			actionDone.setVisibility(View.GONE);
			voxButton.setEnabled(false);
			return;
		}
		else
		{
			actionDone.setVisibility(View.GONE);
			voxButton.setEnabled(false);
			return;
			
		}
		
	}

	/**
	 * Posts its work to the UI thread, so callers on any thread can use it. The progress indicator
	 * is shown or hidden according to showProgress.
	 */
	private void setEmptyView(String message, boolean showProgress)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(emptyView != null) {
					emptyView.setVisibility(View.VISIBLE);
					TextView emptyTextView = (TextView)emptyView.findViewById(R.id.textView_Empty1);
					View progressView = emptyView.findViewById(R.id.progressView_Empty);
					if(emptyTextView != null) {
						emptyTextView.setText(message);
					}
					if(!showProgress) {
						progressView.setVisibility(View.GONE);
					}
					else {
						progressView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
	/**
	 * Runs on the scheduler thread. It stamps lastSearchTime and passes this activity as the
	 * callback, so results come back through this class's delegate methods.
	 */
	private void performRemoteSearch(String filter) {
		if(TextUtils.isEmpty(filter)) return;
		lastSearchTime = Utils.getNowMillis();
		ContactsController.getInstance().doRemoteContactsSearch(filter, FriendsAndContactsList.this);
	}

	/**
	 * Source name this screen reports to analytics.
	 */
	@Override
	protected String getMixpanelFromProp() {
		return "talk_to_friends";
	}

	/**
	 * Matches the version split in onCreate: the theme supplies the action bar only on older
	 * releases.
	 */
	@Override
	protected boolean shouldIncludeActionBarInTheme() {
		return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the SMS request is handled here. Empty results or a denial show a toast. A grant
		// clicks done, which reruns voxClickListener and now passes its permission check.
		if (requestCode == PermUtils.LANVODEX_PERMISSIONS_SMS) {
			if (!ArrayUtils.isNotEmpty(grantResults) || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, R.string.sms_perm_required, Toast.LENGTH_LONG).show();
			} else if (actionDone != null) {
				actionDone.performClick();
			}
		}
	}

	/**
	 * Lists the contact's phone numbers or emails. A pick sets the matching choice and value and
	 * adds the chip; cancelling adds nothing. The dialog is not shown while the activity is
	 * finishing.
	 */
	private void showChooser(final PhoneContact dObject, final boolean isPhoneList) {
		AlertDialog.Builder builder = new AlertDialog.Builder(FriendsAndContactsList.this);
		builder.setTitle(getString(R.string.select_from) + ":");
		CharSequence choices[];
		if(isPhoneList) {
			choices = new CharSequence[dObject.phoneNumbers.size()];
			choices = dObject.phoneNumbers.toArray(choices);
		}
		else {
			choices = new CharSequence[dObject.emails.size()];
			choices = dObject.emails.toArray(choices);
		}
		
		

		builder.setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(isPhoneList) {
					dObject.setPhoneSelected(true);
					dObject.setPhone(dObject.phoneNumbers.get(which));
				}
				else {
					dObject.setEmailSelected(true);
					dObject.setEmail(dObject.emails.get(which));
				}
				addContactSelected(dObject);
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);
		if(!isFinishing()) {
			builder.show();
		}
		
	}
	
	private void startRemoteSearch() {
		// Only the newest scheduled search survives; a pending one is cancelled, interrupting it
		// if it is already running.
		if(searchFuture != null && !searchFuture.isDone()) {
			searchFuture.cancel(true);
		}
		
		// Example: edits at t=0 and t=200 ms first schedule a run for 510 ms, then cancel it and
		// schedule 710 ms instead. A search event is tracked for each schedule.
		searchFuture = scheduler.schedule(remoteSearchRunnable , REMOTE_SEARCH_DELAY + 210, TimeUnit.MILLISECONDS);
		trackRemoteSearchEvent();
		
	}
	
	/**
	 * Sends the search analytics event with the config variation; failures are ignored.
	 */
	private void trackRemoteSearchEvent() {
		try {
			JSONObject t2fSearchParams = new JSONObject();
        	t2fSearchParams.putOpt("used_t2fsearch", Boolean.TRUE);
        	
        	String serverConfigVariation = ConfigsFromServerUtil.getConfigOptionFromServerString(DEFAULT_SERVER_CONFIG_KEY, 
					   																			 	 "variation_key", 
					   																			 	 "none");
        	t2fSearchParams.putOpt("server_config", serverConfigVariation);
        	LanvodexApplication.getInstance().trackMixPanelEvent("/t2f/search", t2fSearchParams);
		}
		catch(Exception e) {/*do nothing*/}
	}

	/**
	 * Stops connectivity handling and shows a progress dialog, then builds the request. Contacts
	 * with a user id go into the user list by that id, and all others go into the address-book
	 * list by contact id. The call passes a weakly held callback that later reports success or
	 * failure.
	 */
	@UiThread
	private void createStartChatsRequest() {
		monitorNetworkChanges(false);
		creatingChats = true;
		configureProgressDialog(getString(R.string.invite_contacts));
		// select ab and lanvodex contacts;
		Set<PhoneContact> pContacts;
		// The view-model path takes the view model's selected rows in their order; the legacy path
		// iterates selectedSet's keys directly.
		if (vmPathEnabled) {
			pContacts = new LinkedHashSet<>();
			for (PhoneContactRow row : friendsViewModel.selectedRows()) {
				if (row.getLegacy() != null) {
					pContacts.add(row.getLegacy());
				}
			}
		} else {
			pContacts = selectedSet.keySet();
		}
		List<ConversationController.SimpleProfileIdNamePair> lanvodexProfiles = new ArrayList<ConversationController.SimpleProfileIdNamePair>();
		List<ConversationController.SimpleProfileIdNamePair> contactProfiles = new ArrayList<ConversationController.SimpleProfileIdNamePair>();
		for (PhoneContact contact : pContacts) {
			if (!TextUtils.isEmpty(contact.getUserId())) {
				lanvodexProfiles.add(new ConversationController.SimpleProfileIdNamePair(contact.getUserId(), contact.getDisplayName()));
			} else {
				// A placeholder's id is rewritten in place: phones become TEMP_CONTACT_ID, "@" and
				// the cleaned number, and emails become the address itself. The contact is then
				// cached under the new id. On a retry the id no longer matches, so it is not
				// rewritten or counted again.
				if(contact.getContactId().equals(TEMP_CONTACT_ID))
				{
					if(contact.hasPhone()) {
						contact.setContactId(TEMP_CONTACT_ID+ "@" + Utils.cleanPhoneNumber(contact.getPhone()));
						d_sms_count++;
					}
					else
					{
						contact.setContactId(contact.getEmail());
						d_email_count++;
					}
					
					//cache
					ContactsController.getInstance().storePhoneContactInCache(contact, contact.getContactId());
				}
				ab_count++;
				contactProfiles.add(new ConversationController.SimpleProfileIdNamePair(contact.getContactId(), contact.getDisplayName()));
			}
			
		}
		try {
			// Each conversation the controller returns gets the fixed greeting at once. Success is
			// then reported through the callback, not here.
			for (Conversation conv : ConversationController.getInstance().createConversations(lanvodexProfiles, null, contactProfiles, 0, new ConversationControllerCallbackImpl(FriendsAndContactsList.this))) {
				messageHelper.sendTextMessage("Hey - let's chat on Lanvodex.", conv.getThreadId(), "nux2", "Nux_Auto");
			}
			
			//track number sent and data
			JSONObject t2fCreateChatsParams = new JSONObject();
			t2fCreateChatsParams.putOpt("from","nux2");
			t2fCreateChatsParams.putOpt("sms_count", sms_count);
			t2fCreateChatsParams.putOpt("email_count", email_count);
			t2fCreateChatsParams.putOpt("direct_sms_count", d_sms_count);
			t2fCreateChatsParams.putOpt("direct_email_count", d_email_count);
			t2fCreateChatsParams.putOpt("lanvodex_count", lanvodex_count);
			int lanvodexMatchTotal = vmPathEnabled ? friendsViewModel.lanvodexContactOverlap()
						: contactsAdapter.getNumLanvodexContactOverlap();
			t2fCreateChatsParams.putOpt("lanvodex_match_total", lanvodexMatchTotal);
			t2fCreateChatsParams.putOpt("ab_count", ab_count);
			String serverConfigVariation = ConfigsFromServerUtil.getConfigOptionFromServerString(DEFAULT_SERVER_CONFIG_KEY, 
					 													 "variation_key", 
					 													 "none");
			t2fCreateChatsParams.putOpt("server_config", serverConfigVariation);
			t2fCreateChatsParams.putOpt("voxernet_count", voxernet_count);
			LanvodexApplication.getInstance().trackMixPanelEvent("/t2f/invite_sent", t2fCreateChatsParams);
		}
		catch(Exception e)
		{
			// Any exception clears creatingChats and returns without notice; the callback is the
			// only other place that resets the screen.
			creatingChats = false;
			return;
		}
	}
	
	/**
	 * Holds the activity weakly, so a pending request does not keep it alive. Every UI step runs
	 * on the UI thread and is skipped when the activity is gone or finishing.
	 */
	private static class ConversationControllerCallbackImpl implements
	ConversationController.ConversationControllerCallback {
		
		WeakReference<FriendsAndContactsList> activityRef;
		
		ConversationControllerCallbackImpl(FriendsAndContactsList activity) {
			activityRef = new WeakReference<FriendsAndContactsList>(activity);
		}

		@Override
		public void onSuccess(Bundle bundle) {
			// A null bundle does nothing. Otherwise it dismisses the dialog, opens the main
			// activity with CLEAR_TOP and the "nux2" source, and finishes this screen.
			if( bundle != null ) {
				String threadIds[] = bundle.getStringArray("thread_ids");
				final FriendsAndContactsList instance = activityRef.get();
				if( instance != null && !instance.isFinishing() ) {
					instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if( instance.sendingInviteDialog != null && instance.sendingInviteDialog.isShowing() ) {
								instance.sendingInviteDialog.dismiss();
							}
							Intent openIntent = new Intent(instance,
										MainActivity.class);
							openIntent.putExtra("from", "nux2");

							openIntent.setAction("Splash.HOTLINE");
							openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							instance.startActivity(openIntent);
							instance.finish();
						}
					});
				}
			}
		}

		@Override
		public void onFailure(int statusCode, String errorMessage) {
			// Restores the screen so the user can retry: it dismisses the dialog, shows the retry
			// dialog, re-enables vox, shows done unless select-all is in the title bar, clears
			// creatingChats and resumes connectivity messages.
			final FriendsAndContactsList instance = activityRef.get();
			if (instance != null && !instance.isFinishing()) {
				instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						instance.dismissProgressDialog();
						instance.showChatCreationFailedDialog();
						if (instance.voxButton != null) {
							instance.voxButton.setEnabled(true);
						}
						if (instance.actionDone != null && instance.selectAllButtonTop.getVisibility() != View.VISIBLE) {
							instance.actionDone.setVisibility(View.VISIBLE);
						}
						instance.creatingChats = false;
						instance.monitorNetworkChanges(true);
					}
				});
			}
		}
	}
	
	@UiThread
	private void showChatCreationFailedDialog()
	{
		// Cannot be cancelled or dismissed by an outside tap. Try again reruns
		// createStartChatsRequest with the same selection, and Cancel closes the screen.
		Dialog failedDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.failed_create_chats)
				.setMessage(R.string.failed_create_chats_message)
				.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						createStartChatsRequest();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						FriendsAndContactsList.this.finish();
					}
				})
				.setCancelable(false)
				.create();
		failedDialog.setCanceledOnTouchOutside(false);
		failedDialog.show();
	}

	@Override
	public void didReceiveJSONObject(SessionManagerRequest request , final JSONObject json) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Remote rows are appended to the legacy adapter. With no rows and an empty
					// adapter, adapterObserver.onInvalidated is called directly so the placeholder
					// or the empty message appears. A body without "rows" is logged and ignored.
					if (json.getJSONArray("rows").length() > 0) {
						contactsAdapter.addRemoteSearchResults(json.getJSONArray("rows"));
					} else if (contactsAdapter.getNumItems() <= 0){
						adapterObserver.onInvalidated();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public void didReceiveChunk(SessionManagerRequest request, int length,
			byte[] body) {
		
	}

	@Override
	public void didFailWithError(SessionManagerRequest request, String error, int errorCode) {
		// Uses object.error from a JSON error body when present, and otherwise a fixed message.
		// The toast is shown near the top of the screen.
		String errorMsg = null;
		try {
			JSONObject errorJson = new JSONObject(error);
			if (errorJson.has("object") && errorJson.getJSONObject("object").has("error")) {
				errorMsg = errorJson.getJSONObject("object").getString("error");
			}
		} catch (Exception e) {
			// do nothing.
		}
		if (errorMsg == null) {
			errorMsg = "Error searching lanvodex directory, please try again later.";
		}
		final String err = errorMsg;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
            	Toast toast = Toast.makeText(FriendsAndContactsList.this, 
						 err, 
						 Toast.LENGTH_SHORT);
            	toast.setGravity(Gravity.TOP, 0, 10);
            	toast.show();
				
			}
		});
		
	}

	@Override
	public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int code, String body) {
		return null;
	}

	@Override
	public void didSuccessfullyConnect(SessionManagerRequest request) {

	}
	
	@Override
    public void handleMessage(String eventName, Object data) {
		// Legacy path only. A connectivity type of 0 counts as disconnected. The buttons update on
		// the UI thread unless the activity is finishing, and the message is then passed on to the
		// superclass on both paths.
		if(!vmPathEnabled && eventName.equals("network connectivity")){
			ConnectivityInfo connectivityInfo = (ConnectivityInfo)data;
			final boolean connected = connectivityInfo.type != 0;
			FriendsAndContactsList.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if( !isFinishing() ) {
						toggleSendButton(connected);
					}
				}
			});
		}

		super.handleMessage(eventName, data);
	}
	
	/**
	 * Done is shown only when connected and select-all is not in the title bar, and vox is enabled
	 * or disabled to match. Unlike setVoxLayout, it does not look at the selection.
	 */
	private void toggleSendButton(boolean show) {
		if(actionDone != null) {
			if( show && selectAllButtonTop.getVisibility() != View.VISIBLE ) {
				actionDone.setVisibility(View.VISIBLE);
			}
			else {
				actionDone.setVisibility(View.GONE);
			}
		}
		if( voxButton != null ) {
			voxButton.setEnabled(show);
		}
	}
	
	/**
	 * Hides the keyboard using the field's window token and moves focus to the list.
	 */
	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		getListView().requestFocus();
	}
	
	
	/**
	 * Legacy adapter observer. onChanged clears filterStr, so the next edit restarts filtering.
	 * onInvalidated adds the placeholder row when nothing matches a non-empty filter, and shows
	 * the no-contacts message when the list is empty with no filter.
	 */
	private DataSetObserver adapterObserver = new DataSetObserver() {
		@Override
		public void onChanged()
		{
			// clear out search filter
			filterStr = "";
		}
		
		@Override
		public void onInvalidated() {
			// check adapter
			if(contactsAdapter.getNumItems() == 0 && !TextUtils.isEmpty(filterStr)) {
				// The placeholder carries the typed text as its display name and TEMP_CONTACT_ID
				// as its id; the tap handler later validates that text as an email or phone
				// number.
				PhoneContact pContact = new PhoneContact();
				pContact.setDisplayName(filterStr);
				pContact.setContactId(TEMP_CONTACT_ID);
				Object dObject = contactsAdapter.createDataObject(1);
				contactsAdapter.addItem(dObject, pContact);
				contactsAdapter.setCurrentData(dObject);
			}
			else if(contactsAdapter.getNumItems()== 0){
				setEmptyView(getString(R.string.no_ab_contacts), false);
			}

			toggleAlphaIndexing(false);
			
		}
	};

}
