/*
 * Shows a team's profile: its name, description, image and a grid of members. The grid is filled
 * from TeamProfileViewModel rows, skipping loading states. The Chat now button opens a
 * conversation directly when the signed-in user is a team member. Otherwise it goes through the
 * create-new-chat presenter, which calls back into showCreatingDialog, onChatCreated or showError
 * on this activity. A connectivity view model disables the button while a connectivity message is
 * displayed.
 */
package com.norvibex.lanvodex.Profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ConversationList.ConversationUtils;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.CircularProgressDialog;
import com.norvibex.lanvodex.UIHelpers.ConnectivityStatusViewModel;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.contacts.MvpCreateNewChat.CreateChatFailedDialog;
import com.norvibex.lanvodex.contacts.MvpCreateNewChat.CreateNewChatContract;
import com.norvibex.lanvodex.contacts.MvpCreateNewChat.CreateNewChatDataSource;
import com.norvibex.lanvodex.contacts.MvpCreateNewChat.CreateNewChatPresenterImpl;
import com.norvibex.lanvodex.contacts.MvpCreateNewChat.Injection;
import com.norvibex.lanvodex.contacts.Team;
import com.norvibex.lanvodex.contacts.TeamsController;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamProfile extends LanvodexActivity implements CreateNewChatContract.CreateNewChatView
{
    static RVLog logger = new RVLog("TeamProfile");

    private Team team = null;
    public static final String EXTRA_TAG_TEAM_ID = "team_id";
    private String teamId;
    private Button chatNowButton;
    private ConnectivityStatusViewModel mConnectivityStatusViewModel;
    private TextView mConnectivityText;
    private String selfUserId;
    /**
     * Non-null only while the creating-chat progress dialog is showing; dismissDialog clears it
     * again.
     */
    private DialogFragment creatingdialog = null;
    private TeamMemberGridAdapter vmMemberAdapter;

    /**
     * Stays null when the team has no members, because only setupGripView creates it.
     */
    private TeamProfileViewModel teamProfileViewModel;

    private void showConnectivityView(String connectivityString)
    {
        // A null or empty string means the app is connected, so the banner is hidden and chatting
        // is allowed again.
        if (StringUtils.isNotEmpty(connectivityString))
        {
            mConnectivityText.setText(connectivityString);
            mConnectivityView.setVisibility(View.VISIBLE);
            chatNowButton.setEnabled(false);
        }
        else
        {
            mConnectivityView.setVisibility(View.GONE);
            chatNowButton.setEnabled(true);
        }
    }

    private View mConnectivityView;

    private void subscribe()
    {
        // The banner starts hidden until the view model reports a non-empty connectivity message.
        mConnectivityView = findViewById(R.id.cdl_connectivity_ref);
        mConnectivityText = mConnectivityView.findViewById(R.id.connectivity_text);
        mConnectivityView.setVisibility(View.GONE);

        Observer<String> connectivityObserver = new Observer<String>()
        {
            @Override
            public void onChanged(@Nullable final String newString)
            {
                showConnectivityView(newString);
            }
        };
        // Observing with this activity as owner ties updates to its lifecycle, so the banner is
        // only updated while the activity is active.
        mConnectivityStatusViewModel.getConnectivityString().observe(this, connectivityObserver);
    }

    @Override
    public void onChatCreated(String threadId)
    {
        // The progress dialog is closed before the conversation opens, so it does not linger
        // behind it.
        dismissDialog();
        ConversationUtils.showConversation(this, threadId);
    }

    private void dismissDialog()
    {
        if (creatingdialog != null)
        {
            creatingdialog.dismiss();
            creatingdialog = null;
        }
    }

    @Override
    public void showCreatingDialog()
    {
        // The dialog is only shown while resumed; otherwise creatingdialog stays null and a later
        // dismissDialog does nothing.
        if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED)
        {
            creatingdialog = new CircularProgressDialog();
            creatingdialog.show(getSupportFragmentManager(), "CircularProgressDialog");
        }
    }

    @Override
    public void showError(String errMsg, Throwable error)
    {
        // Outside the resumed state the failure is neither shown nor reported.
        if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED)
        {
            CreateChatFailedDialog dialog = new CreateChatFailedDialog();
            dialog.show(getSupportFragmentManager(), "CreateChatFailedDialog");
            ErrorReporter.report(error);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_profile);
        View layout = findViewById(R.id.relativeLayout2);
        if (layout != null) {
            insertSystemBarInsets(layout);
            addPaddingForSystemGestureInsetsTopBottom(layout);
        }
        ImageView imageView = findViewById(R.id.tp_profilePicture);
        TextView descTextView = findViewById(R.id.tp_desc);

        SessionManager sessionManager = SessionManager.getInstance();
        selfUserId = sessionManager.getUserId();

        chatNowButton = findViewById(R.id.tp_chatNowButton);
        chatNowButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Any exception while starting the chat is reported and swallowed, so a tap never
                // crashes the screen.
                try {
                    List<String> teamUserId = new ArrayList<>();
                    // Members open a conversation with the team's own user id right away.
                    // Non-members go through the presenter, whose callbacks show progress and open
                    // the thread.
                    if (team.hasMember(selfUserId))
                    {
                        teamUserId.add(team.getUserId());
                        trackStartChatMPEvent();
                        // The conversation is named after the team and holds a one-element set
                        // with the team's user id.
                        String threadId = ConversationController.getInstance()
                                .createConversation(team.getName(), null, new HashSet(teamUserId), 0)
                                .getThreadId();
                        ConversationUtils.showConversation(v.getContext(), threadId);
                    }
                    else
                    {
                        ArrayList<String> emailList = new ArrayList<>();
                        emailList.add(team.getUserId());

                        CreateNewChatDataSource dataSource = Injection.provideDataSource();
                        CreateNewChatPresenterImpl presenter = new CreateNewChatPresenterImpl(dataSource, TeamProfile.this);
                        presenter.createNewChat(team.getName(), new ArrayList<>(), emailList);
                    }

                }
                catch (Exception e)
                {
                    ErrorReporter.report(e);
                }
            }

            private void trackStartChatMPEvent()
            {
                // A JSONException is only printed, and the event is still sent with whatever keys
                // were set before the failure.
                JSONObject json = new JSONObject();
                try {
                    json.put("type", "hotline");
                    json.put("from", "profile");
                    json.put("count", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LanvodexApplication.getInstance()
                        .trackMixPanelEvent("/startchat", Utils.addUserTypeToFirebaseEvents(json));
            }
        });



        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            teamId = extras.getString(EXTRA_TAG_TEAM_ID);
            // An unknown team id closes the screen before any views are filled or the connectivity
            // observer is attached.
            team = TeamsController.getInstance().getTeamForTeamId(teamId);
            if(team == null)
            {
                finish();
                return;
            }
            setupActionBar(team.getName());
            descTextView.setText(team.getDescription());

            String imageUrl = team.getImageUrl();
            ImageCache.getInstance().getImage(imageUrl, imageView, ImageCache.stubTeamBitmap);

            // The members grid is only set up for a team with members; otherwise the grid is
            // hidden and the "no members" text stays visible.
            if(CollectionUtils.isNotEmpty(team.getMembers()))
            {
                hideNoTeamMemberDesc();
                setupGripView();
            }
            else
            {
                hideGridView();
            }
            // Only reached with a known team, so showConnectivityView never runs on a screen that
            // is about to close.
            mConnectivityStatusViewModel = ViewModelProviders.of(this).get(ConnectivityStatusViewModel.class);
            subscribe();
        }
        else
        {
            Toast.makeText(this, R.string.unexpected_error_desc, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void hideNoTeamMemberDesc()
    {
        TextView noMemberTextHeader = findViewById(R.id.tp_noMemberTextHeader);

        if(noMemberTextHeader != null) {
            noMemberTextHeader.setVisibility(View.GONE);
        }

        TextView noMemberTextBody = findViewById(R.id.tp_noMemberTextBody);

        if(noMemberTextBody != null) {
            noMemberTextBody.setVisibility(View.GONE);
        }
    }

    private void hideGridView()
    {
        GridView teamGridView = findViewById(R.id.tp_memberGridView);

        if(teamGridView != null) {
            teamGridView.setVisibility(View.GONE);
        }
    }

    private void setupGripView()
    {
        GridView teamGridView = findViewById(R.id.tp_memberGridView);
        // The adapter must exist before the view model is bound, because the state callback
        // submits rows to it.
        vmMemberAdapter = new TeamMemberGridAdapter(this);
        teamGridView.setAdapter(vmMemberAdapter);

        teamGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The tapped position is mapped back to the member's user id through the adapter's
                // current rows.
                String userId = vmMemberAdapter.getItem(i).getUserId();
                openMemberProfile(userId);
            }
        });

        teamProfileViewModel = createTeamProfileViewModel();
        bindTeamProfileViewModel();
        // Loading starts only after binding, so the first state the model emits already has an
        // observer.
        teamProfileViewModel.start(teamId);
    }

    private void openMemberProfile(String userId)
    {
        Intent intent;
        // The signed-in user opens their own profile screen, and everyone else opens the public
        // profile screen. Both receive the user id under the "username" extra.
        if(userId.equals(selfUserId))
        {
            intent = new Intent(this, MyProfileActivity.class);
        }
        else
        {
            intent = new Intent(this, PublicProfileActivity.class);
        }
        intent.putExtra("username", userId);
        startActivity(intent);
    }

    @VisibleForTesting
    static TeamProfileRepository teamProfileRepositoryForTest = null;
    private TeamProfileViewModel createTeamProfileViewModel()
    {
        // Normal runs use the default factory. When a test repository is set, a custom factory
        // builds the view model around it. Either way the provider keeps one instance per
        // activity.
        if(teamProfileRepositoryForTest == null)
        {
            return new ViewModelProvider(this).get(TeamProfileViewModel.class);
        }

        return new ViewModelProvider(this, new ViewModelProvider.Factory()
        {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass)
            {
                return (T) new TeamProfileViewModel(teamProfileRepositoryForTest);
            }
        }).get(TeamProfileViewModel.class);
    }


    private void bindTeamProfileViewModel()
    {
        VmStateBinder.bind(this, teamProfileViewModel.getState(), state->
        {
            // Loading states are ignored, so the grid keeps its previous rows until a loaded state
            // arrives.
            if(state.isLoading()) {
                return;
            }
            vmMemberAdapter.submit(state.getRows());
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 0 paired with result code 678 is handled, opening the thread named by
        // the returned "thread_id" extra; every other result is ignored.
        if((requestCode == 0) && (resultCode == 678))
        {
            String threadId = data.getStringExtra("thread_id");
            ConversationUtils.showConversation(this, threadId);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Only a finishing activity drops the progress dialog; a plain pause keeps it for when the
        // screen returns.
        if(isFinishing()) {
            dismissDialog();
        }
    }
}
