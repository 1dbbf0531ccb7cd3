/*
 * Shows the compose screen's contact list and turns each tap into either starting a one-to-one
 * conversation or toggling the contact in a multi-person selection, depending on the current chat
 * state. Two paths exist, chosen once in onAttach from the host ComposeActivity. The view-model
 * path feeds ComposeRowAdapter from ComposeViewModel state. The legacy path loads merged contacts
 * through ContactsController, receives them in initData and shows them in a MergeListAdapter, and
 * onStart and onStop register and unregister a profile content observer and broker messages that
 * trigger reloads. Selections are kept both in the local selectedSet and in the host through
 * EventCallback, so taps only reach the activity after attachListener has been called.
 */
package com.norvibex.lanvodex.contacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.Utils.ConfigsFromServerUtil;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.PermUtilsKt;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;

public class ContactsListFragment extends LanvodexFragment implements ContactsController.ContactsRetrievalCallback, NativeMessageObserver {

    /**
     * Offsets the chat-state codes so they become the distinct values 2101 to 2105; every switch
     * below compares against these exact values.
     */
    static final int _BASE = 2000;

    public static final int STATE_HOTLINE_CHAT = _BASE + 101;
    public static final int STATE_GROUP_CHAT = _BASE + 102;
    public static final int STATE_BROADCAST_CHAT = _BASE + 103;
    public static final int STATE_PRIVATE_CHAT = _BASE + 104;
    public static final int STATE_PRIVATE_GROUP_CHAT = _BASE + 105;

    /**
     * Used both to build the sort comparator and to read the address-book visibility options in
     * initData.
     */
    private static final String DEFAULT_SERVER_CONFIG_KEY = ConfigsFromServerUtil.COMPOSE_FLOW_CONFIG;

    private View parentView;              // Root view for this fragment
    private View emptyView;               // Replacement view - rendered in lieu of some relevant data
    private RecyclerView friendsContactsListView;
    private ProfileContentObserver profileContentObserver;
    private MergeListAdapter mergeListAdapter;
    private EventCallback activityCallback; // Points to parent activity
    private String filterStr = "";
    private ConfigsFromServerUtil.NuxComparator nuxComparator;
    /**
     * Selected profiles on the legacy path; each member also has isSelected set to true, and
     * addToSelectedList and removeFromSelectedList keep the flag and the set in step.
     */
    private final Set<Profile> selectedSet = new HashSet<>();

    private ComposeRowAdapter composeRowAdapter;
    private ComposeViewModel composeViewModel;
    /**
     * Read once in onAttach and decides, for the life of the fragment, which adapter, loading call
     * and lifecycle registrations are used.
     */
    private boolean vmPathEnabled;

    /**
     * Reports whether any tap happened while searching; nothing in this class sets it back to
     * false once it is true.
     */
    public boolean isChatParticipantAddedThruSearch() {
        return chatParticipantAddedThruSearch;
    }

    /**
     * Set by performFiltering and cleared by resetToInitialData; a legacy tap while it is true
     * marks the participant as added through search.
     */
    private boolean currentlyInSearchMode=false;
    private boolean chatParticipantAddedThruSearch=false;
    /**
     * Holds one of the STATE_ constants once onStateChanged runs; before that it is 0, which
     * matches no case, so taps do nothing.
     */
    private int currentState;  // Indicates which chat state the screen is currently in


    @Override
    public void handleMessage(String s, Object obj) {
        try {
            // An address-book load triggers a full fetchMergedContactList, while a merged-contacts
            // message calls getMergedContactList with false.
            if ("contacts_controller_loaded_ab".equals(s))
            {
                requireActivity().runOnUiThread(this::reload);
            }
            else if ("contacts_controller_merged_contacts".equals(s))
            {
                requireActivity().runOnUiThread(this::load);
            }
        } catch (IllegalStateException e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Expects an int under "state"; a missing key yields 0, which leaves the removal flags
     * unchanged but still resets and redraws the adapter.
     */
    public void onStateChanged(Bundle bundle) {
        currentState = bundle.getInt("state");
        handleStateChange();
    }

    // Re-configure the underlying ConcreteAdapter inside the MergeAdapter - in response to a chat/screen-state change
    @SuppressLint("NotifyDataSetChanged")
    private void handleStateChange() {

        if (mergeListAdapter != null) {
            mergeListAdapter.setCurrentAdapterState(currentState);

            // Hotline, group and broadcast states keep every contact; both private states drop
            // non-Lanvodex contacts and contacts without a key, in line with the canEncrypt check
            // on private group taps.
            switch (currentState) {
                case STATE_HOTLINE_CHAT:
                case STATE_GROUP_CHAT:
                case STATE_BROADCAST_CHAT:
                    mergeListAdapter.setRemoveNonLanvodexContacts(false);
                    mergeListAdapter.setRemoveLanvodexContactsWithNoKey(false);
                    break;

                case STATE_PRIVATE_GROUP_CHAT:
                case STATE_PRIVATE_CHAT:
                    mergeListAdapter.setRemoveNonLanvodexContacts(true);
                    mergeListAdapter.setRemoveLanvodexContactsWithNoKey(true);
                    break;
            }

            // The reset runs before notifyDataSetChanged so the list redraws from the adapter's
            // initial data under the new flags.
            mergeListAdapter.resetToInitalData();
            mergeListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Unmarks each profile before emptying the set; neither the host callback nor the adapter is
     * told.
     */
    public void clearSelections() {
        // Clear all the selections
        for (Profile p: selectedSet) {
            p.isSelected = false;
        }

        selectedSet.clear();
    }


    // Keeps the local selection set in sync when a selection is removed outside this fragment
    void removeFromSelection(Profile contact) {
        // Leaves isSelected untouched, unlike removeFromSelectedList.
        selectedSet.remove(contact);
    }


    /**
     * Marks the profile, records it locally and informs the host; the caller must refresh the
     * adapter row itself.
     */
    private void addToSelectedList(Profile contact) {
        contact.isSelected = true;
        selectedSet.add(contact);

        if (activityCallback != null) {
            activityCallback.addToSelectedList(contact);
        }
    }

    private void removeFromSelectedList(Profile contact) {
        contact.isSelected = false;
        selectedSet.remove(contact);

        if (activityCallback != null) {
            activityCallback.removeFromSelectedList(contact);
        }
    }


    /**
     * Redraws the whole legacy list whenever the profile content URI reports a change.
     */
    class ProfileContentObserver extends ContentObserver {

        public ProfileContentObserver(Handler handler) {
            super(handler);
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onChange(boolean selfChange) {
            if (mergeListAdapter != null) {
                mergeListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A ContentObserver built with a handler delivers onChange on that handler's thread, where
        // the adapter is notified.
        profileContentObserver = new ProfileContentObserver(Utils.getMainHandler());
        // vmPathEnabled stays false when the host is not a ComposeActivity, which selects the
        // legacy path.
        if (context instanceof ComposeActivity) {
            vmPathEnabled = ((ComposeActivity) context).isVmPathEnabled();
        }
    }

    @UiThread
    public void load() {
        // Passes this fragment as the callback, so results arrive through initData or
        // onEmptyResults.
        ContactsController.getInstance().getMergedContactList(this, false);
    }

    @UiThread
    public void reload() {
        ContactsController.getInstance().fetchMergedContactList(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 2 matches the READ_CONTACTS request made from the education dialog; an empty
        // grantResults array, as delivered when a request is interrupted, counts as a denial.
        if (requestCode == 2) {
            if (!(ArrayUtils.isNotEmpty(grantResults) && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(getActivity(), R.string.contacts_perm_required, Toast.LENGTH_LONG).show();
            } else {
                // Once granted, contacts are loaded again so the address book can now be included.
                if (vmPathEnabled) composeViewModel.loadOrRefresh();
                else ContactsController.getInstance().fetchMergedContactList(this);
            }
        }
    }

    /* Activity Interface Methods */
    public void attachListener(EventCallback callback) {
        activityCallback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        parentView = inflater.inflate(R.layout.friends_contacts_list_fragment_layout, container, false);

        // Get Ready for the empty state
        emptyView = inflater.inflate(R.layout.default_empty_layout, container, false);
        // Starts hidden; setEmptyView makes it visible when there is nothing to show.
        emptyView.setVisibility(View.GONE);

        initViewComponents(parentView);
        return parentView;
    }

    private void initViewComponents(View parentView) {
        friendsContactsListView = parentView.findViewById(R.id.contacts_list);
        friendsContactsListView.addOnScrollListener(listScrollListener);
        friendsContactsListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // On the view-model path the legacy adapter is never created; rows arrive later through
        // the state binding in onViewCreated.
        if (vmPathEnabled) {
            composeRowAdapter = new ComposeRowAdapter(this::onVmRowClick);
            friendsContactsListView.setAdapter(composeRowAdapter);
            return;
        }
        // Reuses an adapter kept across view recreation, because onDestroyView does not clear it;
        // otherwise the adapter starts with no data until initData supplies contacts.
        if (mergeListAdapter == null) {
            initAdapter(null);
        }
        friendsContactsListView.setAdapter(mergeListAdapter);
        mergeListAdapter.setClickListener(new GenericClickListener());
    }

    private void onVmRowClick(int position) {
        // Ignores taps that arrive before onViewCreated has set the view model, taps on items that
        // are not rows, and rows without a legacy profile.
        if (composeRowAdapter == null || composeViewModel == null) return;
        ComposeListItem item = composeRowAdapter.itemAt(position);
        if (!(item instanceof ComposeListItem.Row)) return;
        ComposeContactRow row = ((ComposeListItem.Row) item).getRow();
        Profile profile = row.getLegacy();
        if (profile == null) return;

        if (composeViewModel.isSearchActive()) {
            chatParticipantAddedThruSearch = true;
        }

        // Same state rules as GenericClickListener, except that selection is read from the view
        // model instead of selectedSet, and private-group eligibility comes from the row's
        // canEncrypt flag.
        switch (currentState) {
            case STATE_HOTLINE_CHAT:
                if (activityCallback != null) activityCallback.beginHotlineConversation(profile, false);
                break;
            case STATE_GROUP_CHAT:
            case STATE_BROADCAST_CHAT:
                toggleVmSelection(row);
                break;
            case STATE_PRIVATE_CHAT:
                if (activityCallback != null) activityCallback.beginHotlineConversation(profile, true);
                break;
            case STATE_PRIVATE_GROUP_CHAT:
                if (row.getCanEncrypt()) {
                    toggleVmSelection(row);
                } else {
                    Toast.makeText(getContext(), profile.displayName + " " + getString(R.string.phone_contact_cannot_be_added_to_private_group_chats), Toast.LENGTH_SHORT).show();
                }
                break;
            default: break;
        }
    }

    private void toggleVmSelection(ComposeContactRow sourceRow) {
        if (activityCallback == null) return;
        // Adds or removes depending on whether the view model already holds a selected row with
        // the same stable id; on removal the selected row's profile is preferred, falling back to
        // the tapped row's profile.
        ComposeContactRow currentlySelected = composeViewModel.selectedRowFor(sourceRow.getStableId());
        if (currentlySelected == null) {
            activityCallback.addToSelectedList(sourceRow.getLegacy());
        } else {
            Profile removedProfile = currentlySelected.getLegacy() != null ? currentlySelected.getLegacy() : sourceRow.getLegacy();
            activityCallback.removeFromSelectedList(removedProfile);
        }
    }

    private void initAdapter(List<Profile> initialDataSet) {
        // The initial data set may be null; it is replaced once the merged contact list arrives
        mergeListAdapter = new MergeListAdapter(getActivity(), initialDataSet, null, STATE_HOTLINE_CHAT);
    }

    // Hooks into the listener for adapter selection
    public class GenericClickListener implements ClickListener {

        @Override
        public void onClick(Bundle optArgs) {
            // The click carries its own "state"; fall back to the current state if it is missing
            int newState = optArgs.getInt("state", currentState);
            // A missing "position" key yields 0, the first item.
            int position = optArgs.getInt("position");

            if (mergeListAdapter == null) {
                return;
            }

            Profile contact = mergeListAdapter.getItem(position);


            if (currentlyInSearchMode) {
                chatParticipantAddedThruSearch=true;
            }

            switch (newState) {
                case STATE_HOTLINE_CHAT:
                    if (activityCallback != null) {
                        activityCallback.beginHotlineConversation(contact, false);
                    }
                    break;

                case STATE_GROUP_CHAT:
                case STATE_BROADCAST_CHAT: {
                    // Group and broadcast taps toggle membership and redraw only the tapped row.
                    if (!selectedSet.contains(contact)) {
                        addToSelectedList(contact);
                    } else {
                        removeFromSelectedList(contact);
                    }
                    mergeListAdapter.notifyItemChanged(position);
                    break;
                }

                case STATE_PRIVATE_CHAT: {
                    if (activityCallback != null) {
                        activityCallback.beginHotlineConversation(contact, true);
                    }
                    break;
                }

                case STATE_PRIVATE_GROUP_CHAT: {
                    // Only contacts that can encrypt may be selected for a private group-chat
                    if (!contact.canEncrypt()) {
                        Toast.makeText(getContext(),  contact.displayName + " " + getString(R.string.phone_contact_cannot_be_added_to_private_group_chats), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    if (!selectedSet.contains(contact)) {
                        addToSelectedList(contact);
                        mergeListAdapter.notifyItemChanged(position);
                    } else {
                        removeFromSelectedList(contact);
                        mergeListAdapter.notifyItemChanged(position);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds a profile from each JSON object in the remote response, skips the signed-in user and
     * any entry that fails to parse, marks the rest as remote results and hands them to the
     * adapter together with the query they answer.
     */
    public void addRemoteSearchResults(JSONArray data, String filterStr) {
        int length = data.length();

        String currentUserId = SessionManager.getInstance().getUserId();
        ArrayList<Profile> newProfiles = new ArrayList<Profile>();
        for (int i = 0; i < length; i++) {
            try {
                Profile profile = new Profile(data.getJSONObject(i));

                if (!currentUserId.equals(profile.getUserId())) {
                    profile.setIsRemoteResult(true);
                    newProfiles.add(profile);
                }
            } catch(Exception e) { }
        }

        mergeListAdapter.addRemoteSearchResults(newProfiles, filterStr);
    }

    public void performFiltering(String s) {
        // Search mode is recorded even before an adapter exists; the adapter's Filter then runs
        // the filtering asynchronously.
        currentlyInSearchMode=true;
        if (mergeListAdapter != null) {
            Filter filter = mergeListAdapter.getFilter();
            filter.filter(s);
        }
    }

    public void resetToInitialData() {
        currentlyInSearchMode=false;
        if (mergeListAdapter != null) {
            // The private states filter with an empty query, while the other states restore the
            // adapter's initial data directly.
            if (currentState == STATE_PRIVATE_CHAT || currentState == STATE_PRIVATE_GROUP_CHAT) {
                // Re-filter instead of resetting for private chats
                Filter filter = mergeListAdapter.getFilter();
                filter.filter("");
            } else {
                mergeListAdapter.resetToInitalData();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model comes from the activity's provider, so the host and any other fragment
        // using that provider share the same instance.
        if (!vmPathEnabled) return;
        ComposeViewModel vm = new ViewModelProvider(requireActivity()).get(ComposeViewModel.class);
        this.composeViewModel = vm;
        // Each state update sets the chat type and the row list; a finished load with no items
        // shows the empty view.
        VmStateBinder.bind(this, vm.getState(), state -> {
            composeRowAdapter.setChatState(state.getChatType());
            composeRowAdapter.submit(state.getItems());
            if (state.getItems().isEmpty() && !state.isLoading()) {
                setEmptyView();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onViewCreated, so composeViewModel is already set on the view-model path;
        // without READ_CONTACTS, loading is left to the dialog's actions.
        super.onActivityCreated(savedInstanceState);

        // Check if READ_CONTACTS has been authorized
        if (!PermUtils.isReadContactsPermAvailable(getActivity())) {
            showEducationalDialogForReadingContact();
        } else {
            if (vmPathEnabled) {
                composeViewModel.loadOrRefresh();
            } else {
                ContactsController.getInstance().fetchMergedContactList(this);
            }
        }
    }

    private void showEducationalDialogForReadingContact() {
        Activity parentActivity = requireActivity();

        // Both actions load whatever contacts are available right away; the first also requests
        // READ_CONTACTS with code 2, handled in onRequestPermissionsResult, and the second warns
        // that the permission is required.
        PermUtilsKt.Companion.showEducationDialogBase(
            parentActivity,
            R.string.read_contact_rationale_title,
            R.string.read_contact_rationale,
            R.string.skip,
            "compose_read_contacts_dialog",
            null,
            (dialog, which) -> {
                if (vmPathEnabled) {
                    composeViewModel.loadOrRefresh();
                } else {
                    load();
                }
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 2);
                return null;
            },
            (dialog, which) -> {
                if (vmPathEnabled) {
                    composeViewModel.loadOrRefresh();
                } else {
                    load();
                }
                Toast.makeText(getActivity(), R.string.contacts_perm_required, Toast.LENGTH_LONG).show();
                return null;
            }
        );
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration only happens on the legacy path, matching the early return in onStop.
        if (vmPathEnabled) return;

        try {
            // notifyForDescendants is false, so only changes reported for this exact URI trigger a
            // redraw.
            requireActivity().getContentResolver().registerContentObserver(MessageContentProvider.CONTENT_PROFILE_URI, false, profileContentObserver);
        } catch (IllegalStateException e) {
            ErrorReporter.report(e);
        }
        MessageBroker.registerObserverForNativeMessage(this, "contacts_controller_loaded_ab", true, false);
        MessageBroker.registerObserverForNativeMessage(this, "contacts_controller_merged_contacts", true, false);
    }

    /**
     * Hides the soft keyboard on every scroll-state change, including when scrolling stops.
     */
    private final RecyclerView.OnScrollListener listScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            hideKeyboard();
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    public MergeListAdapter getUnderlyingAdapter() {
        return mergeListAdapter;
    }

    /* Contract Methods:: ContactsController.ContactsRetrievalCallback */
    @Override
    public void onEmptyResults() {
        // setEmptyView touches views, so it is posted to the UI thread; nothing happens once the
        // fragment is detached.
        Activity parentActivity = getActivity();

        if (parentActivity != null) {
            parentActivity.runOnUiThread(this::setEmptyView);
        }
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void initData(final Collection<?> data, Map<String, Integer> meta) {
        // Removes the user's own profile from the received collection itself, so the collection
        // must be mutable; its elements are treated as Profile objects.
        if (data == null) {
            return;
        }

        data.remove(ProfilesController.getInstance().getMyProfile());
        Activity parentActivity = getActivity();

        if (parentActivity != null) {
            parentActivity.runOnUiThread(() -> {
                // Re-apply a pending filter and start the matching remote search
                if (!TextUtils.isEmpty(filterStr)) {
                    mergeListAdapter.getFilter().filter(filterStr);
                    activityCallback.startRemoteSearch(filterStr);
                }
                filterStr = "";

                // The first data set creates the adapter; later ones replace its underlying data
                // so the bound adapter stays in place.
                if (mergeListAdapter == null) {
                    //noinspection unchecked
                    initAdapter((List<Profile>) data);
                } else {
                    //noinspection unchecked
                    mergeListAdapter.setUnderLyingConcreteDataSet((List<Profile>) data);
                }

                // Create Sort Order
                if (nuxComparator == null) {
                    // Built once and reused for every later data set.
                    nuxComparator = new ConfigsFromServerUtil.NuxComparator(DEFAULT_SERVER_CONFIG_KEY);
                }

                mergeListAdapter.setSortOrder(nuxComparator);

                String configKey = DEFAULT_SERVER_CONFIG_KEY;
                // A threshold of -1, the default when the option is missing, turns the match-count
                // rule off.
                int numMatchesThreshold = ConfigsFromServerUtil.getConfigOptionFromServerInt(configKey, "show_ab_match_threshold", -1);
                boolean shouldShowAB = ConfigsFromServerUtil.getConfigOptionFromServerBoolean(configKey,"show_ab_contacts", true);

                // Hide address-book contacts when disabled, or when the Lanvodex matches exceed the configured threshold
                if ((shouldShowAB && numMatchesThreshold != -1) && (mergeListAdapter.getDatasetSize() - mergeListAdapter.getNonLanvodexPhoneContactCount()) > Math.max(0, numMatchesThreshold)) {
                    mergeListAdapter.removeNonLanvodexContacts();
                } else if (!shouldShowAB) {
                    mergeListAdapter.removeNonLanvodexContacts();
                }

                mergeListAdapter.notifyDataSetChanged();
            });
        }
    }

    private void setEmptyView() {

        // The text and progress views are only updated when the layout has them; the empty view is
        // then shown.
        if (emptyView != null) {
            TextView emptyTextView = emptyView.findViewById(R.id.textView_Empty);
            View emptyProgressbar = emptyView.findViewById(R.id.progressView_Empty);

            if (emptyTextView != null) {
                emptyTextView.setText(R.string.no_contact_to_load);
            }

            if (emptyProgressbar != null) {
                emptyProgressbar.setVisibility(View.GONE);
            }

            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /* Util Methods */

    private void hideKeyboard() {
        // requireActivity throws when the fragment is detached, in which case the error is
        // reported and the keyboard is left as it is.
        try {
            View currentFocusedView = requireActivity().getCurrentFocus();
            if (currentFocusedView != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
                // Moving focus to the list takes it away from the field whose keyboard was just
                // hidden.
                friendsContactsListView.requestFocus();
            }
        } catch (IllegalStateException e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (vmPathEnabled) return;

        if (profileContentObserver != null) {
            try {
                requireActivity().getContentResolver().unregisterContentObserver(profileContentObserver);
            } catch (IllegalStateException e) {
                ErrorReporter.report(e);
            }
        }

        // Passing false removes the two message observers registered in onStart.
        MessageBroker.registerObserverForNativeMessage(this, "contacts_controller_loaded_ab", false);
        MessageBroker.registerObserverForNativeMessage(this, "contacts_controller_merged_contacts", false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the root view is cleared; the legacy adapter survives so initViewComponents can
        // reuse it.
        parentView = null;

    }

    /**
     * Receives click details as a Bundle; GenericClickListener reads "state" and "position" from
     * it.
     */
    @FunctionalInterface
    public interface ClickListener {
        void onClick(Bundle argList);
    }

    /**
     * Implemented by the host and set through attachListener; receives conversation starts,
     * selection changes and remote search requests.
     */
    public interface EventCallback {
        void beginHotlineConversation(Profile contact, boolean isPrivate);

        void addToSelectedList(Profile contact);
        void removeFromSelectedList(Profile contact);

        public void startRemoteSearch(String filterStr);
    }

}
