/*
 * Shows the Bluetooth settings screen: a checkbox turns Bluetooth handling on or off, and a list
 * shows the devices that BluetoothController reports. Each refresh goes through
 * updateBluetoothViews. It first asks updateBluetoothStatusViews whether a list can be shown. If
 * one can, it forces a loader that builds BluetoothDeviceInfo records off the UI thread, sorts
 * PTT-connected devices first and delivers them to the adapter in onLoadFinished. The fragment
 * refreshes on "bluetooth_status_update" between onStart and onStop, and the loader reloads on
 * "bt_dev_update" while it is started. Tapping a row opens either a per-device PTT dialog or, when
 * the PTT mapping is unknown, an SPP connect confirmation; both receive the device through
 * getBundleContainingDevice.
 */
package com.norvibex.lanvodex.Settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.AudioControl.Bluetooth.BluetoothController;
import com.norvibex.lanvodex.AudioControl.Bluetooth.BluetoothUtils;
import com.norvibex.lanvodex.AudioControl.Bluetooth.PTTCommand;
import com.norvibex.lanvodex.AudioControl.Bluetooth.SPPConnectionHandler;
import com.norvibex.lanvodex.Preferences.FeatureManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.BaseLoader;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.databinding.BluetoothPrefsFragmentBinding;
import com.norvibex.lanvodex.databinding.SettingsBluetoothCellBinding;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Bluetooth Preferences Fragment
 *
 * Fragment for displaying list of bluetooth devices, and SPP connectivity options, and to enable/disable bluetooth handling.
 *
 */
@SuppressWarnings("FieldCanBeLocal")
public class BluetoothPrefsFragment extends LanvodexFragment implements NativeMessageObserver
{
   /**
    * Every getLoader, initLoader and destroyLoader call uses this id, so clearing the list and
    * creating it again always target the same loader.
    */
   private static final int BLUETOOTH_DEV_LIST_LOADER_ID = 0x1ED;
   /**
    * Request code sent with the system prompt that turns the Bluetooth adapter on; that prompt is
    * launched from the status label.
    */
   private static final int REQUEST_ENABLE_BT = 42;

   /**
    * Set in onCreateView. The click listeners, the status checks and the load callbacks all
    * dereference it, so they may only run after the view exists.
    */
   private BluetoothPrefsFragmentBinding      binding;
   /**
    * Shared controller instance; the pref state, adapter state, device list and PTT connections
    * are all read and changed through it.
    */
   @SuppressLint("StaticFieldLeak")
   private final BluetoothController bluetoothController = BluetoothController.getInstance();

   /**
    * Feature gate, checked before hardware support in updateBluetoothStatusViews.
    */
   private final FeatureManager                   featureManager = LanvodexApplication.getInstance().getFeatureManager();
   private final RVLog                            logger = new RVLog("BluetoothPrefsFragment");
   /**
    * Created in onCreateView. Its list is replaced by the checkbox handler, by
    * updateBluetoothViews and by onLoadFinished.
    */
   private BluetoothDeviceListAdapter             adapter;
   private RecyclerView                           devicesList;

   /**
    * Stores the device under "bluetooth_device". getBluetoothDevice reads the same key, and both
    * dialogs and the SPP connecting fragment depend on it matching.
    */
   @NonNull
   static Bundle getBundleContainingDevice(@NonNull BluetoothDevice device)
   {
      Bundle bundle = new Bundle();
      bundle.putParcelable("bluetooth_device", device);
      return bundle;
   }

   /**
    * Returns null when the bundle has no parcelable under that key.
    */
   public static BluetoothDevice getBluetoothDevice(@NonNull Bundle bundle)
   {
      return bundle.getParcelable("bluetooth_device");
   }

   /**
    * Row click: the device info comes from the tag set in onBindViewHolder, and the dialog's
    * fragment tag is the device address.
    */
   private final View.OnClickListener deviceClickListener = (view) -> {
      BluetoothDeviceInfo deviceInfo = BluetoothDeviceListAdapter.getBluetoothDeviceInfoFromTags(view);
      BluetoothDeviceConnectionsDialog   dialog     = new BluetoothDeviceConnectionsDialog();
      Bundle bundle = getBundleContainingDevice(deviceInfo.device);
      dialog.setArguments(bundle);
      dialog.show(getFragmentManager(), deviceInfo.device.getAddress());
   };

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
   {
      // The view is not attached to the container here; the fragment framework attaches the
      // returned root.
      binding = BluetoothPrefsFragmentBinding.inflate(inflater, container, false);

      // The stored pref is applied before the listener is attached, so setting the initial state
      // does not start or destroy PTT connections.
      binding.stBtEnabledCheckBox.setChecked(bluetoothController.isBluetoothPrefEnabled());
      // Tapping anywhere in the row flips the checkbox, which then runs the same change listener.
      binding.stBtPrefsContainer.setOnClickListener(view -> binding.stBtEnabledCheckBox.setChecked(!binding.stBtEnabledCheckBox.isChecked()));
      binding.stBtEnabledCheckBox.setOnCheckedChangeListener(bluetoothPrefChangelistener);
      devicesList = binding.stBtMainLayout;
      devicesList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
      // The adapter receives both click listeners and picks one per row in onBindViewHolder.
      adapter = new BluetoothDeviceListAdapter(deviceClickListener, pttConnectClickListener);
      devicesList.setAdapter(adapter);
      return binding.getRoot();
   }

   @Override
   public void onStart()
   {
      super.onStart();
      // Subscribes only while the fragment is started; onStop unsubscribes, so status updates stop
      // reaching the views once the fragment is stopped.
      MessageBroker.registerObserverForNativeMessage(this, "bluetooth_status_update", true, false);
      // State may have changed while the fragment was stopped, so every start refreshes it.
      updateBluetoothViews();
   }

   @Override
   public void onStop()
   {
      super.onStop();
      MessageBroker.registerObserverForNativeMessage(this, "bluetooth_status_update", false);
   }

   @Override
   public void handleMessage(String type, Object object)
   {
      switch (type)
      {
         case "bluetooth_status_update":
            // The refresh goes through ActivityUtils with the current activity instead of touching
            // the views directly; other message types are ignored.
            ActivityUtils.runActionIfActivityAlive(getActivity(), this::updateBluetoothViews);
            break;
         default:
            break;
      }
   }

   private final CompoundButton.OnCheckedChangeListener bluetoothPrefChangelistener = new CompoundButton.OnCheckedChangeListener()
   {
      @Override
      @SuppressLint("NotifyDataSetChanged")
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
         // Turning off destroys the loader first, so a load still in flight cannot deliver
         // onLoadFinished and fill the list again. The adapter is cleared next, and then the PTT
         // connections are dropped.
         if (!isChecked)
         {
            getLoaderManager().destroyLoader(BLUETOOTH_DEV_LIST_LOADER_ID);
            adapter.updateDeviceList(Collections.emptyList());
            adapter.notifyDataSetChanged();
            bluetoothController.destroyPTTConnections();
         }
         else
         {
            // Turning on starts the PTT connections before refreshing, so the loader reads
            // connection state after the controller has begun connecting.
            bluetoothController.initiatePTTConnections();
            updateBluetoothViews();
         }
      }
   };

   /**
    * A true result from updateBluetoothStatusViews means there is no list to show, so the loader
    * is torn down and the adapter emptied. Otherwise the existing loader is reused or a new one is
    * created, and forceLoad makes even an existing loader query the controller again.
    */
   @SuppressLint("NotifyDataSetChanged")
   @UiThread
   private void updateBluetoothViews()
   {
      if (updateBluetoothStatusViews())
      {
         getLoaderManager().destroyLoader(BLUETOOTH_DEV_LIST_LOADER_ID);
         adapter.updateDeviceList(new ArrayList<>(0));
         adapter.notifyDataSetChanged();
      }
      else
      {
         devicesList.setVisibility(View.VISIBLE);
         Loader<?> loader = getLoaderManager().getLoader(BLUETOOTH_DEV_LIST_LOADER_ID);
         if (Objects.isNull(loader))
         {
            loader = getLoaderManager().initLoader(BLUETOOTH_DEV_LIST_LOADER_ID, null, devListLoaderCallbacks);
         }

         loader.forceLoad();
      }
   }

   /**
    * Returns true when the device list must stay hidden, checking in order: feature or hardware
    * missing (the checkbox row is hidden too), pref off (only the checkbox row shows), adapter off
    * (the label offers to enable it), no devices (the label says so). False means devices exist
    * and a load should run.
    */
   @UiThread
   private boolean updateBluetoothStatusViews()
   {
      if (!featureManager.isBluetoothAvailable() || !bluetoothController.isBluetoothSupported())
      {
         binding.stBtEnabledRelativeLayout.setVisibility(View.GONE);
         devicesList.setVisibility(View.GONE);
         binding.bluetoothStatusLabel.setVisibility(View.GONE);
         return true;
      }

      // Baseline for every later branch: the checkbox row shows, and the list and label are hidden
      // until a branch or a finished load shows them.
      binding.stBtEnabledRelativeLayout.setVisibility(View.VISIBLE);
      devicesList.setVisibility(View.GONE);
      binding.bluetoothStatusLabel.setVisibility(View.GONE);

      if (!bluetoothController.isBluetoothPrefEnabled())
      {
         return true;
      }

      if (!bluetoothController.isBluetoothEnabled())
      {
         binding.bluetoothStatusLabel.setText(getString(R.string.bluetooth_not_enabled));
         binding.bluetoothStatusLabel.setVisibility(View.VISIBLE);
         // Tapping the label starts the system ACTION_REQUEST_ENABLE activity with
         // REQUEST_ENABLE_BT.
         binding.bluetoothStatusLabel.setOnClickListener(view -> startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT));
         return true;
      }

      // This check queries the controller on the UI thread; the loader queries it again in the
      // background to build the rows.
      if (IterableUtils.isEmpty(getBluetoothDeviceList()))
      {
         binding.bluetoothStatusLabel.setText(R.string.bluetooth_no_devices);
         binding.bluetoothStatusLabel.setVisibility(View.VISIBLE);
         return true;
      }

      return false;
   }

   /**
    * Thin wrapper so the status check reads the device list through one place.
    */
   private Iterable<BluetoothDevice> getBluetoothDeviceList()
   {
      return bluetoothController.getBluetoothDeviceList();
   }

   /**
    * BluetoothDeviceListAdapter
    *
    * An Adapter for showing the list of Bluetooth devices
    */
   private static class BluetoothDeviceListAdapter extends RecyclerView.Adapter<BluetoothDeviceViewHolder>
   {
      @NonNull private final View.OnClickListener deviceClickListener;
      @NonNull private final View.OnClickListener pttConnectClickListener;
      /**
       * Replaced wholesale by updateDeviceList, never changed in place; callers must notify the
       * adapter afterwards.
       */
      private List<BluetoothDeviceInfo> devices = new ArrayList<>(0);

      private BluetoothDeviceListAdapter(@NonNull View.OnClickListener deviceClickListener, @NonNull View.OnClickListener pttConnectClickListener)
      {
         this.deviceClickListener = deviceClickListener;
         this.pttConnectClickListener = pttConnectClickListener;
      }

      /**
       * Reads the BluetoothDeviceInfo stored by onBindViewHolder; a view that has never been bound
       * returns null.
       */
      private static BluetoothDeviceInfo getBluetoothDeviceInfoFromTags(@NonNull View view)
      {
         return (BluetoothDeviceInfo) view.getTag(R.id.bt_prefs_device_tag);
      }

      /**
       * Swaps only the reference, and every caller in this fragment follows it with
       * notifyDataSetChanged.
       */
      @UiThread
      public void updateDeviceList(@NonNull List<BluetoothDeviceInfo> newDevices)
      {
         devices = newDevices;
      }

      @NonNull
      @Override
      public BluetoothDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
      {
         // Inflated with the parent for layout params but not attached to it, as RecyclerView
         // requires.
         SettingsBluetoothCellBinding binding = SettingsBluetoothCellBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);

         return new BluetoothDeviceViewHolder(binding);
      }

      @Override
      public void onBindViewHolder(@NonNull BluetoothDeviceViewHolder holder, int position)
      {
         BluetoothDeviceInfo deviceInfo = devices.get(position);
         BluetoothDevice bluetoothDevice = deviceInfo.device;

         // A recycled holder may still carry the PTT-connect listener, so reset to the default click listener first.
         holder.itemView.setOnClickListener(deviceClickListener);

         //Show a default subtext message
         holder.binding.btDeviceSubtext.setText(R.string.tap_to_configure_bluetooth_device);

         // Both click listeners read this tag to find which device the row shows.
         holder.itemView.setTag(R.id.bt_prefs_device_tag, deviceInfo);
         // A recycled holder may have a disabled name from an unknown-mapping row, so it is
         // enabled again before the checks below.
         holder.binding.btDeviceName.setEnabled(true);
         holder.binding.setDevice(bluetoothDevice);

         //Show PTT icon if SPP is supported.
         if (deviceInfo.isSPPSupported)
         {
            // The PTT icon shows for every SPP device; its enabled state mirrors whether PTT is
            // connected, so the icon is dimmed until a connection exists.
            holder.binding.btPttImage.setVisibility(View.VISIBLE);
            holder.binding.btPttImage.setEnabled(deviceInfo.isPTTConnected);

            // Unknown mapping: the name is greyed out, the subtext asks the user to tap, and the
            // row click is switched to the SPP connect confirmation instead of the connections
            // dialog.
            if (!deviceInfo.isPTTMappingKnown)
            {
               holder.binding.btDeviceName.setEnabled(false);
               holder.binding.btDeviceSubtext.setText(R.string.tap_here_connect);
               holder.itemView.setOnClickListener(pttConnectClickListener);
            }
         }
         else
         {
            // INVISIBLE rather than GONE keeps the icon's space in the row layout.
            holder.binding.btPttImage.setVisibility(View.INVISIBLE);
         }

         // Applies the data binding now, so a recycled row shows the new device in this pass
         // instead of a frame later.
         holder.binding.executePendingBindings();
      }

      @Override
      public int getItemCount()
      {
         // CollectionUtils.size returns 0 for a null list.
         return CollectionUtils.size(devices);
      }

      /**
       * Diff rules: two entries are the same item when their BluetoothDevice objects are equal.
       * Their contents match when the display name and the PTT-connected flag both match; SPP
       * support and mapping knowledge are not compared.
       */
      private static class BluetoothDeviceListCallback extends DiffUtil.Callback
      {
         private final List<BluetoothDeviceInfo> oldList;
         private final List<BluetoothDeviceInfo> newList;

         public BluetoothDeviceListCallback(List<BluetoothDeviceInfo> oldList, List<BluetoothDeviceInfo> newList)
         {
            this.oldList = oldList;
            this.newList = newList;
         }

         @Override
         public int getOldListSize()
         {
            return oldList.size();
         }

         @Override
         public int getNewListSize()
         {
            return newList.size();
         }

         @Override
         public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
         {
            BluetoothDeviceInfo oldInfo = oldList.get(oldItemPosition);
            BluetoothDeviceInfo newInfo = newList.get(newItemPosition);
            return oldInfo.device.equals(newInfo.device);
         }

         @Override
         public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
         {
            BluetoothDeviceInfo oldInfo = oldList.get(oldItemPosition);
            BluetoothDeviceInfo newInfo = newList.get(newItemPosition);

            // StringUtils.equals treats two null names as equal and one null name as different.
            if (!StringUtils.equals(BluetoothUtils.Companion.getName(oldInfo.device), BluetoothUtils.Companion.getName(newInfo.device)))
            {
               return false;
            }

            return oldInfo.isPTTConnected == newInfo.isPTTConnected;
         }
      }

   }

   /**
    * BluetoothDeviceViewHolder
    *
    * A ViewHolder for displaying a single Bluetooth Device entry.
    */
   private static class BluetoothDeviceViewHolder extends RecyclerView.ViewHolder
   {
      /**
       * Row binding, kept so onBindViewHolder can set views without calling findViewById.
       */
      @NonNull final SettingsBluetoothCellBinding binding;

      public BluetoothDeviceViewHolder(@NonNull SettingsBluetoothCellBinding binding)
      {
         super(binding.getRoot());

         this.binding = binding;
      }
   }

   /**
    * BluetoothDeviceListLoader
    *
    * Handles the listing of bluetooth devices, and performs diffing of the list against the previous one.
    */
   private static class BluetoothDeviceListLoader extends BaseLoader<Pair<List<BluetoothDeviceInfo>, DiffUtil.DiffResult>> implements NativeMessageObserver
   {
      @NonNull private final BluetoothController bluetoothController;
      private final Comparator<BluetoothDeviceInfo>  comparator;
      /**
       * The previous result, used as the old side of the next diff. It is volatile because loads
       * run on a worker thread.
       */
      private volatile  List<BluetoothDeviceInfo> devices = new ArrayList<>(0);
      /**
       * Serializes loadInBackground, so two overlapping loads cannot both diff against the same
       * old list and overwrite each other's result.
       */
      private final     Object                    LOCK     = new Object();

      public BluetoothDeviceListLoader(@NonNull Context context, @NonNull BluetoothController bluetoothController)
      {
         super(context);
         this.bluetoothController = bluetoothController;
         this.comparator = new BluetoothDeviceSortComparator(bluetoothController);
      }

      @Override
      protected void onStopLoading()
      {
         // Stops listening for device updates when loading stops, pairing with the registration in
         // onStartLoading.
         super.onStopLoading();
         MessageBroker.registerObserverForNativeMessage(this, "bt_dev_update", false);
      }

      @Override
      protected void onStartLoading()
      {
         super.onStartLoading();
         // Every start subscribes to device updates and then forces a fresh load, so a restarted
         // loader never serves a stale list.
         MessageBroker.registerObserverForNativeMessage(this, "bt_dev_update", true, false);
         forceLoad();
      }

      /**
       * Builds a fresh snapshot, sorts it, diffs it against the previous snapshot, stores it as
       * the new previous, and returns the list and the diff together. Example: the previous list
       * is [A, B] and B has since connected PTT; the sort yields [B, A], and the diff records a
       * move because detectMoves is true.
       */
      @Override @WorkerThread @NonNull
      public Pair<List<BluetoothDeviceInfo>, DiffUtil.DiffResult> loadInBackground()
      {
         synchronized (LOCK)
         {
            BluetoothDeviceListAdapter.BluetoothDeviceListCallback callback;
            List<BluetoothDeviceInfo> newDevices = createBluetoothDevInfoList(bluetoothController.getBluetoothDeviceList());
            DiffUtil.DiffResult diffResult;

            // Collections.sort is stable and the comparator returns 0 among equals, so devices
            // with the same PTT state keep the controller's order.
            Collections.sort(newDevices, comparator);
            callback = new BluetoothDeviceListAdapter.BluetoothDeviceListCallback(devices, newDevices);
            diffResult = DiffUtil.calculateDiff(callback, true);
            // Stored only after the diff is computed, because the callback still reads the old
            // list.
            devices = newDevices;

            return new Pair<>(newDevices, diffResult);
         }
      }

      /**
       * Records SPP support, PTT mapping knowledge and PTT connection state once per device. The
       * rows show this snapshot until the next load.
       */
      private List<BluetoothDeviceInfo> createBluetoothDevInfoList(@NonNull Collection<BluetoothDevice> bluetoothDevices)
      {
         List<BluetoothDeviceInfo> deviceInfos = new ArrayList<>(bluetoothDevices.size());

         for (BluetoothDevice device : bluetoothDevices)
         {
            BluetoothDeviceInfo info = new BluetoothDeviceInfo();
            info.device = device;
            info.isSPPSupported = SPPConnectionHandler.supportsSPP(device);
            info.isPTTMappingKnown = PTTCommand.isPTTCmdMappingKnown(device);
            info.isPTTConnected = bluetoothController.isPTTConnected(device);
            deviceInfos.add(info);
         }

         return deviceInfos;
      }

      @Override
      public void handleMessage(String type, Object obj)
      {
         switch (type)
         {
            case "bt_dev_update":
               // The message may be delivered on another thread, so forceLoad is posted to
               // mainHandler instead of being called here.
               mainHandler.post(this::forceLoad);
               break;
            default:
               break;
         }
      }
   }

   /**
    * Non-static so the callbacks can reach the fragment's adapter, binding and device list.
    */
   private class BluetoothDevListLoaderCallbacks implements LoaderManager.LoaderCallbacks<Pair<List<BluetoothDeviceInfo>, DiffUtil.DiffResult>>
   {
      @NonNull
      @Override
      public Loader<Pair<List<BluetoothDeviceInfo>, DiffUtil.DiffResult>> onCreateLoader(int id, Bundle args)
      {
         return new BluetoothDeviceListLoader(getContext(), bluetoothController);
      }

      @SuppressLint("NotifyDataSetChanged")
      @UiThread
      @Override
      public void onLoadFinished(@NonNull Loader<Pair<List<BluetoothDeviceInfo>, DiffUtil.DiffResult>> loader, Pair<List<BluetoothDeviceInfo>, DiffUtil.DiffResult> data)
      {
         adapter.updateDeviceList(data.first);
         adapter.notifyDataSetChanged();// data.second holds the diff result, which is not applied here.
         // An empty result shows the no-devices label in place of the list; a non-empty one does
         // the opposite.
         if (IterableUtils.isEmpty(data.first))
         {
            binding.bluetoothStatusLabel.setText(R.string.bluetooth_no_devices);
            binding.bluetoothStatusLabel.setVisibility(View.VISIBLE);
            devicesList.setVisibility(View.GONE);
         }
         else
         {
            binding.bluetoothStatusLabel.setVisibility(View.GONE);
            devicesList.setVisibility(View.VISIBLE);
         }
      }

      /**
       * Nothing is released on reset; the adapter keeps its last list until one of its callers
       * replaces it.
       */
      @Override
      public void onLoaderReset(@NonNull Loader<Pair<List<BluetoothDeviceInfo>, DiffUtil.DiffResult>> loader)
      {

      }
   }

   /**
    * Snapshot built by the loader; the fields are not updated after creation.
    */
   private static class BluetoothDeviceInfo
   {
      BluetoothDevice device;
      boolean         isSPPSupported;
      boolean         isPTTConnected;
      boolean         isPTTMappingKnown;
   }

   /**
    * Orders PTT-connected devices first and treats all other pairs as equal. Example: lhs
    * connected and rhs not gives -1; two unconnected devices give 0.
    */
   private static class BluetoothDeviceSortComparator implements Comparator<BluetoothDeviceInfo>
   {
      private final BluetoothController bluetoothController;

      private BluetoothDeviceSortComparator(@NonNull BluetoothController bluetoothController)
      {
         this.bluetoothController = bluetoothController;
      }

      @Override
      public int compare(BluetoothDeviceInfo lhs, BluetoothDeviceInfo rhs)
      {
         if (lhs.isPTTConnected && !rhs.isPTTConnected)
         {
            return -1;
         }
         else if (!lhs.isPTTConnected && rhs.isPTTConnected)
         {
            return 1;
         }

         return 0;
      }
   }

   /**
    * Per-device dialog. It reads the device from its arguments and lists one "push to talk"
    * checkbox when the device supports PTT; each toggle connects or disconnects PTT at once
    * through the controller.
    */
   public static class BluetoothDeviceConnectionsDialog extends LanvodexDialogFragment
   {
      /**
       * Computed once in onCreate, so the item list reflects PTT support at the moment the dialog
       * was created.
       */
      private boolean              doesDeviceSupportPTT;
      @Nullable
      private BluetoothDevice      device;
      @SuppressLint("StaticFieldLeak")
      private final BluetoothController   bluetoothController = BluetoothController.getInstance();

      @Override
      public void onCreate(@Nullable Bundle savedInstanceState)
      {
         super.onCreate(savedInstanceState);
         Bundle args = getArguments();
         // Without arguments, or without a device in them, device stays null and onCreateDialog
         // builds a dialog with no title or items.
         if (Objects.nonNull(args))
         {
            device = BluetoothPrefsFragment.getBluetoothDevice(args);
            if (Objects.nonNull(device)) {
               doesDeviceSupportPTT = bluetoothController.doesDeviceSupportPTT(device);
            }
         }
      }

      @NonNull
      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState)
      {
         Context                ctx         = getContext();
         AlertDialog.Builder    builder     = new AlertDialog.Builder(ctx);

         if (Objects.nonNull(device))
         {
            // Both arrays grow together through ArrayUtils.add, so an item's index always matches
            // its check state.
            CharSequence[]       items             = new CharSequence[0];
            boolean[]            checkStates       = new boolean[0];

            if (doesDeviceSupportPTT)
            {
               String title = ctx.getString(R.string.push_to_talk);
               items = ArrayUtils.add(items, title);
               // The checkbox starts from the live connection state, not from the row's snapshot.
               checkStates = ArrayUtils.add(checkStates, bluetoothController.isPTTConnected(device));
            }
            // The OK button has no listener because toggles are applied immediately; it only
            // dismisses the dialog.
            builder.setTitle( BluetoothUtils.Companion.getName(this.device))
                   .setMultiChoiceItems(items, checkStates, multiChoiceListener)
                   .setPositiveButton(android.R.string.ok, null);
         }

         return builder.create();
      }

      /**
       * A field initializer, so the listener exists from construction, before onCreateDialog
       * passes it to the builder.
       */
      private final DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener()
      {
         @Override
         public void onClick(DialogInterface dialogInterface, int i, boolean b)
         {
            if (Objects.nonNull(device))
            {
               // Index 0 is the PTT item whenever the device supports PTT.
               if (i == 0)
               {
                  performPTTChanges(b);
               }
               else if (i == 1)
               {
                  performPTTChanges(b);
               }
            }
         }

         // Acts only when the requested state differs from the live connection state, so repeated
         // clicks do not connect or disconnect twice.
         private void performPTTChanges(boolean b)
         {
            if (b && !bluetoothController.isPTTConnected(device))
            {
               bluetoothController.initiatePTTConnectionForDevice(device);
            }
            else if (!b && bluetoothController.isPTTConnected(device))
            {
               bluetoothController.disconnectFromPTTForDevice(device);
            }
         }
      };
   }

   /**
    * Used for SPP rows whose PTT mapping is unknown. It opens the connect confirmation for the
    * tapped device under a fixed fragment tag.
    */
   private final View.OnClickListener pttConnectClickListener = view -> {
      BluetoothDeviceInfo deviceInfo = BluetoothDeviceListAdapter.getBluetoothDeviceInfoFromTags(view);
      BluetoothSPPConnectConfirmDialog pttConnectionDialog = new BluetoothSPPConnectConfirmDialog();
      Bundle args = BluetoothPrefsFragment.getBundleContainingDevice(deviceInfo.device);

      pttConnectionDialog.setArguments(args);
      pttConnectionDialog.show(getFragmentManager(), "BluetoothSPPConnectConfirmDialog");

   };

   /**
    * All listener and callback fields are assigned during construction, so they exist before
    * onCreateView or updateBluetoothViews uses them.
    */
   private final LoaderManager.LoaderCallbacks<Pair<List<BluetoothDeviceInfo>, DiffUtil.DiffResult>> devListLoaderCallbacks = new BluetoothDevListLoaderCallbacks();
}
