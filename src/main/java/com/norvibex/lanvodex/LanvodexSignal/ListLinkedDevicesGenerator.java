/*
 * Host contract: register a list handler and request a new device code.
 */
package com.norvibex.lanvodex.LanvodexSignal;

public interface ListLinkedDevicesGenerator {
    void setLinkedDevicesGenerator(LinkedDevicesHandler listOfLinkedDevices);
    void requestDeviceCodeGeneration();
}
