/*
 * Shows the participants of one group conversation and marks those whose safety number changed or
 * whose group sender key is not available, listing the marked users first. A remote-config flag
 * read in onCreate picks one of two paths for the life of the activity. On the view-model path,
 * GroupSafetyNumberViewModel emits rows that replace the order and the changed set. On the loader
 * path, SafetyNumberChangedLoader first fetches any profiles that are not cached, then builds the
 * changed map in the background and reloads when native messages for this thread arrive. A profile
 * ContentObserver, registered in onStart and unregistered in onStop, refreshes the list.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class LanvodexViewGroupSafetyNumber extends LanvodexActivity {

    /**
     * These bundle keys are shared by onCreate, which reads the thread id from the intent and
     * writes the loader arguments, and by the static loader, which reads the arguments back.
     */
    private static final String mProfileToFetchKey = "profiles_to_fetch";
    private static final String mParticipantsKey = "participants";
    private static final String mThreadIdKey = "thread_id";

    private RecyclerView mParticipantsListView;
    private ParticipantListAdapter mParticipantListAdapter;
    private List<String> mParticipants;
    private String mThreadId;
    /**
     * Maps a user id to the flag type of each participant that needs attention; it is replaced as
     * a whole by loader results or view-model rows, never edited entry by entry.
     */
    private Map<String, ParticipantListAdapter.ParticipantType> mChangedSet = new HashMap<>(20);
    /**
     * The activity starts only one loader, so this id only has to match between initLoader calls.
     */
    private int SAFETY_NUMBER_CHANGED_LOADER_ID = -1;
    private GroupSafetyNumberViewModel viewModel;
    private boolean vmPathEnabled;

    /**
     * Any scroll state change hides the soft keyboard before the default handling runs.
     */
    private RecyclerView.OnScrollListener listScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            hideKeyboard();
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    private LoaderManager.LoaderCallbacks<Map<String, ParticipantListAdapter.ParticipantType>> mSafetyNUmberChangedLoaderCallback = new SafetyNumberChangedLoaderCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is read once per creation and also decides in onStart whether the profile
        // observer is registered.
        vmPathEnabled = FirebaseRemoteConfigManager.isConversationDetailViewModelEnabled();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mThreadId = extras.getString(mThreadIdKey);
        }

        // The lookup runs even when mThreadId is null; the check below covers both a missing id
        // and an unknown conversation.
        Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(mThreadId);
        if (StringUtils.isEmpty(mThreadId) || conversation == null) {
            Toast.makeText(this, R.string.unexpected_error_desc, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mParticipants = conversation.getReceivingParticipantList();
        if (CollectionUtils.isEmpty(mParticipants)) {
            Toast.makeText(this, R.string.unexpected_error_desc, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Participants with no cached profile are collected here so the loader can fetch them
        // before it computes flags.
        ArrayList<String> profileToFetch = new ArrayList<>();

        for (String userId : mParticipants) {
            if (ProfilesController.getInstance().getProfileForUserId(userId, false) == null) {
                profileToFetch.add(userId);
            }
        }

        setupActionBar(R.string.view_security_number);
        setContentView(R.layout.friends_contacts_list_fragment_layout);
        // The adapter is created before either path starts, so that results always have a list to
        // update.
        initAdapter();

        if (vmPathEnabled) {
            viewModel = createViewModel();
            bindViewModel();
        } else {
            Bundle bundle = new Bundle();
            bundle.putStringArrayList(mProfileToFetchKey, profileToFetch);
            bundle.putStringArrayList(mParticipantsKey, new ArrayList<String>(mParticipants));
            bundle.putString(mThreadIdKey, mThreadId);
            // initLoader reuses an existing loader with this id if there is one, and ignores the
            // new bundle in that case.
            getLoaderManager().initLoader(SAFETY_NUMBER_CHANGED_LOADER_ID, bundle, mSafetyNUmberChangedLoaderCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private ProfileContentObserver profileContentObserver;

    @Override
    public void onStart()
    {
        super.onStart();

        // Only the loader path watches profile changes; on the view-model path, list updates come
        // from the rows instead.
        if (!vmPathEnabled) {
            profileContentObserver = new ProfileContentObserver(Utils.getMainHandler());
            getContentResolver().registerContentObserver(MessageContentProvider.CONTENT_PROFILE_URI, false, profileContentObserver);
        }
    }

    /**
     * Redraws the whole list on any change under the profile URI, for example when fetched
     * profiles are stored; the null check covers callbacks that arrive after onDestroy has cleared
     * the adapter.
     */
    class ProfileContentObserver extends ContentObserver
    {
        public ProfileContentObserver(Handler handler){
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            if (mParticipantListAdapter != null)
                mParticipantListAdapter.notifyDataSetChanged();

        }
    }

    private void initAdapter() {
        mParticipantsListView = findViewById(R.id.contacts_list);
        mParticipantsListView.addOnScrollListener(listScrollListener);
        mParticipantsListView.setLayoutManager(new LinearLayoutManager(this));

        mParticipantListAdapter = new ParticipantListAdapter(getSupportFragmentManager(), mParticipants, mChangedSet, mThreadId);
        mParticipantsListView.setAdapter(mParticipantListAdapter);
    }

    /**
     * The factory ignores the requested class. ViewModelProvider calls it only when no model is
     * stored for this activity, so after a configuration change the existing model, with its
     * original thread id and participants, is reused.
     */
    private GroupSafetyNumberViewModel createViewModel() {
        return new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new GroupSafetyNumberViewModel(mThreadId, mParticipants);
            }
        }).get(GroupSafetyNumberViewModel.class);
    }

    private void bindViewModel() {
        VmStateBinder.bind(this, viewModel.getRows(), rows -> {
            // The list is refilled in place, not reassigned, so the field keeps the same list
            // object.
            mParticipants.clear();
            mParticipants.addAll(rows.getOrderedUserIds());
            mChangedSet = rows.getChangedSet();
            if (mParticipantListAdapter != null) {
                mParticipantListAdapter.setChangedSet(mChangedSet);
                mParticipantListAdapter.notifyDataSetChanged();
            }
        });
    }

    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // Focus moves to the list so that the field that had focus does not keep it after the
            // keyboard closes.
            mParticipantsListView.requestFocus();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The observer is null on the view-model path, because onStart creates it only on the
        // loader path.
        if (profileContentObserver != null)
            getContentResolver().unregisterContentObserver(profileContentObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mParticipantListAdapter = null;
    }

    private final class SafetyNumberChangedLoaderCallback implements LoaderManager.LoaderCallbacks<Map<String, ParticipantListAdapter.ParticipantType>> {

        @Override
        public Loader<Map<String, ParticipantListAdapter.ParticipantType>> onCreateLoader(int id, Bundle args) {
            return new SafetyNumberChangedLoader(LanvodexViewGroupSafetyNumber.this, args);
        }

        @Override
        public void onLoadFinished(Loader<Map<String, ParticipantListAdapter.ParticipantType>> loader, Map<String, ParticipantListAdapter.ParticipantType> data) {
            // The new order is the flagged users followed by the rest in their earlier order; for
            // example, participants [a, b, c] with data {c} become [c, a, b]. Because data is a
            // HashMap, flagged users appear in its iteration order, not their earlier order.
            mChangedSet = data;
            List<String> participantsLeft = new ArrayList<>();
            for (String user : mParticipants) {
                if (!mChangedSet.containsKey(user)) {
                    participantsLeft.add(user);
                }
            }
            // Changed participants first, then the rest
            mParticipants.clear();
            mParticipants.addAll(data.keySet());
            mParticipants.addAll(participantsLeft);
            mParticipantListAdapter.setChangedSet(mChangedSet);
            mParticipantListAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<Map<String, ParticipantListAdapter.ParticipantType>> loader) {
        }
    }

    /**
     * Loading starts by registering for the two thread-scoped native messages. It then either
     * fetches missing profiles, whose success or failure callback triggers forceLoad, or loads at
     * once. Any later matching message reloads, and onStopLoading unregisters both messages.
     */
    public static class SafetyNumberChangedLoader extends AsyncTaskLoader<Map<String, ParticipantListAdapter.ParticipantType>> implements ProfilesController.FriendsProfilesLoadCallback ,NativeMessageObserver {

        private RVLog logger = new RVLog("SafetyNumberChangedLoader");
        private List<String> mParticipants;
        private List<String> mProfilesToFetch;
        private String mThreadId;

        public SafetyNumberChangedLoader(Context context, Bundle args) {
            super(context);
            mParticipants = args.getStringArrayList(mParticipantsKey);
            mProfilesToFetch = args.getStringArrayList(mProfileToFetchKey);
            mThreadId = args.getString(mThreadIdKey);
        }

        @Override
        public void handleMessage(String messageType, Object responseObject) {
            switch (messageType)
            {
                case "safety_number_changed":
                case "group_sender_key_processed":
                    // Both message types carry the thread id as the response object, and only
                    // messages for this loader's thread cause a reload.
                    String threadId = (String)responseObject;
                    if (StringUtils.equals(mThreadId, threadId)) {
                        forceLoad();
                    }
            }
        }

        @Override
        public Map<String, ParticipantListAdapter.ParticipantType> loadInBackground() {
            return initDataset();
        }

        private Map<String, ParticipantListAdapter.ParticipantType> initDataset() {
            Map<String, ParticipantListAdapter.ParticipantType> result = new HashMap<>();
            // If a lookup throws, the exception is logged and reported, and the entries added
            // before it are still returned.
            try {
                for (String userId : mParticipants) {
                    boolean changed = LanvodexEncryptionCode.getInstance().getSafetyNumberChanged(userId);
                    boolean available = LanvodexEncryptionCode.getInstance().isGSKAvailable(mThreadId, userId);
                    // Users who have neither problem are left out, so an empty map means nobody is
                    // flagged.
                    if (!changed && available)
                        continue;

                    // Type codes: 1 = safety number changed, 2 = group sender key missing, 0 = other
                    if (changed) {
                        result.put(userId, new ParticipantListAdapter.ParticipantType(userId, ParticipantListAdapter.CHANGED_SAFETY_NUMBER));
                    }
                    else if (!available) {
                        result.put(userId, new ParticipantListAdapter.ParticipantType(userId, ParticipantListAdapter.GSK_UNAVAILABLE));
                    }
                    else {
                        result.put(userId, new ParticipantListAdapter.ParticipantType(userId, ParticipantListAdapter.NONE));
                    }
                }
            } catch (Exception e) {
                logger.error(UtilsTrace.printStackTrace(e));
                ErrorReporter.report(e);
            }
            return result;
        }

        @Override
        public void onFriendsProfilesLoaded(Collection<Profile> profiles) {
            forceLoad();
        }

        @Override
        public void onProfilesLoadFailed() {
            // A failed fetch still triggers a load, so the flags are shown even without the
            // missing profiles.
            String msg = "Profiles load failed for " + Utils.getCommaSeperatedSingleQuotedString(mProfilesToFetch);
            logger.error(msg);
            ErrorReporter.log(msg);
            forceLoad();
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // The observers are registered before the profile fetch, so a key or safety-number
            // event that arrives during the fetch still triggers a reload.
            MessageBroker.registerObserverForNativeMessage(this,"safety_number_changed",mThreadId,true,false);
            MessageBroker.registerObserverForNativeMessage(this,"group_sender_key_processed",mThreadId,true,false);

            if (CollectionUtils.isNotEmpty(mProfilesToFetch)) {
                // The same fetch list from the arguments is requested each time loading starts.
                ProfilesController.getInstance().forceFetchUserProfile(mProfilesToFetch, this);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            MessageBroker.registerObserverForNativeMessage(this,"safety_number_changed",false);
            MessageBroker.registerObserverForNativeMessage(this,"group_sender_key_processed",false);
        }
    }
}
