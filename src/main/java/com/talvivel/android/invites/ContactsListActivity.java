/*
 * Screen where the user picks contacts and sends them invites. The list itself is a
 * ContactsListFragment found by id; the activity drives it from a search box, a select-all control
 * and the send button, and relabels the send button through onContactSelected whenever the
 * selection count changes. Sending runs through a chain of sub-activities: a missing user email is
 * asked for first, then a missing user name, and onActivityResult resumes the chain until
 * sendInvites runs a SendInvitesTask behind a progress dialog. Success opens a thank-you screen
 * whose closing finishes this activity; failure shows a dialog.
 */
package com.talvivel.android.invites;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.talvivel.android.Constants;
import com.talvivel.android.R;
import com.talvivel.android.TalvivelService;
import com.talvivel.android.async.SendInvitesTask;
import com.talvivel.android.helpers.Configs;
import com.talvivel.android.helpers.Utils;
import com.talvivel.android.interfaces.SendInvitesCallback;
import com.talvivel.android.receivers.SmsDeliverReceiver;
import com.talvivel.android.receivers.SmsSentReceiver;

import java.util.HashMap;

public class ContactsListActivity extends FragmentActivity implements
		ContactsListFragment.OnContactsInteractionListener, InviteFailedDialogFragment.InviteFailedDialogListener
		{

	/**
	 * Non-cancelable progress dialog created in onCreate, shown while invites are sent and
	 * dismissed by the send callback or by inviteDone.
	 */
	private ProgressDialog _progressDialog;
	/**
	 * Set once a non-empty search is typed; tells onSearchButtonClicked whether a tap should clear
	 * the search or open the keyboard.
	 */
	private boolean _isSearchResultView = false;
	
    /**
     * Receivers for the "SMS_SENT" and "SMS_DELIVERED" broadcasts, registered only between
     * onResume and onPause.
     */
    private final SmsSentReceiver _smsSentReceiver = new SmsSentReceiver();
    private final SmsDeliverReceiver _smsDeliverReceiver = new SmsDeliverReceiver();

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (Utils.hasHoneycomb()) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                // Hide the ActionBar
                actionBar.hide();
            }
        }
		
		// The layout must be set before the two initialize calls, which look up views and the list
		// fragment by id.
		setContentView(R.layout.talvivel_contacts_list);
		
		this.initializeSearchTextListener();
		// Applies the send button's look for whatever selection the fragment already holds, such
		// as zero on a fresh start.
		this.initializeButtonBarStates();
		
		//set progress dialog
		_progressDialog = new ProgressDialog(this);			
		_progressDialog.setMessage(getString(R.string.talvivel_please_wait));
		_progressDialog.setCancelable(false);
		
		TalvivelService.getInstance().trackEvent("user_viewed_contacts_list", null, null, true);
		
	}
	
	
	protected void initializeSearchTextListener() {
		EditText searchText = (EditText)findViewById(R.id.talvivel_contacts_list_searchtextbox);
		searchText.addTextChangedListener(new TextWatcher() {
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	        @Override
	        public void afterTextChanged(Editable s) { 
	        	ImageView searchButton = (ImageView)findViewById(R.id.talvivel_contacts_list_search);
	        	// The icon switches to the clear-search image as soon as the box holds text;
	        	// onSearchButtonClicked switches it back.
	        	if(!s.toString().equals("")) {
	        		searchButton.setImageResource(R.drawable.talvivel_ic_clear_search_api_holo_light);
	        	}
	    	}
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	ContactsListFragment contactsListFragment = getContactsListFragment();
	            // An empty box gives a null filter, which resets the fragment's query to the empty
	            // string without changing _isSearchResultView.
	            String newFilter = !TextUtils.isEmpty(s.toString())?s.toString():null;
	            if(newFilter == null) {
	            	contactsListFragment.setSearchQuery("");
	            }
	            else {
	            	_isSearchResultView = true;
	                // Don't do anything if the filter hasn't actually changed.
	                if (contactsListFragment.getSearchQuery() == null
	                        || !contactsListFragment.getSearchQuery().equals(newFilter)) {
		            	contactsListFragment.setSearchQuery(s.toString());
	                }
	            }
	        }
	    });
	}
	
	protected void initializeButtonBarStates() {
    	ContactsListFragment contactsListFragment = getContactsListFragment();
    	int selectedContactsCount = contactsListFragment.getSelectedCount();
    	this.onContactSelected(selectedContactsCount);
	}
	
	/**
	 * onSearchButtonClicked -- clears the current search, or opens the keyboard for a new one.
	 * @param v
	 */
	public void onSearchButtonClicked(View v) {
    	ContactsListFragment contactsListFragment = getContactsListFragment();
    	EditText searchText = (EditText)findViewById(R.id.talvivel_contacts_list_searchtextbox);
    	if(_isSearchResultView) {
    		// Clearing the text also fires onTextChanged with an empty filter before the fields
    		// below are reset.
    		searchText.setText("");
        	ImageButton searchButton = (ImageButton)findViewById(R.id.talvivel_contacts_list_search);
        	searchButton.setImageResource(R.drawable.talvivel_ic_search_api_holo_light);
    		contactsListFragment.setSearchQuery("");
    		_isSearchResultView = false;
    	}
    	else {
    		// Otherwise the tap just focuses the box and asks the input method to show the soft
    		// keyboard.
    		searchText.requestFocus();
    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
    	}
		
	}
	
	

	public void onBackButtonClicked(View v) {
	    super.onBackPressed();				
	}
	
	public void onLogoButtonClicked(View v) {
		super.onBackPressed();
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // Registration here must stay paired with the unregister calls in onPause, since
        // unregistering a receiver that is not registered throws.
        this.registerReceiver(_smsSentReceiver, new IntentFilter("SMS_SENT"));
        this.registerReceiver(_smsDeliverReceiver, new IntentFilter("SMS_DELIVERED"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        this.unregisterReceiver(_smsSentReceiver);
        this.unregisterReceiver(_smsDeliverReceiver);
    }
	
	@Override
	public void onContactSelected(int count) { 
		Button inviteButton = (Button)findViewById(R.id.talvivel_contacts_list_invite_button);

    	// With a selection the button turns white on holo blue, and ${INSTANT_FEEDBACK} in its
    	// configured label is replaced by count times the configured multiplier.
    	if(count > 0) {
    		inviteButton.setTextColor(getResources().getColor(R.color.white));
    		inviteButton.setBackgroundColor(getResources().getColor(R.color.holo_blue));
    		String inviteButtonLabel = Configs.getInstance().getConfig("talvivel_contacts_view_send_button_active_label");
    		// The multiplier config must parse as a float, otherwise Float.parseFloat throws.
    		float instantFeedbackMultiplier = Float.parseFloat(Configs.getInstance().getConfig("talvivel_contacts_view_send_button_unit_price_multiplier"));
    		float instantFeedback = count*instantFeedbackMultiplier;
    		// Whole results print without decimals: count 4 with multiplier 0.5 gives 2.0, which
    		// equals its rounding, so "2" is shown; count 3 gives 1.5, which differs from its
    		// rounding of 2, so "1.5" is shown.
    		if(Math.round(instantFeedback) == instantFeedback) 
    			inviteButton.setText(inviteButtonLabel.replace("${INSTANT_FEEDBACK}", Integer.toString(Math.round(instantFeedback))));
    		else
    			inviteButton.setText(inviteButtonLabel.replace("${INSTANT_FEEDBACK}", Float.toString(instantFeedback)));
    	}
    	else {
    		inviteButton.setTextColor(getResources().getColor(R.color.black));
    		inviteButton.setBackgroundColor(getResources().getColor(R.color.light_gray2));
    		String inviteButtonLabel = Configs.getInstance().getConfig("talvivel_contacts_view_send_button_default_label");
    		inviteButton.setText(inviteButtonLabel);
    	}
    	
    }

    public void onSelectAllClicked(View view) {    	
    	ContactsListFragment contactsListFragment = getContactsListFragment();
    	int totalCount = contactsListFragment.getTotalCount();
    	// Does nothing when the list is empty.
    	if(totalCount != 0) {
    		int selectedCount = contactsListFragment.getSelectedCount();
    		int selectableCount = contactsListFragment.getCurrentSelectableCount();
    		// Acts as a toggle: when every currently selectable entry is already selected it
    		// deselects all, otherwise it selects all.
    		if(selectedCount == selectableCount) {
    			contactsListFragment.deSelectAllEntries();
    			TalvivelService.getInstance().trackEvent("user_contacts_list_deselect_all", null, null, false);
    		}
    		else {
    	    	contactsListFragment.selectAllEntries();	
    			TalvivelService.getInstance().trackEvent("user_contacts_list_select_all", null, null, false);
    		}
    		// Re-reads the count from the fragment after the change so the button reflects the
    		// real new selection.
    		this.onContactSelected(contactsListFragment.getSelectedCount());
    	}

    }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	super.onActivityResult(requestCode, resultCode, data);
    	// Results other than RESULT_OK, such as a cancelled prompt, stop the chain and nothing is
    	// sent.
    	if(resultCode == RESULT_OK){ 
    		
    		// user email entered
    		if(requestCode == 3) {
    			// Code 3 is the email prompt started by getUserEmail; the name prompt follows only
    			// when no user name is stored yet.
    			String userName = Configs.getInstance().getUserName();
    			if(userName == null)
    				this.getUserName();
    			else
    				this.sendInvites();
    		}
    		// user name entered
    		else if(requestCode == 2) {
    			// Code 2 is the name prompt started by getUserName, the last step before sending.
    			this.sendInvites();
    		}
    		// thank you screen closed
    		else if(requestCode == 6) {
    			// Code 6 is the thank-you screen started by inviteDone; its closing ends this
    			// activity.
    			this.finish();
    		}
    	}
    	
    	
    }
    	
    public void onSendInvitesClicked(View view) {
    	ContactsListFragment contactsListFragment = getContactsListFragment();
        // Only the lengths of these arrays are used here; sendInvites reads the full selected maps
        // again.
        Object[] smsInvitees = contactsListFragment.getSelectedPhones().keySet().toArray();
        Object[] emailInvitees = contactsListFragment.getSelectedEmails().values().toArray();
        // With nothing selected no prompt or send happens, yet the send event below is still
        // tracked.
        if(smsInvitees.length > 0 || emailInvitees.length > 0) {
	        String userEmail = Configs.getInstance().getUserEmail();
	        if(userEmail == null)
	        	this.getUserEmail();
	        else {
	        		String userName = Configs.getInstance().getUserName();
	        		if(userName == null)
	        			this.getUserName();
	        		else
	        			this.sendInvites();
	        }
        }
        TalvivelService.getInstance().trackEvent("user_contacts_list_send", null, null, false);
    }
	
	public void getUserEmail() {
        Intent intent = new Intent(this, GetUserEmailActivity.class);
    	this.startActivityForResult(intent, 3);
	}
	
	public void getUserName() {
        Intent intent = new Intent(this, GetUserNameActivity.class);
    	this.startActivityForResult(intent, 2);
	}
	
	public void sendInvites() {
    	// Selections are read from the fragment at send time, after any email or name prompts have
    	// returned.
    	HashMap<String, HashMap<String,String>> selectedPhones = this.getContactsListFragment().getSelectedPhones();
    	HashMap<String, HashMap<String,String>> selectedEmails = this.getContactsListFragment().getSelectedEmails();
    	String userName = Configs.getInstance().getUserName(); 
    	String userEmail = Configs.getInstance().getUserEmail();
    	String incentiveId = Configs.getInstance().getConfig("talvivel_reward_id");
    	// The dialog is shown before the task starts; the failure branch dismisses it directly and
    	// the success branch through inviteDone.
    	_progressDialog.setTitle(R.string.talvivel_sending_invites);
    	_progressDialog.show();
    	SendInvitesTask sendInvites = new SendInvitesTask(userName, userEmail, selectedPhones, selectedEmails, incentiveId, new SendInvitesCallback() {
    		@Override
    		public void sendInvitesStatus(boolean success) { 
            	if(!success) {
            		try {
						// Dismiss errors are swallowed so the failure dialog below is still shown.
						_progressDialog.dismiss();
            		}
            		catch(Exception e) { }
                	// failed invites
            		DialogFragment newFragment = new InviteFailedDialogFragment();
            		FragmentTransaction failedInviteTransaction = getSupportFragmentManager().beginTransaction();
            		failedInviteTransaction.add(newFragment, "talvivel_invite_failed");
            		// commitAllowingStateLoss lets the dialog be added even when the callback runs
            		// after the activity's state was saved.
            		failedInviteTransaction.commitAllowingStateLoss();
            	}
            	else {
            		inviteDone(true);
            	}
    		}
    	});
    	// Runs asynchronously; this method returns at once and the outcome arrives only through
    	// the callback.
    	sendInvites.execute();
		
	}

	/***
	 * InviteFailedDialogListener
	 ***/
	
	@Override
	public void onInviteFailedDialogPositiveClick(DialogFragment dialog) {
    	// Acknowledging the failure dialog calls inviteDone with false, which only makes sure the
    	// progress dialog is gone.
    	this.inviteDone(false);		
	}
	
	/**
	 * Dismisses the progress dialog, then on success opens the thank-you screen with request code
	 * 6 so onActivityResult can finish this activity once it closes.
	 */
	public void inviteDone(boolean success) {
		try {
			_progressDialog.dismiss();
		}
		catch(Exception e) { }
    	
    	if(success) {
            TalvivelService.log(Constants.LOG_LEVEL.INFO, "ContactList - inviteDone - launch ThankYou!");
            Intent intent = new Intent(this, InviteThankYouActivity.class);
        	this.startActivityForResult(intent, 6);
    	}
	}
    

    public ContactsListFragment getContactsListFragment() {
        // Looks the fragment up by layout id on each call, so it finds nothing before
        // setContentView has inflated the layout.
        return (ContactsListFragment)getSupportFragmentManager().findFragmentById(R.id.talvivel_contacts_list);
    }

}
