/*
 * Shows the user's conversations in a list with a removable banner row at the top, and routes
 * taps, menus and incoming intents to the chat, friends, settings and profile screens. The
 * conversation list is loaded on a single background thread each time the activity starts. In
 * onStart the activity registers content observers for chats, messages and contacts and subscribes
 * to six named events; onStop undoes both. The application-level listener is registered in
 * onCreate and removed in onDestroy. Incoming events reach onEvent, and most of them post a small
 * runnable to the UI thread.
 */
package com.norvibex.lanvodex.ConversationList;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvibex.lanvodex.contacts.AddMemberList;
import com.norvibex.lanvodex.Contacts.FriendList;
import com.norvibex.lanvodex.Contacts.InviteList;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.Network.NetworkManager;
import com.norvibex.lanvodex.Profile.EditProfile;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.SettingController;
import com.norvibex.lanvodex.System.EventListener;
import com.norvibex.lanvodex.System.EventRegistry;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.LanvodexListActivity;
import com.norvibex.lanvodex.util.DeviceInfo;
import com.norvibex.lanvodex.util.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

/**
 * Implements EventListener so the application and EventRegistry can deliver named events to
 * onEvent, as well as the background and connectivity callbacks.
 */
public class ConversationList extends LanvodexListActivity implements EventListener {


	   static Logger log = new Logger("ConversationList");
	   /**
	    * Runs one LoadConversationsTask per onStart off the main thread, and is shut down in
	    * onDestroy.
	    */
	   private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	   private ContentObserver chatObserver;
	   private ContentObserver messageObserver;
	   private ContentObserver contactObserver;
	   ConversationAdapter adapter;
	   TextView connectivityText = null;
	   ProgressBar  connectivityProgress = null;
	   ProgressBar  syncProgress = null;
	   ProgressDialog progressDialog = null;
	   /**
	    * Static and reassigned in each onCreate, using the application context rather than this
	    * activity.
	    */
	   private static LayoutInflater inflater;
	   View placeholderView = null;
	   View bannerView = null;
	   ListView listView = null;
	   /**
	    * Created while the activity is being constructed on the main thread, so the observers
	    * built with it get their change callbacks on that thread.
	    */
	   private Handler handler = new Handler();
	   private NetworkManager networkManager = NetworkManager.getInstance();
	   /**
	    * A value of -1 means no position has been recorded yet; onPause sets it and onResume
	    * restores it.
	    */
	   private  int savedPosition = -1;
	   

	   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    log.info("SA CL> ChatList onCreate() " + this.getIntent());
	   

	    
	    // Calling finish() from onCreate makes the framework go straight to onDestroy, so onStart
	    // and onResume, which use the views set up below, never run for a recreated instance.
	    if(savedInstanceState !=  null) {
	    	log.info("SA SPLASH CL> " + this.getTaskId() + "  onCreate() starting from saved instance BAILING CL.");
	    	finish();
	    } else {
	    
	    	setContentView(R.layout.conversation_list);
	    	listView = getListView();
	    	listView.setBackgroundColor(Color.BLACK);
	    	listView.setCacheColorHint(Color.BLACK);

	    	listView.setTextFilterEnabled(true);
	    	
	    	inflater =  LayoutInflater.from(LanvodexApplication.getContext());
	    	if(true) {
	    		// The banner is inflated against listView for its layout params but not attached,
	    		// then added as a header. The header takes list position 0, so conversation rows
	    		// start at 1.
	    		bannerView = inflater.inflate(R.layout.ff_get_banner,  listView, false);
	    		// The banner carries no ConversationViewHolder tag; the context menu code tells it
	    		// apart by its af_icon child instead.
	    		bannerView.setTag(null);
	    		bannerView.setVisibility(View.VISIBLE);
	    		listView.addHeaderView(bannerView);
	    	}
	    	
	    	adapter = new ConversationAdapter(this);
	    	
	    	setListAdapter(adapter);
	    	
	    	ImageButton faveLauncher = (ImageButton) findViewById(R.id.cl_friendsListButton);
	    	faveLauncher.setOnClickListener(new FriendsButtonListener(this));
	    	
	    	connectivityText = (TextView ) findViewById(R.id.cl_connectivity);
	    	connectivityText.setText(networkManager.getConnectivityText());

	    	connectivityProgress = (ProgressBar) findViewById(R.id.cl_connectivityProgressBar);
	    	syncProgress = (ProgressBar) findViewById(R.id.cl_syncSpinner);
	    	
	    	// Registered under the key "ChatList", the same key onDestroy uses to unregister it.
	    	LanvodexApplication.getInstance().registerListener("ChatList", this);
	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes match the starters in this class: 0 is Settings, 20 is AddMemberList and
		// 23 is EditProfile from the options menu. The result extras must carry thread_id for 20
		// and 23, because data.getExtras() is used without a null check.
		if(requestCode  == 0)
		{
			// Result 1 from Settings tears the list down and closes this screen.
			if(resultCode == 1)
			{
				adapter.notifyDataSetInvalidated();
				getContentResolver().unregisterContentObserver(chatObserver);
				getContentResolver().unregisterContentObserver(messageObserver);
				finish();
			}
		} else if(requestCode == 20) {
			// if we successfully added the friends, go to the conversation...
			if(resultCode == 678) {
				Intent nextActivity = new Intent(this, ConversationDetail.class);
				Bundle appData = data.getExtras();
				nextActivity.putExtra("thread_id", appData.getString("thread_id"));
				this.startActivity(nextActivity);
			}
		} else if(requestCode == 23){
			if(resultCode == FriendList.REQUEST_OPEN_CHAT) {
				Intent nextActivity = new Intent(this, ConversationDetail.class);
				Bundle appData = data.getExtras();
				nextActivity.putExtra("thread_id", appData.getString("thread_id"));
				this.startActivity(nextActivity);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		

	    try {
	    	// The load and the listener setup share one try block, so a failure in either is only
	    	// logged with its stack trace, and the observer and event registration below still
	    	// run.
	    	executor.execute(new LoadConversationsTask(this));
	    	
	    	listView.setOnItemClickListener(new ConversationItemClickListener(this));
	    	registerForContextMenu(listView);

	    } catch(Exception e) {
	      log.error("WTf? :" + DeviceInfo.getStackTrace(e));
	  }
		
	
	    chatObserver = new ChatObserver(this, handler);
	    // The false argument means only changes to exactly this URI, not its descendants, trigger
	    // the observer.
	    this.getContentResolver().registerContentObserver(MessageContentProvider.CHAT_URI, false, chatObserver);
	    
	    messageObserver = new MessageObserver(this, handler);
	    this.getContentResolver().registerContentObserver(MessageContentProvider.MESSAGE_URI, false, messageObserver);
	    
	    contactObserver = new ContactObserver(this, handler);
	    this.getContentResolver().registerContentObserver(MessageContentProvider.CONTACT_URI, false, contactObserver);

	    
	    // These six names are the ones onEvent handles, and onStop unsubscribes the same list.
	    EventRegistry.setSubscribed(this, "connectivity", true);
	    EventRegistry.setSubscribed(this, "sync contacts", true);
	    EventRegistry.setSubscribed(this, "delete_complete", true);
	    EventRegistry.setSubscribed(this, "header objects percentage", true);
	    EventRegistry.setSubscribed(this, "refresh audio system", true);
	    EventRegistry.setSubscribed(this, "load libs failed", true);
    

	    String action = this.getIntent().getAction();
	    if(action == null) return;
	    
	    
	    // The action is reset before it is handled. On a later onStart of this same activity, such
	    // as returning from a chat, the action is then ACTION_MAIN, which matches none of the
	    // branches below, so routing and account creation are not repeated.
	    this.getIntent().setAction(Intent.ACTION_MAIN);
	    
	    Bundle extras = getIntent().getExtras();
	    // A notification or hotline launch opens the thread straight away. The thread extra is
	    // removed first so the same thread is not opened again, and nothing opens if the store has
	    // no conversation with that id.
	    if(action.equals("C2DMReceiver.MESSAGE") || action.equals("Splash.HOTLINE")) {
	    	if(extras != null) {
	    		String routedThreadId = extras.getString("thread");
	    		if(routedThreadId != null && routedThreadId.length() != 0) {
	    			this.getIntent().removeExtra("thread");
	    			ConversationStore store = ConversationStore.getInstance();
	    			Conversation conv = store.findConversation(routedThreadId);
	    			if(conv != null)  {
	    				Intent nextActivity = new Intent(this, ConversationDetail.class);
	    				nextActivity.putExtra("thread_id", routedThreadId);
	    				this.startActivity(nextActivity);
	    		        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	    			}
	    		}
	    	}
	    } else if(action.equals("SyncAdaptor.AUTHENTICATE")) {
	    	// The account name comes from the network manager, falls back to the saved preference,
	    	// and the method stops if both are empty.
	    	String userId = NetworkManager.getInstance().getUserId();
	    	// The stored preference is read when the id is null or an empty string.
	    	if(userId == null ||  userId.length() == 0) {
	    		SharedPreferences prefs = LanvodexApplication.getInstance().getPreferences();
	    		userId = prefs.getString("norvibex_user_id", "");
	    	}
	    	if(userId == null || userId.length() == 0) {
	    		log.error("SA CL> no user id available, account not added");
	    		return;
	    	}
	    	
	    	Account account = new Account(userId, "com.lanvodex.account");
	    	AccountManager accountManager = AccountManager.get(LanvodexApplication.getContext());
	    	// addAccountExplicitly returns false when the account already exists or cannot be
	    	// added, which is logged as a failed request.
	    	if(accountManager.addAccountExplicitly(account, null, null)) {
	    		// enable the android account to sync contacts
	    		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
	    		LanvodexApplication.getInstance().logEvent("/acc/add/chat_list/auth_req/success", (JSONObject) null);
	    		if(extras != null) {
	    			// The authenticator response is taken from the launch extras and receives the
	    			// new account's name and type, which completes the add-account request that
	    			// started this activity.
	    			AccountAuthenticatorResponse res = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
	    			Bundle intentBundle = new Bundle();
	    			intentBundle.putString(AccountManager.KEY_ACCOUNT_NAME, userId);
	    			intentBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.lanvodex.account");
	    			res.onResult(intentBundle);
	    		}
	    	}else {
	    		LanvodexApplication.getInstance().logEvent("/acc/add/chat_list/auth_req/failed", (JSONObject) null);
	    	}
	    }  else if(action.equals("LoginLandingController.LOGIN") || action.equals("FacebookLogin.LOGIN")) {
	    	// nothing to do
	    } else if(action.equals("LanvodexSignup.SIGNUP")) {
	    	
	    }
	    
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Stores the first visible list position, counted with the banner header as row 0.
		outState.putInt("cdl_list_view_selected", listView.getFirstVisiblePosition());
		super.onSaveInstanceState(outState);

	}
	
	 @Override
	 protected void onResume() {
	   super.onResume();

	   connectivityText.setText(NetworkManager.getInstance().getConnectivityText());
	   
	   // Catches an audio refresh that was requested while this screen was not subscribed to the
	   // "refresh audio system" event, and uses the same runnable as that event.
	   if(ConversationStore.getInstance().needsAudioRefresh) {
		   log.error("Asked (on entry) to refresh audio..");
		   runOnUiThread(new RefreshAudioRunnable(this));
	   }
	   // Redraws the rows so that changes made while another screen was in front are shown.
	   adapter.notifyDataSetChanged();
	   
		if(savedPosition !=  -1) {
			// Uses the same header-inclusive numbering as getFirstVisiblePosition in onPause. For
			// example, position 3 restores with the banner still at row 0.
			listView.setSelection(savedPosition);
		}
	   
		
	 }
	
	 @Override
	 protected void onPause() {
	        super.onPause();

			savedPosition = listView.getFirstVisiblePosition();
	    }
	 
	 @Override
	 protected void onStop() {

	   super.onStop();
	   
	   // Each observer is unregistered so no change callbacks arrive while stopped; onStart
	   // creates fresh ones on the next start.
	   if(chatObserver != null) {
		   ContentResolver resolver = this.getContentResolver();
		   resolver.unregisterContentObserver(chatObserver);
	   }
	   
	   if(messageObserver != null) {
		   ContentResolver resolver = this.getContentResolver();
		   resolver.unregisterContentObserver(messageObserver);
	   }
	   
	   if(contactObserver != null) {
		   ContentResolver resolver = this.getContentResolver();
		   resolver.unregisterContentObserver(contactObserver);
	   }


	   EventRegistry.setSubscribed(this, "connectivity", false);
	   EventRegistry.setSubscribed(this, "sync contacts", false);
	   EventRegistry.setSubscribed(this, "delete_complete", false);
	   EventRegistry.setSubscribed(this, "header objects percentage", false);
	   EventRegistry.setSubscribed(this, "refresh audio system", false);
	   EventRegistry.setSubscribed(this, "load libs failed", false);
	   
	   
	 }
	 
	 @Override
	 public boolean onSearchRequested() {
		 // Search opens the friend list with its search shown, then still returns the default
		 // search result from the superclass.
		 Intent nextActivity = new Intent(this, FriendList.class);
		 nextActivity.putExtra("show_search", true);
		 this.startActivity(nextActivity);
	  return super.onSearchRequested();

	 }

	
	@Override
	public final void onEnterBackground() {
		log.debug("=> CL going to BG");
		NetworkManager.getInstance().enterBackground();
	}

	@Override
	public final void refreshConnectivity() {

		
		   log.debug("=> CL setting text to " + NetworkManager.getInstance().getConnectivityText());
		   connectivityText.setText(NetworkManager.getInstance().getConnectivityText());
		   // When no Android account exists but stored credentials do, this mismatch is logged as
		   // an analytics event.
		   if(!DeviceInfo.isAccountAdded()) {
			   NetworkManager.getInstance();
			   if(NetworkManager.hasCredentials()) {
				   LanvodexApplication.getInstance().logEvent("/acc/creds_no_acc_err/chat_list", (JSONObject) null);
			   }
		   }

	}
	
	@Override
	public void onBackPressed() {
		
		// Back does not just close the list. It puts the network into background mode, finishes,
		// and restarts Splash with action "Activity.BACK". CLEAR_TOP removes any activities above
		// an existing Splash instance in the task.
		NetworkManager.getInstance().enterBackground();
		Intent nextActivity = new Intent(this, Splash.class);
		nextActivity.setAction("Activity.BACK");
		nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();
		this.startActivity(nextActivity);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    LanvodexApplication.getInstance().unregisterListener("ChatList");
	    // shutdown() lets an already queued load finish but accepts no new tasks.
	    executor.shutdown();


	    
	}
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.cl_menu, menu);
	    return true;
	}

	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	 	boolean result = true;
	 	
	        switch (item.getItemId()) {

	            case R.id.Settings:
					// Request code 0 lets onActivityResult close this list when Settings returns
					// result 1.
					this.startActivityForResult(new Intent(this, SettingController.class), 0);
					break;
	            case R.id.EditProfile:
	            	Intent intent = new Intent(this, EditProfile.class);
	    			
	    			startActivityForResult(intent, 23);
	    			this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					break;
	            case R.id.InviteFriends:
	            	intent = new Intent(this, InviteList.class);
	            	this.startActivity(intent);
	            	break;
	            case R.id.FriendsList:
	            	intent = new Intent(this, FriendList.class);
	            	this.startActivity(intent);
	            	break;
	            case R.id.Search:
	            	this.onSearchRequested();
	            	break;
	            default:
	            	result = super.onOptionsItemSelected(item);
	            	
	        }
	        return result;
	    }

	    @Override
	    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	      super.onCreateContextMenu(menu, v, menuInfo);
	      AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
	      
	      
	      // Only the banner layout has an af_icon view, so finding it selects the banner's single
	      // menu in group 1.
	      View tempView = cmi.targetView.findViewById(R.id.af_icon);
	      
	      // the add-friends banner row has its own menu
	      
	      if(tempView != null) {
	    	  menu.setHeaderTitle(R.string.add_friends);
	    	  menu.add(1, 0, 0, R.string.remove_option);
	      } else {
	    	  // A conversation row's holder keeps the thread id as the text of threadIdView, which
	    	  // serves as the key into ConversationStore.
	    	  ConversationViewHolder holder = (ConversationViewHolder) cmi.targetView.getTag();
		      String threadId = holder.threadIdView.getText().toString();
		      ConversationStore store = ConversationStore.getInstance();
		      Conversation conv = store.findConversation(threadId);
		      // If the store no longer has the thread, the method returns without adding any
		      // items.
		      if(conv == null) {
					log.error("RS >> cannot find conversation for thread_id " + threadId   + " not showing context menu");
					return;
				}
		      
		      boolean leaveDisabled = DeviceInfo.isLeaveDisabled(threadId);
		      boolean inviteDisabled = DeviceInfo.isInviteDisabled(threadId);
		      boolean addDisabled = DeviceInfo.isAddDisabled(threadId);
		      menu.setHeaderTitle(conv.getTitle());
			// Order numbers are handed out only to the items that appear, so there are no gaps.
			// With everything enabled the order is add member 1, mark read 2, leave 3, delete 4.
			// With adding and leaving both disabled it is mark read 1, delete 2. Item ids 3, 1, 2
			// and 0 are what onContextItemSelected switches on.
			int nOrder = 1;
						if(!inviteDisabled && !addDisabled) {
		menu.add(0, 3, 1, R.string.add_member_to_chat);
		nOrder++;
						}
		
		menu.add(0, 1, nOrder++, R.string.mark_all_heard_read);
		
		if(!leaveDisabled)
			menu.add(0, 2, nOrder++, R.string.leave_chat);
		menu.add(0, 0, nOrder++, R.string.delete_chat);
	      }
		}

	    @Override
	    public boolean onContextItemSelected(MenuItem item) {
	    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    	
	    	// Group 1 holds only the banner's remove option. Removing the header shifts every row
	    	// up by one position.
	    	if(item.getGroupId() == 1) {
	    		this.listView.removeHeaderView(this.bannerView);
	    		this.adapter.notifyDataSetChanged();
	    	} else {
	    	// The thread id is read from the row's holder again, as in onCreateContextMenu,
	    	// because the menu item carries only its id.
	    	ConversationViewHolder holder = (ConversationViewHolder) info.targetView.getTag();
		      String threadId = holder.threadIdView.getText().toString();
	    	if(item.getItemId() == 0) {
	    		if(!isFinishing()) {
	    			// Delete and leave both ask for confirmation first. No dialog is shown while
	    			// the activity is finishing, since a window cannot be attached then.
	    			new AlertDialog.Builder(ConversationList.this)
	    			.setIcon(android.R.drawable.ic_dialog_alert)
	    			.setTitle(R.string.delete_chat)
	    			.setMessage(R.string.delete_chat_desc)
	    			.setPositiveButton(R.string.yes, new DeleteConfirmListener(this, threadId))
	    			.setNegativeButton(R.string.no, null)
	    			.show();
	    		}
	    		
	    	} else if(item.getItemId() == 1) {
	    		ConversationStore.getInstance().markMessages(threadId, new int[] {1, 2, 0}, null);
	    	}	else if(item.getItemId() == 2) {
	    		if(!isFinishing()) {
	    			new AlertDialog.Builder(ConversationList.this)
	    			.setIcon(android.R.drawable.ic_dialog_alert)
	    			.setTitle(R.string.leave_chat)
	    			.setMessage(R.string.leave_chat_desc)
	    			.setPositiveButton(R.string.yes, new LeaveConfirmListener(this, threadId))
	    			.setNegativeButton(R.string.no, null)
	    			.show();
	    		}
	    	} else if(item.getItemId() == 3) {
	    		ConversationStore store = ConversationStore.getInstance();
				Conversation conv = store.findConversation(threadId);
				
				// A missing conversation, or one with 100 or more participants, shows the limit
				// toast instead of opening the picker. Returning true still marks the item as
				// handled.
				if((conv  == null) || (conv.getParticipantCount()  >= 100)) {
					Toast.makeText(this, getString(R.string.participants_exceeded), Toast.LENGTH_LONG).show();
					return true;
				}
				
	    		Intent nextActivity = new Intent(this, AddMemberList.class);
				nextActivity.putExtra("thread_id", threadId);
				// Request code 20 sends the picker's result to onActivityResult, which opens the
				// chat on result 678.
				this.startActivityForResult(nextActivity, 20);
	    	}
	    	}
	        return true;
	    }
	    
		@Override
		public final void onEvent(String theEvent, Object message) {
			// Calls the superclass handler first, then handles the event names this activity
			// subscribes to.
			super.onEvent(theEvent, message);

			if(theEvent.equals("connectivity")) {
				// The connectivity message must be a String, and the header and sync percentages
				// must be non-null Integers, or these casts and unboxings throw. runOnUiThread
				// runs the updater at once when already on the main thread and otherwise posts it
				// there.
				String theState = (String) message;
				log.debug("Setting state to " + theState + " message : " + message.hashCode() + " on this: " + this.hashCode());
				runOnUiThread(new ConnectivityUpdater(this));
			} else if(theEvent.equals("header objects percentage")) {
				int percentComplete = (Integer) message;
				runOnUiThread(new HeaderProgressUpdater(this, percentComplete));
			} else if(theEvent.equals("refresh audio system")) {
				log.error("Asked to refresh audio hw");
				runOnUiThread(new RefreshAudioRunnable(this));
			} else if(theEvent.equals("sync contacts")){
				int percentComplete = (Integer) message;
				runOnUiThread(new SyncProgressUpdater(this, percentComplete));
			} else if(theEvent.equals("delete_complete"))  {
				// Unlike the other events, this one touches progressDialog directly without
				// posting to the UI thread. The null check covers the case where no dialog is
				// showing.
				if(progressDialog != null)
					progressDialog.dismiss();
			}  else if(theEvent.equals("load libs failed")) {
				log.error("SA LIBS> got failed to load libs error!!!");
				runOnUiThread(new LoadFailedRunnable(this));
			}

			

			
		}
		
}
