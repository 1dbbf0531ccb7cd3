/*
 * Shows the user's contacts in a list under an invite banner header and a search field, and opens
 * a profile screen for the tapped row. The list starts from a local contacts cursor, kept across
 * configuration changes, and clearing the search text reloads it. A search action with two or more
 * characters sends a profile search to the server with this activity as delegate and shows a
 * progress dialog. The reply's JSON rows become a MatrixCursor with the local cursor's columns,
 * swapped into the adapter through mHandler. Row clicks and the context menu read the cursor and
 * cell holders by that same column layout.
 */
package com.norvibex.lanvodex.Contacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Profile.PublicProfile;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexListActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactList extends LanvodexListActivity implements RVNetClientDelegate {
    static RVLog logger = new RVLog("ContactList");
    /**
     * Request code for the profile screen; onActivityResult closes this list when that request
     * returns PublicProfile.ENTERED_HOTLINE.
     */
    public static final int SHOULD_FINISH = 0;
    public static final int RESULT_YES=1;
    public static final int RESULT_NO=0;
    /**
     * Tag values for the header view; onCreate tags the banner with TAG_INVITE_FRIEND, and the
     * click listener compares against it and TAG_SEARCH_HELP.
     */
    public static final int TAG_INVITE_FRIEND=0;
    public static final int TAG_SEARCH_HELP=1;
    public static final int TAG_NO_RESULT=2;
    public static final int TAG_BAD_RESULT=3;
    
    private EditText searchField;
    ProgressDialog dialog = null;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity, where the list is changed.
     */
    final Handler mHandler = new Handler();
    /**
     * The cursor currently shown; row clicks read from it, so it is reassigned whenever the
     * adapter gets a new cursor.
     */
    Cursor cursor = null;
    ListView lv = null;
    /**
     * First visible row saved in onPause, or -1 before any pause; parseSearchResultJSON resets it
     * to 0, so a search result is shown from the top.
     */
    private int currentListPosition = -1;
    ContactListCursorAdapter adapter;
    private static LayoutInflater inflater = LayoutInflater.from(LanvodexApplication.getContext());
    private View headerView;
    private ViewGroup headerViewParent;
    /**
     * Time in seconds of the last search request sent; the initial 0 lets the first search
     * through.
     */
    double lastSearchTime = 0;
    /**
     * Carries the cursor across a configuration change so it need not be queried again.
     */
    static class InternalReusableData {
        Cursor cursor;
    }
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        InternalReusableData ird = new InternalReusableData();
        ird.cursor = cursor;
        return ird;
    }
    /**
     * Must run before the adapter is built, since the adapter takes the cursor set here.
     */
    private void reuseInternalData(){
         Object data = getLastNonConfigurationInstance();
         if (data == null) {
             logger.warn("FIRST TIME SETUP");
             cursor = ContactsController.getInstance().getContactsCursor();
         } else {
             logger.warn("REUSED INTERNAL");
             InternalReusableData ird = (InternalReusableData)data;
             cursor = ird.cursor;
         }
     }
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_list);
        lv = this.getListView();
        // The cache colour hint matches the background so the list does not draw another colour
        // while scrolling.
        lv.setBackgroundColor(0xFF888888);
        lv.setCacheColorHint(0xFF888888);
        lv.setTextFilterEnabled(true);
        headerViewParent =(ViewGroup) this.findViewById(R.id.cntl_searchRelativeLayout);
        // Inflated with the list as parent but not attached, so its layout parameters fit the
        // list; as the only header it sits at position 0 and shifts every row down by one.
        headerView = inflater.inflate(R.layout.ff_get_banner, lv,false);
        headerView.setTag(TAG_INVITE_FRIEND);
        headerView.setVisibility(View.VISIBLE);
        lv.addHeaderView(headerView);
        
        searchField = (EditText)findViewById(R.id.cntl_search);
        searchField.addTextChangedListener( filterTextWatcher );
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean done = false;
                // Example: after a search at 100.0 s the action is ignored until now passes 101.0
                // s, because 100.0 > now - 1 until then; returning false leaves the key to the
                // keyboard's default handling.
                double now = Utils.getNowSecs();
                // ignore repeated searches within one second
                if (lastSearchTime > now-1) return false; 
                  
                // IME_NULL arrives for the Enter key, so a hardware Enter also searches.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                        || (actionId == EditorInfo.IME_NULL)) {
                	performSearch(v);
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    
                  
                    done = true;
                }
                return done;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> parent, View cellView, int position, long id) {
                // Position 0 is the header banner; a TAG_SEARCH_HELP tag leads to nothing here.
                if(position == 0){
               
                    if(cellView.getTag() != null && ((Integer)cellView.getTag()).intValue() == TAG_INVITE_FRIEND)
               {
                        Intent nextView = new Intent(ContactList.this, FriendList.class);
                        ContactList.this.startActivity(nextView);
                }
                    else if(cellView.getTag() != null && ((Integer)cellView.getTag()).intValue()==TAG_SEARCH_HELP){
               
                }
                
                }
                else
                {
                    // With one header, position 3 maps to cursor row 2.
                    int pos = position - lv.getHeaderViewsCount();
                Intent nextView = new Intent(ContactList.this, PublicProfile.class);
                // If the row cannot be reached, the profile screen still opens, only without
                // extras.
                if(cursor.moveToPosition(pos)){
                    nextView.putExtra("username", cursor.getString(1));
                    nextView.putExtra("first", cursor.getString(2));
                    nextView.putExtra("last", cursor.getString(3));
                    nextView.putExtra("city", cursor.getString(6));
                    nextView.putExtra("country", cursor.getString(7));
                    nextView.putExtra("type", cursor.getInt(9));

                // Type 0 means column 4 holds an image id, otherwise an image URL, matching how
                // parseSearchResultJSON fills columns 4 and 9.
                if (cursor.getInt(9) == 0) {
                        nextView.putExtra("image_id", cursor.getString(4));
                }
                else {
                        nextView.putExtra("image_url", cursor.getString(4));
                    }
                }
                startActivityForResult(nextView,SHOULD_FINISH);
            }
            }
        });
        ImageButton upButton = (ImageButton)findViewById(R.id.cntl_upButton);
        upButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
        
        reuseInternalData();
        
        adapter = new ContactListCursorAdapter(this, cursor);
        // Multi-select off, so no checkboxes appear in this list.
        adapter.setMultiSelect(false);
        setListAdapter(adapter);
        if (savedInstanceState != null) {
        	// getInt gives 0 when the key is absent, so a state without it scrolls to the top.
        	Integer selectedPosition = savedInstanceState.getInt("cntl_list_view_selected");
        	if (selectedPosition != null) lv.setSelection(selectedPosition);
        	
        }
  }
    @Override
    protected void onStart(){
        super.onStart();
        // Registers the list for long-press menus, which onCreateContextMenu builds.
        this.registerForContextMenu(lv); 
    }
    @Override
    protected void onPause(){
        super.onPause();
        currentListPosition = lv.getFirstVisiblePosition();
       
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the activity.
        if (dialog != null) {dialog.dismiss();dialog = null;}
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Read back in onCreate to restore the scroll position.
        savedInstanceState.putInt("cntl_list_view_selected", lv.getFirstVisiblePosition());
        super.onSaveInstanceState(savedInstanceState);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==SHOULD_FINISH && resultCode==PublicProfile.ENTERED_HOTLINE){
            // The cursor is closed and the adapter told its data is gone before finishing, so no
            // bind reads the closed cursor.
            cursor.close();
            adapter.notifyDataSetInvalidated();
            ContactList.this.finish();
        }
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Any exception in this block, such as a failed cast, is swallowed and the menu keeps
        // whatever was already added.
        try
        {
            AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
            // The long-pressed cell's holder gives the username, which looks up the profile for
            // the title; a missing profile leaves the menu untitled.
            ContactListCursorAdapter.ContactViewHolder vh=(ContactListCursorAdapter.ContactViewHolder)info.targetView.getTag();                       
            String username=vh.username.getText().toString();
            Profile profile=ProfilesController.getInstance().getContactForUsername(username);
            if(profile!=null){
                menu.setHeaderTitle(profile.getFirstLast());
            }
            // Item ids 0 and 1 tell delete and block apart when an item is chosen.
            menu.add(0, 0, 0, R.string.delete_contact);
            menu.add(0, 1, 0, R.string.block_contact);
        } catch(Exception e){
        }
    }
    public void didReceiveJSONObject(SessionManagerRequest request,
        JSONObject json) throws Exception {
        // Called by SessionManager with the search reply; the dialog closes first, and a null
        // cursor from parsing leaves the current list as it is.
        logger.warn("Search rcvd:"+json);
        if (dialog != null) {dialog.dismiss();dialog = null;}
        final Cursor newCursor = parseSearchResultJSON(json);
        if (newCursor == null) return;
        mHandler.post(new Runnable() {
            public void run() {
                // changeCursor closes the previous cursor; the field is updated right after so
                // clicks read the rows now shown.
                adapter.changeCursor(newCursor)  ;
                cursor = newCursor;
                adapter.notifyDataSetChanged();
                if(adapter.getCount()>0) {}
                // The saved position is restored only while it is still inside the new list.
                if(currentListPosition != -1 && currentListPosition < lv.getCount()) lv.setSelection(currentListPosition);
            }
        });
    }
    
	private void performSearch(TextView v) {
		
        // Empty text restores the local list, a single character does nothing, and two or more
        // send a server search. Example: "a" sends nothing, "al" sends q "al".
        String q = v.getText().toString().trim();
        if (q.length()==0) {
            cursor = ContactsController.getInstance().getContactsCursor();
            adapter.changeCursor(cursor);
            adapter.notifyDataSetChanged();
            lv.setSelection(0);
          
            return;
        } 
        if(q.toString().trim().length() > 1){
        	HashMap<String, String> queryArgs = new HashMap<String,String>();
        	JSONObject postJSON = new JSONObject();
        	try {
        		// The session key goes as a query argument and the body is
        		// {"index":"profiles","q":q}, with this activity as delegate for the reply.
        		queryArgs.put("Rv_session_key", SessionManager.getInstance().getSessionKey());
                postJSON.put("index", "profiles");
                postJSON.put("q", q);
                SessionManager.getInstance().request("2/cs/search" , queryArgs, postJSON.toString(),this);
                // Only one progress dialog exists at a time. It is dismissed when a result or an
                // error arrives, or in onDestroy.
                if (dialog == null) {
                    dialog = new ProgressDialog(this); 
                    dialog.setMessage(getResources().getString(R.string.searching));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.show();
                }
                // Set only once a request has gone out, so the one-second guard applies just to
                // real searches.
                lastSearchTime = Utils.getNowSecs();
            }
            catch (JSONException e) {
            	logger.warn("failed to search for q="+q);
            }
        }
        
	}
  
    private Cursor parseSearchResultJSON(JSONObject result) {
        // Rows reuse the column names of the shown cursor, so the 11 values below must keep the
        // local cursor's column order.
        MatrixCursor matrixCursor = new MatrixCursor(cursor.getColumnNames());
        try
        {
            JSONArray rows = result.getJSONArray("rows");
            // One array serves all rows; each pass writes every index 0 to 10 before addRow, so no
            // value carries over from the previous row.
            Object[] columns = new Object[11];
            for (int i = 0; i < rows.length(); i++) {
                JSONObject doc = rows.getJSONObject(i).getJSONObject("doc");
                JSONObject profile = doc.getJSONObject("profile");
                JSONObject picture = profile.optJSONObject("picture");
                columns[9]=0;
                columns[4]="";
                columns[6]="";
                // A large picture location under the external source sets type 1 and puts that URL
                // in column 4.
                if(profile.has("externals_by_source")               &&
                        profile.getJSONObject("externals_by_source").has("Facebook")                &&
                        profile.getJSONObject("externals_by_source").getJSONObject("Facebook").has("picture")              &&
                        profile.getJSONObject("externals_by_source").getJSONObject("Facebook").getJSONObject("picture").has("large") &&
                        profile.getJSONObject("externals_by_source").getJSONObject("Facebook").getJSONObject("picture").getJSONObject("large").has("location") ){
                    
                    columns[9]=1;
                    columns[4]=profile.getJSONObject("externals_by_source").getJSONObject("Facebook").getJSONObject("picture").getJSONObject("large").getString("location");
                }
                // An image_id wins over the external picture: type goes back to 0 and column 4
                // holds the id. A profile with both gives type 0.
                if(profile.has("image_id")){
                    columns[9]=0;
                    columns[4]=profile.optString("image_id");
                }
             
                // The external location name is preferred; otherwise city, which optString turns
                // into an empty string when absent.
                if(profile.has("externals_by_source") && 
                        profile.getJSONObject("externals_by_source").has("Facebook") &&
                        profile.getJSONObject("externals_by_source").getJSONObject("Facebook").has("location") &&
                        profile.getJSONObject("externals_by_source").getJSONObject("Facebook").getJSONObject("location").has("name")){
                    columns[6] = profile.getJSONObject("externals_by_source").getJSONObject("Facebook").getJSONObject("location").getString("name");
                }
                else{
                    columns[6] = profile.optString("city");
                }
                // Column 1 is the sender's username and 2 and 3 the names; a missing "from",
                // "first" or "last" throws JSONException.
                columns[0] = "1";
                columns[1] = doc.getString("from");
                columns[2] = profile.getString("first");
                columns[3] = profile.getString("last");
                columns[7] = profile.optString("country");
                columns[5]="";
                columns[8]="";
                columns[10] = 0;
               
                matrixCursor.addRow(columns);
            }
                
              
        }

        catch (JSONException e) {
            // Any JSONException drops the whole reply, so didReceiveJSONObject leaves the list
            // unchanged.
            return null;
        }
        catch(Exception ex){
            // Other failures are logged and the rows added so far are still returned.
            logger.error("Failed to insert row into search result Matrix cursor: "+Utils.toStackTrace(ex));
        }
        currentListPosition = 0;
        return matrixCursor;
    }
    /**
     * Only logs; the list is updated in didReceiveJSONObject.
     */
    public void didSucceedWithStatusCode(SessionManagerRequest request, int statusCode, String statusDescription) throws Exception {
        logger.warn("Search successfully. "+statusDescription);
    }
    @Override
    public void failedWithError(SessionManagerRequest request, String errorDescription, int statusCode) throws Exception
    {
        logger.warn("Failed to search with status "+statusCode+" desc= "+errorDescription);    
        // On error the dialog closes and the list keeps its current rows.
        if (dialog != null) {dialog.dismiss();dialog = null;}
    }
    @Override
    public boolean respondsToDidReceiveJSONObject()
    {
        return true;
    }
    /**
     * Watches the search field: when its text becomes empty, the full local contacts list is
     * reloaded and shown from the top; other edits wait for a search action.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        // Set on the first non-empty edit and cleared when the field empties.
        boolean alreadyChanged;

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            if(s.length() == 0){
                alreadyChanged = false;
                cursor = ContactsController.getInstance().getContactsCursor();
                adapter.changeCursor(cursor);
                adapter.notifyDataSetChanged();
                lv.setSelection(0);
              
            }
            else if (!alreadyChanged) {
        
                alreadyChanged = true;
            }
            return;
        }

    };
}
