/*
 * Shows a list of friends in one of two ways, chosen from the launching intent's extras. If the
 * user_id extra is the signed-in user, a LanvodexContactsListFragment is placed in the container.
 * Otherwise a FriendsViewModel loads the contacts_ids list, and its states feed a ListAdapter of
 * FriendRow items. Tapping a row opens that user's public profile for a result, and some result
 * codes make the view model refresh. Below the version that BuildConfigUtil checks, the theme's
 * action bar is used; on newer versions the activity installs its own toolbar and paints edge
 * scrims.
 */
package com.norvibex.lanvodex.Profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.LanvodexContactsListFragment;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.util.ArrayList;

public class FriendsActivity extends LanvodexActivity {

    /**
     * Request code used when a row opens a profile; onActivityResult matches on it to decide
     * whether the list should be refreshed.
     */
    public static final int FRIEND_MODIFIED_REQUEST = 100;
    private static RVLog logger = new RVLog(FriendsActivity.class.getSimpleName());

    /**
     * When set, createFriendsViewModel builds the view model around this repository instead of
     * going through the default provider path. It is static so a test can set it before the
     * activity is created.
     */
    @VisibleForTesting
    static FriendsActivityRepository friendsActivityRepositoryForTest = null;

    private RecyclerView friendsRecycler;
    private FriendsRowAdapter friendsRowAdapter;
    private FriendsViewModel friendsViewModel;

    /**
     * Rows are matched by user id, so a friend whose fields change is rebound in place rather than
     * removed and reinserted; FriendRow.equals then decides whether a rebind is needed at all.
     */
    private static final DiffUtil.ItemCallback<FriendRow> FRIEND_ROW_DIFF = new DiffUtil.ItemCallback<FriendRow>() {
        @Override
        public boolean areItemsTheSame(@NonNull FriendRow oldItem, @NonNull FriendRow newItem) {
            return TextUtils.equals(oldItem.getUserId(), newItem.getUserId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull FriendRow oldItem, @NonNull FriendRow newItem) {
            return oldItem.equals(newItem);
        }
    };

    /**
     * The theme supplies an action bar only on older versions; newer versions set up a toolbar by
     * hand in onCreate, so the two must stay in agreement.
     */
    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends_activity);
        friendsRecycler = findViewById(R.id.friends_recycler);
        friendsRecycler.setLayoutManager(new LinearLayoutManager(this));

        // Both branches read the same extras and choose the same content; they differ only in how
        // the title bar is set up.
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String userId = extras.getString("user_id");
                ArrayList<String> contactsIds;
                // For the signed-in user only user_id is read; for anyone else the contacts_ids
                // list and the "from" name used in the title are also required.
                if (SessionManager.getInstance().isMyUsername(userId)) {
                    setupActionBar(getString(R.string.contacts));
                    displayMyFriends();
                } else {
                    contactsIds = extras.getStringArrayList("contacts_ids");
                    String from = extras.getString("from");
                    setupActionBar(getString(R.string.user_friends_title, from));
                    displayUsersFriends(contactsIds);
                }
            }
        } else {
            // Scrims behind the status bar, the gesture bar and both sides are painted with the
            // app background colour.
            View statusBarScrim = findViewById(R.id.cdl_status_bar_scrim);
            applyStatusBarTopScrim(statusBarScrim);

            View bottomScrim = findViewById(R.id.cdl_gesture_bar_scrim);
            applyBottomScrimWithCustomBackground(bottomScrim, R.attr.appBackgroundColor);

            View leftScrim = findViewById(R.id.ma_left_scrim);
            View rightScrim = findViewById(R.id.ma_right_scrim);
            applySideScrimsWithCustomBackground(leftScrim, rightScrim, R.attr.appBackgroundColor);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
            }

            // With no extras nothing is loaded and only the toolbar and scrims are shown.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String userId = extras.getString("user_id");
                ArrayList<String> contactsIds;
                if (SessionManager.getInstance().isMyUsername(userId)) {
                    actionBar.setTitle(getString(R.string.contacts));
                    displayMyFriends();
                } else {
                    contactsIds = extras.getStringArrayList("contacts_ids");
                    String from = extras.getString("from");
                    actionBar.setTitle(getString(R.string.user_friends_title, from));
                    displayUsersFriends(contactsIds);
                }
            }
        }
    }

    /**
     * replace swaps out any fragment already in the container, so running onCreate again does not
     * stack copies.
     */
    private void displayMyFriends() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new LanvodexContactsListFragment();
        transaction.replace(R.id.friends_container, fragment);
        transaction.commit();
    }

    /**
     * With a null id list no view model is created, so the loading view is never hidden and
     * onActivityResult has nothing to refresh.
     */
    private void displayUsersFriends(ArrayList<String> contactsIds) {
        if (contactsIds == null) {
            return;
        }
        // The observer is bound before load is called, so the states that load produces reach the
        // adapter.
        friendsViewModel = createFriendsViewModel();
        bindFriendsViewModel();
        friendsViewModel.load(contactsIds);
    }

    /**
     * ViewModelProvider scoped to this activity hands back the same instance across configuration
     * changes; the custom factory is used only when the test repository is set.
     */
    private FriendsViewModel createFriendsViewModel() {
        if (friendsActivityRepositoryForTest == null) {
            return new ViewModelProvider(this).get(FriendsViewModel.class);
        }

        ViewModelProvider.Factory factory = new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new FriendsViewModel(friendsActivityRepositoryForTest);
            }
        };
        return new ViewModelProvider(this, factory).get(FriendsViewModel.class);
    }

    private void bindFriendsViewModel() {
        // Loading states are skipped. The first state that is not loading creates the adapter,
        // hides the loading view and shows the recycler, and each state after that only submits
        // its rows, which are diffed with FRIEND_ROW_DIFF.
        VmStateBinder.bind(this, friendsViewModel.getState(), state -> {
            if (state.isLoading()) {
                return;
            }

            if (friendsRowAdapter == null) {
                friendsRowAdapter = new FriendsRowAdapter();
                findViewById(R.id.friends_loading).setVisibility(View.GONE);
                friendsRecycler.setVisibility(View.VISIBLE);
                friendsRecycler.setAdapter(friendsRowAdapter);
            }

            friendsRowAdapter.submitList(state.getRows());
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result codes 2, 3 or 6 for this request trigger a refresh, and only when a view
        // model exists, which means another user's friends are being shown.
        if (requestCode == FRIEND_MODIFIED_REQUEST) {
            if (resultCode==2 || resultCode==3 || resultCode==6) {
                if (friendsViewModel != null) {
                    friendsViewModel.refresh();
                }
            }
        }
    }

    /**
     * Binds each FriendRow to a row view; it is an inner class so that click handlers can reach
     * friendsViewModel and start activities.
     */
    private class FriendsRowAdapter extends ListAdapter<FriendRow, FriendsRowAdapter.ViewHolder> {

        private FriendsRowAdapter() {
            super(FRIEND_ROW_DIFF);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_item_layout, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
            FriendRow friendRow = getItem(position);

            // An empty URL clears the image so that a recycled holder does not keep the previous
            // user's picture; the letter set below covers that case.
            if (TextUtils.isEmpty(friendRow.getImageUrl())) {
                viewHolder.profilePicture.setImageDrawable(null);
            } else {
                ImageCache.getInstance().getImage(friendRow.getImageUrl(), viewHolder.profilePicture);
            }

            // The holder keeps the id so that onClick opens the profile of the row it is bound to
            // right now.
            viewHolder.userId = friendRow.getUserId();
            viewHolder.nameText.setText(friendRow.getDisplayName());
            viewHolder.profilePicture.setLetter(friendRow.getDisplayName());
            viewHolder.usernameText.setText(friendRow.getProfileUsername());

            // Contacts get the mutual label; others get the add label, whose click asks
            // ContactsController to add the user and then refreshes the list.
            if (friendRow.isContact()) {
                viewHolder.mutualFriendText.setVisibility(View.VISIBLE);
                viewHolder.addText.setVisibility(View.GONE);
            } else {
                viewHolder.mutualFriendText.setVisibility(View.GONE);
                viewHolder.addText.setVisibility(View.VISIBLE);
                viewHolder.addText.setOnClickListener(v -> {
                    ContactsController.getInstance().modifyContact(friendRow.getUserId(), ContactsController.CONTACT_ACTION_ADD, "", "");
                    friendsViewModel.refresh();
                });
            }

            viewHolder.lanvodexProIcon.setVisibility(friendRow.isPro() ? View.VISIBLE : View.GONE);
        }

        /**
         * Caches the row's child views and handles taps on the whole row.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            String userId;
            LetterImageView profilePicture;
            ImageView lanvodexProIcon;
            TextView nameText, usernameText, mutualFriendText, addText;

            ViewHolder(View view) {
                super(view);
                profilePicture = view.findViewById(R.id.friend_avatar);
                lanvodexProIcon = view.findViewById(R.id.friend_pro_icon);
                nameText = view.findViewById(R.id.friend_name);
                usernameText = view.findViewById(R.id.friend_username);
                mutualFriendText = view.findViewById(R.id.friend_mutual);
                addText = view.findViewById(R.id.friend_add);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendsActivity.this, PublicProfileActivity.class);
                intent.putExtra("user_id", userId);
                // Started for a result under FRIEND_MODIFIED_REQUEST so that coming back can
                // trigger a refresh in onActivityResult.
                startActivityForResult(intent, FRIEND_MODIFIED_REQUEST);
            }
        }
    }
}
