/*
 * Base screen for the main shell, and the first stop for launch intents and pending deep links. On
 * creation it picks up pending deep links from a private preferences file and the intent's action,
 * and it routes each one to a conversation, the profile screen or the contacts screen. It can also
 * register a sync account. After creation it runs the onboarding flow, which can be read from
 * local preferences or from server config. While the screen is started it listens to broker
 * messages for connectivity, sync progress, upgrades and deep links. The connectivity banner is
 * driven either directly or through MainShellViewModel, depending on a remote config flag that is
 * read once in onCreate. Subclasses supply the layout and the showOption screen switching.
 */
package com.norvibex.lanvodex;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.norvibex.lanvodex.Banner.BannerController;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ConversationList.NewGroupChatMember;
import com.norvibex.lanvodex.Intents.ReferrerChecker;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.Profile.YourProfileActivity;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.ConfigsFromServerUtil;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.contacts.FriendsAndContactsList;
import com.norvibex.lanvodex.contacts.InviteMembers;
import com.norvibex.lanvodex.contacts.MatchedContactsList;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.contacts.SyncController;
import com.norvibex.lanvodex.login.NewUserSignup;
import com.norvibex.lanvodex.login.WhatsNew;
import com.norvibex.lanvodex.mainshell.BannerState;
import com.norvibex.lanvodex.mainshell.MainShellViewModel;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LanvodexMainActivity extends LanvodexActivity {
    /**
     * Request code for a profile opened from a deep link; a result code of 1 saves the returned
     * thread ID for a later creation.
     */
    public static final int DEEP_LINK_PROFILE=2;
    public static final int SHOULD_FINISH = 0;

    /**
     * Bundle key that carries alreadyProcessedNotification across recreation.
     */
    private static final String ALREADY_PROCESSED_NOTIFICATION = "saved";
    public static final int CONTEXT_MENU_CHATS_GROUP_ID = 0;
    public static final int CONTEXT_MENU_INVITE_PLACE_HOLDER_GROUP_ID = -1;
    protected static final int ADD_MEMBER_REQUEST = 20;
    protected static final int INVITE_MEMBERS_ACTION = 60;
    public static final String SMS_SEND = "SMS_SEND";

	/**
	 * Connectivity banner container; both the direct path and the view-model path write to this
	 * view and connectivityText.
	 */
	protected View connectivityView;
	protected TextView connectivityText;

    /**
     * Set whenever the launch intent has any non-null action, whatever its value; it suppresses
     * the chat-list analytics in onResume and the first-view event.
     */
    private boolean isRedirected;
    static RVLog logger = new RVLog("LanvodexMainActivity");
    /**
     * Chosen once per creation; when true, every connectivity update goes to mainShellViewModel
     * and is drawn by applyBannerState.
     */
    protected boolean vmPathEnabled;
    protected MainShellViewModel mainShellViewModel;

    /**
     * Guards the Splash.HOTLINE branch so a recreated activity with the same intent does not open
     * the notification's conversation twice.
     */
    private boolean alreadyProcessedNotification = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The logout branch below finishes this activity and starts signup, but the rest of
        // onCreate still runs on this instance.
        LanvodexApplication.getInstance().handleOnCreate();

        Intent intent = getIntent();
        String action = intent.getAction();


        if ("Activity.LOGOUT".equals(action)) {
            finish();
            intent = new Intent(this, NewUserSignup.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("skipSplash", true);
            startActivity(intent);
        }

        // The layout must be set before the banner views are looked up; the banner starts hidden
        // until a connectivity status arrives.
        setContentView(getContentViewLayoutId());
        connectivityView = findViewById(R.id.cl_connectivity_ref);
        connectivityText = connectivityView.findViewById(R.id.connectivity_text);
        connectivityView.setVisibility(View.GONE);

        vmPathEnabled = FirebaseRemoteConfigManager.isConversationDetailViewModelEnabled();
        // The binder pushes each BannerState into applyBannerState, so updates passed to
        // showConnectivityView reach the view through the view model.
        if (vmPathEnabled) {
            mainShellViewModel = createMainShellViewModel();
            VmStateBinder.bind(this,
                    mainShellViewModel.getBannerState(),
                    this::applyBannerState
            );
        }

        // Restored before performIntentActions so the hotline check sees the value saved before
        // recreation.
        if (savedInstanceState != null) {
            alreadyProcessedNotification = savedInstanceState.getBoolean(ALREADY_PROCESSED_NOTIFICATION, false);
        }

        performIntentActions();
    }

    private MainShellViewModel createMainShellViewModel() {
        // The factory runs only when the provider has no instance for this activity, so a
        // configuration change reuses the same view model and its banner state.
        return new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new MainShellViewModel();
            }
        }).get(MainShellViewModel.class);
    }

    /**
     * Switches the shell to the screen for a menu id; this class calls it with the contacts or
     * profile ids, passing extras such as a search query.
     */
    public abstract void showOption(@IdRes int menuId, Bundle extras, boolean saveState);

    protected abstract int getContentViewLayoutId();

    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
        // Runs after onCreate and onStart but before onResume, so anything written here, such as
        // start_in_walkie_chat, is read by the same onResume.
        showWelcomeOrUpgradePageForUser();
	}

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ALREADY_PROCESSED_NOTIFICATION, this.alreadyProcessedNotification);
    }
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String searchText = intent.getStringExtra("search_query");
		// Only a non-empty search query reaches the contacts screen; other new intents are ignored
		// here.
		if (!TextUtils.isEmpty(searchText)) {
			startContactSearch(searchText);

		}

	}

	private void startContactSearch(String searchText) {
		Bundle bundle = new Bundle();
		bundle.putString("search_query", searchText);
		showOption(R.id.menu_contacts, bundle, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ADD_MEMBER_REQUEST) {
			// Only result code 678 carries a thread ID to open; the conversation is tagged as
			// invoked by the add-member flow.
			if (resultCode == 678) {
				Intent memberSelected = new Intent(this, ConversationDetail.class);
                memberSelected.putExtra("thread_id", data.getExtras().getString("thread_id"));
                memberSelected.putExtra("conv_invoked_by", "Add_Member_Request");
				memberSelected.putExtra("time_when_invoked", System.currentTimeMillis());
				this.startActivity(memberSelected);
			}
		} else if (requestCode == DEEP_LINK_PROFILE)
        {
            // The thread ID is stored in lanvodex_prefs and picked up by performIntentActions on the
            // next creation.
            if (resultCode == 1)
            {
                String threadId = data.getExtras().getString("thread_id");
                SharedPreferences prefs =
                		LanvodexApplication.getContext().getSharedPreferences("lanvodex_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("thread_id", threadId);
                editor.apply();
            }
        }
		else if (requestCode == INVITE_MEMBERS_ACTION)
		{
			// Any result other than 100 is treated as sent invitations and shown as an in-app
			// notification built from the returned data.
			if (resultCode != 100)
			{
				String toastMsg = InviteMembers.formatInvitationSentMessage(this,data);
				LocalNotificationManager.getInstance().sendAnInAppNotification(this, toastMsg,"", null);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unregisters the same eight message ids that onStart registers; when a new id is added,
		// both lists must change together.
		MessageBroker.registerObserverForNativeMessage(this, "upgrade_pro", false);
		MessageBroker.registerObserverForNativeMessage(this, "connectivity", false);
		MessageBroker.registerObserverForNativeMessage(this, "syncing status", false);
        MessageBroker.registerObserverForNativeMessage(this, "header objects percentage", false);
        MessageBroker.registerObserverForNativeMessage(this, "load libs failed", false);
        MessageBroker.registerObserverForNativeMessage(this, "forced_upgrade", false);
        MessageBroker.registerObserverForNativeMessage(this, "live_incoming_audio", false);
        MessageBroker.registerObserverForNativeMessage(this, "deep_link_hotline", false);
	}

	@Override
	protected void onStart() {
		super.onStart();

		MessageBroker.registerObserverForNativeMessage(this, "upgrade_pro", true);
		MessageBroker.registerObserverForNativeMessage(this, "connectivity", true);
		MessageBroker.registerObserverForNativeMessage(this, "syncing status", true);
		MessageBroker.registerObserverForNativeMessage(this, "header objects percentage", true);
		MessageBroker.registerObserverForNativeMessage(this, "load libs failed", true);
        MessageBroker.registerObserverForNativeMessage(this, "forced_upgrade", true);
        MessageBroker.registerObserverForNativeMessage(this, "live_incoming_audio", true);
        MessageBroker.registerObserverForNativeMessage(this, "deep_link_hotline", true);
        // When a conversation is still marked active on start, it is exited, so the shell does not
        // leave a chat open behind the list.
        String previousThreadId = ConversationController.getInstance().getActiveThreadId();
		if (!TextUtils.isEmpty(previousThreadId)) {
            Conversation prevConversation = ConversationController.getInstance().getActiveConversation();
            if (prevConversation != null) {
                prevConversation.exitConversation(null);
            }
        }
	}

	/**
	 * Pending deep links are read from lanvodex_prefs in a fixed order: username, then
	 * public_username, then thread_id. Each key is removed before it is acted on, so a link is
	 * handled once. The username branch returns early, but public_username falls through, so a
	 * stored thread_id is still handled in the same pass.
	 */
	private void performIntentActions() {
		Intent intent = getIntent();
		
		PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        String action = intent.getAction();

        // The username branch only removes username and suggested_user_id, so a thread_id stored
        // beside it waits for a later creation.
        SharedPreferences nativeDeepLinkPrefs = LanvodexApplication.getContext().getSharedPreferences("lanvodex_prefs", Context.MODE_PRIVATE);

        if (nativeDeepLinkPrefs.contains("username"))
        {
            String userName = nativeDeepLinkPrefs.getString("username",null);
            SharedPreferences.Editor editor = nativeDeepLinkPrefs.edit();
            editor.remove("username");
            editor.remove("suggested_user_id");
            editor.apply();

            // Opens the profile page for the linked username and logs the deep-link view, then
            // returns without running the first-view job.
            ReferrerChecker.enterProfilePage(userName,this);
            JSONObject payload = new JSONObject();
            try {
                payload.put("client","android");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LanvodexApplication.getInstance().trackMixPanelEvent("/view_deep_link_profile",payload);
            return;
        }

        else if (nativeDeepLinkPrefs.contains("public_username"))
        {
            String pUsername = nativeDeepLinkPrefs.getString("public_username",null);

            SharedPreferences.Editor editor = nativeDeepLinkPrefs.edit();
            editor.remove("public_username");
            editor.remove("suggested_user_id");
            editor.apply();

            // An absent welcome_page_shown counts as shown here, so the banner is only created
            // when the flag was stored as false; both flags are then set, so onboarding is
            // skipped.
            if (!prefs.readBoolean("welcome_page_shown", true))
            {
                BannerController.createTalk2FriendsBanner(this, true);
                prefs.writeInt("banner_content", 2);
            }
            prefs.writeBoolean("welcome_page_shown", true);
            prefs.writeBoolean("whats_new_upgrade_shown", true);
            ProfilesController profilesController = ProfilesController.getInstance();

            // The fetch result is not used here; the deep_link_hotline handler in handleMessage
            // opens a conversation for a Profile message.
            profilesController.fetchPublicProfileByUsername(pUsername);

        }

        if (nativeDeepLinkPrefs.contains("thread_id"))
        {
            String threadID = nativeDeepLinkPrefs.getString("thread_id",null);
            SharedPreferences.Editor editor = nativeDeepLinkPrefs.edit();
            editor.remove("thread_id");
            editor.remove("suggested_user_id");
            editor.apply();


            if (!prefs.readBoolean("welcome_page_shown", true))
            {
                BannerController.createTalk2FriendsBanner(this, true);
                prefs.writeInt("banner_content", 2);
            }
            prefs.writeBoolean("welcome_page_shown", true);
            prefs.writeBoolean("whats_new_upgrade_shown", true);
            ConversationController conversationController = ConversationController.getInstance();
            Conversation searchConversation = conversationController.getConversationWithThreadId(threadID);

            // Reset so that the hotline branch below always runs for a stored thread ID, even
            // after a restore.
            alreadyProcessedNotification = false;
            // For a thread that is not known locally, the current user is added as a member and
            // the method returns; the conversation is not opened in this pass.
            if (searchConversation == null)
            {
                ArrayList<NewGroupChatMember> members = new ArrayList<NewGroupChatMember>();
                SessionManager sessionManager = SessionManager.getInstance();
                String imAddress = sessionManager.getUserId();
                NewGroupChatMember member = new NewGroupChatMember(imAddress, false);
                members.add(member);
                conversationController.addMembersToChat(threadID, members, true, null);
                return;
            }


            // A known thread is fed through the normal notification path by putting its ID in the
            // intent and forcing the hotline action.
            intent.putExtra("thread_id",threadID);

            action = "Splash.HOTLINE";
        }


		// The intent's own action is used unless a stored thread_id replaced it with
		// Splash.HOTLINE above.
		if (action != null) {
            isRedirected = true;
			Bundle b = intent.getExtras();

			// The thread_id extra may be a real thread ID or one of two keywords, profile or
			// contacts, which switch the shell screen instead.
			if (!alreadyProcessedNotification && action.equals("Splash.HOTLINE")) {
                alreadyProcessedNotification = true;
                    if (b != null) {
                        String conversation = b.getString("thread_id");
                        String fromUser = b.getString("from");
                        if (!TextUtils.isEmpty(conversation)) {
                            // Removed before acting, so a later pass over the same intent finds no
                            // thread ID to open.
                            intent.removeExtra("thread_id");
                            if ("profile".equals(conversation)) {
                                showOption(R.id.menu_profile, null, true);
                            } else {
                                if ("contacts".equals(conversation))
                                {
                                    showOption(R.id.menu_contacts,null,true);
                                } else {
                                    ConversationController conversationController = ConversationController.getInstance();
                                    Conversation searchConversation = conversationController.getConversationWithThreadId(conversation);
                                    // A thread ID that has no local conversation is dropped
                                    // without opening anything.
                                    if (searchConversation != null) {
                                        Intent startConversation = new Intent(this, ConversationDetail.class);
                                        startConversation.putExtra("conv_invoked_by", "Notification_Action");
                                        startConversation.putExtra("time_when_invoked", System.currentTimeMillis());
                                        startConversation.putExtra("thread_id", conversation);
                                        if (!TextUtils.isEmpty(fromUser)){
                                            startConversation.putExtra("from", fromUser);
                                        }
                                        startActivity(startConversation);
                                        overridePendingTransition(android.R.anim.fade_in,
                                                android.R.anim.fade_out);
                                    }

                                }
                            }
                        }
                    }
			} else if (action.equals("SyncAdaptor.AUTHENTICATE")) {
                // Falls back to the stored user_id when the session has none; both can be empty,
                // and then the account name is empty.
                String imAddress = SessionManager.getInstance().getUserId();
                if (TextUtils.isEmpty(imAddress)) {
                    imAddress = LanvodexApplication.getInstance().getPreferences().read("user_id", "");
                }
				Account account = new Account(imAddress, "com.lanvodex.account");
				AccountManager am = AccountManager.get(LanvodexApplication.getContext());
				// addAccountExplicitly returns false when the account already exists or cannot be
				// added, and that case is only logged as a failure.
				boolean r = am.addAccountExplicitly(account, null, null);
				if (r) {
					ContentResolver.setSyncAutomatically(account, "com.android.contacts", true);
					LanvodexApplication.getInstance().trackMixPanelEvent("/acc/add/chat_list/auth_req/success", null);
					if (b != null) {
						AccountAuthenticatorResponse response = b.getParcelable("accountAuthenticatorResponse");
						Bundle result = new Bundle();
						result.putString(AccountManager.KEY_ACCOUNT_NAME, imAddress);
						result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.lanvodex.account");
						// Returns the new account name and type to the authenticator flow that
						// started this intent.
						response.onResult(result);
					}
				} else { 
					LanvodexApplication.getInstance().trackMixPanelEvent("/acc/add/chat_list/auth_req/failed", null);
				}
			}
		}
		LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
			@Override
			public void run() {
				// The default of Integer.MAX_VALUE has bit 4 set, so without a stored value the
				// event is skipped; with a stored 0, the result 0 & 4 = 0 logs the event and
				// stores 4, so it fires once.
				int nuxFlags = LanvodexApplication.getInstance().getPreferences().readInt("first_time_mixpanel_flags", Integer.MAX_VALUE);
				if ((nuxFlags & 4) == 0) {
					if (!isRedirected) {
						LanvodexApplication.getInstance().getPreferences().writeInt("first_time_mixpanel_flags", nuxFlags | 4);
						LanvodexApplication.getInstance().trackMixPanelEvent("/chat_list/view/first", null);
					}
				}		
			}
		});		
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Marks the app visible to the session layer on each resume.
        SessionManager.getInstance().applicationIsVisible();

		boolean syncing = SyncController.getInstance().isSyncing();
		// Matches the spinner to the current sync state; later changes arrive through the syncing
		// status message.
		setSupportProgressBarIndeterminateVisibility(syncing);

        if (!isRedirected) {
            LanvodexApplication.getInstance().trackMixPanelEvent("/chat_list", null);
        }

        // In-app notifications are off while this screen is in the foreground and back on in
        // onPause.
        ActivityUtils.toggleInAppNotifications(false);
		checkForConnectivity();
		final PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
		LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
			@Override
			public void run() {
				// Here an absent welcome_page_shown counts as false, whereas
				// showWelcomeOrUpgradePageForUser treats absence as true; a stored flow advances
				// one step on each resume until it is empty.
				if (prefs.contains("nux_activity_flow") && !prefs.readBoolean("welcome_page_shown", false)) {
					processFlowActivity();
				}
			}
		});
		
		LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
			@Override
			public void run() {
				if (prefs.readBoolean("start_in_walkie_chat", false)) {
					// The flag is cleared before the chat starts, so the walkie chat opens at most
					// once per setting of the flag.
					prefs.writeBoolean("start_in_walkie_chat", false);
					LanvodexApplication.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startWalkieChat();							
						}
					});
				}
			}
		});
	}

	private void startWalkieChat() {
		String buddy = "helper.bot@messenger.example";
        String userId = SessionManager.getInstance().getUserId();
        // The lower of the two IDs comes first in the thread ID.
        String conversationID;
        // The thread ID is built the same way whichever side starts it: the prefix, then the two
        // IDs in order with an underscore between.
        String threadPrefix = "HL_";

        // compareToIgnoreCase orders the IDs; for a user ID of zed, the buddy sorts lower, giving
        // HL_ followed by the buddy address, an underscore and zed.
        if (buddy.compareToIgnoreCase(userId) <0) {
            //Buddy name is lower.
            conversationID = String.format("%s%s_%s",threadPrefix, buddy,userId);
        } else {
            //User name is lower.
            conversationID = String.format("%s%s_%s",threadPrefix, userId,buddy);
        }
		
		Intent i = new Intent(this, ConversationDetail.class);
		i.putExtra("thread_id", conversationID);
        i.putExtra("conv_invoked_by", "nux_start_in_walkie");
        i.putExtra("time_when_invoked", System.currentTimeMillis());
        startActivity(i);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityUtils.toggleInAppNotifications(true);
	}

	@Override
	public void handleMessage(final String id, Object msg) {
		super.handleMessage(id, msg);
		if (id.equals("connectivity")) {
			// The message is expected to be a String; the view update must happen on the UI thread
			// because broker messages can arrive on other threads.
			final String state = "" + (String) msg;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showConnectivityView(state, true);
				}
			});
		} else if (id.equals("upgrade_pro")) {
			// nothing to do
		} else if (id.equals("syncing status")) {
			final Boolean sync;
			// Only a started timeline sync and a completed sync change the spinner; every other
			// flag leaves it as it is.
			SyncController.SyncFlags flag = (SyncController.SyncFlags)msg;
			switch(flag)
			{
			case SYNC_TIMELINE_STARTED:
				sync = true;
				break;
			case SYNC_COMPLETE:
				sync = false;
				break;
			default:
				sync = null;
				break;
			}
			if (sync != null) 
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setSupportProgressBarIndeterminateVisibility(sync);
					}
				});
			}
		} else if (id.equals("load libs failed")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Skips the dialog when the activity is already finishing, since showing a
					// dialog then would fail.
					if (isFinishing()) 
					{
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(LanvodexMainActivity.this);
					builder.setMessage(getString(R.string.corrupted_installation));
					// OK cancels the dialog, so both OK and Back reach the cancel listener.
					builder.setNegativeButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling finishes this screen and sends Splash an exit action with
							// CLEAR_TOP, ending the app's task from the top.
							Intent intent = new Intent(LanvodexMainActivity.this, Splash.class);
							intent.setAction("Activity.EXIT");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							LanvodexMainActivity.this.finish();
							LanvodexMainActivity.this.startActivity(intent);
						}
					});
					builder.show();
				}
			});
		}
		else if (id.equals("forced_upgrade"))
        {
            // The cast happens on the broker's thread; the dialog is built on the UI thread and
            // only while the activity is live.
            final SessionManager.ForceUpgradeData data = (SessionManager.ForceUpgradeData) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing())
                    {
                        return;
                    }
                    ActivityUtils.showForcedUpgradeDialog(LanvodexMainActivity.this, data);
                }
            });
        }
        else if (id.equals("live_incoming_audio"))
        {
            try {
                ((JSONObject)msg).getBoolean("isLive");
                ((JSONObject)msg).getString("messageId");
            } catch (JSONException e) {
            }
        } else if (id.equals("deep_link_hotline"))
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The cast, the conversation creation and the launch all sit inside the
                        // try, so a message that is not a Profile is reported instead of crashing
                        // the UI thread.
                        Profile buddy = (Profile) msg;

                        ConversationController conversationController = ConversationController.getInstance();
                        // The conversation is created from the profile's display name and user ID
                        // and then opened by its new thread ID.
                        Conversation conversation = conversationController.createConversation(buddy.getDisplayName(), buddy.getUserId());
                        Intent openConvIntent = new Intent(LanvodexMainActivity.this, ConversationDetail.class);
                        openConvIntent.putExtra("conv_invoked_by", "DeepLink");
                        openConvIntent.putExtra("time_when_invoked", System.currentTimeMillis());
                        openConvIntent.putExtra("thread_id", conversation.getThreadId());

                        startActivity(openConvIntent);
                    } catch (Exception ex){
                        ex.printStackTrace();
                        ErrorReporter.report(ex);
                    }
                }
            });

        }
	}

	private void doAudioRefresh()
	{
		final AlarmManager mgr = (AlarmManager)LanvodexApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		// Schedules a relaunch of this activity with a copy of the current intent one second from
		// now, then ends the process with exit code 2, so the app restarts fresh.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() +1000 , PendingIntent.getActivity(LanvodexApplication.getInstance().getBaseContext(), 0, new Intent(getIntent()), getIntent().getFlags()));
		System.exit(2);	
	}

	private void checkForConnectivity() {
		String connectivityStatus = SessionManager.getInstance().getConnectivityText();
		showConnectivityView(connectivityStatus, true);
	}

	private void showConnectivityView(final String connectivityStatus, final boolean show) {
		// On the view-model path the status goes to mainShellViewModel, and applyBannerState draws
		// it.
		if (vmPathEnabled) {
			mainShellViewModel.onConnectivity(connectivityStatus, show);
			return;
		}

		// An empty or null status hides the banner at once, with no background work.
		if (connectivityStatus == null || connectivityStatus.length() <= 0) {
			connectivityView.setVisibility(View.GONE);
			return;
		}

		// A one-element array, because the inner Runnable can only capture effectively final
		// locals but must still change the suffix.
		final String[] unsentSuffix = new String[1];
		unsentSuffix[0] = "";
		LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
			@Override
			public void run() {
				try {
					// The unsent count is read off the main thread, and the views are then updated
					// on the UI thread; failures on either side are reported and leave the banner
					// unchanged.
					final int sz = BasicMessagingDefaultImpl.getInstance().getTotalUnSentMessages();
					LanvodexApplication.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// With 3 unsent messages the text becomes the status, a comma, and
								// the plural string for 3; with 0 the status is shown alone.
								if (sz > 0) {
									unsentSuffix[0] = ", " +
											getResources().getQuantityString(R.plurals.messages_unsent, sz, sz);
								}
								connectivityText.setText(connectivityStatus + unsentSuffix[0]);
								connectivityView.setVisibility(show ? View.VISIBLE : View.GONE);
							} catch (Exception e) {
								ErrorReporter.report(e);
							}
						}
					});
				} catch (Exception e) {
					ErrorReporter.report(e);
				}
			}
		});
	}

	/**
	 * Mirrors the direct path: a hidden state hides the banner, otherwise the message and any
	 * unsent count are shown.
	 */
	private void applyBannerState(@NonNull BannerState state) {
		if (!state.getVisible()) {
			connectivityView.setVisibility(View.GONE);
			return;
		}

		String text = state.getMessage();
		if (state.getUnsentCount() > 0) {
			text = text + ", " + getResources().getQuantityString(
					R.plurals.messages_unsent, state.getUnsentCount(), state.getUnsentCount());
		}
		connectivityText.setText(text);
		connectivityView.setVisibility(View.VISIBLE);
	}

	private void startActivityFlowNux(String activity) {
		Intent startActivityPage = null;
		// Unknown step names open nothing; walkie starts the chat itself and then falls through to
		// the default, so no extra page is started.
		switch (activity) {
		case "t2f":
			startActivityPage = new Intent(this, FriendsAndContactsList.class);
			break;
		case "profile_username":
			startActivityPage = new Intent(this, YourProfileActivity.class);
			break;
		case "matched_contacts":
			startActivityPage = new Intent(this, MatchedContactsList.class);
			break;
		case "walkie":
			startWalkieChat();
			// falls through
		default:
			// intent will be null, do nothing!
			break;
		}
		// Each page opened from a flow step is tagged as coming from onboarding.
		if (startActivityPage != null) {
			startActivityPage.putExtra("from", "nux");
			startActivity(startActivityPage);
		}
	}

    private boolean processFlowActivity()
    {
        final PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        String[] flow = null;
        if (prefs.contains("nux_activity_flow")) {
            // Stored flows are comma-separated names, with quotes removed; for example the stored
            // value "t2f","walkie" becomes t2f and walkie.
            String flowString = prefs.read("nux_activity_flow", "");
            flowString = flowString.replace("\"", "");
            flow = flowString.split(",");
        } else {
            // With no stored flow, the server's activity_flow array is used, and its remainder is
            // saved below, so later steps come from preferences.
            JSONArray flowArray = ConfigsFromServerUtil.getConfigOptionFromServerJSONArray(ConfigsFromServerUtil.NUX_CONFIG, "activity_flow");
            if (flowArray != null) {
                try {
                    String flowString = flowArray.join(",").replace("\"","");
                    flow = flowString.split(",");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        if (flow != null) {
            if (flow.length >0) {
                // Takes the first step and keeps the rest; t2f,walkie runs t2f now and saves
                // walkie, then the next call runs walkie, finds nothing left and marks onboarding
                // done.
                final String activity = flow[0];
                flow = ArrayUtils.remove(flow, 0);
                if (flow.length == 0) {
                    // When the last step is taken, both onboarding flags are set and the key is
                    // removed, so the onResume check no longer finds a flow.
                    prefs.writeBoolean("welcome_page_shown", true);
                    prefs.writeBoolean("whats_new_upgrade_shown", true);
                    prefs.remove("nux_activity_flow");
                } else {
                    prefs.write("nux_activity_flow", StringUtils.join(Arrays.asList(flow).iterator(), ","));
                }
                // This can run on a background job from onResume, so the page is started on the UI
                // thread.
                LanvodexApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivityFlowNux(activity);
                    }
                });
            }
            // Returns true whenever a flow array was found, even if no step was taken, which tells
            // the caller to skip the default onboarding pages.
            return true;
        }
        return false;
    }

    public void showWelcomeOrUpgradePageForUser() {
        final PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        // An absent flag counts as shown, so onboarding runs only when welcome_page_shown was
        // stored as false.
        if (!prefs.readBoolean("welcome_page_shown", true)) {
            if (processFlowActivity()) {
                return;
            }
            final boolean bypassT2FPage = ConfigsFromServerUtil.getConfigOptionFromServerBoolean(ConfigsFromServerUtil.NUX_CONFIG, "bypass_t2f", false);
            final boolean showMatchedContactsPage = ConfigsFromServerUtil.getConfigOptionFromServerBoolean(ConfigsFromServerUtil.NUX_CONFIG, "show_matched_contacts_page", false);
            // Bypassing without the matched-contacts page shows no page; it marks welcome as shown
            // and lets onResume open the walkie chat if the server asks for it.
            if (bypassT2FPage && !showMatchedContactsPage) {
                prefs.writeBoolean("welcome_page_shown", true);
                // whats_new_upgrade_shown is left unset on this path, so a later creation can
                // reach the WhatsNew branch.
                boolean startInWalkierChat = ConfigsFromServerUtil.getConfigOptionFromServerBoolean(ConfigsFromServerUtil.NUX_CONFIG, "start_walkie_chat", false);
                prefs.writeBoolean("start_in_walkie_chat", startInWalkierChat);
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        Intent intent;
                        // The matched-contacts page is used only when both server options are
                        // true; in every other case the friends list opens.
                        if (bypassT2FPage && showMatchedContactsPage) {
                            intent = new Intent(LanvodexMainActivity.this, MatchedContactsList.class);
                        } else {
                            intent = new Intent(LanvodexMainActivity.this, FriendsAndContactsList.class);
                        }
                        intent.putExtra("from", "nux");
                        LanvodexMainActivity.this.startActivity(intent);
                        // Flags are written only after the page starts, so a finishing activity
                        // leaves onboarding pending for the next creation.
                        prefs.writeBoolean("welcome_page_shown", true);
                        prefs.writeBoolean("whats_new_upgrade_shown", true);
                    }
                }
            });
        } else {
            // Returning users see WhatsNew once; the flag is set after the page starts.
            if (!prefs.readBoolean("whats_new_upgrade_shown", false)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            Intent intent = new Intent(LanvodexMainActivity.this, WhatsNew.class);
                            LanvodexMainActivity.this.startActivity(intent);
                            prefs.writeBoolean("whats_new_upgrade_shown", true);
                        }
                    }
                });
            }
        }
    }
}
