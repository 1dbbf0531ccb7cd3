/*
 * Holds the accessory channel id that both GearComms and PeerConnection use to send their JSON
 * messages.
 */
package com.norvibex.lanvodex.SmartWatch;

class SAPChannelInfo {
	public static final int COMMS_CHANNEL_ID = 257;
}
