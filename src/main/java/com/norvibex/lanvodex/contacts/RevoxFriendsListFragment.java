/*
 * Lets the user pick up to a feature-limited number of contacts from a checkbox list and then
 * start a chat or a profile share with them. The selection lives either in the shared view model
 * (when vmPathEnabled is set) or in the local selectedSet map. Both paths feed renderParticipants,
 * which rebuilds the strip of participant chips and, through updateVoxButton and toggleVoxUI, the
 * action buttons. Pressing an action button either creates a one-to-one conversation here or, for
 * several people, opens AddChatName, whose result comes back through onActivityResult. The
 * broadcast checkbox only sets isBroadcast, which later picks the conversation type, the visible
 * button and the extra that is sent.
 */
package com.norvibex.lanvodex.contacts;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.ConversationDetailList.ConversationChooser;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Preferences.FeatureManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.Utils.BillingUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RevoxFriendsListFragment extends FriendsListFragment {
    private final static RVLog logger = new RVLog("RevoxFriendsListFragment");

    /**
     * Request code for the AddChatName screen; onActivityResult acts only on results that carry
     * this code.
     */
    private static final int CREATE_CHAT_REQUEST = 8;
    /**
     * Read from the "share_profile" argument in onCreate; it switches the button labels between
     * share and revox wording.
     */
    private boolean isShareChat = false;
    /**
     * Mirrors the broadcast checkbox and drives the hotline type, the analytics type, the
     * group-chat extra and which of the two action buttons is visible.
     */
    private boolean isBroadcast = false;

    protected HorizontalScrollView scrollView;
    protected LinearLayout participantsLayout;
    protected Button voxButton;
    protected Button bchatButton;
    protected LinearLayout broadcastLayout;
    protected CompoundButton broadcastToggle;
    protected View broadcastLayoutOverlay;

    //used for the contact list
    protected HashMap<String, Contact> selectedSet = new HashMap<>();

    /**
     * The all-contacts tab binds rows as phone contacts and any other tab binds them as Lanvodex
     * contacts; both use the same cell layout.
     */
    @NonNull
    @Override
    protected FriendsListSimpleAdapter createAdapter(List<Map<String, Object>> data, boolean isAllTabSelected) {
        // The from and to arrays must stay index-aligned. "account_type" appears twice so the same
        // value drives both the Lanvodex contact icon and the pro icon.
        return new RevoxContactsListAdapter(this,
                data,
                isAllTabSelected ? FriendsListSimpleAdapter.DATA_TYPE_PHONE_CONTACT : FriendsListSimpleAdapter.DATA_TYPE_LANVODEX_CONTACT,
                R.layout.friend_cell,
                new String[]{"display_name", "account_type", "account_type","profile_username"},
                new int[]{R.id.fc_name, R.id.fc_lanvodexContactIcon, R.id.fc_lanvodexProIcon, R.id.fc_username});
    }
    
    /**
     * Rows are built in checkbox mode, so each tap toggles selection rather than opening the
     * contact.
     */
    @Override
    protected FriendsListRowAdapter.Mode getRowAdapterMode() {
        return FriendsListRowAdapter.Mode.CHECKBOX;
    }
    
    /**
     * Each bound view-model state rebuilds the participant strip from the view model's current
     * selection, so this path never touches selectedSet.
     */
    @Override
    protected void onVmStateBound(FriendsListViewModel.FriendsListUiState state) {
        renderParticipants(buildContactsFromVm());
    }

    /**
     * A phone contact plus a team marker; the marker sends its id to the teams set instead of the
     * profile ids when a chat is created.
     */
    private static class Contact extends PhoneContact {
        public boolean isTeam;
    }

    /**
     * Copies the view model's selected rows into Contact objects in the order selectedRows returns
     * them, and returns an empty list when no view model is attached. isTeam is set only when the
     * teams feature is available, so with teams off every row counts as a person.
     */
    private List<Contact> buildContactsFromVm() {
        List<Contact> result = new ArrayList<>();
        FriendsListViewModel vm = friendsViewModel;
        if (vm == null) return result;
        boolean allowTeams = LanvodexApplication.getInstance().getFeatureManager().isTeamsAvailable();
        for (FriendsListRow row : vm.selectedRows()) {
            Contact c = new Contact();
            c.contactId = row.getContactId();
            c.displayname = row.getDisplayName();
            c.photoId = row.getPhotoId();
            c.imageUrl = row.getImageUrl();
            c.contactType = row.getContactType();
            c.setUserId(row.getUserId());
            c.setName(row.getFirstName());
            c.isTeam = allowTeams && row.isTeam();
            result.add(c);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

        // Arguments are optional; with none, or without the key, isShareChat stays false.
        final Bundle args = getArguments();
        if(args != null){
            isShareChat = args.getBoolean("share_profile");
        }
    }

    @Override
    protected View getFragmentView(LayoutInflater inflater, ViewGroup container){
        return inflater.inflate(R.layout.revox_friend_list, container, false);
    }

    /**
     * Both action buttons share one click listener, and only one of them is visible at a time,
     * chosen by isBroadcast. The participant panel starts hidden and appears once updateVoxButton
     * sees at least one participant.
     */
    @Override
    protected void setupUI(View v, Bundle state){
        super.setupUI(v, state);
        scrollView = (HorizontalScrollView) v.findViewById(R.id.fl_participantsScrollView);
        participantsLayout = (LinearLayout) v.findViewById(R.id.fl_participantsLinearLayout);
        voxButton = (Button) v.findViewById(R.id.fl_voxButton);
        voxButton.setCompoundDrawablesWithIntrinsicBounds(0 ,0 ,0 ,0);
        voxButton.setText(isShareChat ? R.string.share_profile : R.string.revox);
        voxButton.setOnClickListener(getChatButtonListener());

        bchatButton = (Button) v.findViewById(R.id.fl_bchatButton);
        bchatButton.setText(isShareChat ? R.string.share_profile : R.string.revox);
        bchatButton.setOnClickListener(getChatButtonListener());

        broadcastToggle = (CompoundButton) v.findViewById(R.id.fl_broadcast_checkbox);
        broadcastToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isBroadcast = isChecked;
            }
        });
        broadcastLayout = (LinearLayout) v.findViewById(R.id.fl_broadcast_layout);
        broadcastLayoutOverlay = v.findViewById(R.id.fl_broadcast_overlay);

        toggleVoxUI(false);

        enableBroadcast();
    }

    /**
     * When broadcast chat is unavailable, the toggle is disabled and an overlay covers it; tapping
     * the overlay opens the broadcast purchase flow tagged "chat_create". When it is available,
     * the overlay is removed so taps reach the toggle.
     */
    private void enableBroadcast(){
        FeatureManager featureManager = LanvodexApplication.getInstance().getFeatureManager();

        if(featureManager.isBroadcastChatAvailable()){
            broadcastToggle.setEnabled(true);
            broadcastLayoutOverlay.setVisibility(View.GONE);
        } else {
            broadcastLayoutOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BillingUtils.navigateToPurchaseBroadcast(getActivity(), "chat_create");
                }
            });

            broadcastToggle.setEnabled(false);
            broadcastLayoutOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On the view model path the row must carry a user id; the view model toggles it, and a false
     * result is reported as hitting the participant limit. The legacy path finds the row's view
     * holder through the view tag and ignores rows without one.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (vmPathEnabled) {
            com.norvibex.lanvodex.contacts.FriendsListRow row = null;
            if (friendsRowAdapter != null) row = friendsRowAdapter.getItem(position);
            if (row == null || row.getUserId() == null) return;
            FriendsListViewModel vm = friendsViewModel;
            if (vm == null) return;

            FeatureManager fm = LanvodexApplication.getInstance().getFeatureManager();
            if (!vm.toggleSelection(row, fm.getParticipantsLimit())) {
                Toast.makeText(getActivity(), getString(R.string.participants_exceeded), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if(v != null) {
            FriendsListSimpleAdapter.FriendsListViewHolder holder = (FriendsListSimpleAdapter.FriendsListViewHolder) v.getTag();

            if(holder == null) {
                return;
            }

            handleRowChecked(holder);
        }
    }

    /**
     * Deselecting always works; selecting is refused once the map already holds
     * getParticipantsLimit() entries. Example: with a limit of 5 and 5 selected, tapping a sixth
     * row shows the toast and leaves its checkbox unticked, while tapping one of the five removes
     * it. The new Contact takes its name from the text shown in the row.
     */
    private void handleRowChecked(FriendsListSimpleAdapter.FriendsListViewHolder holder){
        if(selectedSetContains(holder.userId)){
            removeFromSelectedSet(holder.userId);
            holder.chkBox.setChecked(false);
            refreshParticipantList();
        } else {
            FeatureManager featureManager = LanvodexApplication.getInstance().getFeatureManager();
            if(selectedSetSize() >= featureManager.getParticipantsLimit()){

                Toast.makeText(getActivity(), getString(R.string.participants_exceeded), Toast.LENGTH_SHORT).show();

            } else {
                Contact c = new Contact();
                c.contactId = holder.contactId;
                c.displayname = holder.name.getText().toString();
                c.photoId = holder.photoId;
                c.imageUrl = holder.imageUrl;
                c.contactType = holder.contactType;
                c.setUserId(holder.userId);
                c.setName(holder.firstName);
                c.isTeam = featureManager.isTeamsAvailable() && holder.isTeam;
                addToSelectedSet(holder.userId, c);

                holder.chkBox.setChecked(true);
                refreshParticipantList();
            }
        }
    }

    /**
     * With state false, the panel, both buttons and the broadcast row are gone. With state true,
     * the vox button shows for normal chats and the bchat button for broadcasts, and the other one
     * is INVISIBLE, so it keeps its space. Visibility reflects isBroadcast at the time of the
     * call, not checkbox changes made afterwards.
     */
    protected void toggleVoxUI(boolean state){
        scrollView.setVisibility(state ? View.VISIBLE : View.GONE);
        voxButton.setVisibility(state ? View.VISIBLE : View.GONE);
        voxButton.setVisibility(state ? (isBroadcast ? View.INVISIBLE : View.VISIBLE) : View.GONE);
        bchatButton.setVisibility(state ? (isBroadcast ? View.VISIBLE : View.INVISIBLE) : View.GONE);
        broadcastLayout.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    /**
     * Legacy path only: rebuilds the chips from selectedSet, whose HashMap iteration order is not
     * the order of selection.
     */
    protected void refreshParticipantList(){
        renderParticipants(selectedSet.values());
    }

    /**
     * Removes every chip and inflates one per contact, each with a delete button tagged with that
     * contact's user id. After the loop, contact holds the last contact iterated, or null when the
     * collection is empty; updateVoxButton returns on a size of 0 before reading it.
     */
    private void renderParticipants(Collection<Contact> contactsToDis) {
        int participantSize = contactsToDis.size();

        participantsLayout.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        Contact contact = null;
        Iterator<Contact> contactIterator = contactsToDis.iterator();

        while(contactIterator.hasNext()) {
            contact = contactIterator.next();
            View v = inflater.inflate(R.layout.friends_list_participant_item, participantsLayout, false);
            Button deleteButton = (Button) v.findViewById(R.id.pa_deleteButton);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is the user id stored on this button when its chip was built.
                    String userId = (String) view.getTag();
                    // On the view model path only the view model's selection changes. The legacy
                    // path also rebuilds the chips and notifies the list adapter so the rows
                    // redraw.
                    if (vmPathEnabled) {
                        FriendsListViewModel vm = friendsViewModel;
                        if (vm != null) {
                            vm.removeSelection(userId);
                        }
                        return;
                    }
                    removeFromSelectedSet(userId);
                    refreshParticipantList();
                    adapter.notifyDataSetChanged();
                }
            });
            deleteButton.setTag(contact.getUserId());

            LetterImageView pp = (LetterImageView) v.findViewById(R.id.pa_profilePicture);
            pp.setLetter(contact.getDisplayName());
            String img = ImageCache.GALLERY_TEMPORARY_IMAGE;
            FeatureManager featureManager = LanvodexApplication.getInstance().getFeatureManager();
            featureManager.isTeamsAvailable();
            ImageCache.getInstance().getProfileImage(contact, pp);

            participantsLayout.addView(v);
        }

        updateVoxButton(contact, participantSize);
    }

    /**
     * Only a successful AddChatName result for CREATE_CHAT_REQUEST is handled: the new thread id
     * is looked up and that conversation is opened. Any other result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        if(requestCode == CREATE_CHAT_REQUEST && result == AddChatName.NEW_CHAT_CREATED){
            String threadId = data.getStringExtra("thread_id");
            processChatRequest(ConversationController.getInstance().getConversationWithThreadId(threadId));
        }
    }

    /**
     * The hosting activity must be a LanvodexActivity that implements ConversationChooser, or the
     * casts throw; with no activity attached, nothing happens.
     */
    protected void processChatRequest(Conversation conversation){
        LanvodexActivity activity = (LanvodexActivity) getActivity();
        if(activity != null) ((ConversationChooser) activity).pickConversation(conversation.getThreadId());
    }

    @Override
    public void onSaveInstanceState(Bundle outInstanceState) {
        super.onSaveInstanceState(outInstanceState);
    }

    protected View.OnClickListener getChatButtonListener(){
        return chatButtonListener;
    }

    /**
     * Reads the selection from whichever path is active and does nothing when it is empty. Team
     * ids and person ids go into separate sets, and each person's id is first passed to
     * addContactIfIsnt.
     */
    private View.OnClickListener chatButtonListener = new View.OnClickListener() {
        @Override public void onClick(View view)
        {

            HashSet<String> profileUserIds = new HashSet<>();
            HashSet<String> teams = new HashSet<>();
            ContactsController cc = ContactsController.getInstance();
            Collection<Contact> contactsToDis = vmPathEnabled ? buildContactsFromVm() : selectedSet.values();
            int selectedContactsSize = contactsToDis.size();

            if(selectedContactsSize == 0) {
                return;
            }

            for(Contact c: contactsToDis){
                if (c.isTeam) {
                    teams.add(c.getUserId());
                } else {
                    cc.addContactIfIsnt(c.getUserId());
                    profileUserIds.add(c.getUserId());
                }
            }

            try {
                // For one recipient, a conversation is created at once, titled with that contact's
                // display name, and a "/startchat" event records the type, the source and a count
                // of 1. An empty name stops here with a toast, and because the return skips the
                // clearing below, the selection stays.
                if(selectedContactsSize == 1){
                    String title = contactsToDis.iterator().next().displayname;
                    if(TextUtils.isEmpty(title)) {
                        Toast toast = Toast.makeText(getActivity(), getString(R.string.add_chat_validation_message), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }
                    ConversationController conversationController = ConversationController.getInstance();
                    // hotline type: 2 for broadcast, 0 otherwise
                    Conversation conversation = conversationController.createConversation(title, profileUserIds, teams, isBroadcast ? 2 : 0);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", isBroadcast ? "broadcast" : "hotline");
                    jsonObject.put("from", "contacts");
                    jsonObject.put("count", 1);
                    LanvodexApplication.getInstance().trackMixPanelEvent("/startchat", Utils.addUserTypeToFirebaseEvents(jsonObject));
                    processChatRequest(conversation);
                }
                else {
                    ArrayList<String> recipients = new ArrayList<>(profileUserIds);
                    ArrayList<String> teamsArray = new ArrayList<>(teams);
                    processGroupChatRequest(recipients, teamsArray);
                }
            } catch (Exception e)
            {
            }
            
            // Clears the selection on the active path once the request is made; on the legacy path
            // the empty re-render hides the panel.
            if (vmPathEnabled) {
                FriendsListViewModel vm = friendsViewModel;
                if (vm != null) {
                    vm.clearSelection();
                }
            } else {
                selectedSet.clear();
                refreshParticipantList();
            }
        }
    };

    /**
     * The broadcast choice is written into the intent before the toggle is reset, because
     * unchecking the box fires its listener and sets isBroadcast back to false.
     */
    private void processGroupChatRequest(ArrayList<String> recipients, ArrayList<String> teams){
        Intent newIntent = new Intent(getActivity(), AddChatName.class);
        newIntent.putExtra("recipients", recipients);
        newIntent.putExtra("teams", teams);
        newIntent.putExtra("broadcast_chat", isBroadcast);
        broadcastToggle.setChecked(false);
        startActivityForResult(newIntent, CREATE_CHAT_REQUEST);
    }

    /**
     * For one participant, shows the single-person icon and "<revox or share> <to> <name>". For
     * more, shows the group icon and the vox label with the count: three participants give "<vox>
     * (3)", or " (3)" in broadcast mode, where the label is empty.
     */
    private void updateVoxButton(PhoneContact mostRecentContact, int participantSize){

        if (participantSize == 0){
            toggleVoxUI(false);
            return;
        }

        toggleVoxUI(true);


        String defaultText = !isBroadcast ? getString(R.string.vox) : "";

        Drawable voxIcon;
        if(participantSize == 1){
            String nickname = mostRecentContact.displayname;
            voxIcon = getResources().getDrawable(R.drawable.pp_vox_icon);
            voxButton.setCompoundDrawablesWithIntrinsicBounds(voxIcon, null, null, null);

            voxButton.setText(String.format("%s %s %s",
                    getString(isShareChat ? R.string.share : R.string.revox),
                    getString(R.string.to),
                    nickname)
            );
        } else {
            voxIcon = getResources().getDrawable(R.drawable.vox_many_friends_icon);
            voxButton.setCompoundDrawablesWithIntrinsicBounds(voxIcon, null, null, null);
            voxButton.setText(String.format("%s (%d)", defaultText, participantSize));
        }
    }

    /**
     * Keyed by user id, so adding the same id again replaces the earlier entry.
     */
    private void addToSelectedSet(String userId, Contact contact){
        selectedSet.put(userId, contact);
    }

    private void removeFromSelectedSet(String userId){
        selectedSet.remove(userId);
    }

    protected boolean selectedSetContains(String userId){
        return selectedSet.containsKey(userId);
    }

    private int selectedSetSize(){
        return selectedSet.size();
    }

}
