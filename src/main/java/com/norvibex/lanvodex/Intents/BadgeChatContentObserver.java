package com.norvibex.lanvodex.Intents;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.System.LanvodexApplication;

/**
 * Keeps the launcher icon badge at the number of chats with unread messages. It watches the
 * thread table and announces the count with the launcher badge broadcast, which launchers that
 * show badges listen for.
 */
public class BadgeChatContentObserver extends ContentObserver {

    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
    private static final String EXTRA_BADGE_COUNT = "badge_count";
    private static final String EXTRA_BADGE_PACKAGE_NAME = "badge_count_package_name";
    private static final String EXTRA_BADGE_CLASS_NAME = "badge_count_class_name";

    public BadgeChatContentObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        updateBadgeCount(LanvodexApplication.getContext());
    }

    /**
     * Recounts the chats with unread messages and shows that number on the badge.
     */
    public static void updateBadgeCount(Context context) {
        setBadgeCount(context, ConversationController.getInstance().getUnReadChatCount(null));
    }

    /**
     * Removes the badge, e.g. when the user logs out.
     */
    public void clearBadgeCount(Context context) {
        setBadgeCount(context, 0);
    }

    private static void setBadgeCount(Context context, int count) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launchIntent != null ? launchIntent.getComponent() : null;
        if (launcher == null) {
            return;
        }
        Intent badgeIntent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        badgeIntent.putExtra(EXTRA_BADGE_COUNT, count);
        badgeIntent.putExtra(EXTRA_BADGE_PACKAGE_NAME, launcher.getPackageName());
        badgeIntent.putExtra(EXTRA_BADGE_CLASS_NAME, launcher.getClassName());
        context.sendBroadcast(badgeIntent);
    }
}
