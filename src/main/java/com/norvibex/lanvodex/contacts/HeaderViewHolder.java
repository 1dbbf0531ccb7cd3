/*
 * Holds the header title view (fc_header); setId changes that view's id and does nothing if the
 * layout lacks it.
 */
package com.norvibex.lanvodex.contacts;

import android.view.View;
import android.widget.TextView;

import com.norvibex.lanvodex.R;

class HeaderViewHolder extends ViewHolder {
    TextView mTitle;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        mTitle =  itemView.findViewById(R.id.fc_header);
    }

    public void setId(int id) {
        if (mTitle != null) {
            mTitle.setId(id);
        }
    }
}
