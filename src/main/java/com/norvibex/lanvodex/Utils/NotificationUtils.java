/*
 * Sets up the app's notification channel groups and channels on API 26 and later, and reports
 * whether a given channel is enabled. initialize deletes a fixed list of retired channel ids,
 * registers the chats and other groups, then creates the channels, so every group a channel names
 * already exists. The two high-importance ringtone channels get their sound from the
 * notif_ringtone preference, turned into a Uri by resolveNotificationToneUri, while the extreme
 * channel always uses its own bundled tone. Most members are static and take a Context; the
 * channel check instead uses the context this wrapper holds.
 */
package com.norvibex.lanvodex.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;

public class  NotificationUtils extends ContextWrapper
{
    /**
     * Channel ids that are no longer created; deleteOldNotificationChannel removes them if
     * present.
     */
    public static final String DEFAULT_CHANNEL_ID = "Miscellaneous";
    public static final String LANVODEX_SYTEM_NOTIF_CHANNEL = "lanvodex_system_channel";

    /**
     * Silent, low-importance message channel; the _DELETED id beside it is removed at startup.
     */
    public static final String MESSAGE_NOTIFICATIONS_CHANNEL_ID = "message_notif_channel_updated_name";
    public static final String MESSAGE_NOTIFICATIONS_CHANNEL_NAME = "Message notifications when Lanvodex is open";
    public static final String MESSAGE_NOTIFICATIONS_CHANNEL_ID_DELETED = "message_notif_channel";
    
    public static final String GROUP_NOTIFICATIONS_CHANNEL_ID = "group_notif_channel_updated_name";
    public static final String GROUP_NOTIFICATIONS_CHANNEL_NAME = "Group notifications when Lanvodex is open";
    public static final String GROUP_NOTIFICATIONS_CHANNEL_ID_DELETED = "group_notif_channel";
    
    public static final String OTHER_NOTIFICATIONS_CHANNEL_ID = "other_notif_channel_updated_importance";
    public static final String OTHER_NOTIFICATIONS_CHANNEL_NAME = "Other notifications";
    public static final String OTHER_NOTIFICATIONS_CHANNEL_ID_DELETED = "other_notif_channel";

    /**
     * The platform keeps a channel's sound, vibration and importance once it exists, so these
     * channels can only take a new tone or importance under a new id. Each prior id (the _DELETED
     * constants) has to stay in deleteOldNotificationChannel.
     */
    public static final String MESSAGE_WITH_RINGTONE_NOTIFICATIONS_CHANNEL_ID = "message_with_ringtone_notif_channel_v6";
    public static final String MESSAGE_WITH_RINGTONE_NOTIFICATIONS_CHANNEL_NAME = "Message notification";
    public static final String MESSAGE_WITH_RINGTONE_NOTIFICATIONS_CHANNEL_ID_DELETED_4 = "message_with_ringtone_notif_channel_v5";
    public static final String MESSAGE_WITH_RINGTONE_NOTIFICATIONS_CHANNEL_ID_DELETED_3 = "message_with_ringtone_notif_channel_v4";
    public static final String MESSAGE_WITH_RINGTONE_NOTIFICATIONS_CHANNEL_ID_DELETED_2 = "message_with_ringtone_notif_channel_v3";
    public static final String MESSAGE_WITH_RINGTONE_NOTIFICATIONS_CHANNEL_ID_DELETED = "message_with_ringtone_notif_channel";

    public static final String GROUP_NOTIFICATIONS_WITH_RINGTONE_CHANNEL_ID = "group_notif_channel_with_ringtone_v6";
    public static final String GROUP_NOTIFICATIONS_WITH_RINGTONE_CHANNEL_NAME = "Group notification";
    public static final String GROUP_NOTIFICATIONS_WITH_RINGTONE_CHANNEL_ID_DELETED_4 = "group_notif_channel_with_ringtone_v5";
    public static final String GROUP_NOTIFICATIONS_WITH_RINGTONE_CHANNEL_ID_DELETED_3 = "group_notif_channel_with_ringtone_v4";
    public static final String GROUP_NOTIFICATIONS_WITH_RINGTONE_CHANNEL_ID_DELETED_2 = "group_notif_channel_with_ringtone_v3";
    public static final String GROUP_NOTIFICATIONS_WITH_RINGTONE_CHANNEL_ID_DELETED = "group_notif_channel_with_ringtone";

    public static final String MESSAGE_XTR_NOTIFICATIONS_CHANNEL_ID = "message_xtr_notif_channel_v2";
    public static final String MESSAGE_XTR_NOTIFICATIONS_CHANNEL_NAME = "Extreme notifications";
    public static final String MESSAGE_XTR_NOTIFICATIONS_CHANNEL_ID_DELETED = "message_xtr_notif_channel";
    
    /**
     * Group ids: every setGroup call uses one of these, so they must match the ids registered in
     * createNotificationChannelGroups.
     */
    public static final String GROUP_CHANNEL_ID_FOR_CHATS = "chats";
    public static final String GROUP_CHANNEL_ID_FOR_OTHER = "other";
    public static final String GROUP_CHANNEL_NAME_FOR_CHATS = "Chats";
    public static final String GROUP_CHANNEL_NAME_FOR_OTHER = "Other";

    /**
     * Wraps the context so getManager and isNotificationChannelEnabled can reach the notification
     * service; the static members need no instance.
     */
    public NotificationUtils(Context context)
    {
        super(context);
    }

    /**
     * Does nothing below API 26, where channels do not exist. The order is required: retired ids
     * are cleared first, groups come next because channels reference them, then channels. Running
     * it again re-submits the same ids, which the platform treats as updates, not new channels.
     */
    public static void initialize(Context context)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }
        deleteOldNotificationChannel(context);
        createNotificationChannelGroups(context);
        createNotificationChannels(context);
    }

    /**
     * Registers the chats and other groups under their display names; registering an existing
     * group id again updates it rather than adding a second one. Returns quietly when the
     * notification service is unavailable.
     */
    private static void createNotificationChannelGroups(Context context)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
        {
            return;
        }
        manager.createNotificationChannelGroup(NotificationChannelGroupFactory.newChannelGroup(GROUP_CHANNEL_ID_FOR_CHATS, GROUP_CHANNEL_NAME_FOR_CHATS));
        manager.createNotificationChannelGroup(NotificationChannelGroupFactory.newChannelGroup(GROUP_CHANNEL_ID_FOR_OTHER, GROUP_CHANNEL_NAME_FOR_OTHER));
    }

    public static Uri defaultNotificationToneUri(Context context)
    {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath("raw")
                .appendPath("lanvodex_ringtone_ogg")
                .build();
    }

    /**
     * Same shape as the default tone Uri; the literal scheme equals
     * ContentResolver.SCHEME_ANDROID_RESOURCE.
     */
    public static Uri xtrNotificationToneUri(Context context)
    {
        // xtr notifications always use this tone, regardless of the user's tone setting
        return new Uri.Builder()
                .scheme("android.resource")
                .authority(context.getPackageName())
                .appendPath("raw")
                .appendPath("lanvodex_xtr_ringtone")
                .build();
    }

    @VisibleForTesting
    public static Uri resolveNotificationToneUri(Context context, String toneSetting)
    {
        if(TextUtils.isEmpty(toneSetting))
        {
            return defaultNotificationToneUri(context);
        }
        try
        {
            Uri parsed = Uri.parse(toneSetting);
            if(ContentResolver.SCHEME_ANDROID_RESOURCE.equals(parsed.getScheme()))
            {
                return defaultNotificationToneUri(context);
            }
            return parsed;
        }
        catch (Exception e)
        {
            ErrorReporter.report(e);
            return defaultNotificationToneUri(context);
        }
    }

    /**
     * Reads notif_ringtone from the application's preference cache; if the application instance or
     * its preferences are not available yet, the empty setting selects the default tone.
     */
    private static Uri getNotificationToneUri(Context context)
    {
        com.norvibex.lanvodex.System.LanvodexApplication app = com.norvibex.lanvodex.System.LanvodexApplication.getInstance();
        PreferencesCache pref = app != null ? app.getPreferences() : null;
        String toneSetting = pref != null ? pref.read("notif_ringtone", "") : "";
        return resolveNotificationToneUri(context, toneSetting);
    }

    /**
     * Creates two silent low-importance channels, the other channel, two high-importance channels
     * using the preference tone, and the extreme channel with its fixed tone. Because an existing
     * channel keeps its sound, the preference tone only takes effect for a channel id the device
     * has not seen before.
     */
    public static void createNotificationChannels(Context context)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
        {
            return;
        }
        // Shared by every channel given a sound here; notification usage makes the tone follow the
        // notification volume.
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        Uri notificationSoundUri = getNotificationToneUri(context);
        // This is the low-importance group-notification channel; setSound(null, null) makes it
        // silent, and lights and vibration are off.
        NotificationChannel defaultChannel = new NotificationChannel(GROUP_NOTIFICATIONS_CHANNEL_ID, GROUP_NOTIFICATIONS_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        defaultChannel.enableLights(false);
        defaultChannel.enableVibration(false);
        defaultChannel.setLightColor(ContextCompat.getColor(context, R.color.lanvodex_orange));
        defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        defaultChannel.setBypassDnd(false);
        defaultChannel.setGroup(GROUP_CHANNEL_ID_FOR_CHATS);
        defaultChannel.setSound(null,null);
        manager.createNotificationChannel(defaultChannel);

        NotificationChannel messageChannel = new NotificationChannel(MESSAGE_NOTIFICATIONS_CHANNEL_ID, MESSAGE_NOTIFICATIONS_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        messageChannel.setBypassDnd(false);
        messageChannel.enableLights(false);
        messageChannel.enableVibration(false);
        messageChannel.setLightColor(ContextCompat.getColor(context, R.color.lanvodex_orange));
        messageChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        messageChannel.setGroup(GROUP_CHANNEL_ID_FOR_CHATS);
        messageChannel.setSound(null,null);
        manager.createNotificationChannel(messageChannel);
        createOtherNotificationChannel(context);
        
        {
            // High importance with lights, vibration and the preference tone.
            NotificationChannel messageNotificationChannel = new NotificationChannel(MESSAGE_WITH_RINGTONE_NOTIFICATIONS_CHANNEL_ID, MESSAGE_WITH_RINGTONE_NOTIFICATIONS_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            messageNotificationChannel.enableLights(true);
            messageNotificationChannel.enableVibration(true);
            messageNotificationChannel.setLightColor(ContextCompat.getColor(context, R.color.lanvodex_orange));
            messageNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            messageNotificationChannel.setGroup(GROUP_CHANNEL_ID_FOR_CHATS);
            messageNotificationChannel.setSound(notificationSoundUri, audioAttributes);
            manager.createNotificationChannel(messageNotificationChannel);

            NotificationChannel groupNotificationChannelWithTone = new NotificationChannel(GROUP_NOTIFICATIONS_WITH_RINGTONE_CHANNEL_ID, GROUP_NOTIFICATIONS_WITH_RINGTONE_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            groupNotificationChannelWithTone.enableLights(true);
            groupNotificationChannelWithTone.enableVibration(true);
            groupNotificationChannelWithTone.setLightColor(ContextCompat.getColor(context, R.color.lanvodex_orange));
            groupNotificationChannelWithTone.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            groupNotificationChannelWithTone.setGroup(GROUP_CHANNEL_ID_FOR_CHATS);
            groupNotificationChannelWithTone.setSound(notificationSoundUri, audioAttributes);
            manager.createNotificationChannel(groupNotificationChannelWithTone);
        }

        // Ignores the notif_ringtone preference.
        Uri xtrNotificationSoundUri = xtrNotificationToneUri(context);
        NotificationChannel xtrNotificationChannel = new NotificationChannel(MESSAGE_XTR_NOTIFICATIONS_CHANNEL_ID, MESSAGE_XTR_NOTIFICATIONS_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        xtrNotificationChannel.enableLights(true);
        xtrNotificationChannel.enableVibration(true);
        xtrNotificationChannel.setLightColor(ContextCompat.getColor(context, R.color.lanvodex_orange));
        xtrNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        xtrNotificationChannel.setGroup(GROUP_CHANNEL_ID_FOR_CHATS);
        xtrNotificationChannel.setSound(xtrNotificationSoundUri, audioAttributes);
        manager.createNotificationChannel(xtrNotificationChannel);
    }

    /**
     * Creates the low-importance other channel in the other group with a gray light colour; no
     * sound is set, and at low importance it plays none. It requires API 26 because
     * NotificationChannel exists only from there, so callers must guard, as
     * createNotificationChannels does, and the other group should already be registered.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public static void createOtherNotificationChannel(Context context)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager == null)
        {
            return;
        }
        NotificationChannel otherChannel = new NotificationChannel(OTHER_NOTIFICATIONS_CHANNEL_ID, OTHER_NOTIFICATIONS_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        otherChannel.setBypassDnd(false);
        otherChannel.enableLights(false);
        otherChannel.enableVibration(false);
        otherChannel.setLightColor(Color.GRAY);
        otherChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        otherChannel.setGroup(GROUP_CHANNEL_ID_FOR_OTHER);
        manager.createNotificationChannel(otherChannel);
    }

    /**
     * Uses the wrapped base context, so it works only on an instance built with a real context; it
     * can return null if the service is missing.
     */
    private NotificationManager getManager()
    {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Removes each retired id listed in the constants. None of them equals an id that
     * createNotificationChannels builds, so running this before creation leaves the live channels
     * in place. Skipped below API 26 or when there is no notification service.
     */
    public static void deleteOldNotificationChannel(Context context)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
        {
            return;
        }
        manager.deleteNotificationChannel(LANVODEX_SYTEM_NOTIF_CHANNEL);
        manager.deleteNotificationChannel(DEFAULT_CHANNEL_ID);
        manager.deleteNotificationChannel(MESSAGE_NOTIFICATIONS_CHANNEL_ID_DELETED);
        manager.deleteNotificationChannel(GROUP_NOTIFICATIONS_CHANNEL_ID_DELETED);
        manager.deleteNotificationChannel(OTHER_NOTIFICATIONS_CHANNEL_ID_DELETED);
        manager.deleteNotificationChannel(MESSAGE_WITH_RINGTONE_NOTIFICATIONS_CHANNEL_ID_DELETED);
        manager.deleteNotificationChannel(GROUP_NOTIFICATIONS_WITH_RINGTONE_CHANNEL_ID_DELETED);
        manager.deleteNotificationChannel(MESSAGE_WITH_RINGTONE_NOTIFICATIONS_CHANNEL_ID_DELETED_2);
        manager.deleteNotificationChannel(GROUP_NOTIFICATIONS_WITH_RINGTONE_CHANNEL_ID_DELETED_2);
        manager.deleteNotificationChannel(MESSAGE_WITH_RINGTONE_NOTIFICATIONS_CHANNEL_ID_DELETED_3);
        manager.deleteNotificationChannel(GROUP_NOTIFICATIONS_WITH_RINGTONE_CHANNEL_ID_DELETED_3);
        manager.deleteNotificationChannel(MESSAGE_WITH_RINGTONE_NOTIFICATIONS_CHANNEL_ID_DELETED_4);
        manager.deleteNotificationChannel(GROUP_NOTIFICATIONS_WITH_RINGTONE_CHANNEL_ID_DELETED_4);
        manager.deleteNotificationChannel(MESSAGE_XTR_NOTIFICATIONS_CHANNEL_ID_DELETED);
    }

    /**
     * On API 26 and later, the channel must exist and not be at IMPORTANCE_NONE: a channel the
     * user switched off returns false, and an empty id also returns false. Below API 26 channelId
     * is ignored and the app-wide enabled flag is returned, read through the context argument
     * rather than the wrapped one.
     */
    public boolean isNotificationChannelEnabled(Context context, @NonNull String channelId)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (!TextUtils.isEmpty(channelId))
            {
                NotificationChannel channel = getManager().getNotificationChannel(channelId);
                return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }
            return false;
        }
        else
        {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }
}
