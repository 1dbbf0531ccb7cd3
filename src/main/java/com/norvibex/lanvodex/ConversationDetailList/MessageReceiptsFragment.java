/*
 * Hosts the receipts screen as tabs over a ViewPager for one message. onCreate reads whether the
 * message is outgoing, and onActivityCreated looks up the message header by "message_id" and
 * builds either the outgoing pager adapter, which also needs the message type, or the incoming
 * one. The pager and its TabLayout are found through the activity and linked, and incoming
 * messages open on their last tab. If no header is found, the pager and tabs are left without an
 * adapter.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

public class MessageReceiptsFragment extends LanvodexFragment {

    static final String TAG = "MessageReceiptsFragment";

    private boolean isOutgoing;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "is_outgoing" argument reads as false, which selects the incoming adapter.
        isOutgoing = getArguments().getBoolean("is_outgoing");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_receipts_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String messageId = getArguments().getString("message_id");
        // A null header, for example an unknown id, skips all of the pager setup below.
        MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);

        if(messageHeader != null) {

            MessageDetailReceiptsPagerAdapter pagerAdapter;

            if(isOutgoing) {
                pagerAdapter = new OutgoingReceiptsPagerAdapter(getChildFragmentManager(),
                        messageId, messageHeader.getType());
            } else {
                pagerAdapter = new IncomingReceiptsPagerAdapter(getChildFragmentManager(), messageId);
            }

            ViewPager viewPager = getActivity().findViewById(R.id.msg_detail_receiptsfragment_pageradapter);
            viewPager.setAdapter(pagerAdapter);

            TabLayout tabLayout = getActivity().findViewById(R.id.msg_detail_receiptsfragment_tablayout);
            // setupWithViewPager builds the tabs from the pager adapter's pages and keeps
            // selection in sync both ways.
            tabLayout.setupWithViewPager(viewPager);

            // For incoming messages, select the last tab first
            if(!isOutgoing) {
                // With two tabs, length-1 is 1, so the second tab is selected; this relies on
                // getTabs() matching the tab count created from the pager.
                tabLayout.getTabAt(pagerAdapter.getTabs().length-1).select();
            }
        }
    }
}
