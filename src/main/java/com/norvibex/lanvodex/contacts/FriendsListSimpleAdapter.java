/*
 * Turns row maps (String keys to values) into friend_cell rows for a FriendsListFragment, on top
 * of LanvodexListMapAdapter, which here sorts with FriendsListComparator and indexes letters on
 * display_name. Lanvodex contacts, phone contacts and remote search results all pass through the
 * superclass addNewData, and each call sets one of three has-data flags. removeData with the
 * search type goes back to the initial data. getView reuses or inflates a cell and keeps its views
 * in a FriendsListViewHolder stored as the view tag. bindView then copies the row map into that
 * holder and sets text, icons and picture. The fragment reference serves both bindView and the
 * search error toast, and unbindFragment clears it.
 */
package com.norvibex.lanvodex.contacts;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.norvibex.lanvodex.Adapters.LanvodexListMapAdapter;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsListSimpleAdapter extends LanvodexListMapAdapter {

	/**
	 * Type codes passed as contactsRetrievalType to the constructor, addNewData and removeData;
	 * each one picks which has-data flag is set.
	 */
	public static final int DATA_TYPE_LANVODEX_CONTACT = 1;
	public static final int DATA_TYPE_PHONE_CONTACT = 2;
	public static final int DATA_TYPE_SEARCH_RESULT = 3;
    //This is the group variables for lanvodex-created contacts
    public final HashMap<String,Object>LANVODEX_CONTACT_GROUP = new HashMap<String,Object>();

    //This is the group variables for lanvodex team
    public final HashMap<String,Object>LANVODEX_TEAM_GROUP = new HashMap<String,Object>();

    //This is the group variables for search results, to capture exceptions to usual merge rule
    public final HashMap<String,Object>LANVODEX_SEARCH_EXCEPTION_GROUP = new HashMap<String,Object>();

    //This is the dupe filter for search results
    public final String LANVODEX_SEARCH_DUPE_FILTER = "user_id";

    /**
     * Built from the fragment's activity in the constructor and used only by newView.
     */
    private LayoutInflater inflater;
    /** Name text size in pixels as inflated from the layout. */
    private float defaultNameTextSize;
    /**
     * Gives bindView its resources and the search error toast its activity; null after
     * unbindFragment.
     */
    private FriendsListFragment friendsFragment;

    /**
     * Set by the constructor, addNewData, addRemoteSearchResults and resetToInitalData, and read
     * through the has...Data getters.
     */
    private boolean hasPhoneContactsData = false;
    private boolean hasLanvodexContactsData = false;
    private boolean hasSearchResultsData = false;

    private static final RVLog logger = new RVLog("FriendsListSimpleAdapter");
    /**
     * Singleton taken once in the constructor; bindView looks up each row's Profile through it.
     */
    private final ProfilesController profilesController;

    /**
     * Only DATA_TYPE_PHONE_CONTACT or DATA_TYPE_LANVODEX_CONTACT sets an initial flag; any other
     * type, including DATA_TYPE_SEARCH_RESULT, leaves all three flags false. The fragment passed
     * in must be a FriendsListFragment, because it is cast to one below.
     */
    public FriendsListSimpleAdapter(ListFragment fragment,List<?> data, int contactsRetrievalType, int resource,
                               String[] from, int[] to) {
        // The raw List cast lets any element type through, but bindView later casts every row to a
        // HashMap.
        super(fragment.getActivity(), 
              (List) data, 
              resource,
              from, 
              to);
        
        inflater = LayoutInflater.from(fragment.getActivity());
        
        LANVODEX_CONTACT_GROUP.put("account_type", "com.lanvodex.account");
        LANVODEX_TEAM_GROUP.put("account_type", "com.lanvodex.team");
        LANVODEX_SEARCH_EXCEPTION_GROUP.put("search_result", true);

        if(contactsRetrievalType == DATA_TYPE_PHONE_CONTACT)
        {
            setHasPhoneContactsData(true);
        }
        else if(contactsRetrievalType == DATA_TYPE_LANVODEX_CONTACT)
        {
            setHasLanvodexContactsData(true);
        }

        //set the alpha indexing preference
        enableAlphaIndexingOn("display_name");

        //setup a reference to the friendsListFragment instance that this Adapter is tied to
        this.friendsFragment = (FriendsListFragment)fragment;
        this.profilesController = ProfilesController.getInstance();
        // Each new adapter clears the controller's negative cache before any row is bound.
        this.profilesController.clearNegativeCache();
    }
    
    /*
     * All types of contacts can use this common method to add data
     */
    public void addNewData(List<Map<String, Object>> data, int contactsRetrievalType)
    {
        // Rows are merged on "user_id" and sorted with FriendsListComparator. The last argument is
        // true only for Lanvodex contacts.
        addNewData(data,
                   new ContactsController.FriendsListComparator(),
                   null,
                   "user_id", 
                   (contactsRetrievalType == DATA_TYPE_LANVODEX_CONTACT) );
        
        // Flags are set only after the merge, and none of them is cleared here; unlike the
        // constructor, the search result type also sets its flag.
        if(contactsRetrievalType == DATA_TYPE_PHONE_CONTACT)
        {
            setHasPhoneContactsData(true);
        }
        else if(contactsRetrievalType == DATA_TYPE_LANVODEX_CONTACT)
        {
            setHasLanvodexContactsData(true);
        }
        else if(contactsRetrievalType == DATA_TYPE_SEARCH_RESULT)
        {
            setHasSearchResultsData(true);
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell already carries its holder as its tag, so only a null convertView needs
        // inflating before bindView fills it for this position.
        if (convertView == null)
        {
            convertView = newView(parent);
        }
        bindView(convertView, position);
        return convertView;
    }

    protected View newView(ViewGroup parent) {
        FriendsListViewHolder viewHolder = new FriendsListViewHolder();
        // attachToRoot is false because the list adds the cell to the parent itself.
        View v = inflater.inflate(R.layout.friend_cell, parent, false);
        // The holder is the tag of the root and also of the name, username and picture views, so
        // each of them leads back to the row's holder through getTag.
        v.setTag(viewHolder);
        viewHolder.name = (TextView)v.findViewById( R.id.fc_name);
        // Read from each freshly inflated cell before bindView can change it; bindView puts this
        // size back on rows without a username, so a cell must pass through newView before it is
        // bound, which getView ensures.
        defaultNameTextSize = viewHolder.name.getTextSize();
        viewHolder.profileUsernameText = (TextView) v.findViewById(R.id.fc_username);
        viewHolder.name.setTag(viewHolder);
        viewHolder.profileUsernameText.setTag(viewHolder);
        viewHolder.friendOfFriend = (TextView) v.findViewById(R.id.fc_friend_of_friend);

        viewHolder.profilePicture = (LetterImageView) v.findViewById( R.id.fc_profilePicture);
        viewHolder.profilePicture.setLongClickable(true);
        viewHolder.profilePicture.setTag(viewHolder);

        viewHolder.chkBox = (CheckBox) v.findViewById( R.id.fc_chkBox);
        viewHolder.lanvodexContactIcon = (ImageView) v.findViewById(R.id.fc_lanvodexContactIcon);
        viewHolder.lanvodexProIcon = (ImageView) v.findViewById(R.id.fc_lanvodexProIcon);
        viewHolder.options = (ImageView) v.findViewById(R.id.fc_options);
        return v;
    }

    protected void bindView(View v, int position) {
        // Rows must be HashMaps; a missing key gives null, and the Integer casts below throw
        // ClassCastException if another type is stored under those keys.
        HashMap<String,Object>data = (HashMap<String,Object>) getItem(position);
        FriendsListViewHolder viewHolder = (FriendsListViewHolder) v.getTag();

        String displayName = (String) data.get("display_name");
        viewHolder.name.setText(displayName);

        String profileUsername = (String) data.get("profile_username");
        String label = (String) data.get("label");

        //If we have profile username.
        if(!TextUtils.isEmpty(profileUsername))
        {
            viewHolder.profileUsernameText.setText(profileUsername);
            viewHolder.profileUsernameText.setVisibility(View.VISIBLE);

            //Check if this profile is friend of friend.
            if("Friend of Friend".equalsIgnoreCase(label))
            {
                viewHolder.friendOfFriend.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.friendOfFriend.setVisibility(View.GONE);
            }

            // getDimension returns pixels, and dividing by scaledDensity gives sp, the unit
            // setTextSize(float) uses: 42 px at scaledDensity 3.0 becomes 14 sp, which renders as
            // 42 px again.
            float desiredPixelSize = friendsFragment.getResources().getDimension(R.dimen.vpro_friendslist_text_size);
            float desiredDp = desiredPixelSize / friendsFragment.getResources().getDisplayMetrics().scaledDensity;
            viewHolder.name.setTextSize(desiredDp);
        }
        else //No profile username.
        {
            viewHolder.profileUsernameText.setVisibility(View.GONE);
            viewHolder.friendOfFriend.setVisibility(View.GONE);
            // A recycled cell may still carry the dimension size, so the layout's pixel size is
            // restored with an explicit pixel unit.
            viewHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultNameTextSize);
        }

        viewHolder.contactId = (String) data.get("contact_id");
        viewHolder.userId = (String) data.get("user_id");
        viewHolder.photoId = (String) data.get("photo_id");
        viewHolder.imageUrl = (String) data.get("image_url");
        // Absent values default to -1 for contact_type and to 0 for account_level and has_phone.
        viewHolder.contactType = data.get("contact_type") != null ? (Integer) data.get("contact_type") : -1;
        viewHolder.accountLevel = data.get("account_level") != null ? (Integer) data.get("account_level") : 0;
        viewHolder.hasPhone = data.get("has_phone") != null ? (Integer) data.get("has_phone") : 0;
        // Presence alone decides these two flags, so even a stored false would count as true.
        viewHolder.isSearchResult = (data.get("search_result") != null);
        viewHolder.isTeam = (data.get("team") != null);
        viewHolder.firstName = (String) data.get("first_name");
        viewHolder.displayName = displayName;
        viewHolder.lastName = (String) data.get("last_name");
        viewHolder.location = (String) data.get("location");
        viewHolder.geo = (String) data.get("geo");
        viewHolder.profileUsername = (String) data.get("profile_username");

        // A row without user_id takes its picture from ContactsController by photo_id, or else the
        // stub bitmap. It hides its checkbox with INVISIBLE, which keeps the space, and makes the
        // picture unclickable.
        if (viewHolder.userId == null)
        {
	        if (viewHolder.photoId != null)
	        {
	        	viewHolder.profilePicture.setImageBitmap(ContactsController.getInstance().getContactPicture(viewHolder.photoId));
	        }
	        else
	        {
	        	viewHolder.profilePicture.setImageBitmap(ImageCache.stubProfileBitmap);
	        }
        	
            viewHolder.chkBox.setVisibility(View.INVISIBLE);
            viewHolder.profilePicture.setClickable(false);
            viewHolder.lanvodexContactIcon.setVisibility(View.GONE);
            viewHolder.lanvodexProIcon.setVisibility(View.GONE);
        } 
        else
        {
        	// The team icon is set both ways because the cell may be recycled from a team row.
        	if (viewHolder.isTeam)
        	{
        		viewHolder.lanvodexContactIcon.setImageResource(R.drawable.fl_group_icon);
        		viewHolder.lanvodexContactIcon.setVisibility(View.VISIBLE);
        	}
        	else
        		viewHolder.lanvodexContactIcon.setVisibility(View.GONE);

        	// The user's Profile goes to ImageCache along with a stub bitmap, the team one or the
        	// profile one as isTeam decides.
        	Profile prof = profilesController.getProfileForUserId(viewHolder.userId, false);
        	ImageCache.getInstance().getProfileImage(prof, viewHolder.profilePicture, viewHolder.isTeam ? ImageCache.stubTeamBitmap : ImageCache.stubProfileBitmap);
            
        	// Search rows get account_level 1 when vpro_account_badge is true.
        	if (viewHolder.accountLevel == 1)
        	{
        		viewHolder.lanvodexProIcon.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		viewHolder.lanvodexProIcon.setVisibility(View.GONE);
        	}
        }
        
        // Runs for every row, after either picture branch.
        viewHolder.profilePicture.setLetter(displayName);
    }
    /**
     * Only the search result type has an effect; any other value is ignored.
     */
    public void removeData(int contactsRetrievalType)
    {
        if(contactsRetrievalType == DATA_TYPE_SEARCH_RESULT)
            resetToInitalData();
    }
    
    @Override
    public void resetToInitalData()
    {
        // After a reset, only the Lanvodex contacts flag is true, whatever type the adapter was built
        // with.
        super.resetToInitalData();
        setHasPhoneContactsData(false);
        setHasLanvodexContactsData(true);
        setHasSearchResultsData(false);
    }
    public void removeUserFromCursor(String userId)
    {
    	super.removeRow("user_id", userId);
    }
    
    /////////////////////////////////////////////////////////////
    //
	//SEARCH RELATED METHODS
    //
	/////////////////////////////////////////////////////////////

    public void addRemoteSearchResults(JSONArray searchResults)
    {
        try
    	{
            // get throws JSONException when a result has no user_id, and the catch below then ends
            // the whole loop before addNewData, so no result from the array is added.
            String curUser = SessionManager.getInstance().getUserId();
    		// Sized to the array length, which counts any entry skipped later.
    		Object results = createDataObject(searchResults.length());

    		for(int i =0 ; i < searchResults.length(); i++)
    		{
                HashMap<String,Object>curMap = new HashMap<String,Object>();
                JSONObject curResult = searchResults.getJSONObject(i);
                if(curUser.equals(curResult.get("user_id"))) {
                    //do not add the user himself
                    continue;
                }
                //NOTE: for search results, we do not associate them with a telephone number

                String imageURL = curResult.optString("image_url", "");
                // A blank or whitespace-only image_url falls back to image_id, and optString gives
                // an empty string if that key is also missing.
                if(imageURL.trim().length()==0)
                {
                	imageURL = curResult.optString("image_id");
                }
                // contact_type is 1 when last_auth_source equals fb in any case, otherwise 0.
                int accountType= 0;
                if(curResult.optString("last_auth_source").equalsIgnoreCase("fb")) //FB account in the last login
                {
                    accountType =1;
                }
                curMap.put("account_type", "com.lanvodex.account");
                curMap.put("account_level", curResult.optBoolean("vpro_account_badge", false) ? 1 : 0);
                // optString yields an empty string for a missing key, so first Ana with no last
                // gives the display name "Ana " with a trailing space.
                curMap.put("display_name", curResult.optString("first") + " " + curResult.optString("last"));
                curMap.put("user_id", curResult.optString("user_id"));
                curMap.put("image_url",imageURL);
    			curMap.put("contact_type", accountType);
                curMap.put("search_result", true);
                curMap.put("first_name", curResult.optString("first"));
                curMap.put("last_name", curResult.optString("last"));
                curMap.put("location", curResult.optString("location"));
                curMap.put("geo", curResult.optString("geo"));
                // Get the profile username.
                String profileUsername = curResult.optString("username");

                //Check if we have profile username ends with Friend of Friend.
                if(profileUsername.toLowerCase().endsWith("Friend of Friend".toLowerCase()))
                {
                    //Remove ending Friend of Friend.
                    profileUsername = profileUsername.substring(0, profileUsername.length() - "Friend of Friend".length()).trim();
                }
                curMap.put("profile_username", profileUsername);
                curMap.put("label", curResult.optString("label"));
    			addItem(results, curMap);
    		}
    		// No comparator is passed here. Duplicates are filtered on "user_id", and
    		// LANVODEX_SEARCH_EXCEPTION_GROUP marks these rows as search results.
    		addNewData(results, null,
                    LANVODEX_SEARCH_EXCEPTION_GROUP, LANVODEX_SEARCH_DUPE_FILTER,
                    false);
            // Reached only when every entry was read without a JSONException.
            setHasSearchResultsData(true);
    	}
    	catch(JSONException excp)
    	{
    		// The search_error string is shown as a short toast, and no rows from this array are
    		// added.
    		Toast.makeText(friendsFragment.getActivity(), LanvodexApplication.getContext().getResources().getString(R.string.search_error), Toast.LENGTH_SHORT).show();
    	}
    }

    public void unbindFragment()
    {
        friendsFragment =null;
    }

////////////////////////////////////////////////////////////////////////
//
//ADAPTER METHODS
//
////////////////////////////////////////////////////////////////////////
    @Override
    public int getViewTypeCount() {
        // Every row uses the single friend_cell layout that newView builds.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public Object getDataFromKey(Object data, String key)
    {
        // Rows must be HashMaps; null data returns null instead of throwing.
        Object value = null;
        if(data != null )
        {
            HashMap<String,Object>hashMap = (HashMap<String,Object>)data;
            value = hashMap.get(key);
        }
        return value;
    }


    public boolean hasPhoneContactsData() {
        return hasPhoneContactsData;
    }

    public void setHasPhoneContactsData(boolean hasPhoneContactsData) {
        this.hasPhoneContactsData = hasPhoneContactsData;
    }

    public boolean hasLanvodexContactsData() {
        return hasLanvodexContactsData;
    }

    public void setHasLanvodexContactsData(boolean hasLanvodexContactsData) {
        this.hasLanvodexContactsData = hasLanvodexContactsData;
    }

    public boolean hasSearchResultsData() {
        return hasSearchResultsData;
    }

    public void setHasSearchResultsData(boolean hasSearchResultsData) {
        this.hasSearchResultsData = hasSearchResultsData;
    }


    /**
     * Cached per cell as its tag: newView sets the view fields once, and bindView overwrites the
     * data fields on each bind.
     */
    public static class FriendsListViewHolder
    {
        String contactId;
        String userId;
        String photoId;
        String imageUrl;
        int contactType;
        int accountLevel;
        int hasPhone;
        boolean isSearchResult;
        boolean isTeam;
        String firstName;
        String displayName;
        String lastName;
        String location;
        String geo ;
        String profileUsername;

        TextView name;

        TextView profileUsernameText;
        TextView friendOfFriend;
        LetterImageView profilePicture;
        CheckBox chkBox;
        ImageView lanvodexContactIcon;
        ImageView lanvodexProIcon;
        ImageView options;
    }
}
