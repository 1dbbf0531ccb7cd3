/*
 * Receipts pager for incoming messages that returns only the forwarded-to and likes tabs from
 * getTabs.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import androidx.fragment.app.FragmentManager;

class IncomingReceiptsPagerAdapter extends MessageDetailReceiptsPagerAdapter {

    IncomingReceiptsPagerAdapter(FragmentManager fm,String messageId){
        super(fm,messageId);
    }

    private final TAB[] tabs = { TAB.FORWARDED_TO,
            TAB.LIKES};

    @Override
    protected TAB[] getTabs() {
        return tabs;
    }


}
