/*
 * Receives an asynchronous result as a raw object, or a failure code and message.
 */
package com.norvibex.lanvodex.Network;

public interface TargetCallback
{
	public void rawAction(Object obj);
	
	public void rawFailedAction(int statusCode, String errMsg);
}
