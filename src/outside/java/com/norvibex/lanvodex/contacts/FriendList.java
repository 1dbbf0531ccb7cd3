/*
 * Shows the user's contacts under a profile header, switches between Lanvodex-only and all
 * contacts, searches the remote directory and collects participants for a new chat. Contacts load
 * on a shared single-thread executor while a non-cancelable progress dialog is up. Row taps reach
 * the static helpers, which change the adapter's selectedParticipants map; refreshParticipants
 * then rebuilds the bottom bar from that map. Directory searches go through NetworkManager with
 * this activity as callback, and each callback posts a Runnable to the handler so that view work
 * happens on the thread that created the activity. An SMS-sent receiver is registered in onResume
 * and unregistered in onPause.
 */
package com.norvibex.lanvodex.Contacts;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.Images.ImageLoader;
import com.norvibex.lanvodex.Network.NetworkCallback;
import com.norvibex.lanvodex.Network.NetworkManager;
import com.norvibex.lanvodex.Network.NetworkRequest;
import com.norvibex.lanvodex.Network.NetworkResponse;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's contacts, searches the Lanvodex directory and collects the
 * participants for a new chat.
 */
public class FriendList extends LanvodexListActivity implements NetworkCallback {

  /**
   * Codes are offset from RESULT_FIRST_USER so they cannot collide with RESULT_OK or
   * RESULT_CANCELED; onActivityResult compares all of them, REQUEST_OPEN_CHAT included, against
   * the returned resultCode.
   */
  public static int REQUEST_OPEN_CHAT = RESULT_FIRST_USER + 0;
  public static int RESULT_USER_REMOVED = RESULT_FIRST_USER + 1;
  public static int RESULT_USER_LEFT = RESULT_FIRST_USER + 2;
  public static int REQUEST_PICK_CONTACT = RESULT_FIRST_USER + 3;
  public static int RESULT_CONTACT_DELETED = RESULT_FIRST_USER + 4;
  public static int RESULT_CONTACT_SKIPPED = RESULT_FIRST_USER + 5;
  public static int RESULT_PROFILE_REFRESH = RESULT_FIRST_USER + 6;
  /**
   * Shown in onCreate while contacts load and dismissed in onDestroy if it is still up.
   */
  ProgressDialog progressDialog = null;
  /**
   * Created during construction, so it is bound to the thread that builds the activity; network
   * callbacks post their UI work here.
   */
  final Handler handler = new Handler();
  static RVLog logger = new RVLog("FriendList");
  /**
   * Static pool with one thread, shared by every FriendList instance, so queued load tasks run one
   * at a time in submission order.
   */
  static ExecutorService executor = Executors.newFixedThreadPool(1);
  FriendListAdapter adapter;
  AdapterObserver adapterObserver;
  ListView listView = null;
  /**
   * Static and assigned in onCreate; refreshParticipants inflates participant items with it.
   */
  static LayoutInflater layoutInflater;
  /**
   * Closed in onDestroy and handed to the retained state across configuration changes.
   */
  private Cursor cursor;
  /**
   * Records the first visible row each time the activity pauses.
   */
  private int firstVisiblePosition = -1;

  /**
   * Add the contact to the selected participants, or remove it if it is already selected
   */
  static void toggleParticipant(FriendList list, ContactViewHolder holder) {
    // Selection is keyed by the Lanvodex userId, so tapping a selected row deselects it.
    if (!list.adapter.isParticipantSelected(holder.userId)) {
      // With 100 participants already selected, the 101st tap only shows a toast and changes
      // nothing.
      if (list.adapter.getParticipantCount() < 100) {
        // The participant copies the row's data so the bar can be drawn later without the row.
        Participant participant = new Participant();
        participant.contactId = holder.contactId;
        participant.displayName = holder.nameText.getText().toString();
        participant.photoId = holder.photoId;
        participant.imageUrl = holder.imageUrl;
        participant.imageType = holder.imageType;
        participant.userId = holder.userId;
        participant.shortName = holder.shortName;
        list.adapter.addParticipant(holder.userId, participant);
        holder.checkBox.setChecked(true);
        // The bar is rebuilt after every add or remove so it always matches the adapter's map.
        list.refreshParticipants();
      } else {
        Toast.makeText(list, list.getString(R.string.participants_exceeded), Toast.LENGTH_SHORT).show();
      }
    } else {
      list.adapter.deselectParticipant(holder.userId);
      holder.checkBox.setChecked(false);
      list.refreshParticipants();
    }
  }

  /**
   * Send a text message to the given number, reporting back through the SMS_SEND broadcast
   */
  static void sendSms(FriendList list, String phoneNumber, String message) {
    // Keypad letters become digits first, e.g. "1-800-FLOWERS" becomes "1-800-3569377"; the BCD
    // round trip then keeps only the dialable network portion of the number.
    String digits = PhoneNumberUtils.convertKeypadLettersToDigits(phoneNumber);
    byte[] bcd = PhoneNumberUtils.networkPortionToCalledPartyBCD(digits);
    String address = PhoneNumberUtils.calledPartyBCDToString(bcd, 0, bcd.length);
    // A malformed address only logs a warning; no message is sent and no broadcast follows.
    if (!PhoneNumberUtils.isWellFormedSmsAddress(address)) {
      logger.warn("Cannot send SMS to: " + digits + " after formatting it is: " + address);
    } else {
      // The action matches smsSendAction, which the receiver registered in onResume filters on;
      // the phone_number extra tells it which number was sent to.
      Intent intent = new Intent("SMS_SEND");
      intent.putExtra("phone_number", address);
      // Every call uses request code 0, so FLAG_UPDATE_CURRENT updates one shared PendingIntent's
      // phone_number extra instead of creating a new one.
      PendingIntent sentIntent = PendingIntent.getBroadcast(list, 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT);
      SmsManager smsManager = SmsManager.getDefault();
      try {
        // Sends a single-part message; SmsManager throws IllegalArgumentException for an empty
        // address or text, which is logged here.
        smsManager.sendTextMessage(address, null, message, sentIntent, null);
      } catch (IllegalArgumentException e) {
        logger.error(UtilsTrace.toStackTrace(e));
      }
    }
  }

  /**
   * Change the list width by one pixel, alternating the direction on each call
   */
  static void toggleListWidth(FriendList list) {
    ViewGroup.LayoutParams layoutParams = list.listView.getLayoutParams();
    // Width oscillates by one pixel: with width 480 and listExpanded false it becomes 480 - (-1) =
    // 481; the next call gives 481 - 1 = 480. onConfigurationChanged resets it to FILL_PARENT.
    layoutParams.width = list.listView.getWidth() - (list.listExpanded ? 1 : -1);
    list.listView.setLayoutParams(layoutParams);
    list.listExpanded = !list.listExpanded;
  }

  /**
   * Search the Lanvodex directory for the text in the search field
   */
  static void searchDirectory(FriendList list) {
    String query = Utils.cleanSearchTerm(list.searchField.getText().toString());
    // Queries shorter than two characters after cleaning, such as "a", only show a toast near the
    // top of the screen and send nothing.
    if (query.length() < 2) {
      Toast toast = Toast.makeText(list,
          list.getResources().getString(R.string.search_minimum_length), Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.TOP, 0, 10);
      toast.show();
    } else {
      // Seconds from Utils.getNowSecs, stored before the request goes out.
      list.lastSearchTime = Utils.getNowSecs();
      HashMap headers = new HashMap();
      JSONObject body = new JSONObject();
      try {
        headers.put("Rv_session_key", "");
        // POST body is {"index":"profiles","q":query} sent to the 3/cs/search path.
        body.put("index", "profiles");
        body.put("q", query);
        NetworkRequest request = new NetworkRequest();
        request.setUrlPath("3/cs/search");
        request.setHeaders(headers);
        request.setPostBody(body.toString());
        // Results come back through onLanvodexSearchResult, onLanvodexSearchFailure or
        // onLanvodexRequestError on this activity.
        request.setCallback(list);
        NetworkManager.getInstance().sendRequest(request);
        // updateSearchSpinner toggles rather than sets, so the spinner state depends on how many
        // times it has been called.
        list.updateSearchSpinner();
      } catch (JSONException e) {
        // A JSON failure sends no request and leaves the spinner untouched.
        logger.debug("failed to search for q=" + query);
      }
    }
  }

  /**
   * Retain the cursor across configuration changes
   */
  @Override
  public Object onRetainNonConfigurationInstance() {
    // Handed to the activity instance recreated after a configuration change, so the cursor can
    // outlive this instance.
    RetainedState state = new RetainedState();
    state.cursor = cursor;
    return state;
  }

  /**
   * Reset the layout on a configuration change
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Resets both dimensions to FILL_PARENT, undoing any width left by toggleListWidth.
    listView.setLayoutParams(new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT));
  }

  /**
   * Set up the list, its header, the search bar and the participant views
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adapterObserver = new AdapterObserver(this, (byte) 0);
    setContentView(R.layout.friend_list);
    // Built from the application context, so the static field keeps no reference to an activity
    // instance.
    layoutInflater = LayoutInflater.from(LanvodexApplication.getAppContext());
    listView = getListView();

    // White list background
    listView.setCacheColorHint(Color.WHITE);
    listView.setBackgroundColor(Color.WHITE);

    // Add the header view
    headerView = layoutInflater.inflate(R.layout.friends_list_header_cell, listView, false);
    // Older ListView versions require addHeaderView before an adapter is set; the header also
    // takes position 0, shifting adapter rows by one.
    listView.addHeaderView(headerView);

    // Show the progress dialog while loading contacts
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getResources().getString(R.string.loading_contacts));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    // Showing a dialog for a finishing activity would attach it to a dead window, so it is
    // skipped.
    if (!isFinishing()) progressDialog.show();
    // Queued on the shared executor; it runs once any earlier load task has finished.
    executor.execute(new LoadContactsTask(this));

    // Restore the list position
    if (savedInstanceState != null) {
      Integer firstVisiblePos = savedInstanceState.getInt("if_list_view_selected");
      if (firstVisiblePos != null) listView.setSelection(firstVisiblePos);
    }

    // Load the profile header view
    profileLayout = (RelativeLayout) headerView.findViewById(R.id.flep_profileLayout);
    searchLayout = (RelativeLayout) headerView.findViewById(R.id.flep_searchLayout);
    searchBarText = (TextView) searchLayout.findViewById(R.id.flep_searchBarText);
    searchHeaderText = getString(R.string.search_header_text);
    // Needs headerView inflated above, since it looks up the name and icon views inside it.
    loadProfileHeader();
    headerView.setClickable(true);
    headerView.setOnClickListener(new HeaderClickListener(this));

    // Hook up the button click listeners
    viewButtonLayout = (LinearLayout) findViewById(R.id.fl_viewButtonLayout);
    searchButton = (ImageButton) findViewById(R.id.fl_searchButton);
    searchButton.setEnabled(true);
    searchButton.setOnClickListener(new SearchButtonClickListener(this));
    clearSearchButton = (ImageButton) findViewById(R.id.fl_clearSearchButton);
    clearSearchButton.setOnClickListener(new ClearSearchClickListener(this));
    searchProgressSpinner = (ProgressBar) findViewById(R.id.fl_searchProgressSpinner);
    lanvodexContactsButton = (Button) findViewById(R.id.fl_lanvodexContactsButton);
    lanvodexContactsButton.setEnabled(true);
    lanvodexContactsButton.setOnClickListener(new LanvodexContactsClickListener(this));
    allContactsButton = (Button) findViewById(R.id.fl_allContactsButton);
    // The disabled button marks the current view; showLanvodexContacts and showAllContacts swap
    // which one is enabled.
    allContactsButton.setEnabled(false);
    allContactsButton.setOnClickListener(new AllContactsClickListener(this));

    // Hook up the search bar callbacks
    searchField = (EditText) findViewById(R.id.fl_search);
    // INVISIBLE is the closed state that toggleSearchBar and updateSearchSpinner test for.
    searchField.setVisibility(View.INVISIBLE);
    searchField.addTextChangedListener(searchTextWatcher);
    searchField.setOnEditorActionListener(new SearchEditorActionListener(this));

    // Participant views for starting a chat; the single layout is used when
    // one participant is selected, the scroll view when there are more.
    participantsScrollView = (HorizontalScrollView) findViewById(R.id.fl_participantsScrollView);
    participantsLayout = (LinearLayout) findViewById(R.id.fl_participantsLinearLayout);
    startChatLayout = (RelativeLayout) findViewById(R.id.fl_startChatLayout);
    singleParticipantImage = (ImageView) findViewById(R.id.fl_singleParticipantImageView);
    singleDeleteIcon = (ImageView) findViewById(R.id.fl_singleDeleteIcon);
    singleDeleteButton = (Button) findViewById(R.id.fl_singleDeleteButton);
    voxOneButton = (Button) findViewById(R.id.fl_voxOneButton);
    // Both chat buttons share one listener class; refreshParticipants shows voxOneButton for one
    // participant and voxManyButton for several.
    voxOneButton.setOnClickListener(new StartChatClickListener(this));
    voxManyButton = (Button) findViewById(R.id.fl_voxManyButton);
    voxManyButton.setOnClickListener(new StartChatClickListener(this));
    chatNameField = (EditText) findViewById(R.id.fl_chatName);
    // The bar stays hidden until refreshParticipants finds at least one selected participant.
    participantsScrollView.setVisibility(View.GONE);
    startChatLayout.setVisibility(View.GONE);

    // Hookup the back button
    ImageButton upButton = (ImageButton) findViewById(R.id.fl_upButton);
    upButton.setOnClickListener(new UpButtonClickListener(this));

    // Hook up the click listener for the list view items
    listView.setOnItemClickListener(new ContactItemClickListener(this));

    // Hook up the single delete button click listener
    singleDeleteButton.setOnClickListener(new SingleDeleteClickListener(this));

    // showLanvodexContacts and showAllContacts turn fast scrolling off again.
    listView.setFastScrollEnabled(true);

    // Register context menu
    registerForContextMenu(listView);

    // Get the input method manager we'll need for toggling the softinput
    inputMethodManager = (InputMethodManager) this.getSystemService(
            Context.INPUT_METHOD_SERVICE);

    // Show the search bar if requested
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // An intent extra show_search of true opens the search bar at launch; this runs last because
      // toggleSearchBar needs inputMethodManager, which is assigned just above.
      boolean showSearch = getIntent().getExtras().getBoolean("show_search");
      if (showSearch) toggleSearchBar();
    }
  }

  /* Profile header view */
  View headerView;
  RelativeLayout profileLayout, searchLayout;
  TextView searchBarText;
  String searchHeaderText;
  private void loadProfileHeader() {
    // The user's own profile is looked up by the current user id; if the registry lacks it, the
    // header keeps its layout defaults.
    ContactInfo myProfile = ContactRegistry.getInstance().getContact(
        NetworkManager.getInstance().getUserId());

    if (myProfile != null) {
      TextView editProfileName = (TextView) headerView.findViewById(R.id.flep_edit_profile_name);
      editProfileName.setText(myProfile.getDisplayName());
      ImageView editProfileImage = (ImageView) headerView.findViewById(R.id.flep_icon);
      // A missing or empty image URL falls back to the shared placeholder bitmap.
      if (myProfile.getImageUrl() != null && myProfile.getImageUrl().length() > 0) {
        if (myProfile.getImageType() == 0) {
          ImageLoader.getInstance().displayImage(myProfile.getImageUrl(), editProfileImage);
        } else if (myProfile.getImageType() == 1) {
          ImageLoader.getInstance().displayImage(myProfile.getImageUrl(), editProfileImage);
        }
      } else {
        editProfileImage.setImageBitmap(ImageLoader.placeholderBitmap);
      }
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    try {
      // A wrong menu-info type or a row without a ContactViewHolder tag throws here and is caught
      // and logged below.
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      ContactViewHolder holder = (ContactViewHolder) info.targetView.getTag();

      // Rows without a Lanvodex user id open the phone number chooser and add no menu items, so no
      // context menu appears for them. Only rows with an id can reach onContextItemSelected.
      if (holder.userId == null) {
        showPhoneNumberChooser(holder);
      } else {
        ContactInfo contactInfo = ContactRegistry.getInstance().getContact(holder.userId);
        // The header title is set only when the registry knows the user; the two items appear
        // either way.
        if (contactInfo != null) menu.setHeaderTitle(contactInfo.getDisplayName());
        menu.add(0, 0, 0, R.string.delete_contact); // 0 = delete contact
        menu.add(0, 1, 0, R.string.block_contact); // 1 = block contact
      }
    } catch (Exception e) {
      logger.warn(UtilsTrace.toStackTrace(e));
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem aItem) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
    ContactViewHolder holder = (ContactViewHolder) info.targetView.getTag();
    final String userId = holder.userId;

    // Deletion happens only in DeleteContactListener on "yes"; "no" just closes the dialog.
    if (aItem.getItemId() == 0) {
      if (!isFinishing()) {
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.delete_contact)
            .setMessage(R.string.delete_contact_desc)
            .setPositiveButton(R.string.yes, new DeleteContactListener(this, userId))
            .setNegativeButton(R.string.no, null)
            .show();
      }
    } else if (aItem.getItemId() == 1) {
      // Blocking likewise happens only in BlockContactListener on "yes".
      if (!isFinishing()) {
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.block_contact)
            .setMessage(R.string.block_contact_desc)
            .setPositiveButton(R.string.yes, new BlockContactListener(this, userId))
            .setNegativeButton(R.string.no, null)
            .show();
      }
    }

    // Returns true for any item, marking the selection as handled.
    return true;
  }

  /**
   * Search button functions
   */
  private ImageButton clearSearchButton;
  private ProgressBar searchProgressSpinner;
  final void toggleSearchBar() {
    // The spinner is hidden whichever way the bar toggles.
    searchProgressSpinner.setVisibility(View.INVISIBLE);
    if (searchField.getVisibility() == View.VISIBLE) { // Hide the search bar
      // Clearing the text fires searchTextWatcher before the field is hidden.
      searchField.setText("");
      searchField.setVisibility(View.INVISIBLE);
      clearSearchButton.setVisibility(View.INVISIBLE);
      // The keyboard is hidden through the list's window token, which stays valid while the field
      // is hidden.
      inputMethodManager.hideSoftInputFromWindow(listView.getWindowToken(), 0);
    } else { // Show the search bar
      searchField.setVisibility(View.VISIBLE);
      clearSearchButton.setVisibility(View.VISIBLE);
      searchField.requestFocus();
      // requestFocus comes first so that getCurrentFocus returns the search field for the
      // keyboard.
      inputMethodManager.showSoftInput(this.getCurrentFocus(), 0);
    }
  }
  final void updateSearchSpinner() {
    // Acts only while the search field is not INVISIBLE; the spinner and the clear button then
    // swap, so only one of them shows.
    if (searchField.getVisibility() != View.INVISIBLE) {
      if (searchProgressSpinner.getVisibility() == View.VISIBLE) {
        searchProgressSpinner.setVisibility(View.INVISIBLE);
        clearSearchButton.setVisibility(View.VISIBLE);
      } else {
        searchProgressSpinner.setVisibility(View.VISIBLE);
        clearSearchButton.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Contacts buttons
   */
  private ImageButton searchButton;
  private Button lanvodexContactsButton, allContactsButton;
  LinearLayout viewButtonLayout;
  public final void showLanvodexContacts() {
    listView.setFastScrollEnabled(false);
    // The current search text is filtered again after switching, so the query carries over to the
    // new source.
    adapter.setSource(adapter.lanvodexContacts);
    adapter.getFilter().filter(searchField.getText().toString());
    // The enabled button is the one the user can switch to; the orange tab marks the view now
    // shown.
    allContactsButton.setEnabled(true);
    allContactsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_gradient_light_tab));
    lanvodexContactsButton.setEnabled(false);
    lanvodexContactsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_gradient_tab));
  }
  public final void showAllContacts() {
    listView.setFastScrollEnabled(false);
    // The cast picks the HashMap overload of setSource for the null argument, which is what this
    // view passes for all contacts.
    adapter.setSource((HashMap) null);
    adapter.getFilter().filter(searchField.getText().toString());
    lanvodexContactsButton.setEnabled(true);
    lanvodexContactsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_gradient_light_tab));
    allContactsButton.setEnabled(false);
    allContactsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_gradient_tab));
  }

  /**
   * Search state
   */
  EditText searchField;
  /**
   * Seconds since the epoch as set by searchDirectory; stays 0 until the first search.
   */
  double lastSearchTime = 0;
  InputMethodManager inputMethodManager;

  /**
   * Search text watcher
   */
  private TextWatcher searchTextWatcher = new SearchTextWatcher(this);

  /**
   * Evaluated once at construction, before onCreate; refreshParticipants uses it to put the user's
   * own short name first in the chat name.
   */
  private ContactInfo myProfile = ContactRegistry.getInstance().getContact(
      NetworkManager.getInstance().getUserId());

  /**
   * Participant selection
   */
  boolean listExpanded = false;
  /**
   * One instance of each listener is created per activity and handed out through the getters
   * below.
   */
  View.OnClickListener contactsClickListener = new ContactClickListener(this);
  public final View.OnClickListener getContactsClickListener() {
    return contactsClickListener;
  }
  View.OnClickListener participantsClickListener = new ParticipantClickListener(this);
  public final View.OnClickListener getParticipantsClickListener() {
    return participantsClickListener;
  }

  final void showPhoneNumberChooser(final ContactViewHolder holder) {
    try {
      final String userName = holder.nameText.getText().toString();
      // ContactsQuery.load is called before any phone lookup.
      ContactsQuery.load();
      JSONArray phones = ContactsQuery.getPhoneNumbers(holder.contactId);

      // An empty phone array shows a toast naming the contact instead of opening the dialog.
      if (phones.length() == 0) {
        Toast.makeText(this, "There is no phone number for " + userName, Toast.LENGTH_SHORT).show();
      } else if (!isFinishing()) {
        // The dialog is skipped while finishing, for the same reason as in onCreate.
        new PhoneNumberDialog(this, this, userName, phones).show();
      }
    } catch (JSONException e) {
      logger.error("Exception here: " + UtilsTrace.toStackTrace(e));
    }
  }

  private LinearLayout participantsLayout;
  private RelativeLayout startChatLayout;
  private HorizontalScrollView participantsScrollView;
  private ImageView singleParticipantImage;
  private Button singleDeleteButton;
  private ImageView singleDeleteIcon;
  private Button voxOneButton, voxManyButton;
  EditText chatNameField;

  @Override
  protected void onResume() {
    super.onResume();
    // A fresh receiver is registered on every resume, matching the unregister in onPause.
    networkReceiver = new SmsSentReceiver(this);
    registerReceiver(networkReceiver, new IntentFilter(smsSendAction));
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Captured before the receiver is removed, while the list still has its current scroll state.
    firstVisiblePosition = listView.getFirstVisiblePosition();
    try {
      if (networkReceiver != null) unregisterReceiver(networkReceiver);
    } catch (IllegalStateException e) {}
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Dismiss is wrapped because the dialog's window may already be detached at this point.
    if (progressDialog != null) {
      try {progressDialog.dismiss();} catch (Exception e) {}
    }
    if (cursor != null) cursor.close();
    if (adapter != null) {
      // The observer is unregistered before the data set is invalidated and the adapter released.
      try {adapter.unregisterDataSetObserver(adapterObserver);} catch (IllegalStateException e) {}
      adapter.notifyDataSetInvalidated();
      adapter.release();
    }
  }

  /**
   * Toggle the search bar when search is requested
   */
  public boolean onSearchRequested() {
    // The search bar toggles first; the superclass result is returned unchanged.
    toggleSearchBar();
    return super.onSearchRequested();
  }

  /**
   * Create the options menu
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.fl_menu, menu);
    return true;
  }

  /**
   * Fires when an options menu item is clicked
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only R.id.Search is handled here; every other item goes to the superclass.
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.Search:
        toggleSearchBar();
        break;

      default:
        result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  /**
   * Close the search bar or clear the selected participants before leaving
   */
  @Override
  public void onBackPressed() {
    // Back closes the search bar first, then clears any selection, and leaves only on a further
    // press.
    if (searchField.getVisibility() == View.VISIBLE) {
      toggleSearchBar();
    } else if (adapter.selectedParticipants.size() > 0) {
      adapter.selectedParticipants.clear();
      refreshParticipants();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Save the list position
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Uses the same key that onCreate reads to restore the list position.
    outState.putInt("if_list_view_selected", listView.getFirstVisiblePosition());
    super.onSaveInstanceState(outState);
  }

  /**
   * Handle the result of an activity started with request code 0
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Only request code 0 is handled; results for any other code are ignored.
    if (requestCode == 0) {
      // Opens the conversation for the returned thread_id and finishes this activity so back does
      // not return to the picker.
      if (resultCode == REQUEST_OPEN_CHAT) {
        Intent intent = new Intent(this, ConversationDetail.class);
        Bundle extras = data.getExtras();
        intent.putExtra("thread_id", extras.getString("thread_id"));
        startActivity(intent);
        finish();
      } else if (resultCode == RESULT_USER_REMOVED || resultCode == RESULT_USER_LEFT) {
        // Remove the user from the list of participants
        adapter.removeParticipant(data.getExtras().getString("removed_user_id"));
      } else if (resultCode == RESULT_CONTACT_DELETED || resultCode == RESULT_CONTACT_SKIPPED) {
        // Nothing to do for deleted or skipped contacts
      } else if (resultCode == RESULT_PROFILE_REFRESH) {
        // Reloads the header so a changed name or image shows at once.
        logger.warn("SA refreshing profile header view.");
        loadProfileHeader();
      }
    }
  }

  protected void onStop() {
    super.onStop();
  }

  /**
   * Refresh the participant layout
   */
  final void refreshParticipants() {
    // Ends up holding the userId of the last participant iterated; with one participant that is
    // the only one, and it becomes singleDeleteButton's tag.
    String lastUser = null;
    Iterator iter = adapter.selectedParticipants.values().iterator();
    final int numSelected = adapter.selectedParticipants.size();
    ArrayList<String> names = new ArrayList<String>();
    // The user's own short name, if known, is first in names.
    if (myProfile != null) names.add(myProfile.getShortName());

    // The bar is rebuilt from scratch on every call, so removed participants disappear.
    participantsLayout.removeAllViews();

    // Build the layout
    while (iter.hasNext()) {
      // Get the participant
      Participant participant = (Participant) iter.next();

      // Build the participant view
      lastUser = participant.userId;
      View item = layoutInflater.inflate(
          R.layout.friends_list_participant_item,
          participantsLayout, false);

      // Set up the delete button
      Button deleteButton = (Button) item.findViewById(R.id.pa_deleteButton);
      // Each delete button carries its participant's userId as a tag, so one listener class serves
      // every item.
      deleteButton.setOnClickListener(new ParticipantDeleteClickListener(this));
      deleteButton.setTag(participant.userId);

      // Set up the image view
      ImageView imageView = null;
      // With exactly one participant, its picture goes to the single image view; the item is still
      // built and added to the scroll layout, which stays hidden.
      if (numSelected == 1) {
        imageView = singleParticipantImage;
      } else {
        imageView = (ImageView) item.findViewById(R.id.pa_profilePicture);
      }

      // Image priority: remote URL with placeholder, then the device contact photo, then the
      // placeholder bitmap.
      if (participant.imageUrl != null && participant.imageUrl.length() > 0) {
        ImageLoader.getInstance().displayImageWithPlaceholder(
            participant.imageUrl, imageView, ImageLoader.placeholderBitmap);
      } else {
        if (participant.photoId != null) {
          ContactsQuery.load();
          imageView.setImageBitmap(ContactsQuery.getPhotoBitmap(participant.photoId));
        } else {
          imageView.setImageBitmap(ImageLoader.placeholderBitmap);
        }
      }

      // Add to names array
      names.add(participant.shortName);

      participantsLayout.addView(item);
    }

    // Show the participant layout only if participants exist
    if (adapter.selectedParticipants.size() == 0) {
      participantsScrollView.setVisibility(View.GONE);
      startChatLayout.setVisibility(View.GONE);
    } else if (adapter.selectedParticipants.size() == 1) {
      participantsScrollView.setVisibility(View.GONE);
      startChatLayout.setVisibility(View.VISIBLE);
      singleParticipantImage.setVisibility(View.VISIBLE);
      singleDeleteButton.setVisibility(View.VISIBLE);
      singleDeleteButton.setTag(lastUser);
      singleDeleteIcon.setVisibility(View.VISIBLE);
      voxManyButton.setVisibility(View.GONE);
      voxOneButton.setVisibility(View.VISIBLE);
      chatNameField.setVisibility(View.GONE);
      // Takes the map's first key; with one entry this is the same participant as lastUser.
      String userName = ((Participant) adapter.selectedParticipants.get(
          adapter.selectedParticipants.keySet().iterator().next())).displayName;
      voxOneButton.setText(getString(R.string.chat_with) + " " + userName);
    } else {
      participantsScrollView.setVisibility(View.VISIBLE);
      startChatLayout.setVisibility(View.VISIBLE);
      voxManyButton.setVisibility(View.VISIBLE);
      chatNameField.setVisibility(View.VISIBLE);
      voxOneButton.setVisibility(View.INVISIBLE);
      singleParticipantImage.setVisibility(View.GONE);
      singleDeleteButton.setVisibility(View.GONE);
      singleDeleteIcon.setVisibility(View.GONE);

      // Set the chat name in the field
      StringBuilder userNames = new StringBuilder(Utils.join(names, ", ", 3));
      // Cut to at most 27 characters and always followed by "...": "Ann, Bob" becomes "Ann,
      // Bob...", while a 40-character join becomes its first 27 characters plus "...", 30 in all.
      userNames.setLength(Math.min(27, userNames.length()));
      userNames.append("...");

      chatNameField.setText(userNames.toString());
    }
  }

  /**
   * HIDE VIEW ANIMATE
   * @param view
   */
  public void hideView(View view) {
    // Fades out and slides up by the view's own height together over 300 ms; HideAnimationListener
    // receives the end of the animation.
    AnimationSet animationSet = new AnimationSet(true);

    Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
    fadeOut.setDuration(300);
    animationSet.addAnimation(fadeOut);

    // Y moves from 0 to -1.0 of the view's own height, so the view ends one full height above
    // where it started.
    TranslateAnimation moveUp = new TranslateAnimation(
        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f
    );
    moveUp.setDuration(300);
    animationSet.addAnimation(moveUp);

    animationSet.setAnimationListener(new HideAnimationListener(this, view));

    view.startAnimation(animationSet);
  }

  /**
   * SHOW VIEW ANIMATE
   * @param view
   */
  public void showView(View view) {
    // Mirror of hideView: fades in and slides down together over 300 ms, ending in
    // ShowAnimationListener.
    AnimationSet animationSet = new AnimationSet(true);

    Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    fadeIn.setDuration(300);
    animationSet.addAnimation(fadeIn);

    // Y starts one full height above the view's place and ends at 0.
    TranslateAnimation moveDown = new TranslateAnimation(
        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
    );
    moveDown.setDuration(300);
    animationSet.addAnimation(moveDown);

    animationSet.setAnimationListener(new ShowAnimationListener(this, view));

    view.startAnimation(animationSet);
  }

  /**
   * SMS broadcast receiver
   */
  BroadcastReceiver networkReceiver;
  /**
   * Same action string as the intent built in sendSms, so the receiver sees those broadcasts.
   */
  private final String smsSendAction = "SMS_SEND";

  /**
   * NetworkCall back methods
   */
  @Override
  public final boolean allowsRetry() {
    // Tells the network layer that requests from this activity may be retried.
    return true;
  }

  @Override
  public final void onLanvodexResponseBytes(NetworkRequest request, int responseCode, byte[] bytes) {
    // unnecessary
  }

  @Override
  public final void onLanvodexSearchResult(NetworkRequest request, final JSONObject results) {
    // Search results are handed to SearchResultRunnable on the handler's thread.
    handler.post(new SearchResultRunnable(this, results));
  }

  @Override
  public final void onLanvodexSearchFailure(NetworkRequest request, String responseString, int statusCode) {
    String errorText = null;
    try {
      JSONObject response = new JSONObject(responseString);

      // Expects a body shaped like {"object":{"error":"..."}}; anything that fails to parse leaves
      // errorText null and triggers the generic message below.
      if (response.has("object") && response.getJSONObject("object").has("error")) {
        errorText = response.getJSONObject("object").getString("error");
      }
    } catch (Exception e) {
      // do nothing.
    }

    if (errorText == null) errorText = "Error searching lanvodex directory, please try again later.";
    logger.debug("Failed to search with status " + statusCode + " desc= " + errorText);
    handler.post(new SearchFailureRunnable(this, errorText));
  }

  @Override
  public final NetworkResponse onLanvodexRequestError(NetworkRequest request, int errorCode, String description) {
    // Returns null after posting SearchErrorRunnable to the handler for the UI side.
    handler.post(new SearchErrorRunnable(this));
    return null;
  }
}
