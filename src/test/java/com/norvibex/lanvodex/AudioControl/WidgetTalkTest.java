package com.norvibex.lanvodex.AudioControl;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.ContentObserver;
import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Widget.LanvodexWidget;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget: the user picks a chat for it, and its talk button records and sends to that chat; removed, it
 * stops watching the chats.
 */
public class WidgetTalkTest extends AudioJobs {
    @Test
    public void widgetTalkButtonSendsToItsChat() throws Exception {
        twoAccounts();
        shadowOf((Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String thread = peerStartsChat();
        Backend.waitFor(() -> conversationStored(thread), 20_000);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgetForChat(widgets);

        // The widget shows the chat; its talk button records, a second tap sends.
        for (int i = 0; i < 200 && !widgets.getViewFor(widgetId).findViewById(R.id.vw_recordbutton).hasOnClickListeners(); i++) idle(50);
        assertTrue("the widget shows the chat's talk button",
                widgets.getViewFor(widgetId).findViewById(R.id.vw_recordbutton).hasOnClickListeners());
        long before = micBytes.get();
        tapWidget(widgets, widgetId, R.id.vw_recordbutton);
        for (int i = 0; i < 200 && micBytes.get() == before; i++) {
            idle(50);
            runStartedServices();
        }
        for (int i = 0; i < 30; i++) idle(50);
        tapWidget(widgets, widgetId, R.id.vw_recordbutton);
        long last = -1;
        for (int i = 0; i < 60 && micBytes.get() != last; i++) {
            last = micBytes.get();
            for (int k = 0; k < 5; k++) idle(50);
            runStartedServices();
        }
        assertTrue("the widget recorded", micBytes.get() - before > RATE);
        Backend.waitFor(() -> count(this::audioMessagesFromMe) == 1, 20_000);
        assertTrue("the message went to the widget's chat", audioToThread(thread));

        // The user removes the widget: the system tells it so, and it stops watching the chats.
        assertTrue("the widget watches the chats", widgetObservers() > 0);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, LanvodexWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, LanvodexWidget.class));
        for (int i = 0; i < 40; i++) idle(50);
        assertEquals("the widget's observers are gone", 0, widgetObservers());
    }

    int widgetObservers() {
        int n = 0;
        for (ContentObserver o : shadowOf(app.getContentResolver()).getContentObservers(MessageContentProvider.CONTENT_MESSAGE_UPDATE_URI)) {
            if (o.getClass().getName().startsWith(LanvodexWidget.class.getName())) n++;
        }
        return n;
    }

    boolean audioToThread(String thread) throws Exception {
        for (String line : timeline(peerKey).split("\n")) {
            JSONObject args = line.trim().startsWith("{") ? new JSONObject(line).optJSONObject("args") : null;
            if (args != null && "audio".equals(args.optString("content_type")) && thread.equals(args.optString("thread_id"))) return true;
        }
        return false;
    }
}
