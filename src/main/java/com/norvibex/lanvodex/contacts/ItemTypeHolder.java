/*
 * Caches the views of a contact cell, looked up once by id when the holder is built, so binding
 * code can set them without repeated searches.
 */
package com.norvibex.lanvodex.contacts;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;

class ItemTypeHolder extends ViewHolder {
    /**
     * The constructor never sets position, so it stays 0 until a caller assigns it.
     */
    public int position;
    public TextView name;
    public TextView username;
    public ImageView isLanvodexContact;
    public CheckBox chkBox;
    public LetterImageView profileImage;
    public ImageView pro_icon;
    public TextView label;

    /**
     * findViewById returns null for any id missing from the inflated layout, so those fields can
     * be null.
     */
    public ItemTypeHolder(View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.fc_name);
        username = itemView.findViewById(R.id.fc_username);
        profileImage = itemView.findViewById(R.id.fc_profilePicture);
        pro_icon = itemView.findViewById(R.id.fc_lanvodexProIcon);
        isLanvodexContact = itemView.findViewById(R.id.fc_lanvodexContactIcon);
        chkBox = itemView.findViewById(R.id.fc_chkBox);
        label=itemView.findViewById(R.id.fc_label);
    }

}
