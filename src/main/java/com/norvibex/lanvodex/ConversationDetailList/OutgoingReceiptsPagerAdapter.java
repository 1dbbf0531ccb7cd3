/*
 * Supplies the receipts pager for an outgoing message with three tabs in fixed order: read-by,
 * likes and forwarded-to.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import androidx.fragment.app.FragmentManager;

import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.MessageUtils;

class OutgoingReceiptsPagerAdapter extends MessageDetailReceiptsPagerAdapter {

    private final TAB[] tabs;

    OutgoingReceiptsPagerAdapter(final FragmentManager fragmentManager,
                                 final String messageId,
                                 final MessageHeader.CONTENT_TYPES contentType) {

        super(fragmentManager, messageId);
        // TAB.READ_BY is a static member, so this title assignment is seen by every other user of
        // it, not only this adapter.
        TAB.READ_BY.titleResourceId = MessageUtils.getConsumedStringResourceId(contentType);
        tabs = new TAB[] {TAB.READ_BY, TAB.LIKES, TAB.FORWARDED_TO};
    }

    @Override
    protected TAB[] getTabs() {
        return tabs;
    }
}
