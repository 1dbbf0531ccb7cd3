/*
 * Binds a text message cell. After the shared views are found, it reveals the text section and
 * keeps its body label, looked up by the cdl_body id.
 */
package com.norvibex.lanvodex.Profile.ViewHolders;

import android.view.View;
import android.widget.TextView;

import com.norvibex.lanvodex.R;

public final class TimelineTextViewHolder extends TimelineBaseViewHolder implements TextViewHolderInterface {
    private TextView body;

    public TimelineTextViewHolder(View itemView) {
        super(itemView);
        itemView.findViewById(R.id.cdl_text_stub).setVisibility(View.VISIBLE);
        body = itemView.findViewById(R.id.cdl_body);
    }

    @Override
    public TextView getBody() {
        return body;
    }

}
