/*
 * Shows a conversation's members in a list and lets the user add members, remove them, message
 * them or open their profiles. One of two data paths is chosen once in onCreate. In the view-model
 * path, ManageChatMembersViewModel pushes snapshots, busy flags and error strings, and this
 * activity applies them. In the other path, a ProfilesLoader loads the participants' profiles, and
 * two content observers plus the "member_edit_complete" broker message reload the list while the
 * activity is started. The conv field is re-read from ConversationController before each refresh,
 * and the admin checks and the option menus all read from it.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ConversationList.ConversationUtils;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Preferences.FeatureManager;
import com.norvibex.lanvodex.Profile.MyProfileActivity;
import com.norvibex.lanvodex.Profile.PublicProfileActivity;
import com.norvibex.lanvodex.Profile.TeamProfile;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BillingUtils;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexListActivity;
import com.norvibex.lanvodex.contacts.AddMemberList;
import com.norvibex.lanvodex.contacts.OptionsDialogFragment;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Acts as the options-dialog delegate too: getOptionItems builds the labels and
 * OptionsClickListener maps the tapped position back to an action, so the two must stay in step.
 */
public class ManageChatMembersActivity extends LanvodexListActivity implements  NativeMessageObserver, LoaderManager.LoaderCallbacks<Collection<Profile>>, OptionsDialogFragment.MenuOptionsDelegate {
    private Conversation conv;
    private ListView participantsList;
    private ConversationDetailMenuAdapter adapter;
    private ProgressDialog waitingDialog;
    private ContentObserver messageContentObserver;
    private ContentObserver profileContentObserver;
    private FeatureManager featMngr;
    private OptionsClickListener optionsClickListener;
    /**
     * Bundle key under which initiateProfileFetch passes the participant ids to onCreateLoader.
     */
    private final static String LANVODEX_IDS_BUNDLE_KEY = "lanvodex_ids_to_fetch";
    /**
     * Created on the main thread, so the observers and delayed refreshes posted through it run on
     * the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * These three values equal the positions of the full admin option list; VIEW_PUBLIC_PROFILE is
     * also the request code for profile screens in onActivityResult.
     */
    private static final int REMOVE_FROM_CHAT = 0;
    private static final int SEND_MESSAGE = 1;
    private static final int VIEW_PUBLIC_PROFILE = 2;
    /**
     * Request code for the add-member screen, kept apart from 0 to 2 so it cannot clash with the
     * option positions.
     */
    private static final int ADD_NEW_MEMBERS = 100;
    private static final int PROFILE_LOADER_ID = 233;
    private static final String purchaseProFrom = "chat_settings";
    private ProfilesLoader profilesLoader;

    /**
     * Read once from remote config in onCreate and never changed afterwards, so every lifecycle
     * method sees the same path for this activity instance.
     */
    private boolean vmPathEnabled;
    private ManageChatMembersViewModel viewModel;
    private ProgressBar progressBar;

    private static final RVLog logger = new RVLog("ManageChatMembersActivity");

    /**
     * When set, createViewModel uses this repository instead of the controller-backed one.
     */
    @VisibleForTesting
    static ManageChatMembersRepository repositoryForTest = null;

    /**
     * Below the Vanilla Ice Cream check the theme supplies the action bar; otherwise onCreate
     * installs the layout's toolbar with its own scrims.
     */
    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be read before anything below branches on it, including the lifecycle callbacks.
        vmPathEnabled = FirebaseRemoteConfigManager.isConversationDetailViewModelEnabled();
        setContentView(R.layout.manage_members_list);

        Intent i = getIntent();
        String threadId = i.getStringExtra("thread_id");
        conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
        featMngr = LanvodexApplication.getInstance().getFeatureManager();

        // An unknown or missing thread id leaves nothing to show, so the screen closes before any
        // view or observer is set up.
        if(conv == null)
        {
            Toast.makeText(this, R.string.unexpected_error_desc, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Both branches pick the same title: "manage members" for users who may edit, and plain
        // "members" otherwise.
        if(BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            if (enableEditMembers())
                setupActionBar(R.string.manage_members);
            else
                setupActionBar(R.string.members);
        } else {
            applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
            applyBottomScrimWithCustomBackground(
                    findViewById(R.id.cdl_gesture_bar_scrim),
                    android.R.attr.windowBackground
            );
            setSupportActionBar(findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null){
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                if (enableEditMembers())
                    actionBar.setTitle(R.string.manage_members);
                else
                    actionBar.setTitle(R.string.members);
            }
        }

        // Read-only users see the admin-lock notice instead of the add-member row.
        if(!enableEditMembers()) {
            findViewById(R.id.mml_adminlock_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.mml_add_member_layout).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.mml_add_member_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addParticipantToChat();
                }
            });
        }

        participantsList = getListView();
        adapter = new ConversationDetailMenuAdapter(this, conv);
        participantsList.setAdapter(adapter);
        // Registered for context menus, although member actions in this activity go through the
        // options dialog delegate.
        registerForContextMenu(participantsList);

        progressBar = findViewById(R.id.loading_progress_bar);

        // Both observers are built on both paths, but onStart registers them only on the loader
        // path.
        messageContentObserver =  new MessageContentObserver(handler);
        profileContentObserver = new ProfileContentObserver(handler);

        if (vmPathEnabled) {
            viewModel = createViewModel();
            bindViewModel();
        } else {
            initiateProfileFetch();
        }
    }

    /**
     * ViewModelProvider keeps one instance per activity across configuration changes, so the
     * factory runs only the first time and later calls return the same model for this thread.
     */
    private ManageChatMembersViewModel createViewModel() {
        final ManageChatMembersRepository repository = repositoryForTest != null
                ? repositoryForTest : new ControllerManageChatMembersRepository();
        final String threadId = conv.getThreadId();
        ViewModelProvider.Factory f = new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                //noinspection unchecked
                return (T) new ManageChatMembersViewModel(threadId, repository);
            }
        };
        return new ViewModelProvider(this, f).get(ManageChatMembersViewModel.class);
    }

    /**
     * Binds three streams: snapshots repaint the list, busy toggles the waiting dialog, and each
     * error string is shown as a long toast.
     */
    private void bindViewModel() {
        VmStateBinder.bind(this, viewModel.getSnapshot(), snapshot -> {
            // Without a snapshot the list is left as it is.
            if (snapshot != null) {
                applySnapshot(snapshot);
            }
        });
        VmStateBinder.bind(this, viewModel.getBusy(), busy -> {
            applyBusy(busy);
        });
        VmStateBinder.bind(this, viewModel.getErrors(), error -> {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Refreshes conv so that admin checks and counts used by the dialogs match the snapshot, then
     * replaces the adapter data and sets the title from the snapshot count, e.g. 4 gives "Manage
     * members(4)" when the string resource is "Manage members".
     */
    private void applySnapshot(MembersSnapshot snapshot) {
        final Conversation fresh = ConversationController.getInstance()
                .getConversationWithThreadId(conv.getThreadId());
        if (fresh != null) {
            conv = fresh;
        }
        adapter.updateMembers(snapshot.getParticipants(), snapshot.getTeams());
        adapter.notifyDataSetChanged();
        setTitle(getString(R.string.manage_members) + "(" + snapshot.getCount() + ")");
        updateUIOnListLoadFinish();
    }

    /**
     * Shows at most one dialog at a time: a new one is made only if none is showing, and hiding is
     * a no-op when nothing is shown.
     */
    private void applyBusy(boolean busy) {
        if (busy) {
            if (waitingDialog == null || !waitingDialog.isShowing()) {
                showWaitingDialog();
            }
        } else if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    /**
     * initLoader calls onCreateLoader only when no loader with this id exists, and that is where
     * profilesLoader is normally set. If the LoaderManager kept a loader from before a recreation,
     * onCreateLoader is skipped and the field is read back with getLoader instead.
     */
    private void initiateProfileFetch() {
        Bundle buldle = new Bundle();
        // Copies the participants into an ArrayList because the bundle can only hold ArrayLists.
        buldle.putStringArrayList(LANVODEX_IDS_BUNDLE_KEY, new ArrayList<>(conv.getParticipants()));
        getLoaderManager().initLoader(PROFILE_LOADER_ID, buldle, this);

        if(profilesLoader == null)
            profilesLoader = (ProfilesLoader) getLoaderManager().<Collection<Profile>>getLoader(PROFILE_LOADER_ID);
    }

    /**
     * Swaps the spinner for the list; called after every load, even an empty one.
     */
    private void updateUIOnListLoadFinish() {
        progressBar.setVisibility(View.GONE);
        participantsList.setVisibility(View.VISIBLE);
    }

    @Override
    public void  onStart ()  {
        super.onStart();
        // The view-model path gets its updates from the model, so observers and the broker
        // subscription exist only on the loader path.
        if (vmPathEnabled) return;
        // The thread URI is watched with descendants included, so a change to any single thread
        // also fires onChange; the profile URI is watched for exact matches only.
        getContentResolver().registerContentObserver(MessageContentProvider.CONTENT_THREAD_URI, true, messageContentObserver);
        getContentResolver().registerContentObserver(MessageContentProvider.CONTENT_PROFILE_URI, false, profileContentObserver);
        MessageBroker.registerObserverForNativeMessage(this, "member_edit_complete", true);
    }

    /**
     * Undoes what onStart registered, on the same path condition.
     */
    @Override
    public void  onStop ()  {
        super.onStop();
        if (vmPathEnabled) return;
        if(messageContentObserver != null)
            getContentResolver().unregisterContentObserver(messageContentObserver);
        if(profileContentObserver != null)
            getContentResolver().unregisterContentObserver(profileContentObserver);

        MessageBroker.registerObserverForNativeMessage(this, "member_edit_complete", false);
    }

    @Override
    public void  onPause ()  {
        super.onPause();
    }

    @Override
    public void  onResume ()  {
        super.onResume();

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unsubscribes again in case onActivityResult re-subscribed after onStop.
        if (!vmPathEnabled) {
            MessageBroker.registerObserverForNativeMessage(this,"member_edit_complete", false);
        }
    }

    @Override
    public void onActivityResult(int resultCodeRequested, int resultCode, Intent intent)
    {
        switch (resultCodeRequested) {
            case ADD_NEW_MEMBERS:
                // On result code 32 from the add-member screen, the broker subscription is turned
                // on again so the edit's completion message is received.
                if(resultCode == 32 && !vmPathEnabled)
                    MessageBroker.registerObserverForNativeMessage(this,"member_edit_complete", true);
                break;
            case VIEW_PUBLIC_PROFILE:
                // Result code 1 from a profile screen is passed on to this activity's caller and
                // this screen closes too.
                if(resultCode == 1) {
                    setResult(resultCode, intent);
                    finish();
                }
                break;
                default:break;
        }
    }

    /**
     * The edit menu is inflated for editors, but its cancel and edit items are hidden, and edit is
     * taken off the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(enableEditMembers()) {
            getMenuInflater().inflate(R.menu.wdgt_edt_menu, menu);
            MenuItem item = menu.findItem(R.id.menu_cancel);
            item.setVisible(false);
            item = menu.findItem(R.id.menu_edit);
            item.setVisible(false);
            item.setShowAsAction(0);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Uses the participant count of conv, so it is only as fresh as the last refresh of conv.
     */
    private void updateParticipantCount()
    {
        setTitle(getString(R.string.manage_members) + "(" + conv.getParticipantsCount() + ")");
    }

    /**
     * Opens the add-member screen only while the count is below the feature limit; with a limit of
     * 50 and 50 members, the user gets the top toast instead.
     */
    private void addParticipantToChat() {
        int maxAllowedParticipants = featMngr.getParticipantsLimit();
        int currentParticipantCount = conv.getParticipantsCount();
        if (currentParticipantCount < maxAllowedParticipants) {
            Intent intent = new Intent(this, AddMemberList.class);
            intent.putExtra("thread_id", conv.getThreadId());
            startActivityForResult(intent, ADD_NEW_MEMBERS);
        } else {
            Toast toast = Toast.makeText(LanvodexApplication.getContext(), getString(R.string.participants_exceeded), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 150);
            toast.show();
        }
    }

    /**
     * Each call makes a new dialog and overwrites the field, so callers check isShowing first
     * where repeats can happen.
     */
    private void showWaitingDialog() {
        waitingDialog = new ProgressDialog(ManageChatMembersActivity.this);
        waitingDialog.setMessage(getResources().getString(R.string.please_wait));
        waitingDialog.setIndeterminate(true);
        waitingDialog.setCancelable(true);
        waitingDialog.show();
    }

    /**
     * Chats without admin control let everyone edit; with admin control only an administrator may.
     */
    private boolean enableEditMembers() {
        return !conv.isAdminControl()? true:
                conv.isAdministrator(null);
    }

    /**
     * Same condition getOptionItems uses to include "remove from chat"; the listener relies on
     * this match to shift positions.
     */
    private boolean enableRemoveMember(String lanvodexId, boolean isInvitee) {
        return conv.isAdministrator(null) && !SessionManager.getInstance().isMyUsername(lanvodexId) && !isInvitee;
    }

    /**
     * Removing members is a paid feature; users without it go to the purchase flow and no event is
     * tracked.
     */
    private void removeMember(String lanvodexId, boolean isTeam) {
        if(LanvodexApplication.getInstance().isLanvodexPro()) {
            if (vmPathEnabled) {
                viewModel.removeMember(lanvodexId, isTeam);
            } else {
                // On the loader path the dialog stays up until the "member_edit_complete" message
                // arrives in handleMessage.
                showWaitingDialog();
                ConversationController.getInstance().removeMemberFromChat(conv.getThreadId(), lanvodexId, isTeam);
            }
            LanvodexApplication.getInstance().trackMixPanelEvent("/user_removed", null);
            LanvodexApplication.getInstance().setMixPanelProfileProperty("/used_removeuser", "true");
        }
        else {
            BillingUtils.navigateToPurchaseAdminControl(this, purchaseProFrom);
        }
    }

    /**
     * Opens or creates a direct conversation with the member, then brings MainActivity to the
     * front on that thread, clearing activities above it.
     */
    private void sendMessage(String lanvodexId) {
        Conversation conversation = ConversationUtils.openConversation(this, ProfilesController.getInstance().getProfileForUserId(lanvodexId, false));
        if (conversation != null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("thread_id", conversation.getThreadId());
            startActivity(intent);
        }
    }

    /**
     * Teams open the team profile, the user's own id opens their own profile, and any other id
     * opens the public profile by username.
     */
    private void openProfile(String targetId, boolean isTeam) {
        Intent dIntent;
        if(isTeam) {
            dIntent = new Intent(this, TeamProfile.class);
            dIntent.putExtra("team_id", targetId);
        } else {
            if (Utils.isMyUserId(targetId)) {
                dIntent = new Intent(this, MyProfileActivity.class);
            } else {
                dIntent = new Intent(this, PublicProfileActivity.class);
                dIntent.putExtra("username", targetId);
            }
        }
        // Started for a result so that onActivityResult can close this screen too when the profile
        // screen returns code 1.
        startActivityForResult(dIntent, VIEW_PUBLIC_PROFILE);
    }

    /**
     * Keeps a single listener and only swaps its bundle, so it always acts on the member of the
     * latest dialog.
     */
    @Override
    public DialogInterface.OnClickListener getOptionButtonOnClickListener(Bundle bundle) {
        if(optionsClickListener == null)
            optionsClickListener = new OptionsClickListener(bundle);
        else
            optionsClickListener.setBundle(bundle);
        return optionsClickListener;
    }

    /**
     * Removable members get three items; the user's own entry gets "my notes" and "view profile";
     * everyone else gets "send message" and "view profile".
     */
    @Override
    public CharSequence[] getOptionItems(Bundle bundle) {
        String lanvodexId = bundle.getString("lanvodex_id");
        boolean isInvitee =  bundle.getBoolean("is_invitee");
        if( conv.isAdministrator(null) && !SessionManager.getInstance().isMyUsername(lanvodexId) && !isInvitee) {
            return new CharSequence[]{getString(R.string.remove_from_chat), getString(R.string.send_message), getString(R.string.view_profile)};
        } else if(SessionManager.getInstance().isMyUsername(lanvodexId)) {
            return new CharSequence[]{getString(R.string.my_notes), getString(R.string.view_profile)};
        } else {
            return new CharSequence[]{getString(R.string.send_message), getString(R.string.view_profile)};
        }
    }

    /**
     * The broker may call this off the main thread, so all UI work is moved onto it.
     */
    @Override
    public void handleMessage(String what, final Object message) {
        if(what.equals("member_edit_complete")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(waitingDialog != null && waitingDialog.isShowing())
                        waitingDialog.dismiss();
                    // A non-null message is treated as an error text and shown; the cast assumes
                    // it is a String.
                    if(message == null) {
                        // Empty message: refresh the data on the main thread after 0.5 sec.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs the same refresh a thread change would trigger, reloading
                                // profiles and the member list.
                                messageContentObserver.onChange(false);
                            }
                        }, 500);
                    }
                    else
                        Toast.makeText(ManageChatMembersActivity.this, (String) message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Only the profile loader id with an id bundle is served; any other request gets null.
     */
    @Override
    public Loader<Collection<Profile>> onCreateLoader(int id, Bundle bundle) {
        if(id == PROFILE_LOADER_ID && bundle != null) {
            profilesLoader = new ProfilesLoader(this);
            profilesLoader.setLanvodexIds(bundle.getStringArrayList(LANVODEX_IDS_BUNDLE_KEY));
            return profilesLoader;
        }
        return null;
    }

    /**
     * An empty or null result leaves the adapter as it was but still hides the spinner.
     */
    @Override
    public void onLoadFinished(Loader<Collection<Profile>> loader, Collection<Profile> profileCollection) {
        if(!CollectionUtils.isEmpty(profileCollection)) {
            final Conversation fresh = ConversationController.getInstance().getConversationWithThreadId(conv.getThreadId());
            if (fresh != null) conv = fresh;
            adapter.updateMembers(conv.getParticipants(), conv.getTeams());
            adapter.notifyDataSetChanged();
            updateParticipantCount();
        }
        updateUIOnListLoadFinish();
    }

    /**
     * Removes the list adapter when the loader is reset.
     */
    @Override
    public void onLoaderReset(Loader<Collection<Profile>> loader) {
        this.setListAdapter(null);
    }

    /**
     * Fires on any thread change. It refreshes conv, and if there are participants it points the
     * loader at the new ids, forces a reload and repaints the adapter at once.
     */
    class MessageContentObserver extends ContentObserver {

        public MessageContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            final Conversation fresh = ConversationController.getInstance().getConversationWithThreadId(conv.getThreadId());
            if (fresh != null) conv = fresh;
            // With no participants, neither the loader nor the adapter is touched; only the title
            // count is updated.
            if (conv.getParticipants() != null && !conv.getParticipants().isEmpty()) {
                profilesLoader.setLanvodexIds(conv.getParticipants());
                profilesLoader.forceLoad();
                adapter.updateMembers(conv.getParticipants(), conv.getTeams());
                adapter.notifyDataSetChanged();
            }
            updateParticipantCount();
        }
    }

    /**
     * A profile change keeps the same ids and just forces the loader to fetch again.
     */
    class ProfileContentObserver extends ContentObserver {
        public ProfileContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            profilesLoader.forceLoad();
        }
    }

    /**
     * Turns the tapped position in the options dialog into an action for the member stored in the
     * bundle.
     */
    private class OptionsClickListener implements DialogInterface.OnClickListener{
        private Bundle bundle;

        public OptionsClickListener(Bundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
            String lanvodexId = bundle.getString("lanvodex_id");
            boolean isTeam = bundle.getBoolean("is_team");
            boolean isInvitee =  bundle.getBoolean("is_invitee");

            // Without the remove option the list starts at "send message".
            if(!enableRemoveMember(lanvodexId, isInvitee)) {
                // Without removal, position 0 becomes SEND_MESSAGE and position 1 becomes
                // VIEW_PUBLIC_PROFILE. For the user's own entry this runs "my notes" through
                // sendMessage.
                i++;
            }
            switch (i) {
                case REMOVE_FROM_CHAT:
                    removeMember(lanvodexId, isTeam);
                    break;
                case SEND_MESSAGE:
                    sendMessage(lanvodexId);
                    break;
                case VIEW_PUBLIC_PROFILE:
                    openProfile(lanvodexId, isTeam);
                    break;
                default:
                    break;
            }
        }

        /**
         * Called by getOptionButtonOnClickListener before each dialog, so the next click uses this
         * member's data.
         */
        public void setBundle(Bundle bundle) {
            this.bundle = bundle;
        }
    }
}
