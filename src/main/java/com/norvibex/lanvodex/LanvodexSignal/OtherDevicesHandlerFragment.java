/*
 * Shows the user's other linked devices in a RecyclerView and lets the user log out one of them or
 * all of them. Device data comes from one of two sources, chosen once in onCreate by a remote
 * config flag: an OtherDevicesViewModel, or OtherDevicesListLoader through the LoaderManager. Both
 * sources store the array in mDataset, push it to the adapter, and enable or grey out the
 * log-out-all text. showLogOutDialog records the target index (-1 for all devices) and opens
 * LogoutDeviceDialog with this fragment as its LogoutDevice. logOut then sends a payload of device
 * ids through SessionManager, and a LogoutOtherDevicesDelegate holding a weak reference to this
 * fragment reports through handleSuccess or handleFailure.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

import java.lang.ref.WeakReference;

import org.apache.commons.collections4.iterators.ArrayIterator;
import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherDevicesHandlerFragment extends LanvodexFragment implements LogoutDevice, LinkedDevicesHandler {
    private static final String TAG = OtherDevicesHandlerFragment.class.getSimpleName();

    protected RecyclerView mRecyclerView;
    protected OtherDevicesCustomAdapter mAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected LinkedDevice[] mDataset;

    /**
     * Loader id used by initLoader in onCreate and by getLoader in reloadList, so both calls must
     * keep the same value.
     */
    private int OTHER_DEVICES_LOADER_ID = -1;
    private TextView logOutAllTV = null;
    /**
     * Index into mDataset of the device chosen for logout, or -1 for all devices. It is saved in
     * onSaveInstanceState and restored in onCreate, so after recreation logOut still targets the
     * same entry.
     */
    private int logOutDeviceRef = -1;
    private static final String LOG_OUT_DEVICE_REF_KEY = "log_out_device_ref";

    private OtherDevicesViewModel viewModel;
    /**
     * Read once in onCreate and fixed for the fragment's lifetime. It decides between the
     * ViewModel path and the Loader path in onCreate, onViewCreated, showLogOutDialog, logOut and
     * reloadList.
     */
    private boolean vmPathEnabled;
    /**
     * Device object captured when the dialog opens on the ViewModel path. If the ViewModel emits a
     * new array before the user confirms, logOut still targets the device that was shown, not
     * whatever now sits at that index.
     */
    private LinkedDevice pendingLogoutDevice;

    private LoaderManager.LoaderCallbacks<LinkedDevice[]> linkedDevicesListLoaderCallback = new LinkedDevicesListLoaderCallback();

    public OtherDevicesHandlerFragment() {
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        vmPathEnabled = FirebaseRemoteConfigManager.isConversationDetailViewModelEnabled();
        // The saved index is restored before either data path starts, so it is in place whichever
        // path the flag selects.
        if (savedInstanceState != null) logOutDeviceRef = savedInstanceState.getInt(LOG_OUT_DEVICE_REF_KEY, -1);
        if (vmPathEnabled) {
            // The ViewModel is scoped to this fragment, so it and its device data outlive a
            // configuration change.
            viewModel = new ViewModelProvider(OtherDevicesHandlerFragment.this).get(OtherDevicesViewModel.class);
        } else {
            // On recreation, initLoader reconnects to an existing loader with this id instead of
            // creating a new one.
            getLoaderManager().initLoader(OTHER_DEVICES_LOADER_ID, null, linkedDevicesListLoaderCallback);
        }
    }

    @Override public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (vmPathEnabled) {
            // Binding waits until after onCreateView, so the observer finds mAdapter and
            // logOutAllTV already built.
            bindViewModel();
        }
    }

    private void bindViewModel() {
        // Each emitted array replaces mDataset. The adapter null check covers emissions before
        // onCreateView has created it.
        VmStateBinder.bind(this, viewModel.getDevices(), (data) -> {
            mDataset = data;
            if (mAdapter != null) {
                mAdapter.setData(mDataset);
                mAdapter.notifyDataSetChanged();
            }
            // A null or empty array disables the log-out-all text; one or more devices makes it
            // red and clickable.
            if (ArrayUtils.isNotEmpty(mDataset)) {
                enableLogOutAllTV();
            } else {
                disableLogOutAllTV();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement ListLinkedDevicesGenerator, or the cast throws
        // ClassCastException. The host gets this fragment as its source of linked devices.
        if (context == null) return;
        ((ListLinkedDevicesGenerator)context).setLinkedDevicesGenerator(this);
    }

    @Override
    public void showLogOutDialog(int pos) {
        logOutDeviceRef = pos;

        if (vmPathEnabled) {
            // The device reference is taken now, not at confirmation, for the reason given at
            // pendingLogoutDevice.
            pendingLogoutDevice = (pos == -1) ? null : mDataset[pos];
        }

        LogoutDeviceDialog logoutDeviceDialog = new LogoutDeviceDialog();

        // For the all-devices case the dialog receives null instead of a device.
        logoutDeviceDialog.setLogOutDeviceImpl(this, (pos != -1) ? mDataset[pos] : null);
        logoutDeviceDialog.setTargetFragment(this, 0);
        // Requires an attached activity, since getActivity() is dereferenced directly.
        logoutDeviceDialog.show(getActivity().getSupportFragmentManager(), "LogoutDeviceDialog");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LOG_OUT_DEVICE_REF_KEY, logOutDeviceRef);
    }

    @Override
    public LinkedDevice[] getListOfLinkedDevices() {
        return mDataset;
    }

    @Override
    public void logOut() {
        // The delegate gets only a weak reference, so a pending request does not keep the fragment
        // alive.
        WeakReference<LogoutDevice> linkedDevicesHandlerRef = new WeakReference<>(this);
        LogoutOtherDevicesDelegate delegate;
        final String type;
        final JSONObject payload;
        final JSONObject res = new JSONObject();

        if (logOutDeviceRef == -1) {
            type = "all";
            payload = getDevicesToLogoutPayload();
            delegate = new LogoutOtherDevicesDelegate(getListOfLinkedDevices(), linkedDevicesHandlerRef, LogoutDeviceEnum.ALL);
        } else {
            // On the ViewModel path with a captured device, that device is used; otherwise the
            // index is read from the current mDataset.
            LinkedDevice linkedDevice = (vmPathEnabled && pendingLogoutDevice != null) ? pendingLogoutDevice : mDataset[logOutDeviceRef];
            type = "one";
            payload = (vmPathEnabled ) ? getJsonForDeviceToLogOut(linkedDevice) : getJsonForDeviceToLogOut();
            delegate = new LogoutOtherDevicesDelegate(linkedDevice, linkedDevicesHandlerRef, LogoutDeviceEnum.ONE);
        }

        // Analytics records "all" or "one". A JSONException is swallowed and the event is still
        // tracked.
        try {
            res.putOpt("type", type);
        } catch (JSONException je) { }
        LanvodexApplication.getInstance().trackMixPanelEvent("linked_devices_logout", res);

        SessionManagerRequest smr = new SessionManagerRequest();
        smr.setEndpoint("session/kill/" + 1);
        smr.setPriority(5);
        smr.setPostBody(payload.toString());
        smr.setDelegate(delegate);
        // If sessionRequest throws, the failure is reported at once with NOT_SENT, using the same
        // ALL or ONE kind chosen above.
        try {
            SessionManager.getInstance().sessionRequest(smr);
        } catch (Exception e) {
            handleFailure(LogoutOtherDevicesDelegate.NOT_SENT, (logOutDeviceRef == -1) ? LogoutDeviceEnum.ALL : LogoutDeviceEnum.ONE);
        }
    }

    @NonNull
    private JSONObject getJsonForDeviceToLogOut() {
        // Reads logOutDeviceRef directly, so it is valid only when that index is not -1.
        String deviceId = mDataset[logOutDeviceRef].getDeviceId();
        JSONArray array = new JSONArray().put(deviceId);
        return getJsonObjectForDeviceLogout(array, LogoutDeviceEnum.ONE);
    }

    @NonNull
    private JSONObject getJsonForDeviceToLogOut(LinkedDevice linkedDevice) {
        String deviceId = linkedDevice.getDeviceId();
        JSONArray array = new JSONArray().put(deviceId);
        return getJsonObjectForDeviceLogout(array, LogoutDeviceEnum.ONE);
    }

    @NonNull
    private JSONObject getJsonObjectForDeviceLogout(JSONArray array, LogoutDeviceEnum logoutDeviceEnum) {
        JSONObject payload = new JSONObject();
        try {
            // On JSONException the failure is reported, but the payload is still returned without
            // the key and may be sent as is.
            payload.putOpt("signal_device_ids", array);
        } catch (JSONException je) {
            handleFailure(LogoutOtherDevicesDelegate.NOT_SENT, logoutDeviceEnum);
        }
        return payload;
    }

    @NonNull
    private JSONObject getDevicesToLogoutPayload() {
        LinkedDevice linkedDevices[] = getListOfLinkedDevices();
        // A null or empty list gives an empty JSON object. Three devices give
        // {"signal_device_ids":[id1,id2,id3]}.
        if (ArrayUtils.isEmpty(linkedDevices)) return new JSONObject();

        JSONArray multiDevice = new JSONArray();
        ArrayIterator<LinkedDevice> iterator = new ArrayIterator<>(linkedDevices);
        while (iterator.hasNext()) {
            multiDevice.put(iterator.next().getDeviceId());
        }
        return getJsonObjectForDeviceLogout(multiDevice, LogoutDeviceEnum.ALL);
    }

    @Override
    public void handleFailure(int responseCode, LogoutDeviceEnum type) {
        // Every failure asks listeners to reload the linked devices before any toast is shown.
        MessageBroker.postMessage("reload_linked_devices_removed", null, false);

        // A failure for all devices shows a long toast; a failure for one device shows a short
        // one.
        if (type.equals(LogoutDeviceEnum.ALL)) {
            if (isAdded() && getActivity() != null) {
                // This may run off the main thread, so the toast is posted to the UI thread. The
                // activity is checked again inside the runnable because it may finish before the
                // runnable runs.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getActivity().isFinishing()) return;
                        Toast.makeText(getContext(), R.string.error_logging_all_devices, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return;
        }

        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    Toast.makeText(getContext(), R.string.error_logging_other_device, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void handleSuccess(LogoutDeviceEnum type) {
        MessageBroker.postMessage("reload_linked_devices_removed", null, false);

        // Only an all-devices success shows a toast; a single-device success only posts the reload
        // message.
        if (!type.equals(LogoutDeviceEnum.ALL) || !isAdded() || getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing()) return;
                Toast.makeText(getContext(), R.string.success_logging_all_devices, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void reloadList() {
        if (vmPathEnabled) {
            // The ViewModel path has no loader to restart.
            return;
        }
        Loader loader = getLoaderManager().getLoader(OTHER_DEVICES_LOADER_ID);
        // forceLoad reruns loadInBackground and delivers the result to onLoadFinished.
        loader.forceLoad();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.linked_devices_other_devices, container, false);
        rootView.setTag("OtherDevicesHandlerFragment");

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.linked_devices_other_devices_recyclerView);

        mLayoutManager = new LinearLayoutManager(getActivity());

        // mDataset may still be null here; later data reaches the adapter through setData.
        mAdapter = new OtherDevicesCustomAdapter(mDataset, new WeakReference<LogoutDevice>(this));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);

        logOutAllTV = rootView.findViewById(R.id.linked_devices_other_devices_device_logout);
        if (logOutAllTV != null) {
            logOutAllTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // -1 selects the all-devices logout.
                    showLogOutDialog(-1);
                }
            });
        }

        return rootView;
    }

    @UiThread
    private void enableLogOutAllTV() {
        // Covers a call before onCreateView or a layout without this view.
        if (logOutAllTV == null) return;
        logOutAllTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lanvodex_red));
        logOutAllTV.setClickable(true);
    }

    @UiThread
    private void disableLogOutAllTV() {
        if (logOutAllTV == null) return;
        logOutAllTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lanvodex_light_grey));
        logOutAllTV.setClickable(false);
    }

    private final class LinkedDevicesListLoaderCallback implements LoaderManager.LoaderCallbacks<LinkedDevice[]> {

        @Override
        public Loader<LinkedDevice[]> onCreateLoader(int id, Bundle args) {
            return new OtherDevicesListLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<LinkedDevice[]> loader, LinkedDevice data[]) {
            // Same steps as the ViewModel observer, but mAdapter is used without a null check.
            mDataset = data;
            mAdapter.setData(mDataset);
            mAdapter.notifyDataSetChanged();
            if (ArrayUtils.isNotEmpty(mDataset)) {
                enableLogOutAllTV();
            } else {
                disableLogOutAllTV();
            }
        }

        @Override
        public void onLoaderReset(Loader<LinkedDevice[]> loader) {

        }
    }
}
