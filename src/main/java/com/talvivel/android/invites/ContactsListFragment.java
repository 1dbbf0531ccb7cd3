package com.talvivel.android.invites;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.talvivel.android.Constants.LOG_LEVEL;
import com.talvivel.android.R;
import com.talvivel.android.TalvivelService;
import com.talvivel.android.helpers.ImageLoader;
import com.talvivel.android.helpers.Utils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

public class ContactsListFragment extends ListFragment implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	private String _searchTerm;

	private ContactsAdapter _contactsAdapter;
	/**
	 * Keyed by phone number string. Two rows with the same number share one entry. Each value is
	 * the map ContactsHelper.getContact built for the row that was selected last.
	 */
	private HashMap<String, HashMap<String, String>> _selectedPhones = new HashMap<String, HashMap<String, String>>();
	/**
	 * Keyed by email address. It follows the same rules as _selectedPhones, and getSelectedCount
	 * adds the sizes of both maps.
	 */
	private HashMap<String, HashMap<String, String>> _selectedEmails = new HashMap<String, HashMap<String,String>>();

	/**
	 * Static, so one value is shared by every instance in the process and outlives fragment
	 * recreation. -1 means no cursor has arrived yet. Only the first non-null cursor sets it, so
	 * later searches never change it.
	 */
	private static int totalCount = -1;

	private OnContactsInteractionListener _onContactSelectedListener;

	private ImageLoader _imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_contactsAdapter = new ContactsAdapter(getActivity());

		if (savedInstanceState != null) {
			_searchTerm = savedInstanceState
					.getString(SearchManager.QUERY);
			// These keys must match the ones written in onSaveInstanceState, so the selection
			// survives recreation.
			_selectedPhones = (HashMap<String, HashMap<String, String>>) savedInstanceState
					.getSerializable("_selectedPhones");
			_selectedEmails = (HashMap<String, HashMap<String, String>>) savedInstanceState
					.getSerializable("_selectedEmails");
		}
		
		// Thumbnails are sized to the theme's list item height. processBitmap receives the
		// photoData string that bindView passes to loadImage.
		_imageLoader = new ImageLoader(getActivity(), getListPreferredItemHeight()) {
			@Override
			protected Bitmap processBitmap(Object data) {
				return loadContactPhotoThumbnail((String) data, getImageSize());
			}
		};
		
		_imageLoader.setLoadingImage(R.drawable.talvivel_contact_picture_holo_light);
		_imageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);

		// setSearchQuery runs the adapter filter, which ends here in doSearch.
		_contactsAdapter
				.setFilterQueryProvider(new FilterQueryProvider() {

					@Override
					public Cursor runQuery(CharSequence constraint) {
						return doSearch(constraint.toString());
					}
				});
	}

	/**
	 * The loader is restarted and the adapter's current cursor is returned. The filtered rows
	 * arrive later through onLoadFinished.
	 */
	public Cursor doSearch(CharSequence query) {
		// This must be set before restartLoader, because onCreateLoader reads _searchTerm to build
		// the selection.
		_searchTerm = query.toString();
		
		TalvivelService.getInstance().trackEvent(
				"user_contacts_list_search_term",
				_searchTerm, null, false);
		
		// restartLoader drops the running loader, so onCreateLoader runs again with the new term.
		// The adapter filter calls this on its own thread, and the loader manager takes calls only
		// on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				getLoaderManager().restartLoader(
						ContactsQuery.QUERY_ID, null,
						ContactsListFragment.this);
			}
		});
		return _contactsAdapter.getCursor();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.talvivel_contacts_list_fragment,
				container, false);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setListAdapter(_contactsAdapter);
		getListView().setFastScrollEnabled(true);

		if (Utils.hasHoneycomb()) {
			getListView().setVerticalScrollbarPosition(
					View.SCROLLBAR_POSITION_RIGHT);
			getListView().setFastScrollAlwaysVisible(true);
		}

		getListView().setOnItemClickListener(this);
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {
				// Image decoding pauses during a fling and resumes on any other scroll state.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					_imageLoader.setPauseWork(true);
				} else {
					_imageLoader.setPauseWork(false);
				}
				
				TalvivelService.getInstance().trackEvent(
						"user_contacts_list_scroll",
						null, null, false);
			}

			@Override
			public void onScroll(AbsListView absListView,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {

			}
		});

		// Start running contacts query
		getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears a pause left over from a fling, so image work does not stay blocked after the
		// fragment pauses.
		_imageLoader.setPauseWork(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// An empty term is not saved. After restore _searchTerm stays null and the unfiltered
		// query runs.
		if (!TextUtils.isEmpty(_searchTerm)) {
			outState.putString(SearchManager.QUERY, _searchTerm);
		}
		
		outState.putSerializable("_selectedPhones", _selectedPhones);
		outState.putSerializable("_selectedEmails", _selectedEmails);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cl = null;
		if (id == ContactsQuery.QUERY_ID) {
			Uri baseUri;
			String selection;
			String[] selectionArgs = null;

			// Only null skips the name filter. An empty term gives the argument "%%", which still
			// matches every non-null name.
			if (_searchTerm == null) {
				baseUri = ContactsQuery.CONTENT_URI;
				selection = ContactsQuery.SELECTION;
			} else {
				baseUri = ContactsQuery.CONTENT_URI;
				String field = Utils.hasHoneycomb()? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME;
				// The search term is bound as an argument rather than concatenated into the SQL
				selection = ContactsQuery.SELECTION + " AND " + field + " like ?";
				// For example, "ann" binds as "%ann%" and matches "Joanna". SQLite LIKE ignores
				// case only for ASCII letters.
				selectionArgs = new String[] { "%" + _searchTerm + "%" };
			}

			cl = new CursorLoader(getActivity(),
					baseUri, ContactsQuery.PROJECTION, selection, selectionArgs,
					ContactsQuery.SORT_ORDER);
		} else {
			TalvivelService.log(LOG_LEVEL.ERROR,
					"ContactsListFragment - onCreateLoader - incorrect ID provided ("
							+ id + ")");
		}

		// For any id other than QUERY_ID this is null, after the error is logged.
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		if (cursorLoader.getId() == ContactsQuery.QUERY_ID) {
			// swapCursor leaves the old cursor open, because the loader owns it. The adapter
			// override also repoints the alphabet indexer.
			_contactsAdapter.swapCursor(cursor);
			
			// Only the first non-null result counts. A later filtered result does not overwrite
			// the total.
			if (cursor != null && totalCount == -1){
				totalCount = cursor.getCount();
			}

			((TextView) getListView().getEmptyView())
					.setText(R.string.talvivel_no_contacts);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		if (cursorLoader.getId() == ContactsQuery.QUERY_ID) {
			// Drops the adapter's reference before the loader closes its cursor.
			_contactsAdapter.swapCursor(null);
		}
	}

	public void setSearchQuery(String query) {
		_searchTerm = query;
		_contactsAdapter.getFilter().filter(_searchTerm);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement the listener. onItemClick reports the selected
			// count to it.
			_onContactSelectedListener = (OnContactsInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnContactsInteractionListener.");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// retrieve the cursor
		Cursor contactInfo = _contactsAdapter.getCursor();
		// The cursor must be at the clicked row before getContact reads it.
		contactInfo.moveToPosition(position);

		// Build the contact map
		HashMap<String, String> contact = ContactsHelper.getContact(contactInfo);
		String type = contact.get("type");
		String value = contact.get("value");

		CheckBox cb = (CheckBox) view
				.findViewById(R.id.talvivel_contact_checkbox);
		// The checkbox state decides between select and unselect. Any type other than "email" goes
		// to the phone map.
		if (cb.isChecked()) {
			cb.setChecked(false);
			if (type.equalsIgnoreCase("email")) {
				_selectedEmails.remove(value);
				TalvivelService.getInstance().trackEvent(
						"user_contacts_list_unselect_individual_email",
						null, null, false);
			} else {
				_selectedPhones.remove(value);
				TalvivelService.getInstance().trackEvent(
						"user_contacts_list_unselect_individual_sms",
						null, null, false);
			}

		} else {
			cb.setChecked(true);
			if (type.equalsIgnoreCase("email")) {
				_selectedEmails.put(value, contact);
				TalvivelService.getInstance().trackEvent(
						"user_contacts_list_select_individual_email",
						null, null, false);
			} else {
				_selectedPhones.put(value, contact);
				TalvivelService.getInstance().trackEvent(
						"user_contacts_list_select_individual_sms",
						null, null, false);
			}
		}

		// Redraws every row, so other rows with the same address or number show the new state too.
		_contactsAdapter.notifyDataSetChanged();
		_onContactSelectedListener.onContactSelected(getSelectedCount());
	}
	
	/**
	 * Counts distinct contacts by LOOKUP_KEY, so a contact with three phone rows counts once under
	 * hasPhones. The counts cover only the current cursor, which may be filtered by the search
	 * term. Returns null when there is no cursor yet or it is empty.
	 */
	public HashMap<String, Object> getAddressbookStats() {

		long startStatsGenTime = System.currentTimeMillis();
		
		Cursor contactInfo = _contactsAdapter.getCursor();
		
		HashMap<String, String> contactWithPhone = new HashMap<String, String>();
		HashMap<String, String> contactWithMobile = new HashMap<String, String>();
		HashMap<String, String> contactWithEmail = new HashMap<String, String>();
		HashMap<String, String> contactUnique = new HashMap<String, String>();
		
		if (null == contactInfo || contactInfo.getCount() == 0) {
			return null;
		}
		
		
		contactInfo.moveToFirst();
		
		do {
			HashMap<String, String> contact = ContactsHelper.getContact(contactInfo);
			String type = contact.get("type");
			String LOOKUP_KEY = contact.get("LOOKUP_KEY");
			String phoneType = contact.get("phoneType");
			
			contactUnique.put(LOOKUP_KEY, "1");
			
			if (type.equalsIgnoreCase("phone")) {
				contactWithPhone.put(LOOKUP_KEY, "1");		
			}
			
			if (type.equalsIgnoreCase("email")) {
				contactWithEmail.put(LOOKUP_KEY, "1");		
			}
			
			// Email rows keep their own type in the same column (Email.TYPE_WORK equals Phone.TYPE_MOBILE).
			if (type.equalsIgnoreCase("phone") && Integer.parseInt(phoneType) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
				contactWithMobile.put(LOOKUP_KEY, "1");		
			}
			
		} while (contactInfo.moveToNext());
		
		// Leaves the cursor on the first row rather than past the end.
		contactInfo.moveToFirst();
		
		long totalStatsGenTime = System.currentTimeMillis() - startStatsGenTime;
		
		HashMap<String, Object> records = new HashMap<String, Object>();
		records.put("hasMobilePhones", contactWithMobile.size());
		records.put("hasPhones", contactWithPhone.size());
		records.put("hasEmails", contactWithEmail.size());
		records.put("totalContacts", contactUnique.size());
		// Elapsed milliseconds, narrowed to int.
		records.put("loadTime", (int)totalStatsGenTime);
		
		TalvivelService.log(LOG_LEVEL.INFO, "CLF - getUniqueContactsWithEmail - total contacts:" + contactUnique.size());
		TalvivelService.log(LOG_LEVEL.INFO, "CLF - getUniqueContactsWithEmail - total with email:" + contactWithEmail.size());
		TalvivelService.log(LOG_LEVEL.INFO, "CLF - getUniqueContactsWithEmail - total with phone:" + contactWithPhone.size());
		TalvivelService.log(LOG_LEVEL.INFO, "CLF - getUniqueContactsWithEmail - total with mobile:" + contactWithMobile.size());
		TalvivelService.log(LOG_LEVEL.INFO, "CLF - getUniqueContactsWithEmail - total loading time:" + totalStatsGenTime);
		return records;
	}


	/**
	 * Selects every row of the current cursor, which may be filtered. Values that are already
	 * selected are overwritten with the newer row's map.
	 */
	public void selectAllEntries() {
		Cursor contactInfo = _contactsAdapter.getCursor();
		
		if (null == contactInfo || contactInfo.getCount() == 0) {
			return;
		}
		
		// The adapter's cursor position is restored afterwards, so the scan does not leave it past
		// the last row.
		int lastPos = contactInfo.getPosition();
		
		contactInfo.moveToFirst();
		do {
			HashMap<String, String> contact = ContactsHelper.getContact(contactInfo);
			String type = contact.get("type");
			String value = contact.get("value");
			
			if (type.equalsIgnoreCase("email")) {
				_selectedEmails.put(value, contact);
			} else {
				_selectedPhones.put(value, contact);
			}
		} while(contactInfo.moveToNext());
		
		
		contactInfo.moveToPosition(lastPos);
		_contactsAdapter.notifyDataSetChanged();
	}

	public void deSelectAllEntries() {
		// Checkboxes are redrawn from the two maps in bindView, so clearing the maps is what
		// unchecks them.
		getListView().clearChoices();
		_selectedEmails.clear();
		_selectedPhones.clear();
		_contactsAdapter.notifyDataSetChanged();
	}

	/**
	 * Calculates the size in pixels of contact photo thumbnails based on
	 * the theme's preferred list item height.
	 * 
	 * @return the preferred list item height in pixels.
	 */
	private int getListPreferredItemHeight() {
	    // Converts the theme dimension to pixels. For example, 64dp at a density of 2.0 gives 128
	    // px.
	    final TypedValue typedValue = new TypedValue();

	    // Resolve list item preferred height theme attribute into typedValue
	    getActivity().getTheme().resolveAttribute(
	        android.R.attr.listPreferredItemHeight, typedValue, true);

	    // Create a new DisplayMetrics object
	    final DisplayMetrics metrics = new DisplayMetrics();

	    // Populate the DisplayMetrics
	    getActivity().getWindowManager().getDefaultDisplay()
	        .getMetrics(metrics);

	    // Return theme value based on DisplayMetrics
	    return (int)typedValue.getDimension(metrics);
	}
	
	/**
	 * Loads a contact thumbnail given its associated photo URI string.
	 * @param photoData The photo URI string for the contact.
	 * @param imageSize The desired target width and height of the output image in pixels.
	 * @return A bitmap containing the contact thumbnail at the specific path, or null if
	 * the thumbnail cannot be loaded, such as when a contact does not have a photo.
	 */
	private Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {

        // Ensures the Fragment is still added to an activity. As this method is called in a
        // background thread, there's the possibility the Fragment is no longer attached and
        // added to an activity. If so, no need to spend resources loading the contact photo.
        if (!isAdded() || getActivity() == null) {
            return null;
        }
        
	    // Instantiates an AssetFileDescriptor. Given a content URI pointing to an image file,
	    // the ContentResolver can return an AssetFileDescriptor for the file.
	    AssetFileDescriptor afd = null;
	    
	    // This "try" block catches an Exception if the file descriptor returned from the Contacts
	    // Provider doesn't point to an existing file.
	    try {
	        Uri thumbUri;
	        // platform is honeycomb or higher
            if (Utils.hasHoneycomb()) {
	            // On Honeycomb and later, column 3 holds PHOTO_THUMBNAIL_URI. On older platforms
	            // it holds Phone._ID, which is appended to the contacts URI here.
	            thumbUri = Uri.parse(photoData);
	        } else {
	        	Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoData);
	            // Sets the column to retrieve for the URI. A no-column value will return the URI.
	            thumbUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	        }
	        
	        /*
	        * Retrieves a file descriptor from the Contacts Provider. To learn more about this
	        * feature, read the reference documentation for
	        * ContentResolver#openAssetFileDescriptor(Uri, String)
	        */
	        afd = getActivity().getContentResolver().openAssetFileDescriptor(thumbUri, "r");

	        // Gets a FileDescriptor from the AssetFileDescriptor. A BitmapFactory object can
	        // decode the contents of a file pointed to by a FileDescriptor into a Bitmap.
	        FileDescriptor fileDescriptor = afd.getFileDescriptor();	        
	        // A null descriptor falls through to the final null return.
	        if (fileDescriptor != null) {
	            // Decodes a Bitmap from the image pointed to by the image file descriptor
	        	return ImageLoader.decodeSampledBitmapFromDescriptor(fileDescriptor, imageSize, imageSize);
	        }
	    } catch (FileNotFoundException e) {
	        /*
	        * Contact photo thumbnail file not found. This is a harmless exception
	        * documented in the Android framework.
	        */
	    	TalvivelService.log(LOG_LEVEL.DEBUG, "ContactsListFragment - Contact photo thumbnail not found for contact " + photoData + ": " + e.toString());
	    } finally {
	        // If an AssetFileDescriptor was returned, try to close it
	        if (afd != null) {
	            // The decode in the try block completes before finally runs, so closing here
	            // happens after the bitmap exists. A failed close is ignored.
	            try {
	                afd.close();
	            } catch (IOException e) {}
	        }
	    }
	    
	    // If the decoding failed, returns null
	    return null;
	}
	
	public ContactsAdapter getContactsAdapter() {
		return _contactsAdapter;
	}
	
	public String getSearchQuery() {
		return _searchTerm;
	}

	public int getTotalCount() {
		return totalCount;
	}
	
	
	/**
	 * Counts distinct values in the current cursor. Two rows with the same number count once.
	 * Returns 0 for a null or empty cursor.
	 */
	public int getCurrentSelectableCount() {
		
		Cursor contactInfo = _contactsAdapter.getCursor();
		
		if (null == contactInfo || contactInfo.getCount() == 0) {
			return 0;
		}
		
		HashMap<String, HashMap<String, String>> selectableItems = new HashMap<String, HashMap<String,String>>();
		
		int lastPos = contactInfo.getPosition();
		
		contactInfo.moveToFirst();
		do {
			HashMap<String, String> contact = ContactsHelper.getContact(contactInfo);
			String value = contact.get("value");
			selectableItems.put(value, contact);

		} while(contactInfo.moveToNext());
		
		
		// Restores the position so bindView and later scans start from where the adapter left the
		// cursor.
		contactInfo.moveToPosition(lastPos);

		return selectableItems.keySet().size();
	}

	
	public int getSelectedCount() {
		return _selectedEmails.size() + _selectedPhones.size();
	}
	
	/**
	 * Returns the live map, so changes made by the caller change the selection.
	 */
	public HashMap<String, HashMap<String, String>> getSelectedEmails() {
		return _selectedEmails;
	}
	
	public HashMap<String, HashMap<String, String>> getSelectedPhones() {
		return _selectedPhones;
	}
	

	/**
	 * Section indexing comes from an AlphabetIndexer over the SORT_KEY column, which backs the
	 * fast scroller.
	 */
	public class ContactsAdapter extends CursorAdapter implements
			SectionIndexer {
		
		private final LayoutInflater _inflater;
		private final AlphabetIndexer _alphabetIndexer;
		private final TextAppearanceSpan _highlightTextSpan;

		public ContactsAdapter(Context context) {
			// Starts with no cursor and flags 0. Rows arrive only through swapCursor from the
			// loader.
			super(context, null, 0);
			_inflater = LayoutInflater.from(context);
			String alphabet = context.getString(R.string.talvivel_alphabet);
			_alphabetIndexer = new AlphabetIndexer(null,
					ContactsQuery.SORT_KEY, alphabet);
			_highlightTextSpan = new TextAppearanceSpan(getActivity(), R.style.talvivelSearchTextHiglight);
		}
		
		/**
		 * Compares in the default locale's lower case. Returns -1 when there is no term or the
		 * name does not contain it.
		 */
		private int indexOfSearchQuery(String str) {
			if (!TextUtils.isEmpty(_searchTerm)) {
				return str.toLowerCase(Locale.getDefault()).indexOf(
						_searchTerm.toLowerCase(Locale.getDefault()));
			}
			return -1;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			final View itemLayout = _inflater.inflate(R.layout.talvivel_contacts_list_item, viewGroup, false);
			
			final ViewHolder holder = new ViewHolder();
			holder.text1 = (TextView) itemLayout.findViewById(android.R.id.text1);
			holder.text2 = (TextView) itemLayout.findViewById(android.R.id.text2);
			holder.icon = (ImageView) itemLayout.findViewById(android.R.id.icon);
			holder.contactLabel = (TextView) itemLayout.findViewById(R.id.talvivel_contact_label);
			holder.contactValue = (TextView) itemLayout.findViewById(R.id.talvivel_contact_value);
			holder.checkbox = (CheckBox) itemLayout.findViewById(R.id.talvivel_contact_checkbox);
			
			itemLayout.setTag(holder);
			
			return itemLayout;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			
			final String photoData = cursor.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA);
			final String displayName = cursor.getString(ContactsQuery.DISPLAY_NAME);
			
			final int startIndex = indexOfSearchQuery(displayName);
			
			// With a search active, a row the query matched without a visible name match shows
			// text2.
			if (startIndex == -1) {
				holder.text1.setText(displayName);
				if (TextUtils.isEmpty(_searchTerm)) {
					holder.text2.setVisibility(View.GONE);
 				} else {
 					holder.text2.setVisibility(View.VISIBLE);
 				}
			} else {
				final SpannableString highlightedName = new SpannableString(displayName);
				// The span covers exactly the search term's length, starting where indexOf found
				// it.
				highlightedName.setSpan(_highlightTextSpan, startIndex, startIndex + _searchTerm.length(), 0);
				holder.text1.setText(highlightedName);
				holder.text2.setVisibility(View.GONE);
			}
			
			final String mime = cursor.getString(ContactsQuery.MIME_TYPE);
			final String emailAddress = cursor.getString(ContactsQuery.EMAIL_ADDRESS);
			final String emailType = cursor.getString(ContactsQuery.EMAIL_TYPE);
			final String emailLabel = cursor.getString(ContactsQuery.EMAIL_LABEL);
			final String phoneNumer = cursor.getString(ContactsQuery.PHONE_NUMBER);
			final String phoneType = cursor.getString(ContactsQuery.PHONE_TYPE);
			final String phoneLabel = cursor.getString(ContactsQuery.PHONE_LABEL);
			
			// MIME type picks which columns apply. Any non-email row is shown as a phone row.
			if (mime.equalsIgnoreCase(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
				holder.contactLabel.setText(ContactsHelper.getEmailType(emailType, emailLabel));
				holder.contactValue.setText(emailAddress);
				// Checkbox state comes from the maps on every bind, because recycled views keep
				// the old check.
				holder.checkbox.setChecked(_selectedEmails.containsKey(emailAddress));
			} else {
				holder.contactLabel.setText(ContactsHelper.getPhoneType(phoneType, phoneLabel));
				holder.contactValue.setText(phoneNumer);
				holder.checkbox.setChecked(_selectedPhones.containsKey(phoneNumer));
			}
			
			_imageLoader.loadImage(photoData, holder.icon);
		}

		@Override
		public Cursor swapCursor(Cursor newCursor) {
			// The indexer is repointed before the adapter switches, so sections always describe
			// the current cursor.
			_alphabetIndexer.setCursor(newCursor);
			return super.swapCursor(newCursor);
		}

		@Override
		public int getCount() {
			// Returns 0 while no cursor is loaded.
			return getCursor() == null ? 0 : super.getCount();
		}

		@Override
		public Object[] getSections() {
			return _alphabetIndexer.getSections();
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// The section lookups also return 0 with no cursor, so the fast scroller can query
			// before the first load.
			return getCursor() == null ? 0 : _alphabetIndexer
					.getPositionForSection(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int position) {
			return getCursor() == null ? 0 : _alphabetIndexer
					.getSectionForPosition(position);
		}

		private class ViewHolder {
			TextView text1;
			TextView text2;
			ImageView icon;
			TextView contactLabel;
			TextView contactValue;
			CheckBox checkbox;
		}
	}

	/**
	 * Callback interface for contact selection.
	 */
	public interface OnContactsInteractionListener {
		/**
		 * Called when a contact is selected from the list.
		 */
		public void onContactSelected(int total);
	}
}
