/*
 * Shows phone contacts in a RecyclerView using the matched_contacts_cell layout, with a checkbox,
 * letter picture, name, username and pro icon for each row. Each cell's root view gets the same
 * ChatClickListener and has its ViewHolder as its tag. A click turns the holder's adapter position
 * into a Bundle under "position" and hands it to the caller's ClickListener, and getItem can map
 * that position back to a contact. mergeContact appends new contacts to the same list the adapter
 * shows.
 */
package com.norvibex.lanvodex.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows only phone contacts that have a Lanvodex user id. Contacts without one are dropped both in
 * the constructor and in mergeContact.
 */
public class MatchedContactAdapter extends RecyclerView.Adapter<MatchedContactAdapter.ViewHolder>
{

    static final RVLog logger = new RVLog("ConfigsFromServerUtil");
    /**
     * getDataSet returns this list itself, not a copy, so outside changes reach the adapter
     * directly and need the usual RecyclerView notify calls.
     */
    private List<PhoneContact> dataSet = new ArrayList<>();
    private final ChatClickListener chatClickListener;

    /**
     * data must be non-null; contacts that pass the filter keep their order.
     */
    public MatchedContactAdapter(List<PhoneContact> data, ClickListener onClickListener)
    {
        for (PhoneContact contactData : data)
        {
            if(!StringUtils.isEmpty(contactData.getUserId()))
            {
                dataSet.add(contactData);
            }
        }
        // One listener instance is shared by every cell this adapter creates.
        this.chatClickListener = new ChatClickListener(onClickListener);
    }

    public List<PhoneContact> getDataSet() {
        return dataSet;
    }

    public PhoneContact getItem(int pos)
    {
        return dataSet.get(pos);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.matched_contacts_cell, parent, false);
        item.setOnClickListener(chatClickListener);

        ViewHolder viewHolder = new ViewHolder(item);
        // The tag lets ChatClickListener get back from the clicked view to its holder.
        item.setTag(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // PhoneContact is used here as a Profile, whose selection flag and pro status drive the
        // row.
        Profile data = dataSet.get(position);

        // The checkbox is set on every bind because holders are recycled between contacts.
        holder.chkBox.setChecked(data.isSelected);
        holder.profileImage.setLetter(data.getDisplayName());
        ImageCache.getInstance().getProfileImage(data, holder.profileImage);
        holder.name.setText(data.getDisplayName());
        holder.username.setText(data.getProfileUsername());
        // The icon is set both ways so a recycled row does not keep a previous pro icon.
        if (data.isProUser())
        {
            holder.pro_icon.setVisibility(View.VISIBLE);
        }
        else {
            holder.pro_icon.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    //Adds the contact if it has a user id and is not in the list yet
    public boolean mergeContact(PhoneContact newContact)
    {
        if(StringUtils.isEmpty(newContact.getUserId()))
        {
            return false;
        }
        // indexOf relies on PhoneContact's equals to find an existing entry. The method returns
        // true only when it appends and does not notify the RecyclerView itself.
        int index = dataSet.indexOf(newContact);
        if(index <= -1){
            dataSet.add(newContact);
            return true;
        }
        if (!StringUtils.equals(dataSet.get(index).username,newContact.username))
        {}
        if(!dataSet.get(index).isProUser())
        {
            if(newContact.isProUser())
            {}
        }

        return false;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView name;
        public TextView username;
        public CheckBox chkBox;
        public LetterImageView profileImage;
        public ImageView pro_icon;

        public ViewHolder(View itemView)
        {
            super(itemView);
            name=(TextView)itemView.findViewById(R.id.fc_name);
            username = (TextView) itemView.findViewById(R.id.fc_username);
            profileImage = (LetterImageView)itemView.findViewById(R.id.fc_profilePicture);
            pro_icon = (ImageView) itemView.findViewById(R.id.fc_lanvodexProIcon);
            chkBox=(CheckBox)itemView.findViewById(R.id.fc_chkBox);
        }
    }

    private static class ChatClickListener implements View.OnClickListener
    {

        private final ClickListener onClickListener;

        ChatClickListener(ClickListener onClickListener)
        {
            this.onClickListener = onClickListener;
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition can be -1 (RecyclerView.NO_POSITION) while the item is pending
            // layout or being removed, and that value is passed on unchanged.
            ViewHolder holder = (ViewHolder) view.getTag();
            int position = holder.getAdapterPosition();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            // With no listener given, clicks are ignored.
            if (onClickListener != null)
            {
                onClickListener.onClick(bundle);
            }
        }
    }
    public interface ClickListener
    {
        void onClick(final Bundle bundle);
    }
}
