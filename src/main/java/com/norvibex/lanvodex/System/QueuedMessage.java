/*
 * Holds a message's key, payload and filter as public mutable fields, printing all three in
 * toString.
 */
package com.norvibex.lanvodex.System;

class QueuedMessage{
	public String key = null;
	public Object data = null;
	public String filter = null;

	@Override
	public String toString() {
		return "QueuedMessage [key=" + key + ", data=" + data + ", filter="
				+ filter + "]";
	}
	
	public QueuedMessage(String k, Object d, String f) {
		key = k;
		data = d;
		filter = f;
	}
}
