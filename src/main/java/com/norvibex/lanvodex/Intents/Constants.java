/*
 * Intent action strings: the standard Android view action plus two app-specific actions.
 */
package com.norvibex.lanvodex.Intents;

public class Constants 
{
	public static final String ACTION_VIEW = "android.intent.action.VIEW";
	public static final String ACTION_INVITE = "INVITE";
	public static final String ACTION_SEND_MESSAGE = "MESSAGE";
}
