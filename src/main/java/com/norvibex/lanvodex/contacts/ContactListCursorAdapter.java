/*
 * Binds rows of a contacts cursor to contact cells, reading columns by position: 1 username, 2 and
 * 3 first and last name, 4 picture id or URL, 6 city and 7 country. newView inflates a cell and
 * stores its widgets in a ContactViewHolder tag, and bindView fills that holder from the current
 * row. Typed filter text becomes a SQL WHERE clause on first and last names, which
 * ContactsController turns into a new cursor. A set of usernames kept here decides which
 * checkboxes are ticked while multi-select is on.
 */
package com.norvibex.lanvodex.contacts;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.Arrays;
import java.util.HashSet;

public class ContactListCursorAdapter
        extends CursorAdapter
        implements Filterable
{
    static RVLog logger = new RVLog("ConversationListCursorAdapter");
    /**
     * Static, so every instance shares it; each constructor call replaces it with an inflater
     * built from the application context.
     */
    private static LayoutInflater inflater = null;

    private int layout_contact_cell;
    private boolean multiSelect;

    /**
     * Usernames (cursor column 1) of ticked rows. It is public and also changed through
     * addToSelectedSet and removeFromSelectedSet; bindView reads it to restore each checkbox as
     * cells are recycled.
     */
    public HashSet<String> selectedSet = new HashSet<String>();

    /**
     * Cached child views of one cell, stored as the cell's tag so bindView and ContactList's
     * context menu can reach them without findViewById.
     */
    public static class ContactViewHolder {
        public int index;
        public TextView username;
        TextView name;
        TextView location;
        ImageView profilePicture;
        public CheckBox chkBox;
    }
    
    public ContactListCursorAdapter(Context context, Cursor c)
    {
        // The application context is used instead of the given one, and autoRequery is false, so
        // the adapter does not requery by itself; a new cursor has to be swapped in.
        super(LanvodexApplication.getContext(), c,false);
        inflater = LayoutInflater.from(LanvodexApplication.getContext());
        // Multi-select starts on; ContactList switches it off with setMultiSelect.
        multiSelect = true;
        layout_contact_cell = R.layout.contact_cell;
    }
    
    /**
     * All rows share the one contact_cell layout.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }
    
    @Override
    public int getItemViewType(int position) {
        return 1;
    }
    
    @Override
    public View newView(Context c, Cursor cursor, ViewGroup parent)
    {
        View v = inflater.inflate(layout_contact_cell, parent, false);
        ContactViewHolder iv = new ContactViewHolder();
        iv.name = (TextView)v.findViewById(R.id.cntlc_name);
        iv.location = (TextView)v.findViewById(R.id.cntlc_location);
        iv.profilePicture =  (ImageView)v.findViewById(R.id.cntlc_profilePicture);
        iv.chkBox = (CheckBox)v.findViewById(R.id.cntlc_chkBox);
        // Recorded only when the cell is inflated; bindView never updates it, so a recycled cell
        // keeps the position it was first created for.
        iv.index = cursor.getPosition();
        iv.username = (TextView)v.findViewById(R.id.cntlc_username);
        v.setTag(iv);
        return v;
    }
    
    @Override
    public void bindView(View v, Context c, Cursor cursor)
    {
        
        ContactViewHolder vh = (ContactViewHolder) v.getTag();
        vh.username.setText(cursor.getString(1));
        // For first "Ana" and last "Li" the name shows "Ana Li".
        String firstLast =  cursor.getString(2)+" "+cursor.getString(3);
        vh.name.setText(firstLast);
        
        // Columns 6 and 7 must be non-null, since length() is called on them. City "Oslo" and
        // country "Norway" give "Oslo, Norway"; only one set shows that one alone; neither set
        // clears the text, which also wipes what a recycled cell showed before.
        if( cursor.getString(7).length() != 0 && cursor.getString(6).length() != 0)
        {
            StringBuilder location = new StringBuilder( cursor.getString(6));
             if( cursor.getString(6).length() != 0){
                 location.append(", ");
             }
            location.append( cursor.getString(7));
            if( cursor.getString(7).length() != 0)
                vh.location.setText(location);
        }
        else if(cursor.getString(6).length() != 0){
            vh.location.setText(cursor.getString(6));
        }
        else if(cursor.getString(7).length() != 0){
            vh.location.setText(cursor.getString(7));
        }
        else
        {
            vh.location.setText("");
        }
        
        
        String url = cursor.getString(4);
        int type = cursor.getInt(9);
        // A non-empty value goes to ImageCache to load into the view; null or empty shows the stub
        // picture, so a recycled cell does not keep another contact's photo.
        if (url != null && url.length()>0) {
                ImageCache.getInstance().getImage(url, vh.profilePicture);
         }
         else vh.profilePicture.setImageBitmap(ImageCache.stubProfileBitmap);
        // With multi-select off the checkbox is GONE and takes no space in the row.
        if (multiSelect) {
            vh.chkBox.setVisibility(View.VISIBLE);
            vh.chkBox.setChecked(selectedSet.contains(cursor.getString(1)));
        } else vh.chkBox.setVisibility(View.GONE);
    }

    
    
    @Override
    public String convertToString(Cursor cursor) {
        return cursor.getString(1);
    }
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
       Cursor cursor;
        // A FilterQueryProvider set by a caller takes precedence; without one, a null constraint
        // reloads all contacts and any other constraint builds a name clause.
        if (getFilterQueryProvider() != null)
        {
            cursor = getFilterQueryProvider().runQuery(constraint);
        } else if (constraint != null) {
            
            // One token matches a first or last name prefix. Two tokens mean first AND last. With
            // more, everything before the last word is the first-name prefix: "mary ann smith"
            // gives first LIKE 'mary ann%' AND last LIKE 'smith%'. A leading space yields an empty
            // first token, which matches any first name.
            String whereClause = null;
            // quotes are doubled so the filter text stays inside the SQL literals
            String[] tokens =  constraint.toString().replace("'", "''").split("\\s+");
            if(tokens.length == 1){
                whereClause = "first LIKE '"+tokens[0]+"%' OR last LIKE'"+tokens[0]+"%'";
            }
            else if(tokens.length == 2){
                whereClause = "first LIKE '"+tokens[0]+"%' AND last LIKE'"+tokens[1]+"%'";
            }
            else{
                // Joined from the tokens, whose quotes are already doubled.
                String first = TextUtils.join(" ", Arrays.copyOf(tokens, tokens.length - 1)).trim();
                whereClause = "first LIKE '"+first+"%' AND last LIKE'"+tokens[tokens.length -1]+"%'";
            }
            logger.info(">>>>>>>>>>>>>>     WHERE    >"+whereClause);
            // This runs on the filter's background thread; CursorAdapter's filter then swaps the
            // returned cursor in.
            cursor = ContactsController.getInstance() .getContactsCursor(whereClause);
        } else {
            cursor = ContactsController.getInstance() .getContactsCursor();
        }
        return cursor;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect= multiSelect;
    }

    /**
     * Adding a username already present changes nothing, since the set holds no duplicates.
     */
    public void addToSelectedSet(String key_username) {
        selectedSet.add(key_username);
    }
    
    public void removeFromSelectedSet(String key_username) {
        selectedSet.remove(key_username);
    }
  
    public boolean selectedSetContains(String username) {
        return selectedSet.contains(username);
    }

    
}
