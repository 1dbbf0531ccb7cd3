/*
 * An abstract list fragment that shows the user's contacts by one of two paths, chosen once in
 * onCreate from a remote config flag. The legacy path loads rows as lists of maps through an
 * AsyncTaskLoader into a FriendsListSimpleAdapter and narrows them with group prefilters. The
 * view-model path feeds FriendsListRowAdapter from FriendsListViewModel state. The team and
 * contacts buttons switch isTeamTabSelected, which is saved across recreation. A "reload_contacts"
 * message, heard only between onStart and onStop, schedules a debounced forced reload. Per-row
 * context menu items delete, block or unblock a contact through ContactsController, and subclasses
 * hook in through the protected factory and callback methods.
 */
package com.norvibex.lanvodex.contacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationUtils;
import com.norvibex.lanvodex.Preferences.FeatureManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;
import com.norvibex.lanvodex.uibaseclasses.LanvodexListFragment;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public abstract class FriendsListFragment extends LanvodexListFragment implements NativeMessageObserver {
    private static final RVLog                  logger = new RVLog(FriendsListFragment.class.getSimpleName());
    /**
     * Main-thread handler; it runs the debounced reload posted by reloadOnMainThread.
     */
    protected final Handler                     mHandler = Utils.getMainHandler();

    /**
     * Legacy-path adapter. It stays null until the first load finishes, so callers check it before
     * use.
     */
    protected FriendsListSimpleAdapter          adapter;
    /**
     * View-model-path adapter, created in onViewCreated. It stays null on the legacy path.
     */
    protected FriendsListRowAdapter friendsRowAdapter;
    @VisibleForTesting
    static FriendsListRepository                 friendsListRepositoryForTest = null;

    /**
     * A single instance reused for every sendMessage call. It holds the fragment only weakly.
     */
    private final ProfilesController.ProfileReadyRunnable fetchProfAndSendMessageRunnable = new FetchProfileRunnable(this);

    /**
     * Assigned in onCreateView. The layout nudge, context menu registration and
     * onSaveInstanceState all expect it to be set.
     */
    protected ListView                          lv = null;
    private Button                              teamButton;
    private Button                              contactsButton;
    protected LinearLayout                      filterHeaderLayout;
    private FriendsListDataSetObserver          friendsListDataObserver;
    private ProgressDialog                      waitingDialog;
    private AlertDialog                         abSyncDialog = null;
    /**
     * True shows the team group and false shows Lanvodex contacts. It is restored from the saved
     * state before the first load, so the first filter matches the restored tab.
     */
    protected boolean                           isTeamTabSelected = false;

    /**
     * Direction of the next one-pixel width nudge in refreshThumbScrollList; it flips on every
     * call.
     */
    private boolean                             FLAG_THUMB_PLUS = false;

    /**
     * restartLoader with this fixed id replaces any earlier load started under the same id.
     */
    private static final int                    FRIENDS_CURSOR_LOADER_ID = 100;

    private static final String                 IF_LV_SELECTED               = "if_list_view_selected";
    private static final String                 BUNDLEKEY_TABSELECTED              = "tab_selected";

    protected FriendsListViewModel               friendsViewModel;
    /**
     * Read in onCreate; every lifecycle and action method branches on it.
     */
    protected boolean                            vmPathEnabled;

    //Context menu OptionIDs
    public static final int                     CONTEXT_MENU_FRIENDS_GROUP_ID = 1;

    //Global Option IDs
    public static final int                     SHOULD_FINISH            =  0;
    /**
     * Only SHOULD_FINISH, the delete item, and ENTERED_HOTLINE, the block and unblock item, are
     * used as context menu item ids here.
     */
    public static final int                     ENTERED_HOTLINE          =  1;
    public static final int                     BLOCKED_CONTACT          =  2;
    public static final int                     DELETED_CONTACT          =  3;
    public static final int                     ENTERED_GROUP            =  4;
    public static final int                     UNBLOCKED_CONTACT        =  5;
    public static final int                     ADDED_CONTACT            =  6;

    // Nudges the list width by one pixel back and forth to force a relayout
    private void refreshThumbScrollList() {

        // Example: with a width of 500 and the flag false, 500 - (-1) gives 501 and the flag
        // becomes true; the next call gives 501 - 1 = 500. Each pair of calls returns the list to
        // its width.
        ViewGroup.LayoutParams layoutParams = lv.getLayoutParams();
        layoutParams.width = lv.getWidth() - (FLAG_THUMB_PLUS ? 1 : (-1));
        lv.setLayoutParams(layoutParams);
        FLAG_THUMB_PLUS = !FLAG_THUMB_PLUS;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (lv != null) {
            // Puts the list back to MATCH_PARENT both ways, dropping any width left behind by the
            // one-pixel nudge.
            lv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Refresh the current list cursor.
     *
     * @param isAllTabSelected: If <b>"True"</b> the cursor adapter on all contacts.
     */
    protected void loadCursor(final boolean isAllTabSelected, final boolean forceReload) {

        // The view-model path ignores both arguments. It only makes sure the view model exists and
        // has started loading.
        if (vmPathEnabled) {
            ensureFriendsViewModel();
            return;
        }

        // If the adapter already holds the requested kind of data and no reload is forced, only
        // the filter is reapplied. For example, false with Lanvodex data present and the team flag
        // set calls applyTeamFilter without reloading.
        if (adapter != null && !forceReload) {
            if (isAllTabSelected  && adapter.hasPhoneContactsData()) {
                applyAllFilter();
                return;

            }
            else if (!isAllTabSelected && adapter.hasLanvodexContactsData()) {
                if(isTeamTabSelected){
                    applyTeamFilter();
                } else {
                    applyLanvodexFilter();
                }
                return;
            }
        }

        // Otherwise a background load runs. The callbacks capture this call's arguments, and
        // forceLoad starts the loader right away rather than waiting for started-state delivery.
        getLoaderManager().restartLoader(FRIENDS_CURSOR_LOADER_ID, null, new LoaderManager.LoaderCallbacks<List<Map<String, Object>>>() {

            @Override
            public Loader<List<Map<String, Object>>> onCreateLoader(int id, Bundle args) {
                return new FriendsListLoader(getActivity(), isAllTabSelected);
            }

            @Override
            public void onLoadFinished(Loader<List<Map<String, Object>>> loader, List<Map<String, Object>> cursor) {
                // A new adapter is built when none exists or a forced reload is asked for.
                // Otherwise the data is merged in, using type 2 for the all tab and 1 for Lanvodex
                // contacts, the same codes createAdapter passes.
                if (adapter == null || forceReload) {
                    adapter = createAdapter(cursor, isAllTabSelected);
                    adapter.getFilter();
                    // With the observer registered, every later data change triggers
                    // refreshThumbScrollList.
                    adapter.registerDataSetObserver(friendsListDataObserver);
                    setListAdapter(adapter);
                }
                else {
                    adapter.addNewData(cursor, isAllTabSelected ? FriendsListSimpleAdapter.DATA_TYPE_PHONE_CONTACT : FriendsListSimpleAdapter.DATA_TYPE_LANVODEX_CONTACT);
                }
                // The all tab takes precedence over the team flag, and team over Lanvodex contacts.
                if(isAllTabSelected){

                    applyAllFilter();
                }else if(isTeamTabSelected){

                    applyTeamFilter();
                }else{

                    applyLanvodexFilter();
                }
                // Subclass hook that runs after the new data is filtered for the current tab.
                onContactsLoadFinished();
            }

            @Override
            public void onLoaderReset(Loader<List<Map<String, Object>>> loader) {
            }
        }).forceLoad();
    }

    /**
     * Idempotent. The tab is set only when the view model is first created; later tab switches go
     * through applyTeamFilter and applyLanvodexFilter.
     */
    private void ensureFriendsViewModel() {

        // Idempotence guard. A view model that already exists keeps its current tab.
        if (friendsViewModel != null) {

            return;
        }

        friendsViewModel = createFriendsViewModel();

        friendsViewModel.setTab(isTeamTabSelected
                ? FriendsListTab.TEAM
                : FriendsListTab.LANVODEX);

        // On a recreated fragment, ViewModelProvider may return the retained view model, so setTab
        // and load run on it again.
        friendsViewModel.load();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The legacy path set its adapter up from onCreateView, so nothing more is needed here.
        if (!vmPathEnabled) {

            return;
        }

        ensureFriendsViewModel();

        // Order matters. The view model exists first, the subclass configures the adapter before
        // it is installed, and binding comes after setListAdapter, so the first state reaches the
        // installed adapter.
        friendsRowAdapter = new FriendsListRowAdapter(
                getActivity(),
                getRowAdapterMode());
        configureRowAdapter(friendsRowAdapter);

        setListAdapter(friendsRowAdapter);

        bindFriendsViewModel();

        // Subclass hook, called once the row adapter is installed and bound.
        onVmPathReady();
    }

    private FriendsListViewModel createFriendsViewModel() {

        // Production path: the default factory creates or reuses the view model.
        if (friendsListRepositoryForTest == null) {

            return new ViewModelProvider(this)
                    .get(FriendsListViewModel.class);
        }

        // The test factory ignores modelClass and always builds a FriendsListViewModel around the
        // test repository, which is why the cast is unchecked.
        return new ViewModelProvider(
                this,
                new ViewModelProvider.Factory() {
                    @NonNull
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T extends ViewModel> T create(
                            @NonNull Class<T> modelClass
                    ) {

                        return (T) new FriendsListViewModel(
                                friendsListRepositoryForTest);
                    }
                }
        ).get(FriendsListViewModel.class);
    }

    private void bindFriendsViewModel() {

        // Each emitted state replaces the adapter's rows and selected ids, then goes to the
        // subclass hook.
        VmStateBinder.bind(
                this,
                friendsViewModel.getState(),
                state -> {
                    friendsRowAdapter.submit(
                            state.getRows(),
                            state.getSelectedIds());

                    onVmStateBound(state);
                });
    }

    protected FriendsListRowAdapter.Mode getRowAdapterMode() {

        // Default row mode; subclasses override this to change how rows behave.
        return FriendsListRowAdapter.Mode.OPTIONS;
    }

    protected void configureRowAdapter(FriendsListRowAdapter adapter) {

    }

    protected void onVmPathReady() {

    }

    protected void onVmStateBound(
            FriendsListViewModel.FriendsListUiState state
    ) {

    }

    @NonNull
    protected FriendsListSimpleAdapter createAdapter(List<Map<String, Object>> cursor, boolean isAllTabSelected) {
        // Column keys map to view ids in order. account_type is bound twice, once to each of the
        // two icon views.
        return new FriendsListSimpleAdapter(this,
                cursor,
                isAllTabSelected ? FriendsListSimpleAdapter.DATA_TYPE_PHONE_CONTACT : FriendsListSimpleAdapter.DATA_TYPE_LANVODEX_CONTACT,
                R.layout.friend_cell,
                new String[] {"display_name", "account_type", "account_type", "profile_username"},
                new int[] {R.id.fc_name, R.id.fc_lanvodexContactIcon, R.id.fc_lanvodexProIcon, R.id.fc_username});

    }

    protected void onContactsLoadFinished() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Read once per fragment creation. onCreate runs before onCreateView, so the first
        // loadCursor already sees this value.
        vmPathEnabled =
                FirebaseRemoteConfigManager
                        .isScreenViewModelMigration2Enabled();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here with true and removed in onStop with false, so messages are handled only
        // while the fragment is started.
        MessageBroker.registerObserverForNativeMessage(this, "reload_contacts", true);
        MessageBroker.registerObserverForNativeMessage(this, "syncing status", true);
    }

    private void showWaitingDialog() {
        // Each call creates a new dialog, and the field keeps only the latest one. Because it is
        // cancelable, the user can dismiss it with back.
        waitingDialog = new ProgressDialog(getActivity());
        waitingDialog.setMessage(getResources().getString(R.string.please_wait));
        waitingDialog.setIndeterminate(true);
        waitingDialog.setCancelable(true);
        waitingDialog.show();
    }

    private void hideWaitingDialog() {
        if (waitingDialog != null)
            waitingDialog.dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
        MessageBroker.registerObserverForNativeMessage(this, "reload_contacts", false);
        MessageBroker.registerObserverForNativeMessage(this, "syncing status", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Overridable, so a subclass may inflate its own layout. That layout must still contain
        // android.R.id.list.
        View view = getFragmentView(inflater, container);

        lv = (ListView) view.findViewById(android.R.id.list);
        // Must exist before loadCursor, because onLoadFinished registers it on a new adapter.
        friendsListDataObserver = new FriendsListDataSetObserver();

        if (savedInstanceState != null) {
            // The tab is restored before loading, so the filter applied after the load matches it.
            isTeamTabSelected = savedInstanceState.getBoolean(BUNDLEKEY_TABSELECTED, false);
        }
        // The first load is always Lanvodex contacts data, never phone contacts.
        loadCursor(false, false);
        if(savedInstanceState != null){
            // -1 means no saved position was stored.
            int sel = savedInstanceState.getInt(IF_LV_SELECTED, (-1));
            if (sel != -1) {
                lv.setSelection(sel);
            }
        }

        setupUI(view, savedInstanceState);
        return view;
    }


    protected View getFragmentView(LayoutInflater inflater, ViewGroup container) {

        return inflater.inflate(R.layout.friend_list, container, false);
    }

    protected void setupUI(
            View view,
            Bundle savedInstanceState
    ) {

        filterHeaderLayout = view.findViewById(R.id.fl_listTypesContainer);

        final FriendsListFragment fragReference = this;

        // The feature manager may not exist yet when the view is built.
        final FeatureManager featureManager = LanvodexApplication.getInstance().getFeatureManager();

        if (featureManager == null) {

            // Polls every 100 ms on a background executor until the feature manager appears, then
            // sets header visibility on the UI thread. If interrupted, it stops polling and leaves
            // the header as inflated.
            LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {

                // Wait until non-null.
                final int sleepInterval = 100;

                while (
                        LanvodexApplication.getInstance()
                        .getFeatureManager() == null
                ) {
                    try {

                        Thread.sleep(sleepInterval);
                    } catch (InterruptedException e) {

                        // Restores interrupted state...
                        Thread.currentThread().interrupt();

                        return;
                    }
                }

                LanvodexApplication.getInstance().runOnUiThread(() -> {

                    final FeatureManager updateFeatureManager =
                            LanvodexApplication.getInstance()
                                    .getFeatureManager();

                    // Checked again on the UI thread before use.
                    if (updateFeatureManager != null) {

                        fragReference.setupTeamsVisibility(
                                updateFeatureManager.isTeamsAvailable()
                        );
                    }
                });
            });
        }
        else {

            setupTeamsVisibility(featureManager.isTeamsAvailable());
        }

        teamButton = (Button) view.findViewById(R.id.fl_teamButton);
        teamButton.setSelected(true);
        teamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTeamFilter();
            }
        });
        contactsButton = (Button) view.findViewById(R.id.fl_contactsButton);
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyLanvodexFilter();
            }
        });
        // Button selection follows the restored tab.
        teamButton.setSelected(isTeamTabSelected);
        contactsButton.setSelected(!isTeamTabSelected);
        registerForContextMenu(lv);
    }

    /**
     * Set whether the team buttons are visible.
     *
     * @param isVisible An indicator for the team button's visibility.
     */
    private void setupTeamsVisibility(
            boolean isVisible
    ) {

        // Guards against a layout with no filter header.
        if (filterHeaderLayout != null) {

            if (isVisible) {

                filterHeaderLayout.setVisibility(View.VISIBLE);
            }
            else {

                filterHeaderLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            // The whole body runs inside a try that catches any Exception. A failure stops adding
            // items, and the menu keeps whatever was added before it.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            final String userId;

            // The view-model path looks up the row by position in the row adapter. The legacy path
            // reads the view holder tag on the row view.
            if (vmPathEnabled) {

                FriendsListRow row = friendsRowAdapter != null
                        ? friendsRowAdapter.getItem(info.position)
                        : null;

                userId = row != null ? row.getUserId() : null;
            } else {

                FriendsListSimpleAdapter.FriendsListViewHolder holder =
                        (FriendsListSimpleAdapter.FriendsListViewHolder) info.targetView.getTag();

                userId = holder.userId;
            }

            if (userId != null) {

                Profile profile = ProfilesController.getInstance().getProfileForUserId(userId, false);
                if (profile != null) {
                    menu.setHeaderTitle(profile.getFirstLast());
                }
                ContactsController.ContactRecord cr = ContactsController.getInstance().getContactRecordFromCache(userId);
                // Delete uses the SHOULD_FINISH id. Block and unblock share ENTERED_HOTLINE, with
                // the label chosen from the cached blocked flag.
                menu.add(CONTEXT_MENU_FRIENDS_GROUP_ID, SHOULD_FINISH, 0, R.string.delete_contact);

                if (!cr.blocked) {
                    menu.add(CONTEXT_MENU_FRIENDS_GROUP_ID, ENTERED_HOTLINE, 0, R.string.block_contact);
                } else {
                    menu.add(CONTEXT_MENU_FRIENDS_GROUP_ID, ENTERED_HOTLINE, 0, R.string.unblock_contact);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group ids 0 and -1 go to the superclass; any other group, such as
        // CONTEXT_MENU_FRIENDS_GROUP_ID, is handled here.
        if (item.getGroupId() != 0 && item.getGroupId() != (-1)) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            final String userId;

            if (vmPathEnabled) {

                FriendsListRow row = friendsRowAdapter != null
                        ? friendsRowAdapter.getItem(info.position)
                        : null;

                userId = row != null ? row.getUserId() : null;
            } else {

                FriendsListSimpleAdapter.FriendsListViewHolder holder =
                        (FriendsListSimpleAdapter.FriendsListViewHolder) info.targetView.getTag();

                userId = holder.userId;
            }

            // With no user for the row, the event is consumed and nothing happens.
            if (userId == null)
                return true;

            // The cached blocked flag is read again here, so its value at selection time picks
            // between block and unblock.
            ContactsController.ContactRecord cr = ContactsController.getInstance().getContactRecordFromCache(userId);

            if (item.getItemId() == SHOULD_FINISH) {
                deleteContact(userId);
            } else if (item.getItemId() == ENTERED_HOTLINE) {
                blockUnblockContact(userId, cr.blocked);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }


    protected void sendMessage(String userId) {
        // The dialog stays up until the profile callback opens the conversation. If the profile
        // comes back null, openConversation is not called and the dialog remains until the user
        // cancels it.
        showWaitingDialog();
        ProfilesController.getInstance().getProfileForUserId(userId, false, fetchProfAndSendMessageRunnable);
    }

    private void openConversation(Profile profile) {
        // The waiting dialog is hidden whether or not a conversation was returned.
        Conversation conv = ConversationUtils.openConversation(getActivity(), profile);
        hideWaitingDialog();
        if (conv != null) {
            // start ConversationDetailView
            Intent intent = new Intent(getActivity(), ConversationDetail.class);
            // CLEAR_TOP reuses an existing conversation detail activity already in the task,
            // instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("thread_id", conv.getThreadId());
            startActivity(intent);
        }
    }

    protected void deleteContact(final String userId) {
        // No dialog is built for an activity that is finishing.
        if (getActivity().isFinishing())
            return;
        new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.alerts_and_states_warning)
                .setTitle(R.string.delete_contact)
                .setMessage(R.string.delete_contact_desc)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The row is removed from the local list before ContactsController is
                        // asked to delete the contact, so the list updates at once.
                        if (vmPathEnabled) {

                            if (friendsViewModel != null) {

                                friendsViewModel.removeUser(userId);
                            }
                        } else {

                            adapter.removeUserFromCursor(userId);
                        }
                        // The two empty strings are the extra arguments passed for a delete.
                        ContactsController.getInstance().modifyContact(userId, ContactsController.CONTACT_ACTION_DELETE, "", "");
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    protected void blockUnblockContact(final String userId, boolean currentlyBlocked) {
        if (getActivity().isFinishing())
            return;
        // Unblocking happens at once as CONTACT_ACTION_ADD with no confirmation. Blocking asks
        // first, and on yes removes the row and sends CONTACT_ACTION_BLOCK.
        if (currentlyBlocked) {
            ContactsController.getInstance().modifyContact(userId, ContactsController.CONTACT_ACTION_ADD, "", "");
        } else {
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.alerts_and_states_warning)
                    .setTitle(R.string.block_contact)
                    .setMessage(R.string.block_contact_desc)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (vmPathEnabled) {

                                if (friendsViewModel != null) {

                                    friendsViewModel.removeUser(userId);
                                }
                            } else {

                                adapter.removeUserFromCursor(userId);
                            }
                            ContactsController.getInstance().modifyContact(userId, ContactsController.CONTACT_ACTION_BLOCK, "", "");
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();

        }

    }

    protected void applyAllFilter() {

        // The view model has no all tab, so this does nothing on that path.
        if (vmPathEnabled) {

            return;
        }

        if (adapter != null) {

            // A null prefilter removes any group restriction. filter("") then reruns filtering
            // with an empty query.
            adapter.setPreMatchFilters(null);

            adapter.getFilter().filter("");
        }
    }

    protected void applyLanvodexFilter() {

        if (vmPathEnabled) {

            if (friendsViewModel != null) {

                friendsViewModel.setTab(FriendsListTab.LANVODEX);
            }
        } else {

            if (adapter != null) {

                // Limits rows to the Lanvodex contact group. An empty query leaves that group as
                // the only restriction.
                adapter.setPreMatchFilters(
                        adapter.LANVODEX_CONTACT_GROUP);

                adapter.getFilter().filter("");
            }
        }

        // Null checks let this run before setupUI has found the buttons.
        if(teamButton != null){
            teamButton.setSelected(false);
        }
        if(contactsButton != null){
            contactsButton.setSelected(true);
        }
        isTeamTabSelected = false;
    }

    protected void applyTeamFilter() {

        if (vmPathEnabled) {

            if (friendsViewModel != null) {

                friendsViewModel.setTab(FriendsListTab.TEAM);
            }
        } else {

            if (adapter != null) {

                // Limits rows to the team group, the same way the Lanvodex filter limits rows to
                // its group.
                adapter.setPreMatchFilters(
                        adapter.LANVODEX_TEAM_GROUP);

                adapter.getFilter().filter("");
            }
        }

        teamButton.setSelected(true);
        contactsButton.setSelected(false);
        // The flag is updated after filtering, so the next loadCursor and onSaveInstanceState see
        // the team tab.
        isTeamTabSelected = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(abSyncDialog != null){
            try{
                // Any failure while dismissing is ignored so teardown continues.
                abSyncDialog.dismiss();
            }catch(Exception e){}
        }
        if (adapter != null) {
            try {
                // Unregistering an observer that is not registered throws IllegalStateException,
                // which is ignored here.
                adapter.unregisterDataSetObserver(friendsListDataObserver);
            }catch (IllegalStateException ex) {}

            adapter.notifyDataSetInvalidated();

            // Detaches the adapter from this fragment once the fragment is destroyed.
            adapter.unbindFragment();
        }
        // Drops any pending debounced reload so it cannot run after destruction.
        mHandler.removeCallbacks(delayedLoadCursorRunnable);
        delayedLoadCursorRunnable = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the first visible row, which onCreateView passes back to setSelection.
        outState.putInt(IF_LV_SELECTED, lv.getFirstVisiblePosition());
        outState.putBoolean(BUNDLEKEY_TABSELECTED, isTeamTabSelected);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void handleMessage(String msg, Object obj) {
        // A reload request goes through the debounce instead of loading right away.
        if (msg.equals("reload_contacts")) {
            SyncController.getInstance().isSyncing();
            reloadOnMainThread();
        } else if(msg.equals("syncing status")){
            SyncController.SyncFlags syncFlags = (SyncController.SyncFlags)obj;
        }
    }

    private class FriendsListDataSetObserver extends DataSetObserver {
        public FriendsListDataSetObserver() {
        }

        @Override
        public void onChanged() {
            // Each data change nudges the list width by one pixel.
            refreshThumbScrollList();
        }

        @Override
        public void onInvalidated() {
        }
    }
    /*********************************************************
     * Load data in background
     *********************************************************/

    private static class FriendsListLoader extends AsyncTaskLoader<List<Map<String,Object>>> {

        /**
         * True loads phone contacts for the all tab; false loads Lanvodex contacts.
         */
        boolean fetchPhoneContacts = false;
        public FriendsListLoader(Context context, boolean fetchPhoneContacts) {
            super(context);
            this.fetchPhoneContacts = fetchPhoneContacts;
        }

        @Override
        public List<Map<String, Object>> loadInBackground() {
            // true fetches phone contacts for the all tab; false fetches Lanvodex contacts.
            return ContactsController.getInstance().getFriendsListCursor(fetchPhoneContacts);
        }
    }

    /***********************************************************
     * Actions
     ***********************************************************/

    private void reloadOnMainThread() {
        // Each call cancels the pending reload and posts a new one 50 ms later, so a burst of
        // messages less than 50 ms apart ends in a single reload.
        mHandler.removeCallbacks(delayedLoadCursorRunnable);
        mHandler.postDelayed(delayedLoadCursorRunnable, 50);
    }
    private Runnable delayedLoadCursorRunnable = new Runnable() {
        @Override
        public void run() {
            // A forced reload always restarts on the Lanvodex contacts data, never on phone contacts.
            loadCursor(false, true);
        }
    };

    /***********************************************************
     * Profiles
     ***********************************************************/

    /**
     * Static so it will not prevent GC of the fragment
     */
    private static final class FetchProfileRunnable implements ProfilesController.ProfileReadyRunnable {
        /**
         * A weak reference, so a pending profile fetch does not keep the fragment alive.
         */
        private final WeakReference<FriendsListFragment> fragmentRef;

        public FetchProfileRunnable(FriendsListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run(Profile profile) {
            FriendsListFragment fragment = fragmentRef.get();
            // If the fragment has been collected or no profile came back, the callback does
            // nothing.
            if (profile != null && fragment != null) {
                fragment.openConversation(profile);
            }
        }
    }
}
