/*
 * Shows the contacts that matched app users, lets the user pick some, opens conversations with the
 * picked ones and reports accepted and rejected user ids to the server. A remote flag read in
 * onCreate picks one of two paths for the whole activity. On the ViewModel path,
 * MatchedContactsViewModel owns rows and selection and pushes state through VmStateBinder into
 * MatchedContactRowAdapter. On the legacy path, a loader feeds MatchedContactAdapter, and
 * selection lives in selectedSet plus each PhoneContact's isSelected flag. Server config under one
 * key chooses the menu items, button texts and initial selection. The bottom button swaps between
 * finishing with nothing accepted and creating conversations, whose result comes back through
 * ConversationControllerCallbackImpl.
 */
package com.norvibex.lanvodex.contacts;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.ConfigsFromServerUtil;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchedContactsList extends LanvodexActivity {

	private static final RVLog logger = new RVLog("MatchedContactsList");

	/**
	 * Every server-config lookup in this activity reads its options under this one key.
	 */
	private static final String DEFAULT_SERVER_CONFIG_KEY = ConfigsFromServerUtil.NUX_CONFIG;

	/**
	 * Loader id for the legacy path; it is only passed to initLoader.
	 */
	private static final int MATCHED_CONTACTS_LOADER = 497;
	/**
	 * When non-null, createMatchedContactsViewModel builds the ViewModel around this repository
	 * through a custom factory. It is read during onCreate, so it has to be set before the
	 * activity is created.
	 */
	@VisibleForTesting
	static MatchedContactsRepository matchedContactsRepositoryForTest;

	private BasicMessagingDefaultImpl messageHelper;
	/**
	 * Stays empty when the intent has no extras; otherwise trackEntryMixpanelEvent sets it from
	 * the "from" extra, or to "matched_contacts_page" when that extra is empty or missing.
	 */
	private String invokedFrom = "";
	/**
	 * if the select all button is provided on ui
	 */
	private boolean showSelectAllOption;
	/**
	 * if the done text option is shown in the menu
	 */
	private boolean showDoneTextOption;
	private boolean showDoneImageOption; // this is a default option
	/**
	 * Only set when the text done item is chosen; otherwise the hidden item gets a null title.
	 */
	private String doneTextOptionText;
	/**
	 * Whether the toggle is in its all-selected state; it drives the bottom button text and the
	 * top menu title and is changed by selectAll(), deselectAll() and setupContactsList.
	 */
	private boolean selectAll = false;
	/**
	 * true when mc_start_selected_all unset or rollout keeps the default
	 * selected-all behavior; false when deselect-all is explicitly configured.
	 */
	private boolean startSelectedAllConfig = true;
	/**
	 * Read once in onCreate, so every branch on it takes the same path for the activity's
	 * lifetime.
	 */
	private boolean vmPathEnabled;

	private MatchedContactsViewModel matchedContactsViewModel;
	private MatchedContactRowAdapter matchedRowAdapter;

	/**
	 * for legacy list only
	 */
	private MatchedContactAdapter matchedContactAdapter;
	private RecyclerView contactListView;
	private Button selectAllButtonBottom;

	/**
	 * Kept in step with PhoneContact.isSelected only through addSelectedContact and
	 * removeSelectedContact.
	 */
	private Set<PhoneContact> selectedSet=new HashSet<>();// selection of the legacy list

	/**
	 * Created on first use and reused for later submissions.
	 */
	private ProgressDialog sendingInviteDialog;


	/**
	 * Runs when nothing is selected (updateButtonText installs it for a count of 0) and from both
	 * done menu items, which pass a null view that this listener ignores. The selection is cleared
	 * first so the accept request carries no accepted ids; on the legacy path the empty set sends
	 * every loaded contact to the rejected list. Because the JSONException is swallowed, finish()
	 * still runs when reporting fails.
	 */
	private View.OnClickListener doneClickListener=new View.OnClickListener(){

		@Override
		public void onClick(View v){
			if(vmPathEnabled){
				if(matchedContactsViewModel!=null){
					matchedContactsViewModel.clearSelection();
				}
			} else {
				selectedSet.clear();
			}

			try{
				trackInvitesSentMixpanelEvent(0);
				sendMatchedContactsAcceptRequest(Collections.emptySet());
			}
			catch(JSONException e){
			}

			finish();
		}
	};

	/**
	 * The progress dialog is shown before the work starts; only ConversationControllerCallbackImpl
	 * dismisses it.
	 */
	private android.view.View.OnClickListener createClickListener=new View.OnClickListener(){

		@Override
		public void onClick(View v){
			configureProgressDialog(getString(R.string.invite_contacts));
			genericOnClick();
		}
	};

	private android.view.View.OnClickListener selectAllClickListener=new View.OnClickListener(){

		@Override
		public void onClick(View v){
			// Before the legacy list has loaded there is nothing to select; initData then applies
			// the configured selection.
			if(!vmPathEnabled&&matchedContactAdapter==null){
				return;
			}
			// The current toggle decides the direction. The background turns grey while everything
			// is selected and orange while it is not.
			if(!selectAll){
				selectAllButtonBottom.setBackgroundResource(R.drawable.lanvodex_grey_button_selector);
				selectAll();
			} else {
				selectAllButtonBottom.setBackgroundResource(R.drawable.lanvodex_orange_button_selector);
				deselectAll();
			}
		}
	};

	/**
	 * The first non-null result creates the adapter through initData; later results are merged
	 * through updateData. A null result is ignored.
	 */
	private LoaderManager.LoaderCallbacks<MatchedContactsListLoader.MatchedContactListInfo> loaderCallback=new LoaderManager.LoaderCallbacks<MatchedContactsListLoader.MatchedContactListInfo>(){

		@Override
		public Loader<MatchedContactsListLoader.MatchedContactListInfo> onCreateLoader(int id,Bundle args){
			return new MatchedContactsListLoader(MatchedContactsList.this);
		}

		@Override
		public void onLoadFinished(Loader<MatchedContactsListLoader.MatchedContactListInfo> loader,MatchedContactsListLoader.MatchedContactListInfo data){
			if(data!=null){
				if(matchedContactAdapter==null){
					initData(data.data,data.alphaIndexerMap);
				} else {
					updateData(data.data,data.alphaIndexerMap);
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<MatchedContactsListLoader.MatchedContactListInfo> loader){

		}
	};

	@Override
	protected boolean shouldIncludeActionBarInTheme(){

		// Before Vanilla Ice Cream the theme supplies the action bar; later versions use the
		// layout toolbar set up in onCreate.
		return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		// Both done items hide themselves first so they cannot be tapped twice, then share the
		// done listener. The select-all item shares the bottom button's toggle.
		switch(item.getItemId()){
			case R.id.matched_contacts_done:
			case R.id.matched_contacts_done_imagebutton:{
				item.setVisible(false);
				doneClickListener.onClick(null);
				break;
			}
			case R.id.matched_contacts_select_all_top:{
				selectAllClickListener.onClick(null);
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){

		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.matched_contacts_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){

		// Visibility comes from the flags set in initOptionMenuConfig. The select-all title
		// mirrors selectAll, which is why each selection change calls invalidateOptionsMenu.
		menu.findItem(R.id.matched_contacts_done).setVisible(showDoneTextOption).setTitle(doneTextOptionText);
		menu.findItem(R.id.matched_contacts_select_all_top).setVisible(showSelectAllOption).setTitle(selectAll?R.string.deselect_all:R.string.select_all);
		menu.findItem(R.id.matched_contacts_done_imagebutton).setVisible(showDoneImageOption);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	@SuppressLint({"NewApi"})
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		lanvodexTheme=getTheme();
		messageHelper=BasicMessagingDefaultImpl.getInstance();
		// Chooses the ViewModel path or the legacy loader path; see the vmPathEnabled field.
		vmPathEnabled=FirebaseRemoteConfigManager.isScreenViewModelMigration2Enabled();

		setContentView(R.layout.matched_contacts_list);

		// Older platforms pad the layout for system bars and keep the theme action bar. Newer ones
		// draw scrims and install the layout toolbar with a fixed title.
		if(BuildConfigUtil.Companion.isLesserThanVanillaIceCream()){
			View layout=findViewById(R.id.matched_contacts_layout);
			if (layout != null) {
				insertSystemBarInsets(layout);
			}
			setupActionBar();
		} else {
			applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
			applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim),R.attr.appBackgroundColor);
			applySideScrimsWithCustomBackground(findViewById(R.id.ma_left_scrim),findViewById(R.id.ma_right_scrim),R.attr.appBackgroundColor);
			Toolbar toolbar=findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			ActionBar actionBar=getSupportActionBar();
			if(actionBar!=null){
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setTitle(getString(R.string.matched_contacts_title));
			}
		}

		// Order matters: setupBottomButtons must run before setupContactsList, which sets
		// selectAllButtonBottom's text on the ViewModel path and would otherwise hit a null field.
		initOptionMenuConfig();
		setupBottomButtons();
		setupContactsList();

		trackEntryMixpanelEvent();
	}

	private void trackEntryMixpanelEvent(){

		// Any failure in this analytics call is swallowed, so it cannot interrupt onCreate.
		try{
			Bundle extras=getIntent().getExtras();
			if(extras!=null){
				invokedFrom=extras.getString("from");
				if(TextUtils.isEmpty(invokedFrom)){
					invokedFrom="matched_contacts_page";
				}
			}
			JSONObject aProps=new JSONObject();
			aProps.putOpt("from",invokedFrom);
			aProps.putOpt("server_config",ConfigsFromServerUtil.getConfigOptionFromServerString(DEFAULT_SERVER_CONFIG_KEY,"variation_key","none"));
			LanvodexApplication.getInstance().trackMixPanelEvent("/matched_contacts",aProps);
		}catch(Exception e){}
	}

	@UiThread
	private void setupBottomButtons(){

		selectAllButtonBottom=findViewById(R.id.matched_contacts_select_all);
		selectAllButtonBottom.setOnClickListener(selectAllClickListener);

		String serverKey=DEFAULT_SERVER_CONFIG_KEY;
		// This only makes the button visible; nothing here hides it when the option is false.
		boolean showSelectAllBottom=ConfigsFromServerUtil.getConfigOptionFromServerBoolean(serverKey,"mc_select_all_bottom",false);
		if(showSelectAllBottom){
			selectAllButtonBottom.setVisibility(View.VISIBLE);
		}

		Button createButton=findViewById(R.id.matched_contacts_create);
		boolean isCreateVisible=ConfigsFromServerUtil.getConfigOptionFromServerBoolean(serverKey,"enable_mc_action_bottom",false);
		if(isCreateVisible){
			String createTxt=ConfigsFromServerUtil.getStringFromServerIfExist("mc_action_text_button_value",getString(R.string.create));
			createButton.setVisibility(View.VISIBLE);
			createButton.setText(createTxt);
		}
		// The listener is attached even when the button stays hidden. updateButtonText later
		// replaces both its text and its listener according to the selection count.
		createButton.setOnClickListener(createClickListener);
	}

	@UiThread
	private void initOptionMenuConfig(){

		String serverKey=DEFAULT_SERVER_CONFIG_KEY;
		boolean showSelectAllConfig=ConfigsFromServerUtil.getConfigOptionFromServerBoolean(serverKey,"mc_select_all_top",false);
		boolean showDoneTextConfig=ConfigsFromServerUtil.getConfigOptionFromServerBoolean(serverKey,"enable_mc_action_text_button",false);
		boolean enableDoneImageConfig=ConfigsFromServerUtil.getConfigOptionFromServerBoolean(serverKey,"enable_mc_action_checkmark_button",true);

		// Priority is select-all, then text done, then image done. For example, if both
		// mc_select_all_top and enable_mc_action_text_button are true, only select-all shows and
		// no done item appears. If all three options are false, every flag stays false and no done
		// item is shown.
		if(showSelectAllConfig){
			this.showSelectAllOption=true;
			this.showDoneImageOption=false;
		} else if(showDoneTextConfig){
			doneTextOptionText=ConfigsFromServerUtil.getConfigOptionFromServerString(serverKey,"mc_action_text_button_value",getString(R.string.create));
			this.showDoneTextOption=true;
			this.showSelectAllOption=false;
			this.showDoneImageOption=false;
		} else if(enableDoneImageConfig){
			this.showSelectAllOption=false;
			this.showDoneImageOption=true;
		}
	}

	@UiThread
	private void setupActionBar(){

		// Only used on older platforms; newer ones take the title from the string resource.
		String matchedContactsHeader=ConfigsFromServerUtil.getConfigOptionFromServerString(DEFAULT_SERVER_CONFIG_KEY,"matched_contacts_header",getString(R.string.matched_contacts_title));
		getSupportActionBar().setTitle(matchedContactsHeader);
	}

	@UiThread
	private void setupContactsList(){
		contactListView=(RecyclerView)findViewById(R.id.contacts_list);
		contactListView.setLayoutManager(new LinearLayoutManager(this));
		if(vmPathEnabled){
			// Kept in a field because onStart passes it to the ViewModel on every start.
			startSelectedAllConfig=ConfigsFromServerUtil.getConfigOptionFromServerBoolean(DEFAULT_SERVER_CONFIG_KEY,"mc_start_selected_all",true);
			matchedContactsViewModel=createMatchedContactsViewModel();
			// A ViewModel that has already started, such as one kept across recreation, supplies
			// its own toggle state, so the button text matches the restored selection. Otherwise
			// the configured initial state is used.
			selectAll=matchedContactsViewModel.hasStarted()?matchedContactsViewModel.selectAllToggle():startSelectedAllConfig;
			selectAllButtonBottom.setText(selectAll?R.string.deselect_all:R.string.select_all);
			bindMatchedContactsViewModel();
		} else {
			// On recreation initLoader reconnects to the existing loader, and results are
			// delivered to loaderCallback.
			getSupportLoaderManager().initLoader(MATCHED_CONTACTS_LOADER,null,loaderCallback);
		}
		TextView matchContactMessage=(TextView)findViewById(R.id.matched_contacts_header);
		matchContactMessage.setText(ConfigsFromServerUtil.getConfigOptionFromServerString(DEFAULT_SERVER_CONFIG_KEY,"matched_contacts_list_message",getString(R.string.matched_contacts_list_message)));
	}

	/**
	 * ViewModelProvider keeps one instance per activity scope, so the test factory only runs when
	 * no instance exists yet.
	 */
	private MatchedContactsViewModel createMatchedContactsViewModel(){

		if(matchedContactsRepositoryForTest==null){
			return new ViewModelProvider(this).get(MatchedContactsViewModel.class);
		}
		return new ViewModelProvider(this,new ViewModelProvider.Factory(){

			@NonNull
			@Override
			public <T extends ViewModel> T create(@NonNull Class<T> modelClass){

				return (T)new MatchedContactsViewModel(matchedContactsRepositoryForTest);
			}
		}).get(MatchedContactsViewModel.class);
	}

	private void bindMatchedContactsViewModel(){

		// On each state emission the row adapter is created once, then fed rows and selected ids.
		// A row tap goes to toggleSelection; the ViewModel then emits a new state, which
		// re-renders the rows and refreshes the button count and listener.
		VmStateBinder.bind(this,matchedContactsViewModel.getState(),state->{
			if(matchedRowAdapter==null){
				matchedRowAdapter=new MatchedContactRowAdapter(id->{
					if(matchedContactsViewModel!=null){
						matchedContactsViewModel.toggleSelection(id);
					}
				});
				contactListView.setAdapter(matchedRowAdapter);
			}
			matchedRowAdapter.submit(state.getRows(),state.getSelectedIds());
			updateButtonText();
		});
	}

	@UiThread
	private void configureProgressDialog(String dialogText){

		// Non-cancelable, and not dismissed by touches outside, so the page stays blocked until
		// the callback dismisses the dialog.
		if(sendingInviteDialog==null){
			sendingInviteDialog=new ProgressDialog(this);
			sendingInviteDialog.setCancelable(false);
			sendingInviteDialog.setCanceledOnTouchOutside(false);
			sendingInviteDialog.setIndeterminate(true);
		}
		sendingInviteDialog.setMessage(dialogText);
		sendingInviteDialog.show();
	}

	private void genericOnClick(){

		// Hides the text done item during submission. onFailure shows it again unless select-all
		// mode is configured.
		showDoneTextOption=false;
		invalidateOptionsMenu();

		List<ConversationController.SimpleProfileIdNamePair> profilesToCreate=new ArrayList<>();
		ArrayList<ConversationController.SimpleProfileIdNamePair> outCons=new ArrayList<>();
		int lanvodexCount;
		// Collects a (user id, display name) pair for every selected contact from whichever path
		// is active; the count goes to analytics.
		if(vmPathEnabled){
			for(MatchedContactRow row : matchedContactsViewModel.selectedRows()){
				profilesToCreate.add(new ConversationController.SimpleProfileIdNamePair(row.getUserId(),row.getDisplayName()));
			}
			lanvodexCount=matchedContactsViewModel.selectedCount();
		} else {
			for(PhoneContact phoneContact : selectedSet){
				profilesToCreate.add(new ConversationController.SimpleProfileIdNamePair(phoneContact.getUserId(),phoneContact.getDisplayName()));
			}
			lanvodexCount=selectedSet.size();
		}
		ConversationController.ConversationControllerCallback convContrFinishCallback=new ConversationControllerCallbackImpl(this);
		// Only the callback dismisses the progress dialog or shows an error, so a failure here goes
		// through its onFailure as well.
		try{
			// Initial messages go to the conversations returned here. Navigation or the error
			// toast waits for the callback.
			List<Conversation> conversations=ConversationController.getInstance().createConversations(profilesToCreate,null,outCons,0,convContrFinishCallback);
			sendInitialTextMessage(conversations);
			trackInvitesSentMixpanelEvent(lanvodexCount);
			// On the ViewModel path this argument is ignored, because the request builds its lists
			// from the ViewModel's id sets.
			sendMatchedContactsAcceptRequest(selectedSet);
		}catch(Exception e){
			convContrFinishCallback.onFailure(0,getString(R.string.failed_create_chats));
		}
	}

	private void sendInitialTextMessage(List<Conversation> conversations){

		String serverKey=DEFAULT_SERVER_CONFIG_KEY;
		// Both the option and the message text have defaults, and one message is sent for each
		// returned conversation.
		if(ConfigsFromServerUtil.getConfigOptionFromServerBoolean(serverKey,"mc_send_init_msg",true)){
			String initMsg=ConfigsFromServerUtil.getStringFromServerIfExist("mc_init_msg",getString(R.string.hey_lets_chat_lanvodex));
			for(Conversation newConversation : conversations){
				messageHelper.sendTextMessage(initMsg,newConversation.getThreadId(),"matched_contacts_page","Matched_contacts_Auto");
			}
		}
	}

	private void trackInvitesSentMixpanelEvent(int lanvodexCount) throws JSONException{

		JSONObject aProps=new JSONObject();
		aProps.putOpt("from","matched_contacts_page");
		aProps.putOpt("lanvodex_count",lanvodexCount);
		// The total is the ViewModel's row count, or the adapter's item count, or 0 when the
		// legacy list has not loaded yet.
		aProps.putOpt("lanvodex_match_total",vmPathEnabled?matchedContactsViewModel.rowCount():(matchedContactAdapter!=null?matchedContactAdapter.getItemCount():0));
		aProps.putOpt("server_config",ConfigsFromServerUtil.getConfigOptionFromServerString(DEFAULT_SERVER_CONFIG_KEY,"variation_key","none"));
		LanvodexApplication.getInstance().trackMixPanelEvent("/matched_contacts/invite_sent", aProps);;
	}

	/**
	 * Notifies the backend which users were accepted/rejected when the page closes.
	 * Separates the full user set using the provided selected set for the legacy adapter,
	 * or the ViewModel's accepted/rejected id sets for the VM path.
	 */
	private void sendMatchedContactsAcceptRequest(Set<PhoneContact> selected) throws JSONException{

		// Legacy example: if the adapter holds A, B and C and the selected set is {B}, then
		// accepted is [B] and rejected is [A, C]. Before the list loads, both arrays are empty,
		// but the request is still sent.
		JSONArray acceptedList=new JSONArray();
		JSONArray rejectedList=new JSONArray();
		if(vmPathEnabled){
			for(String userId : matchedContactsViewModel.acceptedUserIds()){
				acceptedList.put(userId);
			}
			for(String userId : matchedContactsViewModel.rejectedUserIds()){
				rejectedList.put(userId);
			}
		} else {
			List<PhoneContact> fullList=matchedContactAdapter!=null?matchedContactAdapter.getDataSet():Collections.<PhoneContact>emptyList();
			for(PhoneContact contact : fullList){
				if(selected.contains(contact)){
					acceptedList.put(contact.getUserId());
				} else {
					rejectedList.put(contact.getUserId());
				}
			}
		}
		SessionManagerRequest req=new SessionManagerRequest();
		req.setEndpoint("1/cs/send_matched_contact");
		req.addQueryArg("Rv_session_key","");
		JSONObject postBody=new JSONObject().putOpt("accepted",acceptedList).putOpt("rejected",rejectedList).putOpt("user_id",SessionManager.getInstance().getUserId());
		req.setPostBody(postBody.toString());
		req.setEphemeral(true);
		req.setRetryLimit(1);
		// The response is not handled here; success and failure do not affect the page.
		SessionManager.getInstance().request(req);
	}

	/**
	 * Holds the activity weakly, so pending conversation creation does not keep a destroyed
	 * activity in memory. Each callback checks the reference and isFinishing before touching the
	 * UI.
	 */
	private static class ConversationControllerCallbackImpl implements ConversationController.ConversationControllerCallback{

		WeakReference<MatchedContactsList> activityRef;

		ConversationControllerCallbackImpl(MatchedContactsList activity){

			this.activityRef=new WeakReference<>(activity);
		}

		@Override
		public void onSuccess(Bundle args){

			// Acts only when args is non-null.
			if(args!=null){
				final MatchedContactsList instance=activityRef.get();
				if(instance==null){
					return;
				}
				// UI work goes through runOnUiThread, which runs at once when the call is already
				// on the UI thread.
				instance.runOnUiThread(new Runnable(){

					@Override
					public void run(){

						if(instance.isFinishing()){
							return;
						}
						if((instance.sendingInviteDialog!=null)&&instance.sendingInviteDialog.isShowing()){
							instance.sendingInviteDialog.dismiss();
						}
						// CLEAR_TOP removes the activities above an existing MainActivity
						// instance. This page then finishes.
						Intent intent=new Intent(instance,MainActivity.class);
						intent.putExtra("from","matched_contacts_page");
						intent.setAction("Splash.HOTLINE");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						instance.startActivity(intent);

						instance.finish();
					}
				});
			}
		}

		@Override
		public void onFailure(int statusCode,final String errorMessage){

			final MatchedContactsList instance=activityRef.get();
			if(instance==null){
				return;
			}
			instance.runOnUiThread(new Runnable(){

				@Override
				public void run(){

					if(instance.isFinishing()){
						return;
					}
					// The non-cancelable dialog is closed so the page can be used again; the error
					// is shown in a toast.
					if((instance.sendingInviteDialog!=null)&&instance.sendingInviteDialog.isShowing()){
						instance.sendingInviteDialog.dismiss();
					}
					Toast.makeText(instance,errorMessage,Toast.LENGTH_LONG).show();
					// The text done item is restored only when select-all is not configured, since
					// initOptionMenuConfig never enables both.
					if(!instance.showSelectAllOption){
						instance.showDoneTextOption=true;
						instance.supportInvalidateOptionsMenu();
					}
				}
			});
		}
	}

	/**
	 * Handles taps on legacy list rows, reading the row index from the "position" extra. A tap
	 * toggles that contact's membership in the selection, and the row is then redrawn.
	 */
	public class GenericClickListener implements MatchedContactAdapter.ClickListener{

		@Override
		public void onClick(Bundle b){

			int pos=b.getInt("position");
			if(matchedContactAdapter!=null){
				PhoneContact contact=matchedContactAdapter.getItem(pos);
				if(!selectedSet.contains(contact)){
					// The null check only guards the add branch; a null contact is never in the
					// set, so it cannot reach the remove branch.
					if(contact==null){
						return;
					}
					addSelectedContact(contact);
				} else {
					removeSelectedContact(contact);
				}
				matchedContactAdapter.notifyItemChanged(pos);
			}
		}
	}

	@Override
	public void onDestroy(){

		super.onDestroy();
		// Drops the activity's reference to the loader callback.
		loaderCallback=null;
	}

	@UiThread
	private void selectAll(){

		if(vmPathEnabled){
			if(matchedContactsViewModel!=null){
				matchedContactsViewModel.selectAll();
			}
		} else {
			// Adds only contacts that are not yet selected, and each add refreshes the button
			// text. The adapter must exist: the click listener and initData both ensure this.
			for(int i=0;i<matchedContactAdapter.getItemCount();i++){
				PhoneContact contact=matchedContactAdapter.getItem(i);
				if(contact!=null && !contact.isSelected){
					addSelectedContact(contact);
				}
			}
		}
		// Both paths end the same way: button text, toggle flag and menu title.
		selectAllButtonBottom.setText(R.string.deselect_all);
		selectAll=true;
		updateUiAfterSelectionChange();
	}

	@UiThread
	private void deselectAll(){

		if(vmPathEnabled){
			if(matchedContactsViewModel!=null){
				matchedContactsViewModel.clearSelection();
			}
		} else {
			for(int i=0;i<matchedContactAdapter.getItemCount();i++){
				PhoneContact contact=matchedContactAdapter.getItem(i);
				if(contact!=null && contact.isSelected){
					removeSelectedContact(contact);
				}
			}
		}
		selectAllButtonBottom.setText(R.string.select_all);
		selectAll=false;
		updateUiAfterSelectionChange();
	}

	/**
	 * Creates the legacy list adapter and applies the configured initial selection.
	 */
	@UiThread
	public void initData(Collection<?> contacts,final Map<String, Integer> _alphaIndexerMap){

		// The unchecked cast assumes the loader delivers PhoneContact items.
		matchedContactAdapter=new MatchedContactAdapter((List<PhoneContact>)contacts,new GenericClickListener());
		contactListView.setAdapter(matchedContactAdapter);
		String serverKey=DEFAULT_SERVER_CONFIG_KEY;
		// Applies the configured initial selection. selectAll() or deselectAll() also sets the
		// toggle flag and button text.
		boolean selectAllConfig=ConfigsFromServerUtil.getConfigOptionFromServerBoolean(serverKey,"mc_start_selected_all",true);
		if(selectAllConfig){
			selectAll();
		} else {
			deselectAll();
		}
	}

	@UiThread
	public void updateData(final Collection<?> contacts,final Map<String, Integer> newMap){

		// Only contacts for which mergeContact returns true get the configured initial selection;
		// the rest keep their current state. The adapter must exist, and onLoadFinished only calls
		// this once it does.
		for(PhoneContact contact : (List<PhoneContact>)contacts){
			if(matchedContactAdapter.mergeContact(contact)){
				if (ConfigsFromServerUtil.getConfigOptionFromServerBoolean(DEFAULT_SERVER_CONFIG_KEY,"mc_start_selected_all",true)){
					addSelectedContact(contact);
				} else{
					removeSelectedContact(contact);
				}
			}
		}
		updateUiAfterSelectionChange();
	}

	@Override
	public void onStart(){

		super.onStart();
		// Runs on every start, passing the configured initial selection; the ViewModel decides
		// whether to start or refresh.
		if(vmPathEnabled&&matchedContactsViewModel!=null){
			matchedContactsViewModel.startOrRefresh(startSelectedAllConfig);
		}
	}

	@Override
	public void onResume(){

		super.onResume();
		// In-app notifications are off while this page is in front and are turned back on in
		// onPause.
		ActivityUtils.toggleInAppNotifications(false);
	}

	@Override
	public void onPause(){

		super.onPause();
		ActivityUtils.toggleInAppNotifications(true);
	}

	/**
	 * Logs a cancel event, swallowing any analytics error, and then hands off to the normal back
	 * dispatch.
	 */
	public void onBackPressed(View v){

		try{
			JSONObject props=new JSONObject();
			props.putOpt("from",invokedFrom);
			props.putOpt("server_config",ConfigsFromServerUtil.getConfigOptionFromServerString(DEFAULT_SERVER_CONFIG_KEY,"variation_key","none"));
			LanvodexApplication.getInstance().trackMixPanelEvent("/matched_contacts/cancel",props);
		}catch(Exception e){}
		getOnBackPressedDispatcher().onBackPressed();
	}

	/**
	 * Sets the contact's flag and updates the set together, so the two always agree.
	 */
	private void addSelectedContact(PhoneContact contact){

		contact.isSelected=true;
		selectedSet.add(contact);
		updateButtonText();
	}

	private void removeSelectedContact(PhoneContact contact){

		contact.isSelected=false;
		selectedSet.remove(contact);
		updateButtonText();
	}

	private void updateButtonText(){

		Button done=(Button)findViewById(R.id.matched_contacts_create);
		int count=vmPathEnabled?matchedContactsViewModel.selectedCount():selectedSet.size();
		// The configured format receives the count as its only argument; for example, three
		// selected contacts fill its placeholder with 3.
		String lanvodexText=String.format(ConfigsFromServerUtil.getConfigOptionFromServerString(DEFAULT_SERVER_CONFIG_KEY,"matched_contacts_create_button_text",getString(R.string.matched_contacts_create_button_text)),count);
		done.setText(lanvodexText);
		// With a count of 0 the button finishes the page without creating anything; with a count
		// of 1 or more it starts conversation creation.
		if(count<=0){
			done.setOnClickListener(doneClickListener);
		} else {
			done.setOnClickListener(createClickListener);
		}
	}

	private void updateUiAfterSelectionChange(){

		// The ViewModel path refreshes rows through its state binding, so only the legacy adapter
		// needs a full notify. The menu is invalidated so the select-all title follows the toggle.
		if(!vmPathEnabled){
			matchedContactAdapter.notifyDataSetChanged();
		}
		invalidateOptionsMenu();
	}
}
