/*
 * Maps lowercased Bluetooth device names to the AT-style press and release strings each PTT
 * headset sends. ATCommandMap is static, shared state seeded with known devices. addMapping merges
 * extra commands into an entry, while addMappings replaces whole entries. Lookups return the first
 * entry whose key is a substring of the device's lowercased name.
 */
package com.norvibex.lanvodex.AudioControl.Bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;

public class PTTCommand	{
	
	/**
	 * Each constant pairs the string a headset sends on press with the one it sends on release.
	 */
	static PTTCommand PLUS_PTT_COMAMND = new PTTCommand("+PTT=P",  "+PTT=R");
	static PTTCommand PLUS_PTTS_COMAMND = new PTTCommand("+PTTS=P",  "+PTTS=R");

	static PTTCommand HASH_PTT_COMMAND = new PTTCommand("#p",  "#r");
	static PTTCommand AT_PLUS_PTT_COMAMND = new PTTCommand("AT+P=P",  "AT+R=R");


	/**
	 * These sets are immutable lists shared by several map entries, so addMapping copies them
	 * before adding commands.
	 */
	static final Collection<PTTCommand> GENERIC_PTT_COMMAND_SET = Collections.singletonList(PLUS_PTT_COMAMND);
	static final Collection<PTTCommand> AINA_PTT_COMMAND_SET = Arrays.asList(PLUS_PTT_COMAMND, PLUS_PTTS_COMAMND);

	/**
	 * Keys are name fragments compared by substring. The initial capacity of 5 equals the number
	 * of seeded entries.
	 */
	private static final Map<String, Collection<PTTCommand>>
			ATCommandMap = new ArrayMap<>(5);

	static {
		ATCommandMap.put(BluetoothDevicePTTInterfaceFactory.DEVICE_NIGHTHAWK, Collections.singletonList(HASH_PTT_COMMAND));
		ATCommandMap.put(BluetoothDevicePTTInterfaceFactory.DEVICE_SAVOX, GENERIC_PTT_COMMAND_SET);
		ATCommandMap.put(BluetoothDevicePTTInterfaceFactory.DEVICE_ODT_CHIPS, GENERIC_PTT_COMMAND_SET);
		ATCommandMap.put(BluetoothDevicePTTInterfaceFactory.DEVICE_AINA_PTT, AINA_PTT_COMMAND_SET);
		ATCommandMap.put(BluetoothDevicePTTInterfaceFactory.DEVICE_PRYMEBLU_BT_PTT2_ZD, Collections.singletonList(AT_PLUS_PTT_COMAMND));
	}


    static void addMappingToDefaultMap(@NonNull final BluetoothDevice device,
                                        @NonNull final Collection<PTTCommand> cmdList) {
        addMapping(ATCommandMap, device, cmdList);
    }

	/**
	 * If the key already has a non-null list, the method builds a new ArrayList of old plus new
	 * commands instead of mutating the shared list. For example, "Savox BT" plus [HASH] stores
	 * "savox bt" -> [PLUS_PTT, HASH]. An empty name is stored under "", and since every name
	 * contains "", that key can match any device.
	 */
	static void addMapping(@NonNull final Map<String, Collection<PTTCommand>> map, @NonNull final BluetoothDevice device,
	                       @NonNull final Collection<PTTCommand> cmdList) {
		String deviceName = BluetoothUtils.Companion.getName(device);

		if (deviceName == null || StringUtils.isEmpty(deviceName)) {
			deviceName = "";
		}else{
			deviceName = deviceName.toLowerCase();
		}
		if (map.containsKey(deviceName))	{

			final Collection<PTTCommand> pttCommands = map.get(deviceName);
			if (pttCommands != null)	{
				final Collection<PTTCommand> merged = new ArrayList<>(pttCommands);
				merged.addAll(cmdList);
				map.put(deviceName, merged);
			} else	{
				map.put(deviceName, cmdList);
			}
		}
		else	{
			map.put(deviceName, cmdList);
		}
	}

	/**
	 * Public and mutable, so a change through any reference affects every map entry that shares
	 * the command.
	 */
	public String pressCmd;
	public String releaseCmd;

	PTTCommand(@NonNull final String press, @NonNull final String release)	{
		pressCmd = press;
		releaseCmd = release;
	}

	/**
	 * Returns true only when the first matching entry's key equals the whole lowercased name. For
	 * example, "Savox BT" is true, while "Savox BT 2" finds "savox bt" by substring but returns
	 * false.
	 */
	public static boolean isPTTCmdMappingKnown(@NonNull final BluetoothDevice device) {
        if (device == null)	{
            return false;
        }
        String deviceName = BluetoothUtils.Companion.getName(device);
        if ( (deviceName == null) || deviceName.isEmpty()) {
            return false;
        } else {
	        deviceName = deviceName.toLowerCase();
	        return ((getEntryMatchingDevice(deviceName) != null) &&
			        (getEntryMatchingDevice(deviceName).getKey().equals(deviceName)));
        }
	}

	/**
	 * IterableUtils.find returns the first entry in map iteration order that the predicate
	 * accepts, or null when none does.
	 */
	private static Map.Entry<String, Collection<PTTCommand>> getEntryMatchingDevice(@NonNull final String deviceName)	{
        return IterableUtils.find(ATCommandMap.entrySet(), new BluetoothDeviceNamePredicate(deviceName));
	}



	/**
	 * Requires a device whose lowercased name contains some key. Otherwise getEntryMatchingDevice
	 * returns null and getValue throws NullPointerException.
	 */
	static Collection<PTTCommand> getPTTCommandList(@NonNull final BluetoothDevice device)	{

		String deviceName = BluetoothUtils.Companion.getName(device);

		if (deviceName == null || StringUtils.isEmpty(deviceName)) {
			deviceName = "";
		}else{
			deviceName = deviceName.toLowerCase();
		}

		return getEntryMatchingDevice(deviceName).getValue();
	}

	/**
	 * putAll overwrites any existing entry with the same key instead of merging, unlike
	 * addMapping.
	 */
	public static void addMappings(@NonNull final Map<String, Collection<PTTCommand>> mappingrecs) {
		ATCommandMap.putAll(mappingrecs);
	}

	/**
	 * Accepts an entry when its key is a substring of the name. For example, "my nighthawk 2"
	 * matches "nighthawk".
	 */
	private static class BluetoothDeviceNamePredicate implements Predicate<Map.Entry<String, Collection<PTTCommand>>>	{

        @NonNull
		private final String deviceName;

		public BluetoothDeviceNamePredicate( @NonNull final String deviceName) {
            this.deviceName = deviceName;
		}

		@Override
		public boolean evaluate(final Map.Entry<String, Collection<PTTCommand>> entry) {

			return deviceName.contains(entry.getKey());

		}
	}

}
