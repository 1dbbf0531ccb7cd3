/*
 * Contract for the owner of the linked-device list, which can rebuild it.
 */
package com.norvibex.lanvodex.LanvodexSignal;

public interface LinkedDevicesHandler {
    void reloadList();
    LinkedDevice[] getListOfLinkedDevices();
}
