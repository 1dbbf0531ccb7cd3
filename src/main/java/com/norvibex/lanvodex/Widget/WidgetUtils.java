/*
 * Builds intents for widget actions: one is limited to this app's package and carries a thread id,
 * an optional message id and a marker saying it came from a widget action, and the other sends an
 * explicit update broadcast to LanvodexWidget.
 */
package com.norvibex.lanvodex.Widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.RVLog;

public class WidgetUtils {
    private static final RVLog logger = new RVLog( "WidgetUtils" );

    public static Intent createAPSIntent(Context context, String action, String threadId, String messageId) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("fired_from", "widget_action");
        intent.putExtra("thread_id", threadId);
        // A null or empty message id is left out, so receivers find the extra absent rather than
        // empty.
        if (!TextUtils.isEmpty(messageId))
            intent.putExtra("message_id", messageId);

        return intent;
    }

    public static void triggerWidgetReEnablement(Context context) {
        // The broadcast is sent explicitly to LanvodexWidget. Any exception is reported rather than
        // thrown to the caller.
        try {
            Intent updateIntent = new Intent("vw_action_update");
            updateIntent.setClass(context, LanvodexWidget.class);
            context.sendBroadcast(updateIntent);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }
}
