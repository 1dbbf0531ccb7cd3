/*
 * RecyclerView adapter that shows one row per linked device and turns a tap on a row into a logout
 * prompt. onBindViewHolder fills each row's texts, shows the warning icon and helper message when
 * isDCMAvailable is false, and gives the ViewHolder the weak LogoutDevice reference. The
 * ViewHolder's click listener then passes the tapped position to showLogOutDialog.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.R;

import java.lang.ref.WeakReference;

public class OtherDevicesCustomAdapter extends RecyclerView.Adapter<OtherDevicesCustomAdapter.ViewHolder> {

    private static final String TAG = "OtherDevicesCustomAdapter";

    /**
     * May be null, in which case getItemCount reports zero rows and nothing is bound.
     */
    private LinkedDevice[] mDataSet;
    /**
     * Held weakly, so rows do not keep the LogoutDevice alive; taps are dropped once it is gone.
     */
    private WeakReference<LogoutDevice> context;

    // Provide a suitable constructor (depends on the kind of dataset)
    public OtherDevicesCustomAdapter(LinkedDevice[] dataSet, WeakReference<LogoutDevice> context) {
        mDataSet = dataSet;
        this.context = context;

    }

    /**
     * Only swaps the array; RecyclerView redraws after a notify call such as notifyDataSetChanged.
     */
    public void setData(LinkedDevice[] data) {
        mDataSet = data;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.linked_devices_device_entry, viewGroup, false);

        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        viewHolder.getDeviceDetailTextView().setText(mDataSet[position].getDeviceDetail());
        viewHolder.getLastSeenTextView().setText(mDataSet[position].getLastSeen());
        viewHolder.getLanvodexVersionTextView().setText(mDataSet[position].getLanvodexVersion());
        // The icon and the helper text share one condition, so they are shown or hidden together.
        viewHolder.getWarningImg().setVisibility(mDataSet[position].isDCMAvailable() ? View.GONE : View.VISIBLE);
        viewHolder.getHelperMsgTextView().setVisibility(mDataSet[position].isDCMAvailable() ? View.GONE : View.VISIBLE);

        // Set on every bind, so a bound holder always has a reference for its click listener.
        viewHolder.setContext(context);

        viewHolder.setDataPosition(position);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        if (mDataSet == null)
            return 0;
        return mDataSet.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView deviceDetailTV;
        private final TextView lastSeenTV;
        private final TextView lanvodexVersionTV;
        private final ImageView warningImg;
        private final TextView helperMsgTV;
        private WeakReference<LogoutDevice> contextRef;
        /**
         * The position of the last bind; -1 until the first bind.
         */
        private int dataPosition = -1;

        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    LogoutDevice context = contextRef.get();
                    // getAdapterPosition gives the row's current position, which can differ from
                    // the bound one after items move, and is NO_POSITION while an update is
                    // pending; such taps are ignored.
                    int position = getAdapterPosition();

                    if (context == null || position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    context.showLogOutDialog(position);
                }
            });
            // Each view is looked up once here and reused on every later bind.
            deviceDetailTV = (TextView) view.findViewById(R.id.current_device_details_layout_device_detail);
            lastSeenTV = (TextView) view.findViewById(R.id.current_device_details_layout_last_seen);
            lanvodexVersionTV = (TextView) view.findViewById(R.id.current_device_details_layout_lanvodex_detail);
            warningImg = view.findViewById(R.id.current_device_details_layout_warning);
            helperMsgTV = view.findViewById(R.id.current_device_details_layout_msg);
        }

        public TextView getDeviceDetailTextView() {
            return deviceDetailTV;
        }

        public TextView getLastSeenTextView() {
            return lastSeenTV;
        }

        public TextView getLanvodexVersionTextView() {
            return lanvodexVersionTV;
        }

        public TextView getHelperMsgTextView() { return helperMsgTV; }

        public ImageView getWarningImg() { return warningImg; }

        public void setContext(WeakReference<LogoutDevice> context) {
            contextRef = context;
        }

        private void setDataPosition(int position) {
            dataPosition = position;
        }
    }
}
