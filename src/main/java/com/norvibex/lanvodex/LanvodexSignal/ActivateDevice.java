/*
 * Single-method callback for turning on the private chat icon.
 */
package com.norvibex.lanvodex.LanvodexSignal;

public interface ActivateDevice {
    void activatePrivateChatIcon();
}
