package com.norvibex.lanvodex.ConversationDetailList.ViewHolders;

import android.view.View;
import android.widget.TextView;

import com.norvibex.lanvodex.Profile.ViewHolders.TextViewHolderInterface;
import com.norvibex.lanvodex.R;

/**
 * This class holds the views for a text message input in the reyclerview cell
 */

public final class ViewHolderText extends ViewHolderBase implements TextViewHolderInterface {

    private TextView body;

    public ViewHolderText(View itemView) {
        super(itemView);

        body = itemView.findViewById(R.id.cdl_body);
    }

    @Override
    protected int getViewStubId() {
        return R.id.cdl_text_stub;
    }

    @Override
    public TextView getBody() {
        return body;
    }

}
