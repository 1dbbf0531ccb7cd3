/*
 * Wraps the platform NotificationChannelGroup constructor so a caller gets a group from an id and
 * a user-visible name.
 */
package com.norvibex.lanvodex.Utils;

import android.app.NotificationChannelGroup;

public abstract class NotificationChannelGroupFactory
{
    public static NotificationChannelGroup newChannelGroup(String channelId, CharSequence channelName)
    {
        return new NotificationChannelGroup(channelId, channelName);
    }
}
