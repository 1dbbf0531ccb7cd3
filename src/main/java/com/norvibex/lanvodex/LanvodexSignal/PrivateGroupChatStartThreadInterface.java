/*
 * Contract for objects that supply a private group chat thread id and its start-thread ratchet as
 * JSON.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import org.json.JSONObject;

public interface PrivateGroupChatStartThreadInterface {

	String getPrivateGroupChatThreadId();
	JSONObject getPrivateGroupChatStartThreadRatchet();
}
