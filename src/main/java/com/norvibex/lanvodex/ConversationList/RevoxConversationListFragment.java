/*
 * Fragment that shows a sorted, filtered list of conversations in a RecyclerView and passes the
 * tapped thread id to the host activity. The data comes from ConversationController with PC_ and
 * FC_ thread prefixes excluded, and then some conversation kinds are removed locally. The adapter
 * is built or refreshed in onResume. A ContentObserver, registered from onStart to onStop, reloads
 * the list on the main thread whenever the thread URI changes. The host activity must implement
 * ConversationChooser to receive clicks.
 */
package com.norvibex.lanvodex.ConversationList;

import android.app.Activity;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.Adapters.ConversationListFragmentAdapter;
import com.norvibex.lanvodex.Adapters.RecyleViewItemViewHolder;
import com.norvibex.lanvodex.ConversationDetailList.ConversationChooser;
import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

import java.util.Iterator;
import java.util.List;

/**
 * Lists conversations for the user to pick one from
 */
public class RevoxConversationListFragment extends LanvodexFragment implements RecyleViewItemViewHolder.ClickListener {

    private static RVLog logger = new RVLog("RevoxConversationListFragment");

    private RecyclerView recyclerView;
    private ConversationListFragmentAdapter adapter;
    private ContentObserver messageContentObserver;
    /**
     * Set in onActivityCreated, which runs before onStart and onResume, so getConvListData sees it
     * already filled.
     */
    private String[] excludedThreadPrefixes;
    /**
     * Bound to the main looper, so observer callbacks run on the UI thread, where the adapter may
     * be changed.
     */
    private Handler handler = new Handler(LanvodexApplication.getContext().getMainLooper());

    private List<Conversation> getConvListData() {
        List<Conversation> convList = ConversationController.getInstance().getSortedConversations(excludedThreadPrefixes);

        //Skip broadcasts the user doesn't administer, notes to self and private chats
        Iterator<Conversation> cIter = convList.iterator();
        // Removing through the iterator allows deleting while walking. Because && binds tighter
        // than ||, an entry is dropped when it is a broadcast the user does not administer, or a
        // note to self, or a private chat.
        while (cIter.hasNext()) {
            Conversation conversation = cIter.next();
            if (conversation.isBroadcast() && !conversation.isAdministrator(null) ||
                    conversation.isNoteToSelf() || conversation.isPrivate()) {
                cIter.remove();
            }
        }

        return convList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v;

        v = inflater.inflate(R.layout.conversation_list, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.conversation_list);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        excludedThreadPrefixes = new String[]{"PC_", "FC_"};
    }

    @Override
    public void onStart() {
        super.onStart();
        messageContentObserver = new MessageContentObserver(handler);
        // Passing true also reports changes to URIs below the thread URI.
        getActivity().getContentResolver().registerContentObserver(MessageContentProvider.CONTENT_THREAD_URI, true,
                messageContentObserver);
    }


    @Override
    public void onResume() {
        super.onResume();

        Activity activity = (LanvodexActivity) getActivity();
        // With no adapter yet and no usable activity, nothing is built. If an adapter already
        // exists, it is refreshed even while the activity is finishing.
        if (null == adapter && (null == activity || activity.isFinishing())) {
            return;
        }
        if (null == adapter && null != activity && !activity.isFinishing()) {
            List<Conversation> convList = getConvListData();
            adapter = new ConversationListFragmentAdapter(activity, convList);
        } else {
            List<Conversation> convList = getConvListData();
            adapter.setData(convList);
        }
        adapter.notifyDataSetChanged();
        // The adapter, click listener and a new layout manager are attached again on every resume.
        recyclerView.setAdapter(adapter);
        adapter.setParentClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (messageContentObserver != null) {
            // Matches the registration in onStart. A new observer is created on each start, so
            // each one is unregistered here.
            getActivity().getContentResolver().unregisterContentObserver(messageContentObserver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter = null;
        }

    }

    @Override
    public void onClick(int position, ConversationListFragmentAdapter.ConversationViewHolder viewHolder) {
        LanvodexActivity activity = (LanvodexActivity) getActivity();
        // The position indexes the adapter's current data. The host must implement
        // ConversationChooser, or the cast throws ClassCastException.
        String threadId = adapter.getItem(position).getThreadId();
        if(activity != null)
            ((ConversationChooser) activity).pickConversation(threadId);
    }

    class MessageContentObserver extends ContentObserver {
        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public MessageContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Changes that arrive before onResume has created an adapter are ignored.
            if (adapter != null) {
                List<Conversation> data = getConvListData();
                adapter.setData(data);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
