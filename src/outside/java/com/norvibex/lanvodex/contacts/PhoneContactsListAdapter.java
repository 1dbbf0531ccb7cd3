/*
 * Binds rows of a phone contacts cursor to friend cells, reading the name, contact id, phone flag
 * and photo id by column name. newView caches the cell's widgets in a PhoneContactViewHolder tag;
 * bindView fills it, picks the photo, alternates row colours and shows either a checkbox with an
 * app icon or an invite button. Checkbox state comes from a map of selected contact ids to
 * PhoneContact objects. Filter text is handed to ContactsController, which returns the matching
 * phone contacts cursor.
 */
package com.norvibex.lanvodex.Contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.HashMap;

public class PhoneContactsListAdapter
        extends CursorAdapter
        implements Filterable
{
    static RVLog logger = new RVLog("ConversationListCursorAdapter");
    /**
     * Static, so every instance shares it; each constructor replaces it with an inflater from the
     * application context.
     */
    private static LayoutInflater inflater = null;

    private int layout_contact_cell;
    private boolean multiSelect;
    /**
     * Keyed by the contact's _ID, the same value bindView stores in vh.id and checks to tick the
     * box.
     */
    public HashMap<String,PhoneContact> selectedSet = new HashMap<String,PhoneContact>();

    /**
     * Besides the widgets, holds the last bound row's ids and phone flag; bindView overwrites them
     * on each bind.
     */
    public static class PhoneContactViewHolder {
        TextView name;
        ImageView profilePicture;
        ImageView lanvodexContactIcon;
        CheckBox chkBox;
        ImageButton inviteButton;
        String id;
        String photoId;
        int hasPhone;
        String userId;
    }
    
    public PhoneContactsListAdapter(Context context, Cursor c)
    {
        super(LanvodexApplication.getContext(), c,false);
        inflater = LayoutInflater.from(LanvodexApplication.getContext());
        multiSelect = true;
        layout_contact_cell = R.layout.friend_cell;
    }
    
    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return 1;
    }
    public View newView(Context c, Cursor cursor, ViewGroup parent)
    {
       
        
        View v = inflater.inflate(layout_contact_cell, parent, false);
        PhoneContactViewHolder iv = new PhoneContactViewHolder();
        iv.name = (TextView)v.findViewById(R.id.fc_name);
        iv.profilePicture =  (ImageView)v.findViewById(R.id.fc_profilePicture);
        iv.chkBox = (CheckBox)v.findViewById(R.id.fc_chkBox);
        iv.inviteButton = (ImageButton)v.findViewById(R.id.fc_inviteButton);
       
        iv.lanvodexContactIcon = (ImageView)v.findViewById(R.id.fc_lanvodexContactIcon);
        v.setTag(iv);
        return v;
    }
    
    public void bindView(View v, Context c, Cursor cursor)
    {
        PhoneContactViewHolder vh = (PhoneContactViewHolder) v.getTag();
        boolean isLanvodex = false;
        // Rows at positions 0, 3, 6 and so on are treated as Lanvodex contacts. They show the
        // checkbox and icon; the other rows show the invite button.
        if( (cursor.getPosition() % 3 )== 0 ) isLanvodex = true;
        // The cursor must contain these columns; getColumnIndex gives -1 for a missing one, and
        // reading that index then fails.
        vh.name.setText(cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME)));
        vh.id =  cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone._ID));
        // HAS_PHONE_NUMBER is read as text and parsed; a null or non-numeric value throws
        // NumberFormatException.
        vh.hasPhone = Integer.parseInt(cursor.getString(cursor.getColumnIndex(
                ContactsContract.Contacts.HAS_PHONE_NUMBER))) ;
        vh.photoId = cursor.getString(cursor.getColumnIndex(  
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID ));
      
        // A non-empty photo id loads the contact picture, null shows the stub, and an empty id
        // leaves the image view as it was.
        if(vh.photoId != null)
        {
            if (vh.photoId != null && vh.photoId.length()>0) {
                vh.profilePicture.setImageBitmap(ContactsController.getInstance().getContactPicture(vh.photoId));
            }
        }
        else vh.profilePicture.setImageBitmap(ImageCache.stubProfileBitmap);
      
        // Even positions get grey rows with dark picture backgrounds, odd ones white with
        // mid-grey; position 4 is grey, position 5 white.
        if( cursor.getPosition() %2 == 0 ) {//Background colour
            
            v.setBackgroundColor(0xFFCCCCCC);
            vh.profilePicture.setBackgroundColor(0xFF444444);
        }
        else {
            v.setBackgroundColor(0xFFFFFFFF);//- ODD
            vh.profilePicture.setBackgroundColor(0xFF888888);
        }
        
      
        

        // INVISIBLE rather than GONE keeps each widget's space, so every cell keeps the same
        // layout.
        if(!isLanvodex)
        {
            vh.chkBox.setVisibility(View.INVISIBLE);
            vh.lanvodexContactIcon.setVisibility(View.INVISIBLE);
            vh.inviteButton.setVisibility(View.VISIBLE);
        }
        else
        {
            vh.chkBox.setVisibility(View.VISIBLE);
            vh.lanvodexContactIcon.setVisibility(View.VISIBLE);
            vh.inviteButton.setVisibility(View.INVISIBLE);
        }
        // Set on every bind, even when the checkbox is hidden, so a recycled cell does not keep
        // another row's tick.
        vh.chkBox.setChecked(selectedSet.containsKey(vh.id));
    }

    public String convertToString(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
    }
    
    /**
     * A FilterQueryProvider takes precedence; otherwise a null constraint returns all phone
     * contacts and any other filters them.
     */
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
         if (getFilterQueryProvider() != null)
        {
            return getFilterQueryProvider().runQuery(constraint);
        } else if (constraint != null) {
           
            return ContactsController.getInstance().getPhoneContactsCursor(constraint.toString()); 
        } else {
           return ContactsController.getInstance().getPhoneContactsCursor(); 
        }
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect= multiSelect;
    }

    /**
     * A second put with the same id replaces the stored contact.
     */
    public void addToSelectedSet(String contactId, PhoneContact obj) {
        selectedSet.put(contactId,obj);
    }
    
    public void removeFromSelectedSet(String contactId) {
        selectedSet.remove(contactId);
    }
  
    public boolean selectedSetContains(String contactId) {
        return selectedSet.containsKey(contactId);
    }


    
}
