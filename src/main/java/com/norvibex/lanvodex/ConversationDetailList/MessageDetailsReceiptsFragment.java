/*
 * Provides the shared screen logic for the likes and read-receipt lists: a vertical RecyclerView
 * plus an empty-state text, filled by a subclass. onAttach picks up the view-model flag and view
 * model from a MessageDetailActivity host, onCreateView inflates the layout and asks the subclass
 * for its adapter, and onActivityCreated copies the message id into a new bundle and chooses
 * view-model binding or a loader. Subclasses call onDataChanged after each update to switch
 * between the list and the empty text. ProfileClickListener and MessageReceiptsAdapter give
 * subclass adapters a common way to open a tapped user's profile.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Profile.PublicProfileActivity;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class MessageDetailsReceiptsFragment extends LanvodexFragment {

    /**
     * Both stay at their defaults (false and null) when the host isn't a MessageDetailActivity,
     * which forces the loader path.
     */
    boolean vmPathEnabled;
    MessageDetailViewModel viewModel;

    private RecyclerView recyclerView;
    private TextView emptyView;

    protected abstract void setupAdapter(RecyclerView recyclerView);
    protected abstract void initLoader(Bundle args);

    protected abstract void bindViewModel(Bundle args);

    protected abstract int emptyStringResourceId();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if(context instanceof MessageDetailActivity) {
            MessageDetailActivity messageDetailActivity = (MessageDetailActivity) context;
            vmPathEnabled = messageDetailActivity.isVmPathEnabled();
            viewModel = messageDetailActivity.getViewModel();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.receipts_list_fragment, container, false);
        recyclerView = view.findViewById(R.id.msg_detail_receiptsfragment_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        // Runs before onActivityCreated starts any data source, so callbacks always find an
        // adapter.
        setupAdapter(recyclerView);
        emptyView = view.findViewById(R.id.msg_detail_receiptsfragment_emptyview);
        // The subclass supplies the string resource, for example "liked by nobody" or "heard by
        // nobody".
        emptyView.setText(emptyStringResourceId());
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The id is read as a CharSequence and re-stored as a String, the form the subclass
        // loaders read back.
        String messageId = String.valueOf(getArguments().getCharSequence("message_id"));
        Bundle args = new Bundle();
        args.putString("message_id", messageId);

        // The view-model path needs both the flag and an actual view model; either missing falls
        // back to the loader.
        if(vmPathEnabled && viewModel != null) {
            bindViewModel(args);
        } else {
            initLoader(args);
        }
    }

    /**
     * Receives whatever list the subclass just bound; an empty list hides the RecyclerView and
     * shows the empty text.
     */
    void onDataChanged(List data) {
        if(data.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    static final class ProfileClickListener implements View.OnClickListener {

        static final int USER_ID_TAG = R.id.ProfileClickListener_Tag;

        @Override
        public void onClick(View v) {
            // The user id comes from the row's tag, set by the adapter's onBindViewHolder.
            final String sessionUserId = SessionManager.getInstance().getUserId();
            final String userId = (String)v.getTag(USER_ID_TAG);

            // StringUtils.equals is null-safe: tapping your own row returns early, and so does a
            // row whose tag and the session id are both null.
            if(StringUtils.equals(sessionUserId, userId)) {
                return;
            }

            Intent i = new Intent(v.getContext(), PublicProfileActivity.class);
            i.putExtra("user_id", userId);
            v.getContext().startActivity(i);
        }
    }

    abstract static class MessageReceiptsAdapter<VH extends RecyclerView.ViewHolder>
            extends RecyclerView.Adapter<VH> {

        final LayoutInflater layoutInflater;
        /**
         * One listener serves every row of the adapter, since it reads the target user from the
         * clicked view's tag.
         */
        protected final ProfileClickListener listener;

        MessageReceiptsAdapter(Context context) {
            this.layoutInflater = LayoutInflater.from(context);
            this.listener = new ProfileClickListener();
        }

        @Override
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        @Override
        public abstract void onBindViewHolder(VH holder, int position);

        @Override
        public abstract int getItemCount();
    }
}
