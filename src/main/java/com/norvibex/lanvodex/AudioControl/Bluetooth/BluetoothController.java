/*
 * Keeps a single controller that follows the Bluetooth adapter, the headset and A2DP profile
 * proxies, the push-to-talk (PTT) links to paired devices, and a saved table of PTT commands found
 * on headsets. getInstance creates the controller and a handler thread. When that thread's looper
 * is ready, it reads the saved commands, registers for adapter on/off broadcasts and, if Bluetooth
 * is on, asks for the profile proxies. The proxy listener stores each proxy and registers
 * receivers that run on the same handler, and PTT implementations report back through that handler
 * to handleMessage. The proxy fields, pttConnectedDevices and playPauseButtonConnected are shared
 * across these callbacks and the public query methods.
 */
package com.norvibex.lanvodex.AudioControl.Bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norvibex.lanvodex.Analytics.BluetoothMetrics;
import com.norvibex.lanvodex.AudioControl.AudioTrackNativeInterface;
import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.Settings.AudioSettingFirebaseEvents;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothController {

    private static final RVLog logger = new RVLog("BluetoothController");

    /**
     * Result of getProfileConnectionState: API_NOT_AVAILABLE comes back below the UpsideCake SDK
     * level or when the Bluetooth connect permission is missing, so callers cannot read it as
     * "disconnected".
     */
    @VisibleForTesting
    public enum BLUETOOTH_CONNECTION_STATE {
        CONNECTED,
        DISCONNECTED,
        API_NOT_AVAILABLE
    }
    /**
     * Default SharedPreferences key whose value is the JSON form of DiscoveredATCommandMap,
     * written on each discovered command and read once when the controller starts.
     */
    private static final String BLUETOOTH_PTT_MAPPING_PREF = "bluetooth_ptt_mapping_pref";
    /**
     * An empty JSON object: the default when nothing is saved, the text the JSONObject writer
     * returns when it fails, and a value the parser turns straight into an empty map.
     */
    private static final String JSON_DEF_VALUE = "{}";

    /**
     * Set by BluetoothProfileServiceListener and set back to null in
     * deinitBluetoothDeviceConnections; several readers copy them into a local first so a null
     * written meanwhile cannot hit them halfway through.
     */
    private @Nullable volatile BluetoothA2dp btA2DP;
    private @Nullable volatile BluetoothHeadset btHeadset;
    /**
     * Stays null on hardware without an adapter, and isBluetoothSupported then reports false.
     */
    private volatile BluetoothAdapter btAdapter;

    /**
     * True once an A2DP device offering the AVRCP UUID connects; cleared when the last A2DP device
     * leaves or the profiles are torn down.
     */
    private volatile boolean playPauseButtonConnected;

    private static volatile BluetoothController instance;
    /**
     * Compared with each device's service UUIDs in deviceHasPlayPauseButtons.
     */
    private static final ParcelUuid AVRCP_UUID = new ParcelUuid(UUID.fromString("0000110e-0000-1000-8000-00805f9b34fb"));
    /**
     * Built once when the looper is ready; PTT handling may add a thread_id extra to it, and that
     * extra stays on this shared intent afterwards.
     */
    private Intent sendMessageIntent;


    /**
     * Map of all the devices that have PTT implementations
     */
    private final Map<BluetoothDevice, BluetoothDevicePTTInterface> pttConnectedDevices = new ArrayMap<>();

    /**
     * Map of all the discovered commands ever from the headsets.
     */
    private volatile Map<String, Collection<PTTCommand>> DiscoveredATCommandMap = new ArrayMap<>(0);

    /**
     * Its handler field stays null until onLooperPrepared runs, so code that posts to
     * handlerThread.handler needs the looper to be up already.
     */
    private static BluetoothHandlerThread handlerThread;

    /**
     * Seconds after an AVRCP device connects during which wasPlayPauseButtonJustConnected reports
     * true.
     */
    private static final double PAUSE_PLAY_BTN_DELAY = 10.0;

    private BluetoothController() {
    }

    /**
     * Synchronized so concurrent first calls share one instance. The instance is returned before
     * its setup ends, because setup runs later on the handler thread.
     */
    public static synchronized BluetoothController getInstance() {
        if (instance == null) {
            instance = new BluetoothController();
        }

        // A thread that has died is replaced; the new thread's onLooperPrepared runs
        // initControllerAfterLooperIsReady again on the same instance.
        if (handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = new BluetoothHandlerThread("BluetoothController", instance);
            handlerThread.start();
        }

        return instance;
    }

    /**
     * Runs on the handler thread from onLooperPrepared. Without an adapter it returns early, so no
     * mapping is read, no adapter receiver is registered and every isBluetoothEnabled check stays
     * false.
     */
    private void initControllerAfterLooperIsReady() {
        this.sendMessageIntent = new Intent(LanvodexApplication.getInstance(), AudioPlayerServiceKt.class)
                .setAction("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_RECORD_MESSAGE")
                .putExtra("fired_from", "headset_action");
        this.btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (this.btAdapter == null) {
            logger.info("No Bluetooth adapter on this device");
            return;
        }

        // An adapter that is already on marks the preference as enabled; an adapter that is off
        // leaves the stored preference as it was.
        if (btAdapter.isEnabled()) {
            enableBluetooth();
        }

        // The saved commands are merged into PTTCommand before turnOnBluetoothFeatures starts any
        // PTT connection, so known headsets can be matched on the first attempt.
        readPTTMappingFromSharedPrefs();
        turnOnBluetoothFeatures();
    }

    /**
     * Reads "bluetooth_enabled" (false when absent) and writes the same value back, so a missing
     * key ends up stored. With no PreferencesCache the result is false and the write is retried on
     * a background job.
     */
    public boolean isBluetoothPrefEnabled() {
        boolean enableBluetoothPref = false;
        final PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        if (prefs != null) {
            enableBluetoothPref = prefs.readBoolean("bluetooth_enabled", false);
        } else {
            logger.error("PreferencesCache is null");
            ErrorReporter.report(new Exception("PreferencesCache is null"));
        }

        final boolean finalEnableBluetoothPref = enableBluetoothPref;
        PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
        if (preferences != null) {
            preferences.writeBoolean("bluetooth_enabled", finalEnableBluetoothPref);
        } else {
            // Retry the write later on a background thread
            LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
                try {
                    final PreferencesCache prefs1 = LanvodexApplication.getInstance().getPreferences();
                    if (prefs1 != null) {
                        prefs1.writeBoolean("bluetooth_enabled", finalEnableBluetoothPref);
                    } else {
                        Utils.handleException(logger, new Exception("isBluetoothPrefEnabled :: PreferencesCache is null"));
                    }
                } catch (Exception e) {
                    Utils.handleException(logger, e);
                }
            });
        }
        return enableBluetoothPref;
    }

    /**
     * Together with disableBluetooth, sets the preference that isBluetoothEnabled requires in
     * addition to the adapter being on.
     */
    private void enableBluetooth() {
        PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
        if (preferences != null) {
            preferences.writeBoolean("bluetooth_enabled", true);
        } else {
            logger.error("enableBluetooth :: PreferencesCache is null");
            ErrorReporter.report(new Exception("enableBluetooth :: PreferencesCache is null"));
        }
    }

    private void disableBluetooth() {
        PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
        if (preferences != null) {
            preferences.writeBoolean("bluetooth_enabled", false);
        } else {
            logger.error("disableBluetooth :: PreferencesCache is null");
            ErrorReporter.report(new Exception("disableBluetooth :: PreferencesCache is null"));
        }
    }

    /**
     * The adapter receiver is registered with the Bluetooth handler, so on/off callbacks run on
     * the same thread as handleMessage. It is registered even while the adapter is off, so turning
     * it on later still triggers initBluetoothDeviceConnections.
     */
    private void turnOnBluetoothFeatures() {
        //Register to receive builtin BT adapter updates (BT on/off):
        logger.info("Registered for Bluetooth adapter changes (enabled/disabled)");

        LanvodexApplication.getInstance().registerReceiver(this.bluetoothAdapterStatusReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                null, handlerThread.handler);

        if (!btAdapter.isEnabled()) {
            logger.info("Bluetooth is not enabled");
            return;
        }

        // Any failure while setting up connections is reported rather than thrown, so the adapter
        // receiver stays registered.
        try {
            initBluetoothDeviceConnections();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * getProfileProxy answers asynchronously through the listener, so PTT connections start and
     * the status update goes out before either proxy field is set.
     */
    private void initBluetoothDeviceConnections() {
        //Request profile proxies:
        BluetoothProfileServiceListener btProfileListener = new BluetoothProfileServiceListener();
        btAdapter.getProfileProxy(LanvodexApplication.getInstance(), btProfileListener, BluetoothProfile.HEADSET);
        btAdapter.getProfileProxy(LanvodexApplication.getInstance(), btProfileListener, BluetoothProfile.A2DP);
        this.initiatePTTConnections();

        MessageBroker.postMessage("bluetooth_status_update", null, false);
    }

    /**
     * Needs an adapter that is present and on, plus the preference. Each bonded device is handed
     * to initiatePTTConnectionForDevice, which posts the actual work and skips devices that have
     * no PTT implementation.
     */
    public void initiatePTTConnections() {
        if (!isBluetoothEnabled()) {
            return;
        }

        Collection<BluetoothDevice> btDevices = BluetoothUtils.Companion.getBondedDevices(btAdapter);

        if (CollectionUtils.isNotEmpty(btDevices)) {
            for (BluetoothDevice device : btDevices) {
                initiatePTTConnectionForDevice(device);
            }
        }
    }

    /**
     * Each implementation is disconnected and then destroyed only while Bluetooth counts as
     * enabled; the map is cleared in every case, so the next initiate call builds fresh
     * implementations.
     */
    public void destroyPTTConnections() {
        if (isBluetoothEnabled()) {
            for (BluetoothDevicePTTInterface bluetoothDevicePTTInterface : pttConnectedDevices.values()) {
                bluetoothDevicePTTInterface.disconnect();
                bluetoothDevicePTTInterface.destroy();
            }
        }

        pttConnectedDevices.clear();
    }

    /**
     * Each proxy is closed and its receiver unregistered only if that proxy was set, because its
     * receiver is registered only when the proxy arrives in onServiceConnected.
     */
    private void deinitBluetoothDeviceConnections() {
        if (btHeadset != null) {
            btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, btHeadset);
            btHeadset = null;
            LanvodexApplication.getInstance().unregisterReceiver(receiverHeadsetProfile);
        }

        if (btA2DP != null) {
            // Tells listeners the play/pause buttons are off before the A2DP proxy goes away; the
            // flag itself is cleared below whether or not a proxy existed.
            if (playPauseButtonConnected) {
                MessageBroker.postMessage("bluetooth_app_toggle", Boolean.FALSE, false);
            }

            btAdapter.closeProfileProxy(BluetoothProfile.A2DP, btA2DP);
            btA2DP = null;
            LanvodexApplication.getInstance().unregisterReceiver(receiverA2DPProfile);
        }

        playPauseButtonConnected = false;

        this.destroyPTTConnections();

        MessageBroker.postMessage("bluetooth_status_update", null, false);
    }

    /**
     * Returns the bonded devices that support SPP
     */
    public Set<BluetoothDevice> getBluetoothDeviceList() {

        // The bonded devices are copied into a new set, so the filtering below never touches the
        // collection returned by BluetoothUtils.
        Set<BluetoothDevice> btBondedDevices = new ArraySet<>();

        if (btAdapter == null) {
            return btBondedDevices;
        }

        Collection<BluetoothDevice> ds = BluetoothUtils.Companion.getBondedDevices(btAdapter);
        if (ds != null) {
            btBondedDevices.addAll(ds);
        }

        // CollectionUtils.filter removes every element for which SPPDevicePredicate returns false,
        // leaving only devices that support SPP.
        CollectionUtils.filter(btBondedDevices, new SPPDevicePredicate());
        return btBondedDevices;
    }

    /**
     * True if either proxy lists a connected device, or if the adapter reports either profile as
     * connected. The adapter check can only say yes from UpsideCake up, so on older systems the
     * answer depends on the proxies alone.
     */
    public boolean hasConnectedBluetoothAudioDevices() {

        List<BluetoothDevice> listBtHeadset = Collections.emptyList();
        List<BluetoothDevice> listA2dpHeadset = Collections.emptyList();

        boolean headsetProfile = false;
        boolean a2dpProfile = false;
        boolean stateA2dpHeadset = false;
        boolean stateHeadsetProfile = false;

        // If no device is connected to either profile then return false
        try {
            if (btHeadset != null) {
                if (null != btHeadset) {
                    listBtHeadset = BluetoothUtils.Companion.getConnectedDevices(btHeadset);
                }

                if (null != listBtHeadset && listBtHeadset.size() > 0) {
                    headsetProfile = true;
                }
            }
        } catch (Exception ex) {
            logger.error(UtilsTrace.printStackTrace(ex));
        }

        try {
            if (btA2DP != null) {
                if (null != btA2DP) {
                    listA2dpHeadset = BluetoothUtils.Companion.getConnectedDevices(btA2DP);
                }

                if (null != listA2dpHeadset && listA2dpHeadset.size() > 0) {
                    a2dpProfile = true;
                }
            }
        } catch (Exception ex) {
            logger.error(UtilsTrace.printStackTrace(ex));
        }

        try {
            stateA2dpHeadset = getA2DPProfileConnectionState() == BLUETOOTH_CONNECTION_STATE.CONNECTED;
            stateHeadsetProfile = getHeadsetProfileConnectionState() == BLUETOOTH_CONNECTION_STATE.CONNECTED;
        } catch (Exception ex) {
            logger.error(UtilsTrace.printStackTrace(ex));
            ErrorReporter.report(ex);
        }

        return headsetProfile || a2dpProfile || stateA2dpHeadset || stateHeadsetProfile;
    }

    /**
     * Differs from hasConnectedBluetoothAudioDevices only on the headset side, where a device must
     * have its audio (SCO) link up. Example: a headset connected without SCO and nothing on A2DP
     * gives false below UpsideCake, but the adapter profile check can still give true above it.
     */
    public boolean isAudioConnected() {

        List<BluetoothDevice> listBtHeadset = Collections.emptyList();
        List<BluetoothDevice> listA2dpHeadset = Collections.emptyList();

        boolean headsetProfile = false;
        boolean a2dpProfile = false;
        boolean stateA2dpHeadset = false;
        boolean stateHeadsetProfile = false;

        // If no device is connected to either profile then return false
        try {
            if (btHeadset != null) {
                if (null != btHeadset) {
                    listBtHeadset = BluetoothUtils.Companion.getConnectedDevices(btHeadset);
                }

                if (null != listBtHeadset) {
                    for (BluetoothDevice device : listBtHeadset) {
                        if (BluetoothUtils.Companion.isAudioConnected(btHeadset, device)) {
                            headsetProfile = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(UtilsTrace.printStackTrace(ex));
        }

        try {
            if (btA2DP != null) {
                if (null != btA2DP) {
                    listA2dpHeadset = BluetoothUtils.Companion.getConnectedDevices(btA2DP);
                }

                if (null != listA2dpHeadset && listA2dpHeadset.size() > 0) {
                    a2dpProfile = true;
                }
            }
        } catch (Exception ex) {
            logger.error(UtilsTrace.printStackTrace(ex));
        }

        try {
            stateA2dpHeadset = getA2DPProfileConnectionState() == BLUETOOTH_CONNECTION_STATE.CONNECTED;
            stateHeadsetProfile = getHeadsetProfileConnectionState() == BLUETOOTH_CONNECTION_STATE.CONNECTED;
        } catch (Exception ex) {
            logger.error(UtilsTrace.printStackTrace(ex));
            ErrorReporter.report(ex);
        }

        return headsetProfile || a2dpProfile || stateA2dpHeadset || stateHeadsetProfile;
    }

    /**
     * From S up this is the same answer as hasConnectedBluetoothAudioDevices; below S it looks at
     * the device class of every connected headset and A2DP device.
     */
    public boolean isMicAvailable() {
        if (BuildConfigUtil.Companion.isSOrGreater()) {
            return hasConnectedBluetoothAudioDevices();
        }
        boolean hasHeadsetMicrophone = false;
        boolean hasA2DPMicrophone = false;
        try {
            if (null != btHeadset) {
                List<BluetoothDevice> listHeadset = BluetoothUtils.Companion.getConnectedDevices(btHeadset);
                hasHeadsetMicrophone = hasMic(listHeadset);
            }
        } catch (Exception ex) {
            logger.error(UtilsTrace.printStackTrace(ex));
        }

        try {
            if (null != btA2DP) {
                List<BluetoothDevice> deviceList = BluetoothUtils.Companion.getConnectedDevices(btA2DP);
                hasA2DPMicrophone = hasMic(deviceList);
            }
        } catch (Exception ex) {
            logger.error(UtilsTrace.printStackTrace(ex));
        }

        logger.info("B C M " + hasHeadsetMicrophone + "/" + hasA2DPMicrophone);

        return hasHeadsetMicrophone || hasA2DPMicrophone;
    }

    /**
     * True if any device's class is hands-free, microphone or wearable headset. Devices with no
     * class are skipped, and the loop does not stop early, so every device gets logged.
     */
    private boolean hasMic(List<BluetoothDevice> deviceList) {

        boolean hasMic = false;

        if (null == deviceList) {
            return false;
        }

        for (BluetoothDevice device : deviceList) {
            final BluetoothClass btClass = BluetoothUtils.Companion.getBluetoothClass(device);
            if (btClass == null) {
                continue;
            }
            final int btDevClass = btClass.getDeviceClass();
            logger.info("H M " + BluetoothUtils.Companion.getName(device) + "/" + BluetoothUtils.Companion.getType(device) + "/" + btDevClass);
            if ((btDevClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) || (btDevClass == BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE) || (btDevClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)) {
                hasMic = true;
            }
        }
        return hasMic;
    }

    /**
     * All four conditions must hold. Example: an AVRCP device that connected 4 seconds ago makes
     * wasPlayPauseButtonJustConnected true, so this returns false until the 10-second window has
     * passed.
     */
    public boolean isPlayPauseButtonConnected() {
        return !Utils.isMdSessionTurnedOff() && playPauseButtonConnected && !this.wasPlayPauseButtonJustConnected() && Utils.isSendAudioUsingBluetoothDeviceEnabled();
    }

    /**
     * STATE_NONE means no PTT implementation was ever created for the device; any other value
     * comes from that implementation.
     */
    public int getPTTConnectionState(@NonNull BluetoothDevice device) {
        BluetoothDevicePTTInterface pttInterface = pttConnectedDevices.get(device);

        if (null == pttInterface) {
            return BluetoothDevicePTTInterface.STATE_NONE;
        } else {
            return pttInterface.getConnectionState();
        }
    }

    /**
     * Being in the map only means an implementation exists for the device; it can still be
     * disconnected or failed.
     */
    public boolean doesDeviceSupportPTT(@NonNull BluetoothDevice device) {
        return pttConnectedDevices.containsKey(device);
    }

    public boolean isPTTConnected(@NonNull BluetoothDevice device) {
        // 3 is the connected state
        return getPTTConnectionState(device) == BluetoothDevicePTTInterface.STATE_CONNECTED;
    }

    /**
     * True when the PTT of any device is connected.
     */
    public boolean isPTTConnected() {
        for (BluetoothDevicePTTInterface pttInterface : pttConnectedDevices.values()) {
            if (pttInterface.getConnectionState() == BluetoothDevicePTTInterface.STATE_CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names of the devices connected to the headset or A2DP profile, each once; null while neither
     * profile proxy is there.
     */
    @Nullable
    public String[] getConnectedDevicesNames() {
        // Local copies keep this call working on the same proxies even if
        // deinitBluetoothDeviceConnections sets the fields to null meanwhile.
        final BluetoothHeadset headset = btHeadset;
        final BluetoothA2dp a2dp = btA2DP;
        if (headset == null && a2dp == null) {
            return null;
        }
        // A LinkedHashSet keeps headset names ahead of A2DP names and keeps just one copy of a
        // device on both profiles. Empty names are skipped, and an exception keeps the names
        // gathered so far. With proxies present but nothing connected, the result is an empty
        // array, not null.
        final Set<String> names = new java.util.LinkedHashSet<>();
        try {
            if (headset != null) {
                addDeviceNames(names, BluetoothUtils.Companion.getConnectedDevices(headset));
            }
            if (a2dp != null) {
                addDeviceNames(names, BluetoothUtils.Companion.getConnectedDevices(a2dp));
            }
        } catch (Exception ex) {
            logger.error(UtilsTrace.printStackTrace(ex));
        }
        return names.toArray(new String[0]);
    }

    private static void addDeviceNames(@NonNull Set<String> names, @Nullable List<BluetoothDevice> devices) {
        if (devices == null) {
            return;
        }
        for (BluetoothDevice device : devices) {
            final String name = BluetoothUtils.Companion.getName(device);
            if (!TextUtils.isEmpty(name)) {
                names.add(name);
            }
        }
    }

    /**
     * The first connected device's name (headset before A2DP), or null.
     */
    @Nullable
    public String getConnectedDeviceName() {
        final String[] names = getConnectedDevicesNames();
        // ArrayUtils.isEmpty is true for both a null array and an empty one, so both cases give
        // null.
        return ArrayUtils.isEmpty(names) ? null : names[0];
    }

    /**
     * Whether Bluetooth audio (SCO) can be used while no phone call is active.
     */
    public boolean isBluetoothAvailableOffCall() {
        // Uses the systemAudioManager field that is set when the controller is constructed.
        return systemAudioManager.isBluetoothScoAvailableOffCall();
    }

    /**
     * Starts the device connections on the Bluetooth thread when Bluetooth is enabled; with a
     * device name, also connects that paired device's PTT.
     */
    public void start(@Nullable String deviceName) {
        // HandlerThread.getLooper waits for the looper of a started thread, so this post cannot
        // run ahead of initControllerAfterLooperIsReady.
        new Handler(handlerThread.getLooper()).post(() -> {
            if (!isBluetoothEnabled()) {
                return;
            }
            // With no proxy yet, the profiles are requested, which also starts PTT for bonded
            // devices; otherwise only the PTT connections are restarted.
            if (btHeadset == null && btA2DP == null) {
                initBluetoothDeviceConnections();
            } else {
                initiatePTTConnections();
            }
            // Matches the exact name against every bonded device, so two devices with the same
            // name both get connected. Repeat requests are absorbed by the existing-connection
            // check in initiatePTTConnectionForDevice.
            if (deviceName != null) {
                final Collection<BluetoothDevice> bonded = BluetoothUtils.Companion.getBondedDevices(btAdapter);
                if (bonded != null) {
                    for (BluetoothDevice device : bonded) {
                        if (deviceName.equals(BluetoothUtils.Companion.getName(device))) {
                            initiatePTTConnectionForDevice(device);
                        }
                    }
                }
            }
        });
    }

    /**
     * Stops on the Bluetooth thread: always the PTT connections; with closeProfiles also the
     * headset and A2DP profile connections.
     */
    public void stop(boolean closeProfiles) {
        // When closeProfiles is asked for but there is no adapter, only the PTT connections are
        // destroyed.
        new Handler(handlerThread.getLooper()).post(() -> {
            if (closeProfiles && btAdapter != null) {
                deinitBluetoothDeviceConnections();
            } else {
                destroyPTTConnections();
            }
        });
    }

    public boolean isBluetoothSupported() {
        return btAdapter != null;
    }

    /**
     * Needs the adapter to exist, to be switched on and the stored preference to be true; the
     * preference alone cannot make this true.
     */
    public boolean isBluetoothEnabled() {
        return isBluetoothSupported() && btAdapter.isEnabled() && isBluetoothPrefEnabled();
    }

    /**
     * Queries BluetoothAdapter.getDefaultAdapter afresh instead of btAdapter, so it works before
     * initControllerAfterLooperIsReady has run. CONNECTED is returned only when the adapter is on
     * and reports the profile as STATE_CONNECTED.
     */
    private BluetoothController.BLUETOOTH_CONNECTION_STATE getProfileConnectionState(int profile) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothController.BLUETOOTH_CONNECTION_STATE state = BluetoothController.BLUETOOTH_CONNECTION_STATE.DISCONNECTED;

        if(BuildConfigUtil.Companion.isUpsideCakeOrGreater()){

            if (!PermUtils.isBluetoothConnectPermAvailable(LanvodexApplication.getContext())) {
                return BluetoothController.BLUETOOTH_CONNECTION_STATE.API_NOT_AVAILABLE;
            }
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.getProfileConnectionState(profile) == BluetoothProfile.STATE_CONNECTED) {
                state = BluetoothController.BLUETOOTH_CONNECTION_STATE.CONNECTED;
                return state;
            } else {
                return state;
            }
        }
        return BluetoothController.BLUETOOTH_CONNECTION_STATE.API_NOT_AVAILABLE;
    }

    /**
     * returns the A2DP profile connection state. supports android versions >= UpsideCake
     */
    public BluetoothController.BLUETOOTH_CONNECTION_STATE getA2DPProfileConnectionState() {
        return this.getProfileConnectionState(BluetoothProfile.A2DP);
    }

    /**
     * returns the headset profile connection state. supports android versions >= UpsideCake
     */
    public BluetoothController.BLUETOOTH_CONNECTION_STATE getHeadsetProfileConnectionState() {
        return this.getProfileConnectionState(BluetoothProfile.HEADSET);
    }

    /**
     * The device name is logged only when the message bundle carries a device; the UI update is
     * posted in every case.
     */
    private void logEventAndPostUIUpdate(@NonNull Message msg, String prefix) {
        final BluetoothDevice bluetoothDevice = extractBluetoothDeviceFromMessage(msg);
        if (bluetoothDevice != null) {
            logger.info(prefix + BluetoothUtils.Companion.getName(bluetoothDevice));
        }

        // notify the UI to update.
        MessageBroker.postMessage("bt_dev_update", null, false);
    }

    @SuppressWarnings({"unchecked"})
    public void handleMessage(Message msg) {

        switch (msg.what) {
            // PTT button press or release, each toggling the recording as the Kyocera key does. The
            // toggle is submitted as a background job, which checks the setting and then calls
            // startAudioRecording on the UI thread.
            case BluetoothDevicePTTInterface.MESSAGE_PTT_DOWN:
            case BluetoothDevicePTTInterface.MESSAGE_PTT_UP: {
                // A non-empty interrupt-priority thread id is written into sendMessageIntent only
                // when interrupt mode is available; nothing here removes it again.
                String interruptPriorityThreadId = ConversationController.getInstance().getInterruptPriorityThreadId();
                if (!TextUtils.isEmpty(interruptPriorityThreadId)
                        && LanvodexApplication.getInstance().getFeatureManager().isInterruptModeAvailable()) {
                    sendMessageIntent.putExtra("thread_id", interruptPriorityThreadId);
                }
                logger.info("Got PTT command " + (msg.what == BluetoothDevicePTTInterface.MESSAGE_PTT_DOWN ? "DOWN!" : "UP!"));
                // Both DOWN and UP lead to the same startAudioRecording call; the setting is read
                // off the handler thread, and the recording is started on the UI thread.
                LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
                    if (Utils.isSendAudioUsingBluetoothDeviceEnabled()) {
                        LanvodexApplication.getInstance().runOnUiThread(() -> AudioUtils.getInstance()
                                .startAudioRecording(LanvodexApplication.getContext(), ""));
                        return;
                    }
                    logger.info("disabled sending audio using bluetooth device");
                });
                break;
            }

            case BluetoothDevicePTTInterface.MESSAGE_PTT_DISCOVERED_UNKNOWN_CMD:
                // The press and release strings come from the message bundle. The device must be
                // in the bundle, since toString is called on it for the log line.
                BaseBundle bb = msg.getData();
                String preCmd = bb.getString("ptt_press_cmd");
                String releaseCmd = bb.getString("ptt_release_cmd");
                final BluetoothDevice bluetoothDevice = extractBluetoothDeviceFromMessage(msg);
                String discoveredCmdLog = "Got PTT command=" + msg.what + " preCmd=" + preCmd + " releaseCmd=" + releaseCmd + " bluetoothDevice=" + bluetoothDevice.toString();
                logger.info(discoveredCmdLog);

                // Both commands must be non-empty; otherwise nothing is stored or reconnected, and
                // only the broadcast below is sent.
                if (StringUtils.isNoneEmpty(preCmd, releaseCmd)) {
                    final PTTCommand pttcmd = new PTTCommand(preCmd, releaseCmd);
                    final List<PTTCommand> aliasList = new ArrayList<>();
                    aliasList.add(pttcmd);

                    // we will modify both the maps
                    PTTCommand.addMappingToDefaultMap(bluetoothDevice, aliasList);
                    // DiscoveredATCommandMap is the copy that is saved, so
                    // readPTTMappingFromSharedPrefs can merge these commands into PTTCommand again
                    // on the next start.
                    PTTCommand.addMapping(DiscoveredATCommandMap, bluetoothDevice, aliasList);
                    writeMapToSharedPrefs(DiscoveredATCommandMap);

                    // The implementation that reported the commands arrives in msg.obj and is
                    // disconnected before a known-command implementation takes its place in
                    // pttConnectedDevices.
                    if (msg.obj instanceof BluetoothDevicePTTInterface) {
                        ((BluetoothDevicePTTInterface) msg.obj).disconnect();
                    }

                    // Reconnect to the PTT device immediately with the discovered commands.
                    final BluetoothDevicePTTInterface sppImplementation = new SPPKnownPTTImpl(handlerThread.handler, bluetoothDevice);
                    pttConnectedDevices.put(bluetoothDevice, sppImplementation);
                    sppImplementation.connect();

                    //Notify the UI.
                    MessageBroker.postMessage("bt_dev_update", null, false);
                }
                // Sent for every discovery message, including ones where a command was empty and
                // nothing was stored.
                final Intent intent = new Intent("action_found_bt_dev");
                LocalBroadcastManager.getInstance(LanvodexApplication.getContext()).sendBroadcast(intent);
                break;
            case BluetoothDevicePTTInterface.MESSAGE_PTT_CONNECTED:
                logEventAndPostUIUpdate(msg, "PTT Connected for device ");
                break;
            case BluetoothDevicePTTInterface.MESSAGE_PTT_DISCONNECTED:
                logEventAndPostUIUpdate(msg, "PTT disconnected for device = ");
                break;
            case BluetoothDevicePTTInterface.MESSAGE_PTT_CONNECT_FAILED:
                logEventAndPostUIUpdate(msg, "PTT connect failed for device = ");
                break;
            case BluetoothDevicePTTInterface.MESSAGE_PTT_CONNECTING:
                logEventAndPostUIUpdate(msg, "Connecting to PTT for device ");
                break;
            default:
                break;
        }
    }

    /**
     * Serialises with Jackson when its classes load, otherwise with JSONObject; a Jackson error
     * also falls back to JSONObject. apply() writes the preference asynchronously, and any
     * exception is logged with the stored value left as it was.
     */
    private void writeMapToSharedPrefs(@NonNull Map<String, Collection<PTTCommand>> map) {
        try {
            String jsonMap;

            // Try Jackson first, fallback to JSONObject if R8 components missing
            if (isJacksonAvailable()) {
                try {
                    final ObjectMapper objectMapper = new ObjectMapper();
                    jsonMap = objectMapper.writeValueAsString(map);
                } catch (Exception e) {
                    logger.warn("Jackson failed, falling back to JSONObject for PTT mapping write: " + e.getMessage());
                    jsonMap = writePTTMappingWithJSONObject(map);
                }
            } else {
                logger.info("Jackson not available, using JSONObject for PTT mapping write");
                jsonMap = writePTTMappingWithJSONObject(map);
            }

            PreferenceManager.getDefaultSharedPreferences(LanvodexApplication.getContext()).edit().putString(BLUETOOTH_PTT_MAPPING_PREF, jsonMap).apply();
        } catch (Exception e) {
            logger.error("Unable to write PTT mapping to shared prefs due to exception: " + UtilsTrace.toStackTrace(e));
        }
    }

    /**
     * Loading a missing class, or one whose static setup fails, raises an Error instead of an
     * Exception, which is why those Error types are caught here too.
     */
    private boolean isJacksonAvailable() {
        try {
            // Try to access key Jackson classes to see if they're available
            Class.forName("com.fasterxml.jackson.databind.ObjectMapper");
            Class.forName("com.fasterxml.jackson.databind.MapperFeature");
            Class.forName("com.fasterxml.jackson.databind.DeserializationFeature");
            return true;
        } catch (ClassNotFoundException | NoClassDefFoundError | ExceptionInInitializerError e) {
            return false;
        }
    }

    /**
     * Produces one array per key, for example {"K":[{"pressCmd":"A","releaseCmd":"B"}]}. Keys with
     * a null or empty collection are left out, and any error gives "{}", which then replaces the
     * saved mapping.
     */
    private String writePTTMappingWithJSONObject(@NonNull Map<String, Collection<PTTCommand>> map) {
        try {
            JSONObject jsonMap = new JSONObject();

            for (Map.Entry<String, Collection<PTTCommand>> entry : map.entrySet()) {
                String deviceAddress = entry.getKey();
                Collection<PTTCommand> commands = entry.getValue();

                if (commands != null && !commands.isEmpty()) {
                    JSONArray commandsArray = new JSONArray();

                    for (PTTCommand command : commands) {
                        JSONObject commandJson = new JSONObject();
                        commandJson.put("pressCmd", command.pressCmd);
                        commandJson.put("releaseCmd", command.releaseCmd);
                        commandsArray.put(commandJson);
                    }

                    jsonMap.put(deviceAddress, commandsArray);
                }
            }

            return jsonMap.toString();
        } catch (Exception e) {
            logger.error("Failed to write PTT mapping with JSONObject: " + e.getMessage());
            return JSON_DEF_VALUE;
        }
    }

    /**
     * A missing preference yields "{}", which Jackson reads as an empty map. Unknown properties
     * are ignored, and a Jackson error re-parses the same string with JSONObject. Any other
     * failure leaves DiscoveredATCommandMap as an empty ArrayMap, so later writes never start from
     * null.
     */
    private void readPTTMappingFromSharedPrefs() {
        try {
            String jsonMap = PreferenceManager.getDefaultSharedPreferences(LanvodexApplication.getContext()).getString(BLUETOOTH_PTT_MAPPING_PREF, JSON_DEF_VALUE);

            // Try Jackson first, fallback to JSONObject if R8 components missing
            if (isJacksonAvailable()) {
                try {
                    final ObjectMapper objectMapper = new ObjectMapper();
                    // DEFAULT_VIEW_INCLUSION and FAIL_ON_UNKNOWN_PROPERTIES are both turned off
                    // before reading, so extra fields in the saved JSON do not stop the map from
                    // loading.
                    objectMapper.configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false);
                    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                    // Read the json as a map in DiscoveredATCommandMap
                    DiscoveredATCommandMap = objectMapper.readValue(jsonMap, new PTTCommandMapTypeReference());

                    if (DiscoveredATCommandMap != null) {
                        // Add known PTT mappings to our PTTCommand class and that's it!
                        PTTCommand.addMappings(DiscoveredATCommandMap);
                    }
                } catch (Exception e) {
                    logger.warn("Jackson failed, falling back to JSONObject for PTT mapping: " + e.getMessage());
                    // Fallback to manual JSONObject parsing
                    DiscoveredATCommandMap = parsePTTMappingWithJSONObject(jsonMap);

                    if (DiscoveredATCommandMap != null) {
                        PTTCommand.addMappings(DiscoveredATCommandMap);
                    }
                }
            } else {
                logger.info("Jackson not available, using JSONObject for PTT mapping");
                // Use manual JSONObject parsing directly
                DiscoveredATCommandMap = parsePTTMappingWithJSONObject(jsonMap);

                if (DiscoveredATCommandMap != null) {
                    PTTCommand.addMappings(DiscoveredATCommandMap);
                }
            }
        } catch (Exception e) {
            logger.error("Unable to read PTT mapping from shared prefs due to exception: " + UtilsTrace.toStackTrace(e));
            DiscoveredATCommandMap = new ArrayMap<>(0);
        }
    }

    /**
     * Keeps only commands that have both a non-empty pressCmd and releaseCmd, and only keys left
     * with at least one command. A key whose value is not an array throws, and the whole result
     * becomes empty. Example: {"K":[{"pressCmd":"A"}]} gives an empty map.
     */
    private Map<String, Collection<PTTCommand>> parsePTTMappingWithJSONObject(String jsonMap) {
        try {
            Map<String, Collection<PTTCommand>> map = new ArrayMap<>();

            if (jsonMap == null || jsonMap.equals(JSON_DEF_VALUE) || jsonMap.trim().isEmpty()) {
                return map;
            }

            JSONObject jsonObject = new JSONObject(jsonMap);
            Iterator<String> keys = jsonObject.keys();

            while (keys.hasNext()) {
                String deviceAddress = keys.next();
                JSONArray commandsArray = jsonObject.getJSONArray(deviceAddress);
                List<PTTCommand> commands = new ArrayList<>();

                for (int i = 0; i < commandsArray.length(); i++) {
                    JSONObject commandJson = commandsArray.getJSONObject(i);
                    String pressCmd = commandJson.optString("pressCmd", "");
                    String releaseCmd = commandJson.optString("releaseCmd", "");

                    if (!pressCmd.isEmpty() && !releaseCmd.isEmpty()) {
                        commands.add(new PTTCommand(pressCmd, releaseCmd));
                    }
                }

                if (!commands.isEmpty()) {
                    map.put(deviceAddress, commands);
                }
            }

            return map;
        } catch (Exception e) {
            logger.error("Failed to parse PTT mapping with JSONObject: " + e.getMessage());
            return new ArrayMap<>(0);
        }
    }

    /**
     * Reads the "bluetooth_device" parcelable from the message bundle; null when the sender did
     * not include it.
     */
    @Nullable
    private static BluetoothDevice extractBluetoothDeviceFromMessage(Message msg) {
        Bundle bb = msg.getData();
        return bb.getParcelable("bluetooth_device");
    }

    /**
     * Receives both the HEADSET and A2DP proxies from the two getProfileProxy calls;
     * onServiceDisconnected only logs and leaves the stored proxy in place.
     */
    private class BluetoothProfileServiceListener implements BluetoothProfile.ServiceListener {
        public void onServiceDisconnected(int profile) {
            logger.info("BluetoothHeadset profile disconnected");
        }

        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (proxy == null) {
                return;
            }

            if (profile == BluetoothProfile.HEADSET) {
                logger.info("Got valid BluetoothHeadset profile connection!");
                // One receiver is registered for both headset actions and runs on the Bluetooth
                // handler. From TIRAMISU up the variant that takes an export flag is used.
                btHeadset = (BluetoothHeadset) proxy;

                //Register to receive future updates from headset devices:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    LanvodexApplication.getInstance().registerReceiver(receiverHeadsetProfile, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED), null, handlerThread.handler, Context.RECEIVER_EXPORTED);
                    LanvodexApplication.getInstance().registerReceiver(receiverHeadsetProfile, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED), null, handlerThread.handler, Context.RECEIVER_EXPORTED);
                } else {
                    LanvodexApplication.getInstance().registerReceiver(receiverHeadsetProfile, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED), null, handlerThread.handler);
                    LanvodexApplication.getInstance().registerReceiver(receiverHeadsetProfile, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED), null, handlerThread.handler);
                }
            } else if (profile == BluetoothProfile.A2DP) {
                try {
                    logger.info("Got valid BluetoothA2DP profile connection!");
                    btA2DP = (BluetoothA2dp) proxy;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        LanvodexApplication.getInstance().registerReceiver(receiverA2DPProfile, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED), null, handlerThread.handler, Context.RECEIVER_EXPORTED);
                    } else {
                        LanvodexApplication.getInstance().registerReceiver(receiverA2DPProfile, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED), null, handlerThread.handler);
                    }

                    // A local copy is used because deinitBluetoothDeviceConnections can set btA2DP
                    // to null on another callback.
                    final BluetoothA2dp thisA2DP = btA2DP;   //the reference to profile proxy might go away
                    if (thisA2DP != null) {
                        List<BluetoothDevice> devicesArray = BluetoothUtils.Companion.getConnectedDevices(thisA2DP);

                        if (CollectionUtils.isNotEmpty(devicesArray)) {
                            for (BluetoothDevice device : devicesArray) {
                                logger.info("BLUEOTOOTH: A2DP device connected: " + BluetoothUtils.Companion.getName(device));
                            }
                            // use the first connected device
                            final BluetoothDevice newAVRCPDevice = devicesArray.get(0);
                            activateMediaSessionIfAVRCPDevice(newAVRCPDevice);
                        }
                    }
                } catch (Exception ex) {
                    logger.error(UtilsTrace.printStackTrace(ex));
                }
            }

            //Notify the UI too:
            MessageBroker.postMessage("bt_dev_update", null, false);
        }
    }

    /**
     * Returns a new, unstored instance on each call; its messages go to the Bluetooth handler, and
     * so to handleMessage.
     */
    public SPPUnknownPTTImpl getSPPUnknownPTTImpl(@NonNull BluetoothDevice device) {
        return new SPPUnknownPTTImpl(device, handlerThread.handler);
    }

    /**
     * STATE_OFF sets the preference to false and then tears everything down; STATE_ON sets it to
     * true and then rebuilds. Turning states, and ERROR when the extra is missing, fall through to
     * the default and do nothing.
     */
    private final BroadcastReceiver bluetoothAdapterStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (newState) {
                    case BluetoothAdapter.STATE_OFF:
                        logger.info("Adapter off");
                        disableBluetooth();
                        deinitBluetoothDeviceConnections();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        logger.info("Adapter on");
                        enableBluetooth();
                        initBluetoothDeviceConnections();
                        break;
                    default:
                        //do nothing.
                }
            }
        }
    };

    private final SystemAudioManager systemAudioManager = SystemAudioManager.getInstance();
    /**
     * Handles connection and audio changes for the headset profile on the Bluetooth handler
     * thread.
     */
    private final BroadcastReceiver receiverHeadsetProfile = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Both the action and the device are required; a broadcast without either one is
            // logged and dropped.
            if (StringUtils.isEmpty(action) || device == null) {
                logger.error("Bluetooth device/action unknown");
                return;
            }

            // The analytics event is logged for every valid action before any state handling.
            logFirebaseEventForBluetoothDevice(device, "headsetProfile", action);

            switch (action) {
                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                    int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                    switch (state) {
                        case BluetoothHeadset.STATE_CONNECTING:
                            break;
                        // A headset that connects gets a PTT connection attempt; the other
                        // connection states only log or do nothing.
                        case BluetoothHeadset.STATE_CONNECTED:
                            logger.info("Headset connected: " + BluetoothUtils.Companion.getName(device));

                            initiatePTTConnectionForDevice(device);
                            break;

                        case BluetoothHeadset.STATE_DISCONNECTED:
                            logger.info("Headset disconnected: " + BluetoothUtils.Companion.getName(device));
                            break;
                        case BluetoothHeadset.STATE_DISCONNECTING:
                            break;
                    }

                    //Notify the UI too:
                    MessageBroker.postMessage("bt_dev_update", null, false);
                    break;
                case BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED:
                    int audioState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);

                    switch (audioState) {
                        case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                            logger.info("Audio connected for headset: "
                                    + BluetoothUtils.Companion.getName(device));
                            final BluetoothDevicePTTInterface btDevice;
                            // The feature broadcast goes out first. A device that already has a
                            // PTT implementation is then disconnected and connected again once its
                            // audio link is up.
                            broadcastAudioIntent(true);
                            if (pttConnectedDevices.containsKey(device)) {
                                btDevice = pttConnectedDevices.get(device);
                                if(btDevice != null) {
                                    btDevice.disconnect();
                                    btDevice.connect();
                                }
                            }
                            break;
                        case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                            // The SCO and recording states are read only for the log line; the
                            // stream is restored in every case.
                            boolean isScoOn = SystemAudioManager.getInstance().isBluetoothScoOn();

                            boolean isRecording = AudioTrackNativeInterface.getInstance().isRecording();

                            logger.info("Audio disconnected for headset: "
                                    + BluetoothUtils.Companion.getName(device) + " isScoOn:" + isScoOn + " isRecording:" + isRecording);

                            systemAudioManager.restoreToConfiguredStream();
                            // An active recording is aborted through the audio service. If
                            // building the properties fails, an empty properties string is sent.
                            if (isRecording) {
                                JSONObject properties = new JSONObject();
                                String propertiesString = "";
                                try {
                                    properties.put("from", "blt_hsp_audio_disconnect");
                                    properties.put("source", "unknown");
                                    properties.put("media_type", "audio");
                                    propertiesString = properties.toString();
                                } catch (JSONException e) {
                                    if (Debug.InterruptButtonBroadcastReceiver.logLevel <= RVLog.LOG_ERR) {
                                        logger.error("Exception in " + "InterruptButtonBroadcastReceiver : " + UtilsTrace.toStackTrace(e));
                                    }
                                }
                                Intent requestIntent = AudioUtils.buildAbortServiceIntent(context);
                                requestIntent.putExtra("mixpanel_record_properties", propertiesString);
                                AudioPlayerServiceKt.Companion.startService(context, requestIntent);
                            }
                            broadcastAudioIntent(false);
                            break;
                    }
                    //Notify the UI too:
                    MessageBroker.postMessage("bt_dev_update", null, false);
                    break;
                default:
                    // Reads a state that nothing uses; actions other than the two above have no
                    // effect.
                    state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                    break;
            }
        }
    };

    /**
     * Handles A2DP connection changes on the Bluetooth handler thread; no other action is acted
     * on.
     */
    private final BroadcastReceiver receiverA2DPProfile = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (StringUtils.isEmpty(action) || device == null) {
                logger.error("Bluetooth device/action unknown");
                return;
            }

            logFirebaseEventForBluetoothDevice(device, "a2dpProfile", action);

            switch (action) {
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    // BluetoothHeadset.EXTRA_STATE and BluetoothA2dp.EXTRA_STATE are both
                    // BluetoothProfile.EXTRA_STATE, so the headset constants read the A2DP state
                    // correctly.
                    int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);

                    switch (state) {
                        case BluetoothHeadset.STATE_CONNECTING:
                            // Device is connecting, do nothing
                            break;
                        case BluetoothHeadset.STATE_CONNECTED:
                            logger.info("A2DP device connected: " + BluetoothUtils.Companion.getName(device));
                            activateMediaSessionIfAVRCPDevice(device);
                            break;

                        case BluetoothHeadset.STATE_DISCONNECTED:
                            logger.info("A2DP device disconnected: " + BluetoothUtils.Companion.getName(device));
                            // Check if there is any device connected to A2DP profile
                            int size = 1;
                            final BluetoothA2dp thisA2DP = btA2DP;  // the reference might go away

                            if (thisA2DP != null) {
                                final List<BluetoothDevice> deviceList = BluetoothUtils.Companion.getConnectedDevices(thisA2DP);
                                if (!deviceList.isEmpty()) {
                                    size = 0;
                                }
                            }

                            // No device left on the A2DP profile: turn the play/pause buttons off
                            if (playPauseButtonConnected && size == 1) {
                                MessageBroker.postMessage("bluetooth_app_toggle", Boolean.FALSE, false);
                                playPauseButtonConnected = false;
                            }
                            break;
                        case BluetoothHeadset.STATE_DISCONNECTING:
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Owns the looper on which initialisation, all registered receivers and handleMessage run one
     * after another.
     */
    private static class BluetoothHandlerThread extends HandlerThread {
        volatile Handler handler;
        BluetoothController bluetoothController;

        BluetoothHandlerThread(String name, BluetoothController outerClass) {
            super(name);
            bluetoothController = outerClass;
        }

        @Override
        protected void onLooperPrepared() {
            // The handler is created before initControllerAfterLooperIsReady runs, because that
            // setup registers receivers and posts work using this handler.
            handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    bluetoothController.handleMessage(msg);
                }
            };

            this.bluetoothController.initControllerAfterLooperIsReady();
        }
    }

    /**
     * Devices without the AVRCP UUID leave the flag and timestamp untouched; with it, the
     * timestamp is saved before the toggle is posted.
     */
    private void activateMediaSessionIfAVRCPDevice(@NonNull BluetoothDevice device) {
        if (deviceHasPlayPauseButtons(device)) {
            playPauseButtonConnected = true;
            setPlayPauseButtonConnectedTimeStamp();
            MessageBroker.postMessage("bluetooth_app_toggle", Boolean.TRUE, false);
        }

    }

    /**
     * Check if A2DP device supports AVRCP and therefore play and pause buttons
     *
     * @param device The Bluetooth device in question
     * @return true if it does support AVRCP and therefore play and pause buttons, false otherwise
     */
    private static boolean deviceHasPlayPauseButtons(@NonNull BluetoothDevice device) {
        // getUUIDs can return null; ArrayUtils.contains then returns false, so such a device
        // counts as having no play/pause buttons.
        ParcelUuid[] uuids = BluetoothUtils.Companion.getUUIDs(device);
        return ArrayUtils.contains(uuids, AVRCP_UUID);
    }

    /**
     * Connects to the PTT of this device on the Bluetooth thread, creating a PTT implementation if there is none yet.
     */
    public void initiatePTTConnectionForDevice(@Nullable BluetoothDevice device) {
        // Null devices are ignored before anything is posted; the map lookup and the connect calls
        // run on the Bluetooth handler thread.
        if (null == device) {
            return;
        }

        handlerThread.handler.post(() -> {
            final BluetoothDevicePTTInterface existingConnection = pttConnectedDevices.get(device);
            // An existing implementation is reconnected only when it is neither connected nor
            // connecting, so repeated calls do not open a second link.
            if (existingConnection != null) {
                int connectionState = existingConnection.getConnectionState();
                // 3 is connected, 2 is connecting
                if (connectionState != BluetoothDevicePTTInterface.STATE_CONNECTED
                        && connectionState != BluetoothDevicePTTInterface.STATE_CONNECTING) {
                    existingConnection.connect();
                } else {
                    logger.info("connectToThisDevice(): We're already connected/connecting to the PTT for device: " + BluetoothUtils.Companion.getName(device));
                }
            } else {
                final BluetoothDevicePTTInterface pttImpl = BluetoothDevicePTTInterfaceFactory.getHeadsetInterface(device, handlerThread.handler);

                // The factory returns null for devices it has no PTT implementation for. Nothing
                // is stored then, so the next call asks the factory again.
                if (null == pttImpl) {
                    logger.info("No PTT implementation for device = " + BluetoothUtils.Companion.getName(device));
                } else {
                    pttConnectedDevices.put(device, pttImpl);
                    logger.info("Going to connect to PTT for Bluetooth device: " + BluetoothUtils.Companion.getName(device));
                    pttImpl.connect();
                }
            }
        });
    }

    /**
     * Only disconnects; the entry stays in pttConnectedDevices, so getPTTConnectionState keeps
     * reporting its state and initiatePTTConnectionForDevice can reconnect it.
     */
    public void disconnectFromPTTForDevice(@Nullable BluetoothDevice device) {
        if (null == device) {
            return;
        }
        handlerThread.handler.post(() -> {
            final BluetoothDevicePTTInterface pttInterface = pttConnectedDevices.get(device);
            if (null == pttInterface) {
                return;
            }
            pttInterface.disconnect();
        });
    }

    @NonNull
    private static String getDeviceInfo(@NonNull BluetoothDevice device) {
        // Locale.US keeps the number format the same whatever the device language is; the bond
        // state is printed as its integer value.
        return String.format(Locale.US, "Bluetooth device: %s, device: %s, type: %s, class: %s, bondState: %d",
                device, BluetoothUtils.Companion.getName(device), BluetoothUtils.Companion.getType(device),
                BluetoothUtils.Companion.getBluetoothClass(device), BluetoothUtils.Companion.getBondState(device));
    }

    /**
     * Looks only at the headset proxy: the vendor comes from the name of the first non-null
     * connected headset device. "unknown" is returned when there is no proxy, no device, or an
     * error.
     */
    @NonNull
    public String getConnectedHeadsetVendor() {
        try {
            BluetoothHeadset hs = btHeadset;
            if (hs != null) {
                List<BluetoothDevice> devices = BluetoothUtils.Companion.getConnectedDevices(hs);
                if (devices != null) {
                    for (BluetoothDevice d : devices) {
                        if (d != null) { return BluetoothMetrics.vendorFor(BluetoothUtils.Companion.getName(d)); }
                    }
                }
            }
        } catch (Exception me) {
            logger.error(UtilsTrace.printStackTrace(me));
        }
        return "unknown";
    }

    private void logFirebaseEventForBluetoothDevice(final BluetoothDevice device, final String profileName, final String profileAction) {
        int sdkVersion = Build.VERSION.SDK_INT;
        // From S up, reading device details needs BLUETOOTH_CONNECT, so without that permission no
        // event is logged at all.
        if (sdkVersion >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(LanvodexApplication.getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            logger.info("BLUETOOTH: Unable to log firebase event");
            return;
        }
        try {
            if (device == null) {
                String noDevice = "unknown";
                // A null device is sent with -1 for type, class and bond state, and "unknown" for
                // both name and vendor.
                AudioSettingFirebaseEvents.Companion.setFirebaseEventForBluetoothDevice(-1, -1, noDevice, profileName, profileAction, "", -1, sdkVersion, noDevice);
                return;
            }
            int deviceType = BluetoothUtils.Companion.getType(device);
            BluetoothClass btClass = BluetoothUtils.Companion.getBluetoothClass(device);
            // The device class, or -1 when the device has none, is passed in the majorClass
            // argument.
            int majorClass = btClass != null ? btClass.getDeviceClass() : -1;
            String bluetoothDeviceName = BluetoothUtils.Companion.getName(device);
            String deviceName = bluetoothDeviceName != null ? bluetoothDeviceName : "unknown";
            String profileTags = BluetoothMetrics.profileTagsFrom(BluetoothUtils.Companion.getUUIDs(device));
            int bondState = BluetoothUtils.Companion.getBondState(device);
            String vendor = BluetoothMetrics.vendorFor(bluetoothDeviceName);
            AudioSettingFirebaseEvents.Companion.setFirebaseEventForBluetoothDevice(deviceType, majorClass, deviceName, profileName, profileAction, profileTags, bondState, sdkVersion, vendor);
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    private void setPlayPauseButtonConnectedTimeStamp(){
        PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();

        if(preferences == null){
            logger.error("setPlayPauseButtonConnectedTimeStamp :: PreferencesCache is null");
            return;
        }

        // elapsedRealtime counts milliseconds since boot, which is the same clock
        // wasPlayPauseButtonJustConnected compares against.
        long currentTime = SystemClock.elapsedRealtime();
        logger.info("PlayPauseMedia - setPlayPauseButtonConnectedTimeStamp: "+currentTime);
        preferences.writeLong("playPauseButtonLastConnectedTime", currentTime);

    }

    /**
     * Example: a stored 50,000 ms and a current 56,500 ms give 6.5 seconds, which is under 10, so
     * true. A missing value reads as 0, giving true only in the first 10 seconds after boot; with
     * no PreferencesCache the result is false.
     */
    public boolean wasPlayPauseButtonJustConnected(){

        final PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        boolean inTimeWindow = false;

        if(prefs == null) {
            logger.error("wasA2dpDeviceJustConnected :: PreferencesCache is null");
            return false;
        }

        long connectionTime = prefs.readLong("playPauseButtonLastConnectedTime", 0);
        long currentTime = SystemClock.elapsedRealtime();
        long timeDiff = currentTime - connectionTime;
        double diffSeconds = ((double)timeDiff)/1000.0d;
        inTimeWindow = diffSeconds < PAUSE_PLAY_BTN_DELAY;

        logger.info("PlayPauseMedia - wasPlayPauseButtonJustConnected: inTimeWindow "+inTimeWindow+" "
                +"connectionTime "+connectionTime+" currentTime "
                +currentTime+" timeDiff "+timeDiff);
        return inTimeWindow;
    }

    /**
     * Key of the boolean extra in the UPDATE_FEATURE broadcast: true when headset audio connects,
     * false when it disconnects.
     */
    public static final String MSGKEY_AUDIO_CONNECTED = "bt_Audio_Connected";

    /**
     * LocalBroadcastManager delivers this only to receivers inside this app's process.
     */
    private void broadcastAudioIntent(boolean isConnected){
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(LanvodexApplication.getContext());
        Intent intent = new Intent();
        intent.setAction("com.norvibex.lanvodex.intent.action.UPDATE_FEATURE");
        intent.putExtra(MSGKEY_AUDIO_CONNECTED, isConnected);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A subclass keeps the full generic map type at runtime, so Jackson builds collections of
     * PTTCommand and not plain maps.
     */
    private static class PTTCommandMapTypeReference extends TypeReference<Map<String, Collection<PTTCommand>>> { }

    /**
     * Used with CollectionUtils.filter in getBluetoothDeviceList, where devices that return false
     * are removed.
     */
    private static class SPPDevicePredicate implements Predicate<BluetoothDevice> {
        @Override
        public boolean evaluate(BluetoothDevice bluetoothDevice) {
            return SPPConnectionHandler.supportsSPP(bluetoothDevice);
        }
    }
}
